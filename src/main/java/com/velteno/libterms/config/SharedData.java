/*
 * Keeps the Terms SDK's persisted state in a private SharedPreferences file, one key per field,
 * with each field left null while its key is absent. loadStoredConfig() replaces every field from
 * the file, and saveStoredConfig() clears the file and writes back only the fields that are set,
 * so a null field removes its key. The terms config object is stored as Java-serialized bytes in
 * Base64; a value that cannot be deserialized reads back as null. Two instances share the file but
 * not their fields, so one sees the other's changes only after the writer saves and the reader
 * loads again.
 */
package com.velteno.libterms.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.velteno.libterms.TermsComplianceLevel;
import com.velteno.libterms.model.TermsConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

/**
 * The Terms SDK's stored state, shared by TermsImpl and TermsActivity and kept in SharedPreferences:
 * loadStoredConfig() reads it, the setters change it, saveStoredConfig() writes it.
 */
public class SharedData
{
    private static final String LOG_TAG = "Terms";
    /**
     * Opened with MODE_PRIVATE, so only this app can read the file.
     */
    private static final String PREFS_NAME = "VeltenoTerms";

    /**
     * These key strings are the stored format; renaming one leaves any value saved under the old
     * name unread.
     */
    private static final String KEY_LAST_TERMS_CONFIG = "lastTermsConfig";
    private static final String KEY_DATE_LAST_CHECKED = "dateLastChecked";
    private static final String KEY_PREVIOUS_COMPLIANCE_LEVEL = "previousComplianceLevel";
    private static final String KEY_AGE_ON_ACCEPT = "ageOfUserOnAccept";
    private static final String KEY_VERSION_ACCEPTED = "versionUserAccepted";
    private static final String KEY_ACCEPTED_ON_FIRST_RUN = "hasAcceptedOnFirstRun";
    private static final String KEY_REACCEPT_PENDING = "reacceptIsPending";
    private static final String KEY_COUNTRY_CODE = "countryCode";
    private static final String KEY_TERMS_ACCEPTANCE_REQUIRED = "termAcceptanceRequired";
    private static final String KEY_AGE_GATE_REQUIRED = "ageGateRequired";
    private static final String KEY_CAN_PASS_UNDER_AGE = "canPassUnderAge";
    private static final String KEY_RESOURCE_PACKAGE_NAME = "resourcePackageName";

    /**
     * getApplicationContext() is kept, so an Activity passed to the constructor is not held by
     * this object.
     */
    private final Context context;

    /**
     * Every field below is null when its key was not in the file at the last load.
     */
    private TermsConfig lastTermsConfig;
    private Date dateLastCheckedDate;
    private TermsComplianceLevel previousTermsComplianceLevel;
    private Integer ageOfUserOnAccept;
    private Integer versionUserAccepted;
    private Boolean hasAcceptedOnFirstRun;
    private Boolean reacceptIsPending;
    private String countryCode;
    private Boolean termAcceptanceRequired;
    private Boolean ageGateRequired;
    private Boolean canPassUnderAge;
    private String resourcePackageName;

    public SharedData(Context context)
    {
        this.context = context.getApplicationContext();
    }

    private SharedPreferences prefs()
    {
        // The preferences object is fetched on each load and save, not cached.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void loadStoredConfig()
    {
        SharedPreferences prefs = prefs();
        lastTermsConfig = decodeConfig(prefs.getString(KEY_LAST_TERMS_CONFIG, null));
        // contains() tells an absent date from a stored 0, which would otherwise read as the
        // epoch.
        dateLastCheckedDate = prefs.contains(KEY_DATE_LAST_CHECKED) ? new Date(prefs.getLong(KEY_DATE_LAST_CHECKED, 0)) : null;
        String level = prefs.getString(KEY_PREVIOUS_COMPLIANCE_LEVEL, null);
        // Enum names are stored; a name matching no constant makes valueOf throw
        // IllegalArgumentException.
        previousTermsComplianceLevel = level == null ? null : TermsComplianceLevel.valueOf(level);
        // Ages and versions use contains() too, so a stored 0 stays 0 and an absent key stays
        // null.
        ageOfUserOnAccept = prefs.contains(KEY_AGE_ON_ACCEPT) ? prefs.getInt(KEY_AGE_ON_ACCEPT, 0) : null;
        versionUserAccepted = prefs.contains(KEY_VERSION_ACCEPTED) ? prefs.getInt(KEY_VERSION_ACCEPTED, 0) : null;
        hasAcceptedOnFirstRun = getBoolean(prefs, KEY_ACCEPTED_ON_FIRST_RUN);
        reacceptIsPending = getBoolean(prefs, KEY_REACCEPT_PENDING);
        countryCode = prefs.getString(KEY_COUNTRY_CODE, null);
        termAcceptanceRequired = getBoolean(prefs, KEY_TERMS_ACCEPTANCE_REQUIRED);
        ageGateRequired = getBoolean(prefs, KEY_AGE_GATE_REQUIRED);
        canPassUnderAge = getBoolean(prefs, KEY_CAN_PASS_UNDER_AGE);
        resourcePackageName = prefs.getString(KEY_RESOURCE_PACKAGE_NAME, null);
    }

    public void saveStoredConfig()
    {
        SharedPreferences.Editor editor = prefs().edit();
        // Clearing first makes the file match the fields exactly: a null field removes its key,
        // and any other key in this file is dropped too.
        editor.clear();
        if (lastTermsConfig != null)
        {
            editor.putString(KEY_LAST_TERMS_CONFIG, encodeConfig(lastTermsConfig));
        }
        if (dateLastCheckedDate != null)
        {
            editor.putLong(KEY_DATE_LAST_CHECKED, dateLastCheckedDate.getTime());
        }
        if (previousTermsComplianceLevel != null)
        {
            editor.putString(KEY_PREVIOUS_COMPLIANCE_LEVEL, previousTermsComplianceLevel.name());
        }
        if (ageOfUserOnAccept != null)
        {
            editor.putInt(KEY_AGE_ON_ACCEPT, ageOfUserOnAccept);
        }
        if (versionUserAccepted != null)
        {
            editor.putInt(KEY_VERSION_ACCEPTED, versionUserAccepted);
        }
        putBoolean(editor, KEY_ACCEPTED_ON_FIRST_RUN, hasAcceptedOnFirstRun);
        putBoolean(editor, KEY_REACCEPT_PENDING, reacceptIsPending);
        // A null string passed to putString removes the key, matching the null checks used for the
        // other fields.
        editor.putString(KEY_COUNTRY_CODE, countryCode);
        putBoolean(editor, KEY_TERMS_ACCEPTANCE_REQUIRED, termAcceptanceRequired);
        putBoolean(editor, KEY_AGE_GATE_REQUIRED, ageGateRequired);
        putBoolean(editor, KEY_CAN_PASS_UNDER_AGE, canPassUnderAge);
        editor.putString(KEY_RESOURCE_PACKAGE_NAME, resourcePackageName);
        // commit() writes synchronously, so a following load, even from another instance, sees
        // these values.
        editor.commit();
    }

    private static Boolean getBoolean(SharedPreferences prefs, String key)
    {
        // The false default is never returned because contains() is checked first.
        return prefs.contains(key) ? prefs.getBoolean(key, false) : null;
    }

    private static void putBoolean(SharedPreferences.Editor editor, String key, Boolean value)
    {
        if (value != null)
        {
            editor.putBoolean(key, value);
        }
    }

    private static String encodeConfig(TermsConfig termsConfig)
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(termsConfig);
            out.close();
            // NO_WRAP keeps the encoded string on one line, and decodeConfig uses the same flag.
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        }
        catch (IOException e)
        {
            throw new IllegalStateException("Failed to store the terms config", e);
        }
    }

    private static TermsConfig decodeConfig(String encoded)
    {
        if (encoded == null)
        {
            return null;
        }
        try
        {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(encoded, Base64.NO_WRAP)));
            return (TermsConfig) in.readObject();
        }
        catch (IOException | ClassNotFoundException e)
        {
            // An unreadable config, such as one saved by an incompatible TermsConfig class, is
            // logged and treated as absent; the next save then removes it, since the field is
            // null.
            Log.e(LOG_TAG, "Stored terms config could not be read; it is dropped", e);
            return null;
        }
    }

    public TermsConfig getLastTermsConfig()
    {
        return lastTermsConfig;
    }

    /**
     * Setters change only the fields; nothing is written until saveStoredConfig().
     */
    public void setLastTermsConfig(TermsConfig lastTermsConfig)
    {
        this.lastTermsConfig = lastTermsConfig;
    }

    public void setDateLastCheckedDate(Date dateLastCheckedDate)
    {
        this.dateLastCheckedDate = dateLastCheckedDate;
    }

    /**
     * @return the milliseconds since the terms config was last checked, or -1 if it never was
     */
    public Long getMillisSinceLastCheckedDate()
    {
        // Example: a check stored 5000 ms ago gives 5000; -1 means no check date was loaded or
        // set.
        return dateLastCheckedDate == null ? -1L : new Date().getTime() - dateLastCheckedDate.getTime();
    }

    public TermsComplianceLevel getPreviousTermsComplianceLevel()
    {
        return previousTermsComplianceLevel;
    }

    public void setPreviousTermsComplianceLevel(TermsComplianceLevel previousTermsComplianceLevel)
    {
        this.previousTermsComplianceLevel = previousTermsComplianceLevel;
    }

    public Integer getAgeOfUserOnAccept()
    {
        return ageOfUserOnAccept;
    }

    public void setAgeOfUserOnAccept(Integer ageOfUserOnAccept)
    {
        this.ageOfUserOnAccept = ageOfUserOnAccept;
    }

    public Integer getVersionUserAccepted()
    {
        return versionUserAccepted;
    }

    public void setVersionUserAccepted(Integer versionUserAccepted)
    {
        this.versionUserAccepted = versionUserAccepted;
    }

    public Boolean getHasAcceptedOnFirstRun()
    {
        return hasAcceptedOnFirstRun;
    }

    public void setHasAcceptedOnFirstRun(Boolean hasAcceptedOnFirstRun)
    {
        this.hasAcceptedOnFirstRun = hasAcceptedOnFirstRun;
    }

    public Boolean getReacceptIsPending()
    {
        return reacceptIsPending;
    }

    public void setReacceptIsPending(Boolean reacceptIsPending)
    {
        this.reacceptIsPending = reacceptIsPending;
    }

    public String getCountryCode()
    {
        return countryCode;
    }

    public void setCountryCode(String countryCode)
    {
        this.countryCode = countryCode;
    }

    public Boolean getTermAcceptanceRequired()
    {
        return termAcceptanceRequired;
    }

    public void setTermAcceptanceRequired(Boolean termAcceptanceRequired)
    {
        this.termAcceptanceRequired = termAcceptanceRequired;
    }

    public Boolean getAgeGateRequired()
    {
        return ageGateRequired;
    }

    public void setAgeGateRequired(Boolean ageGateRequired)
    {
        this.ageGateRequired = ageGateRequired;
    }

    public Boolean getCanPassUnderAge()
    {
        return canPassUnderAge;
    }

    public void setCanPassUnderAge(Boolean canPassUnderAge)
    {
        this.canPassUnderAge = canPassUnderAge;
    }

    public void setResourcePackageName(String resourcePackageName)
    {
        this.resourcePackageName = resourcePackageName;
    }

    /**
     * @return the package the Terms resources are looked up in: the one given to TermsImpl, or the app's own
     */
    public String getResourcePackageNameOrDefault()
    {
        // Falls back to the package of the application context when no name was set or loaded.
        return resourcePackageName != null ? resourcePackageName : context.getPackageName();
    }
}
