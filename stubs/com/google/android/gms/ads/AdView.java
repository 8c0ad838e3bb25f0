/*
 * Stand-in for the ad service's banner view (com.google.android.gms.ads.AdView): an empty view.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class AdView extends BaseAdView {

    public AdView(Context context) {
        super(context);
    }
}
