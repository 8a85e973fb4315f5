// Stand-in for Google Mobile Ads (play-services-ads, AdView): the banner view of the layouts. The
// ads stand-in has no ad to show, so a banner stays empty (no size of its own) and a load ends at
// once; the app sets no ad listener on banners, so nobody is told.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
    }

    public boolean isLoading() {
        // Always false, since no load is ever under way here; the real AdView answers true while a
        // load is running.
        return false;
    }
}
