/*
 * Static helpers that read device and app facts from Build constants, the default display, display
 * metrics and the package manager. The screen size measured by screenbounds is kept in one static
 * RectF, which screenBoundsString also reads. That size stays as first measured until
 * clearCacheData resets it. Package lookups that fail are logged through OffersLog, and the method
 * then returns its fallback value.
 */
package com.velteno.liboffers.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public class DeviceUtils {
	/**
	 * Private, so the class is used only through its static members.
	 */
	private DeviceUtils() {
	}

	/**
	 * Thresholds in density-independent pixels. isRunningOnTabletDevice compares the longer side
	 * with the 640 value and the shorter side with the 480 value.
	 */
	private static final float MIN_TABLET_WIDTH_DIPS = 480f;
	private static final float MIN_TABLET_HEIGHT_DIPS = 640f;
	/**
	 * Shared by every caller. It is filled on the first screenbounds call and reset to null by
	 * clearCacheData.
	 */
	private static RectF cachedScreenBounds = null;
	private static final boolean ENABLE_CACHING = true;
	
	public static boolean isRunningOnDeviceWithMinimumAPILevel(int minAPI) { 
		return Build.VERSION.SDK_INT >= minAPI; 
	}

	public static boolean UIInterfaceOrientationIsLandscape(int orientation) { 
		return orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static int screenOrientation(Context activity) {
		WindowManager windowManager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		
		// Rotations of 90 or 270 degrees count as landscape, and 0 or 180 count as portrait.
		int orientation = (display.getRotation() == Surface.ROTATION_90 || display.getRotation() == Surface.ROTATION_270) ? 
			Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;

		return orientation;
	}

	@SuppressWarnings("deprecation") //some methods are deprecated but unavoidable due to lower API level support
	public static RectF screenbounds(Context activity) {
		// Once cached, the stored rectangle is returned whatever context is passed.
		if(cachedScreenBounds != null && ENABLE_CACHING) {return cachedScreenBounds;}
			
		WindowManager windowManager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		float screenBoundsHeight; 
		float screenBoundsWidth;
		Point sizePoint = new Point();

		// getSize is used on API 13 and later, and older devices fall back to the deprecated
		// getWidth and getHeight.
		if(isRunningOnDeviceWithMinimumAPILevel(Build.VERSION_CODES.HONEYCOMB_MR2))
		{
			display.getSize(sizePoint);
		}
		else
		{
			sizePoint.x = display.getWidth();
			sizePoint.y = display.getHeight();
		}
		
		screenBoundsHeight = sizePoint.y; 
		screenBoundsWidth = sizePoint.x;
				
		// The origin is 0,0, so the rectangle's width and height equal the display size in pixels,
		// for example 1080 by 1920.
		cachedScreenBounds = new RectF(0f, 0f, screenBoundsWidth, screenBoundsHeight);

		return cachedScreenBounds;
	}

	public static String screenBoundsString(Context activity) {
		RectF screenBoundsRect = screenbounds(activity);

		// The float sizes are truncated to int, so a 1080 by 1920 rectangle yields "1080x1920".
		Integer width = (int) screenBoundsRect.width();
		Integer height = (int) screenBoundsRect.height();
		StringBuilder screenBoundsString = new StringBuilder();
		screenBoundsString.append(width); screenBoundsString.append("x"); screenBoundsString.append(height);
		return screenBoundsString.toString();
	}

	public static String deviceUname(Context activity) {
		StringBuilder temp = new StringBuilder();
		temp.append("android");
		temp.append(";manufacturer="); temp.append(android.os.Build.MANUFACTURER);
		temp.append(";model="); temp.append(android.os.Build.MODEL);
		temp.append(";api="); temp.append(android.os.Build.VERSION.SDK_INT);
		return temp.toString();
	}
	
	public static String getApplicationName(Context context) {
		final PackageManager pm = context.getPackageManager();
		// The package name is the fallback and is replaced only by a non-null, non-empty name from
		// ApplicationInfo.
		String applicationName = context.getPackageName();
		
		try {
			String packageName = context.getPackageName();
			ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			if(ai.name != null && !ai.name.isEmpty()){
				applicationName = ai.name;
			}
        } catch (final PackageManager.NameNotFoundException e) {
        	OffersLog.e("Offers", "Unable to get app name from package - " + e.getLocalizedMessage());
        }
        
		return applicationName;
	}
	
	public static String getApplicationVersion(Context context) {
		final PackageManager packageManager = context.getPackageManager();
		// Stays null when the package lookup fails.
		String version = null;
		try {
			PackageInfo pInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (final PackageManager.NameNotFoundException e) {
			OffersLog.e("Offers", "Unable to get app version from package - " + e.getLocalizedMessage());
		}
		return version;
	}
	
	public static Boolean isRetinaDisplay(Context context) {

		final float scale = context.getResources().getDisplayMetrics().density;
		
		// True only when density is within 0.001 of 2.0. A density of 3.0 or 1.5 gives false.
		return Math.abs(scale - 2.0f) < 0.001f;
	}

	public static Boolean isRunningOnTabletDevice(Context context) {

		final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		// density is clamped to a minimum of 0.5
		final float scale = displayMetrics.density < 0.5f ? 0.5f : displayMetrics.density;

		// For example, 1200 by 1920 pixels at density 2.0 gives 600 by 960 dp. That takes the else
		// branch, where 600 > 480 and 960 > 640, so the result is true. 720 by 1280 gives 360 by
		// 640 dp, which returns false.
		final float dpWidth = displayMetrics.widthPixels / scale;
	    final float dpHeight = displayMetrics.heightPixels / scale;

	    // Each branch pairs the longer side with the larger threshold, so rotating the device does
	    // not change the result. Equal sides take the else branch.
	    if (dpWidth > dpHeight){
	    	if (dpWidth > MIN_TABLET_HEIGHT_DIPS && dpHeight > MIN_TABLET_WIDTH_DIPS){return true;}
	    	//noinspection UnnecessaryReturnStatement
	    	return false;
	    }
	    else {
	    	if (dpWidth > MIN_TABLET_WIDTH_DIPS && dpHeight > MIN_TABLET_HEIGHT_DIPS){return true;}
	    	//noinspection UnnecessaryReturnStatement
	    	return false;
	    }
	}

	public static float contentScaleFactor(Context context) {
		final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		return displayMetrics.density;
	}

	/**
	 * WebP support is inferred only from the API level being 14 or higher.
	 */
	public static boolean deviceSupportsWebP(Context context) {
		//Android 4.0 or later
		return isRunningOnDeviceWithMinimumAPILevel(Build.VERSION_CODES.ICE_CREAM_SANDWICH);
	}

	/**
	 * Makes the next screenbounds call measure the display again.
	 */
	public static void clearCacheData() {
		cachedScreenBounds = null ;
	}
}
