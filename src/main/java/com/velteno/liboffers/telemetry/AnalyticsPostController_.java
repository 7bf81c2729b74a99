/*
 * Subclass that fills AnalyticsPostController's dependencies from a Context: each field comes from
 * the matching getInstance_ factory. afterInject runs last, so the poster list and proxy are set
 * up only once the posters exist. getInstance_ always builds a new controller.
 */
package com.velteno.liboffers.telemetry;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.velteno.liboffers.http.ConversionControllerImpl_;
import com.velteno.liboffers.utils.UuidUtils_;

public final class AnalyticsPostController_
    extends AnalyticsPostController
{

    private Context context_;

    private AnalyticsPostController_(Context context) {
        context_ = context;
        init_();
    }

    public void afterSetContentView_() {
        if (context_ instanceof Activity) {
            ((GoogleAnalyticsPoster_) googleAnalyticsPoster).afterSetContentView_();
            ((ConversionAnalyticsPoster_) conversionAnalyticsPoster).afterSetContentView_();
            ((AnalyticsPosterProxy_) posterProxy).afterSetContentView_();
            ((ConversionControllerImpl_) conversionController).afterSetContentView_();
            ((UuidUtils_) uuidUtils).afterSetContentView_();
        }
    }

    /**
     * Casts the stored context to Activity without a check, so it only works when an Activity was
     * supplied.
     */
    public View findViewById(int id) {
        Activity activity_ = ((Activity) context_);
        return activity_.findViewById(id);
    }

    private void init_() {
        if (context_ instanceof Activity) {
            Activity context_ = (Activity) this.context_;
        }

        rootContext = ((Context) context_);
        googleAnalyticsPoster = GoogleAnalyticsPoster_.getInstance_(context_);
        conversionAnalyticsPoster = ConversionAnalyticsPoster_.getInstance_(context_);
        posterProxy = AnalyticsPosterProxy_.getInstance_(context_);
        conversionController = ConversionControllerImpl_.getInstance_(context_);
        uuidUtils = UuidUtils_.getInstance_(context_);
        afterInject();
    }

    public static AnalyticsPostController_ getInstance_(Context context) {
        return new AnalyticsPostController_(context);
    }

    /**
     * Re-runs the full wiring for a new context, so every dependency is fetched again and the
     * installed proxy has no posters until the next offerConfigUpdated.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
