/*
 * Subclass of AnalyticsPosterProxy that wraps an Android Context. Each getInstance_ call creates a
 * new instance, and rebind swaps the context later.
 */
package com.velteno.liboffers.telemetry;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final class AnalyticsPosterProxy_
    extends AnalyticsPosterProxy
{

    private Context context_;

    private AnalyticsPosterProxy_(Context context) {
        context_ = context;
        init_();
    }

    public void afterSetContentView_() {
        if (context_ instanceof Activity) {
        }
    }

    /**
     * Casts the stored context to Activity, so a non-Activity context throws ClassCastException
     * here.
     */
    public View findViewById(int id) {
        Activity activity_ = ((Activity) context_);
        return activity_.findViewById(id);
    }

    private void init_() {
        if (context_ instanceof Activity) {
            Activity context_ = (Activity) this.context_;
        }
    }

    public static AnalyticsPosterProxy_ getInstance_(Context context) {
        return new AnalyticsPosterProxy_(context);
    }

    /**
     * Replaces the stored context, so later findViewById calls search the new one.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
