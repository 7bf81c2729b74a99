package com.velteno.liboffers.gui.theme;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/** Class which handles offers themes */
public class Theme
{
    //-------------------------------------------------------------------------------------------
    // Private members

    /// Name of the theme associated with this instance
    private String name;

    /// List of capabilities supported by the theme
    private ArrayList<String> capabilities;


    //-------------------------------------------------------------------------------------------
    // Private static constants

    /// Log tag
    private static final String LOG_TAG = "Theme";

    /// If set to true, the results of the theme parser are logged to the console
    private static final boolean ENABLE_PARSE_OUTPUT = false;


    //-------------------------------------------------------------------------------------------
    // Public constructor and destructor

    /// Constructor
    public Theme (String name) throws IllegalArgumentException
    {
        // Validate input
        if (name == null)
        {
            throw new IllegalArgumentException ("Offers Error: Invalid theme name specified");
        }
        // Null and empty names are both rejected because the name is used as the asset directory
        // and as the raw resource prefix.
        if (name.isEmpty() == true)
        {
            throw new IllegalArgumentException ("Offers Error: Empty theme name specified");
        }

        // Store specified name
        this.name = name;

        // Create list of capabilities
        this.capabilities = new ArrayList<String>(2);

        // Determine supported capabilities
        determineCapabilities();
    }


    //-------------------------------------------------------------------------------------------
    // Public queries

    /// Opens the specified theme asset using the specified context
    public InputStream openAsset (String asset, Context context) throws IOException
    {
        // A null subDir means the asset is looked up directly under the theme-name directory.
        return this.openAsset (asset, context, null);
    }

    /// Opens the specified theme asset using the specified context checking sub directory
    public InputStream openAsset (String asset, Context context, String subDir) throws IOException
    {
        InputStream inputStream = null;

        // Create the full asset name for the asset
        String fullAssetName = name;
        if (subDir != null)
        {
            // The path layout is "<theme>/<subDir>/<asset>", for example "dark/buttons/ok.png".
            fullAssetName += "/" + subDir;
        }
        AssetManager assetManager = context.getAssets();

        // Check asset replacement rules before obtaining input stream
        if (DeviceUtils.isRetinaDisplay (context) == true)
        {
            // Create asset name for the retina (@2x) asset
            int extIndex = asset.lastIndexOf ('.');
            if (extIndex < 0)
            {
                extIndex = asset.length ();
            }
            String assetName = asset.substring (0, extIndex);
            String assetExtension = asset.substring (extIndex);
            if (assetName != null && assetName.length() > 0)
            {
                if (assetExtension != null && assetExtension.length() > 0)
                {
                    String retinaAssetName = assetName + "@2x" + assetExtension;

                    // Check whether retina version exists before attempting replacing main requested asset name with retina (@2x) asset
                    String [] assetStrings = assetManager.list (fullAssetName);
                    List<String> assetsArray = Arrays.asList(assetStrings);
                    if (assetsArray.contains (retinaAssetName) == true)
                    {
                        asset = retinaAssetName;
                    }
                }
                else
                {
                    throw new IllegalStateException ("Failed to obtain extension from asset string");
                }
            }
            else
            {
                throw new IllegalStateException ("Failed to obtain name from asset string");
            }
        }

        // Append asset filename to full asset name for this asset (may have been updated by asset replacement rules above)
        fullAssetName += "/" + asset;

        // Obtain input stream for this asset
        try
        {
            // Determine input stream for file
            inputStream = assetManager.open (fullAssetName);
        }
        catch (IOException ex)
        {
            OffersLog.e ("Offers", "Failed to access theme asset - Is the theme setup correctly?");
            // The exception is rethrown after logging, so the caller still sees the missing asset.
            throw (ex);
        }

        return inputStream;
    }

    /// Opens the specified raw resource (asset) using the specified context
    public InputStream openRawResource (String name, Context context)
    {
        // Obtain identifier for this asset
        Resources resources = context.getResources ();
        String packageName = context.getPackageName ();
        InputStream inputStream = null;
        // The resource name is "<theme>_<name>", for example "dark_logo". An identifier of 0 means
        // no such raw resource exists.
        int identifier = getIdentifierForAsset (name, resources, packageName);

        // Obtain input stream for this asset
        try
        {
            // When the identifier is 0, null is returned instead of an exception being thrown.
            if (identifier != 0)
            {
                // Determine input stream for file
                inputStream = resources.openRawResource (identifier);
            }
        }
        catch (Resources.NotFoundException ex)
        {
            OffersLog.e ("Offers", "Failed to access theme asset - Is the theme setup correctly?");
            throw (ex);
        }

        return inputStream;
    }

    /// Creates a hash map of objects using the specified xml file
    public HashMap<String, Object> hashMapWithContentsOfXMLFile (String assetName, Context context, String subdir)
    {
        // Validate specified info
        if (assetName == null || assetName.isEmpty() == true)
        {
            throw new IllegalArgumentException ("Invalid assetName specified");
        }
        if (context == null)
        {
            throw new IllegalArgumentException ("Invalid context specified");
        }

        // The file is read as a flat list of <key>k</key> pairs, each followed by a <string>,
        // <integer>, <float> or <boolean> element. Any other element name raises an error if it
        // holds non-whitespace text.
        HashMap<String, Object> dictionary = new HashMap<String, Object> (10);
        InputStream instr = null;
        try
        {
            instr = openAsset (assetName, context, subdir);

            // Defined for namespaces
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new InputStreamReader ( instr ) );

            String key = null;
            Object obj = null;
            String objType = null;
            // Set only by start tags, never by end tags, so any text that follows <key> is treated
            // as a key until the next non-key element starts.
            boolean updateKey = false;

            // Parse input stream
            int eventType = xpp.getEventType();
            OffersLog.d (LOG_TAG, "Begin parsing document: " + assetName, ENABLE_PARSE_OUTPUT);
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                if (eventType == XmlPullParser.START_DOCUMENT)
                {
                    OffersLog.d (LOG_TAG, "Start document", ENABLE_PARSE_OUTPUT);
                }
                else if (eventType == XmlPullParser.START_TAG)
                {
                    if (xpp.getName().equals ("key") == true)
                    {
                        updateKey = true;
                    }
                    else
                    {
                        updateKey = false;
                        objType = xpp.getName();
                    }
                    OffersLog.d (LOG_TAG, "Start tag: " + xpp.getName(), ENABLE_PARSE_OUTPUT);
                }
                else if (eventType == XmlPullParser.END_TAG)
                {
                    OffersLog.d (LOG_TAG, "End tag: " + xpp.getName(), ENABLE_PARSE_OUTPUT);
                }
                else if (eventType == XmlPullParser.TEXT)
                {
                    if (xpp.isWhitespace () == true)
                    {
                        // indentation between tags
                    }
                    else if (updateKey == true)
                    {
                        key = xpp.getText();
                    }
                    else
                    {
                        if (objType.equals ("string") == true)
                        {
                            obj = xpp.getText();
                        }
                        else if (objType.equals ("integer") == true)
                        {
                            // Malformed numbers throw NumberFormatException here, which surfaces
                            // as an IllegalStateException from the catch below.
                            obj = Integer.valueOf (xpp.getText());
                        }
                        else if (objType.equals ("float") == true)
                        {
                            obj = Float.valueOf (xpp.getText());
                        }
                        else if (objType.equals ("boolean") == true)
                        {
                            // Only "true" (case-insensitive) gives true; any other text gives
                            // false and never throws.
                            obj = Boolean.valueOf (xpp.getText());
                        }
                        else
                        {
                            throw new IllegalStateException ("Invalid type found when parsing document - " + objType);
                        }
                        OffersLog.d (LOG_TAG, "Parsed key '" + key + "' and object '" + obj.toString() + "' (type = " + objType + ")", ENABLE_PARSE_OUTPUT);

                        // A repeated key overwrites its earlier value. A value with no preceding
                        // key is stored under a null key.
                        dictionary.put (key, obj);
                        // The key is cleared so that each key is consumed by exactly one value.
                        key = null;
                    }
                }
                else
                {
                    OffersLog.e (LOG_TAG, "Unknown type");
                }
                eventType = xpp.next();
            }
            OffersLog.d (LOG_TAG, "Finished parsing document", ENABLE_PARSE_OUTPUT);
        }
        catch (Throwable ex)
        {
            // Every failure, including a missing file and parse errors, is rethrown as an
            // IllegalStateException, keeping the original message when there is one.
            OffersLog.e ("Offers", "Failed to access theme asset - Is the theme setup correctly?");
            if (ex.getLocalizedMessage() != null)
            {
                throw new IllegalStateException (ex.getLocalizedMessage(), ex);
            }
            else
            {
                throw new IllegalStateException (ex);
            }
        }
        finally
        {
            // The stream is closed on both success and failure. A close failure is ignored because
            // the result or exception is already decided.
            if (instr != null)
            {
                try
                {
                    instr.close ();
                }
                catch (IOException ex)
                {
                }
            }
        }
        return dictionary;
    }

    /// Gets the identifier for the specified asset name
    int getIdentifierForAsset (String name, Resources resources, String packageName)
    {
        String assetName = this.name + "_" + name;
        return resources.getIdentifier (assetName, "raw", packageName);
    }

    /// Sets up capabilities for this theme
    void determineCapabilities ()
    {

    }

    /// Whether the theme has the specified capability
    public boolean hasCapability (String capabilityId)
    {
        // Capabilities exist only if addCapability was called. The base determineCapabilities adds
        // none.
        return this.capabilities.contains (capabilityId);
    }

    /// Returns name of this theme
    public String name ()
    {
        return this.name;
    }

    /// Adds  capability to list for this theme
    void addCapability (String capabilityId)
    {
        // Duplicates are not checked, and they do not change the result of hasCapability.
        this.capabilities.add (capabilityId);
    }
}
