/*
 * Stand-in for the ad service's initialisation status; no ad adapter is reported here.
 */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
