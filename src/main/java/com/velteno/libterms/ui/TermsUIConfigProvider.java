package com.velteno.libterms.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.velteno.libterms.TermsUIConfig;

public class TermsUIConfigProvider {

  private static final String TAG = TermsUIConfigProvider.class.getSimpleName();

  /**
   * Construct default ui config with drawables from the hosts resources.
   *
   * Drawables are fetched from named resources in the host package which gives it the
   * ability to provide its own version of these resources to overwrite them.
   */
  public static TermsUIConfig defaultUIConfig(final Context context, final String packageName) {
    TermsUIConfig uiConfig = new TermsUIConfig();

    uiConfig.declineButtonBackgroundImage = getDrawableResourceId("def_theme_button_bg_decline", context, packageName);
    uiConfig.acceptButtonBackgroundImage = getDrawableResourceId("def_theme_button_bg_accept", context, packageName);
    uiConfig.activityBackgroundImage = getDrawableResourceId("def_theme_background", context, packageName);

    uiConfig.ageSeekBarThumbImage = getDrawableResourceId("def_theme_seekbar_button", context, packageName);
    uiConfig.ageSeekBarProgressImage = getDrawableResourceId("def_theme_seekbar_progress", context, packageName);
    uiConfig.ageSeekBarTextBackgroundImage =  getDrawableResourceId("def_theme_seekbar_box", context, packageName);

    uiConfig.labelColor = Color.WHITE;
    uiConfig.ageSeekBarTextColor = Color.BLACK;
    uiConfig.linkTextColor = 0xFF2FFFA7;
    uiConfig.acceptButtonTextColor = Color.WHITE;
    uiConfig.declineButtonTextColor  = Color.WHITE;

    return uiConfig;
  }

  /**
   * Fetch the named drawable from the passed package name.
   */
  private static int getDrawableResourceId(final String resourceName, final Context context, final String packageName) {
    int drawable =  context.getResources().getIdentifier(resourceName, "drawable", packageName);
    if (drawable == 0) {
      Log.e(TAG, "Unable to get resource ID for " + resourceName + " [package " + packageName + "]");
    }
    return drawable;
  }

}
