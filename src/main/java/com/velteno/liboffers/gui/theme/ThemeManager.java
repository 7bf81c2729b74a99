package com.velteno.liboffers.gui.theme;

import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/** Class which manages all themes used by the library */
public class ThemeManager
{
    //-------------------------------------------------------------------------------------------
    // Life cycle

    /// Instance
    private static ThemeManager ourInstance = null;


    //-------------------------------------------------------------------------------------------
    // Private members

    /// Weak reference to active theme
    private WeakReference<Theme> activeTheme;

    /// Cache of themes
    private ArrayList<Theme> themeCache;


    //-------------------------------------------------------------------------------------------
    // Private static constants

    /// Logging tag
    private static final String LOG_TAG = "OffersThemeManager";

    /// Specifies whether theme manager logging to console is enabled or not
    private static final boolean ENABLE_THEMEMANAGER_LOG = false;


    //-------------------------------------------------------------------------------------------
    // Public/private constructor and destructor

    public static ThemeManager getInstance()
    {
        if (ourInstance == null)
        {
            ourInstance = new ThemeManager ();
        }
        return ourInstance;
    }

    public static void releaseInstance()
    {
        if (ourInstance != null)
        {
            ourInstance.shutdown();
            ourInstance = null;
        }
    }

    public static boolean hasSharedInstance ()
    {
        boolean result = false;
        if (ourInstance != null)
        {
            result = true;
        }
        return result;
    }

    /// Constructor
    ThemeManager()
    {
        // Setup initial references
        this.activeTheme = new WeakReference<Theme> (null);
        this.themeCache = new ArrayList<Theme> (2);
    }

    /// Shuts down the theme manager
    public void shutdown ()
    {
        OffersLog.d (LOG_TAG, "ThemeManager shutdown", ENABLE_THEMEMANAGER_LOG);

        // Empty the theme cache
        themeCache.clear();
        themeCache = null;

        // Clear reference to active theme
        activeTheme = null;
    }


    //-------------------------------------------------------------------------------------------
    // Public methods

    /// Allows application to specify a theme with the specified name
    public void setTheme (String name) throws IllegalArgumentException, IllegalStateException
    {
        // Validate theme name
        if (name == null || name.isEmpty() == true)
        {
            throw new IllegalArgumentException ("Invalid theme name specified");
        }

        // Search cache to determine whether theme has already been cached
        Theme theme = null;
        for (Theme themeInCache : themeCache)
        {
            if (themeInCache.name().equals (name))
            {
                theme = themeInCache;
                break;
            }
        }

        // Theme has not been cached, attempt to create it
        if (theme == null)
        {
            try
            {
                theme = new Theme (name);

                // Add theme to cache
                themeCache.add (theme);
            }
            catch (IllegalArgumentException ex)
            {
                throw new IllegalStateException ("Failed to create theme " + name);
            }
        }

        // Theme specified properly, set it as active theme and check whether version of theme is ok
        setActiveTheme (theme);
        checkThemeVersion ();
    }

    /// Checks version for active theme
    void checkThemeVersion ()
    {

    }

    /// Whether the active theme has the specified capability
    public boolean activeThemeHasCapability (String capabilityId)
    {
        boolean result = false;
        if (activeTheme.get () != null)
        {
            result = activeTheme.get ().hasCapability (capabilityId);
        }
        return result;
    }

    /// Specifies the active theme
    void setActiveTheme  (Theme theme)
    {
        activeTheme = new WeakReference<Theme> (theme);
    }

    /// Retrieves the current active theme
    public Theme activeTheme ()
    {
        return activeTheme.get ();
    }
}
