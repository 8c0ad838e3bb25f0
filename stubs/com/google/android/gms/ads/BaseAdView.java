/*
 * Stand-in for the ad service's banner view base class (com.google.android.gms.ads). The ad
 * service is not rebuilt here: this view shows nothing and loads no ads.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class BaseAdView extends FrameLayout {

    protected BaseAdView(Context context) {
        super(context);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        removeAllViews();
    }
}
