package com.velteno.libterms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.velteno.libterms.config.ServerConfig;
import com.velteno.libterms.config.SharedData;
import com.velteno.libterms.http.TermsConfigController;
import com.velteno.libterms.http.TermsConfigControllerAsyncImpl;
import com.velteno.libterms.model.TermsConfig;
import com.velteno.libterms.ui.TermsActivity;
import com.velteno.libterms.ui.TermsActivityObservable;
import com.velteno.libterms.ui.TermsObservable;
import com.velteno.libterms.ui.TermsTextIntentProvider;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

/**
 * Checks terms config age and acceptance rules for one Activity and reports the outcome to the
 * TermsListener. It receives config download results as the controller listener, and dialog accept
 * events as an observer of TermsActivityObservable.
 */
public class TermsImpl implements Terms, TermsConfigController.TermsConfigControllerListener, Observer
{
    //LibTerms constants
    private final String logTag = "Terms";
    private final int version = 1;

    //LibTerms instances
    Activity activity; //Need to be able to start an intent
    TermsConfigController termsConfigController;
    TermsListener termsListener;
    TermsUIConfig uiConfig;

    //SDK's shared settings manager
    SharedData sharedData;

    /**
     * Counts retries across this instance's whole life and is never reset, so only one retry in
     * total is ever made, even after a later successful download.
     */
    private int downloadRetryCount;
    private final long termsCheckIntervalMillis = TimeUnit.DAYS.toMillis(14);
    /**
     * The pending and done flags make each listener callback fire at most once per instance.
     */
    private boolean ageVerificationPending;
    private boolean ageVerificationDone;
    private boolean preCoppa;
    private TermsComplianceLevel complianceLevel;

    /**
     * Set up a Terms instance
     * Create a new terms check manager that will, on creation, check the current terms version and determine whether various self-regulation checks should be made.
     * It'll report back to the listener with the outcome of this initial check.
     *
     * @param activity             the caller activity
     * @param termsListener        object that'll get various update callbacks from TermsImpl
     * @param preCOPPA             the pre-COPPA flag, used together with the compliance level to decide which dialogs are needed
     * @param complianceLevel      The compliance level of the game to determine which UI etc to show
     * @param uiConfig             An optional custom UI styling; only necessary if you'd like to override the default UI
     * @param resourcePackageName  the package whose "velteno_language" string resource determines the Terms language; English is used otherwise
     */
    public TermsImpl(Activity activity, TermsListener termsListener, boolean preCOPPA, TermsComplianceLevel complianceLevel, TermsUIConfig uiConfig, String resourcePackageName)
    {
        // Passing null for the controller and SharedData makes the other constructor create the
        // defaults.
        this(activity, termsListener, null, null, preCOPPA, complianceLevel, uiConfig, resourcePackageName);
    }

    /* package */ TermsImpl(Activity activity, TermsListener termsListener, TermsConfigController termsConfigController, SharedData sharedData, boolean preCOPPA, TermsComplianceLevel complianceLevel, TermsUIConfig uiConfig, String resourcePackageName)
    {
        // complianceLevel.name() throws NullPointerException for a null level, before the argument
        // checks below run.
        Log.d(logTag, "Terms " +
                "constructing [listener " + termsListener + "]" +
                "[configController " + termsConfigController + "]" +
                "[preCoppa " + preCOPPA + "]" +
                "[resPkg " + resourcePackageName + "]" +
                "[cmpLvl " + complianceLevel.name() + "]");

        this.preCoppa = false;
        this.ageVerificationPending = false;
        this.ageVerificationDone = false;
        this.downloadRetryCount = 0;

        if (termsListener == null)
        {
            throw new IllegalArgumentException("TermsListener must be set on construction of Terms");
        }

        if (activity == null)
        {
            throw new IllegalArgumentException("No activity");
        }

        this.uiConfig = uiConfig;

        // the newest Terms takes over the dialog's events from those made before it, which can then be released
        TermsActivityObservable.getInstance().removeAllObservers();
        // This is the single observer left, so DIALOG_ACCEPT_WAS_PRESSED from the dialog reaches
        // only this instance's update().
        TermsActivityObservable.getInstance().addObserver(this);

        this.termsListener = termsListener;
        this.activity = activity;
        this.termsConfigController = termsConfigController;
        this.preCoppa = preCOPPA;
        this.complianceLevel = complianceLevel;

        if (sharedData == null)
        {
            this.sharedData = new SharedData(activity);
        }
        else
        {
            this.sharedData = sharedData;
        }

        // The load must come first. Otherwise the save below would write only the package name
        // over the values already stored.
        this.sharedData.loadStoredConfig();
        this.sharedData.setResourcePackageName(resourcePackageName);
        this.sharedData.saveStoredConfig();

        // The order matters. A compliance level change clears the last checked date and config, so
        // the staleness check then downloads again. The dialog logic must be stored before the
        // listener is informed.
        handleComplianceLevelChange(this.sharedData, complianceLevel);
        downloadTermsConfigIfStale(this.sharedData);
        populateDialogLogic(this.sharedData);
        informListenerIfDialogRequired();

        Log.i(logTag, "*** [TermsSDK] v" + ServerConfig.SDK_VERSION + " build " + ServerConfig.SDK_BUILD_NUMBER + " (release) ***");
    }

    /**
     * Finalise the Terms -
     * - remove as an observer
     */
    @Override
    public void finalize() throws Throwable
    {
        // Removes only this instance, so a newer Terms that has taken over stays registered.
        TermsActivityObservable.getInstance().deleteObserver(this);
        super.finalize();
    }

    /**
     * Get the activity intent to start
     *
     * @return the intent for the activity
     */
    @Override
    public Intent intentForTermsDialogActivity()
    {
        Intent i = new Intent(activity, TermsActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Brings an existing TermsActivity to the front instead of stacking another copy.
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        if (uiConfig != null)
        {
            i.putIntegerArrayListExtra("uiConfig", uiConfig.uiConfigAsArrayList());
        }

        return i;
    }

    /**
     * @inheritDoc
     */
    @Override
    public Intent intentForTermsOfService()
    {
        // Uses the cached config, which is null until a download has succeeded.
        return new TermsTextIntentProvider(sharedData.getLastTermsConfig(), activity, sharedData.getResourcePackageNameOrDefault()).intentForTermsOfService();
    }

    /**
     * @inheritDoc
     */
    @Override
    public Intent intentForPrivacyPolicy()
    {
        return new TermsTextIntentProvider(sharedData.getLastTermsConfig(), activity, sharedData.getResourcePackageNameOrDefault()).intentForPrivacyPolicy();
    }

    /**
     * @inheritDoc
     */
    @Override
    public Intent intentForEndUserLicenseAgreement()
    {
        return new TermsTextIntentProvider(sharedData.getLastTermsConfig(), activity, sharedData.getResourcePackageNameOrDefault()).intentForEndUserLicenseAgreement();
    }

    /**
     * Invokes a listener callback depending on configuration
     */
    private void informListenerIfDialogRequired()
    {
        // A pre-COPPA age gated or age sensitive game gets no callback until a config is stored.
        // termsDownloaded runs this check again; termsDownloadFailed does not.
        boolean mightBeInBlackoutPeriod = (preCoppa &&
                (complianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED || complianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE) &&
                sharedData.getLastTermsConfig() == null);

        if (mightBeInBlackoutPeriod)
        {
            Log.d(logTag, "informListenerIfDialogRequired - preCOPPA age gated game without download - not doing anything yet");
            return;
        }

        if (isDialogRequired())
        {
            informAgeVerificationPending();
        }
        else
        {
            informAgeVerificationCriteria();
        }
    }

    /**
     * Invoke the ageVerificationPending callback
     */
    private void informAgeVerificationPending()
    {
        // Does nothing once the criteria callback has fired, and never fires twice.
        if (!ageVerificationPending && !ageVerificationDone)
        {
            ageVerificationPending = true;
            termsListener.ageVerificationPendingDialogDisplay();
        }
    }

    /**
     * Invoke the ageVerificationCriteriaMet or ageVerificationCriteriaNotMet callback
     */
    private void informAgeVerificationCriteria()
    {
        // Sets the flag before calling back, so later accept events never report a second outcome.
        if (!ageVerificationDone)
        {
            ageVerificationDone = true;

            switch (complianceLevel)
            {
                case TERMS_COMPLIANCE_LEVEL_AGE_GATED:
                case TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT:
                    termsListener.ageVerificationCriteriaMet();
                    break;

                case TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE:
                    // An unknown age counts as under age. For example, with 13 required, an
                    // accepted age of 12 or null gives NotMet, and 13 gives Met.
                    if (sharedData.getAgeOfUserOnAccept() == null || sharedData.getAgeOfUserOnAccept() < getRequiredAge())
                    {
                        termsListener.ageVerificationCriteriaNotMet();
                    }
                    else
                    {
                        termsListener.ageVerificationCriteriaMet();
                    }
                    break;

                default:
                    throw new IllegalStateException("Unsupported compliance level");
            }
        }
    }

    /**
     * Get the required age if stored, or default constant otherwise
     * @return the required age
     */
    private int getRequiredAge()
    {
        // A server value of 0 is used as is; only a null value falls back to the global minimum.
        return (sharedData.getLastTermsConfig() != null && sharedData.getLastTermsConfig().getAgeRequired() != null) ? sharedData.getLastTermsConfig().getAgeRequired() : ServerConfig.GLOBAL_MINIMUM_AGE;
    }

    /**
     * Download the terms config if not checked in the last 14 days
     */
    private void downloadTermsConfigIfStale(SharedData sharedData)
    {
        Long millisSinceLastCheckedDate = sharedData.getMillisSinceLastCheckedDate();

        // -1 means never checked. The interval is 14 × 86,400,000 = 1,209,600,000 ms, and exactly
        // that age still counts as fresh.
        if (millisSinceLastCheckedDate != -1 && millisSinceLastCheckedDate <= termsCheckIntervalMillis)
        {
            Log.d(logTag, "TermsConfig is up-to-date");
        }
        else
        {
            Log.d(logTag, "Starting TermsConfigController...");

            String endpoint = null;

            try
            {
                endpoint = URLDecoder.decode("http%3A%2F%2Fconfig-service.example", "UTF-8");
            }
            catch (UnsupportedEncodingException ue)
            {
                Log.e(logTag, "Unsupported encoding", ue);
            }

            if (endpoint == null || endpoint.length() == 0)
            {
                endpoint = "http://config-service.example";
            }

            String sdkVersionAndApi = ServerConfig.getCombinedSDKAndAPIString();

            // Only a controller created here gets initWithConfig. A controller passed to the
            // package constructor must already be configured. The controller is kept for the retry
            // in termsDownloadFailed.
            if (termsConfigController == null)
            {
                //TODO: There is an assumption here that the given terms config controller will be an Async one. This isn't enforced.
                termsConfigController = new TermsConfigControllerAsyncImpl();
                termsConfigController.initWithConfig(endpoint, sdkVersionAndApi, getPackageName(), this.sharedData, this.preCoppa, this.sharedData.getAgeOfUserOnAccept(), complianceLevel, activity, getLanguageForPackage(this.sharedData.getResourcePackageNameOrDefault()));
            }

            termsConfigController.startDownloadTermsConfig(this);
        }
    }

    /**
     * Get the package name
     *
     * @return the package name, or null if it couldn't be found
     */
    private String getPackageName()
    {
        // Returns null when the package lookup fails; the failure is only logged.
        String pkgName = null;
        PackageManager packageManager = activity.getPackageManager();

        try
        {
            PackageInfo packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
            pkgName = packageInfo.packageName;
        }
        catch (PackageManager.NameNotFoundException nnfe)
        {
            Log.e(logTag, "Couldn't get package name [pkgName " + activity.getPackageName() + "]", nnfe);
        }

        return pkgName;
    }

    /**
     * Work out the language identifier For a given resourcePackageName
     * @param resourcePackageName Game package name
     * @return The language of the language string found. Defaults to English.
     */
    /* package */ String getLanguageForPackage(String resourcePackageName)
    {
        final String defaultLanguage = "en";
        String language=defaultLanguage; //our fallback language
        Locale locale = Locale.getDefault();
        if (resourcePackageName == null)
        {
            throw new IllegalArgumentException("Should specify packageName");
        }

        Log.d(logTag, "Users current Locale: " + locale);
        Context application = activity.getApplicationContext();

        // getIdentifier returns 0 when the resource is missing, and "en" is kept then.
        int resId = application.getResources().getIdentifier("velteno_language","string",resourcePackageName);
        if(resId != 0)
        {
            language = application.getString(resId);
        }

        // A mismatch with the device locale is only logged; the resource language still wins.
        if (language.compareTo(locale.getLanguage()) != 0)
        {
            Log.w(logTag, "Country code mismatch.  Device locale language code is " + locale.getLanguage() + " which differs to language code determined from resource package " + language);
        }

        return language;
    }

    /**
     * Work out, from the pre-COPPA flag, the compliance level and any server overrides in the last terms config,
     * whether terms acceptance and the age gate are required and whether an under-age user can pass, and store the result
     *
     * @param sharedData the sharedData settings manager
     */
    /* package */ void populateDialogLogic(SharedData sharedData)
    {
        boolean dialogsRequired;
        boolean ageGate;
        boolean termsAcceptRequired;

        // In the log codes, the letters are T/t for terms accept, A/a for age gate and U/u for
        // dialogsRequired, uppercase meaning true. For example, "TaU" means terms accept required,
        // no age gate, dialogsRequired true.
        if (preCoppa && complianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT)
        {
            Log.d(logTag, "Dialog logic: pre-coppa & fully compliant - tau");
            dialogsRequired = false;
            ageGate = false;
            termsAcceptRequired = false;
        }
        else if (preCoppa && complianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE)
        {
            Log.d(logTag, "Dialog logic: pre-coppa & age sensitive - taU");
            dialogsRequired = true;
            ageGate = false;
            termsAcceptRequired = false;
        }
        else if (preCoppa && complianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED)
        {
            Log.d(logTag, "Dialog logic: pre-coppa & age gated - tau");
            dialogsRequired = false;
            ageGate = false;
            termsAcceptRequired = false;
        }
        else if (!preCoppa && complianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT)
        {
            Log.d(logTag, "Dialog logic: post-coppa & fully compliant - TaU");
            dialogsRequired = true;
            ageGate = false;
            termsAcceptRequired = true;
        }
        else if (!preCoppa && complianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE)
        {
            Log.d(logTag, "Dialog logic: post-coppa & age sensitive - TAU");
            dialogsRequired = true;
            ageGate = true;
            termsAcceptRequired = true;
        }
        else if (!preCoppa && complianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED)
        {
            Log.d(logTag, "Dialog logic: post-coppa & age gated - TAu");
            dialogsRequired = false;
            ageGate = true;
            termsAcceptRequired = true;
        }
        else
        {
            // Reached only for compliance levels not listed above.
            dialogsRequired = ageGate = termsAcceptRequired = false;
        }

        // Reads this.sharedData, not the parameter; every caller here passes that same object.
        TermsConfig lastTermsConfig = this.sharedData.getLastTermsConfig();

        if (lastTermsConfig != null)
        {
            if (lastTermsConfig.getAgeRequired() != null)
            {
                int ageRequired = lastTermsConfig.getAgeRequired();
                // A server ageRequired of 0 turns the age gate off, and any positive value turns
                // it on. dialogsRequired is never overridden by the server.
                if (ageRequired == 0 && ageGate)
                {
                    Log.w(logTag, "Dialog logic: Server override - disabled age gate");
                    ageGate = false;
                }
                else if (ageRequired > 0 && !ageGate)
                {
                    Log.w(logTag, "Dialog logic: Server override - enabled age gate");
                    ageGate = true;
                }
            }

            if (lastTermsConfig.getRequiresTermsAccept() != null)
            {
                boolean requiresTermsAccept = lastTermsConfig.getRequiresTermsAccept();
                if (!requiresTermsAccept && termsAcceptRequired)
                {
                    Log.w(logTag, "Dialog logic: Server override - disabled terms acceptance");
                    termsAcceptRequired = false;
                }
                else if (requiresTermsAccept && !termsAcceptRequired)
                {
                    Log.w(logTag, "Dialog logic: Server override - enabled terms acceptance");
                    termsAcceptRequired = true;
                }
            }
        }

        sharedData.setTermAcceptanceRequired(termsAcceptRequired);
        sharedData.setAgeGateRequired(ageGate);
        // dialogsRequired is stored as the can-pass-under-age setting.
        sharedData.setCanPassUnderAge(dialogsRequired);
        sharedData.saveStoredConfig();
    }

    /**
     * Called during init, very early in the instance's lifecycle
     */
    private void handleComplianceLevelChange(SharedData sharedData, TermsComplianceLevel currentComplianceLevel)
    {
        TermsComplianceLevel lastSeenComplianceLevel = sharedData.getPreviousTermsComplianceLevel();

        // The first run only records the level, so nothing is reset on first install.
        if (lastSeenComplianceLevel == null)
        {
            sharedData.setPreviousTermsComplianceLevel(currentComplianceLevel);
            sharedData.saveStoredConfig();
            return;
        }

        if (lastSeenComplianceLevel != currentComplianceLevel)
        {
            Log.w(logTag, "Compliance level change detected!");
            // Both the age and the under-age result must be computed before the stored config is
            // cleared below, because they read its ageRequired.
            int age = ServerConfig.GLOBAL_MINIMUM_AGE;
            if (this.sharedData.getLastTermsConfig() != null && this.sharedData.getLastTermsConfig().getAgeRequired() != null)
            {
                age = this.sharedData.getLastTermsConfig().getAgeRequired();
            }

            // Under age when no age was stored, or the required age is higher. For example, 13
            // required and 16 accepted gives false.
            boolean requiresUnderAgeCheckPass = (this.sharedData.getAgeOfUserOnAccept() == null || age > this.sharedData.getAgeOfUserOnAccept());

            //reset some stuff to their defaults now that there has been a change from compliance level
            sharedData.setDateLastCheckedDate(null);
            // Clearing the config and check date together with the reaccept flag makes the
            // decision start from defaults under the new level.
            sharedData.setLastTermsConfig(null);
            sharedData.setReacceptIsPending(false);

            switch (lastSeenComplianceLevel)
            {
                // Leaving fully compliant always forces a reaccept and resets the stored age to 0,
                // whatever the new level is.
                case TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT:
                    sharedData.setReacceptIsPending(true);
                    sharedData.setAgeOfUserOnAccept(0); //reset their age
                    break;

                case TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE:
                    // Between age sensitive and age gated, only an under-age user must reaccept.
                    if (currentComplianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED)
                    {
                        if (requiresUnderAgeCheckPass == true)
                        {
                            sharedData.setReacceptIsPending(true);
                        }
                    }
                    break;

                case TERMS_COMPLIANCE_LEVEL_AGE_GATED:
                    if (currentComplianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE)
                    {
                        if (requiresUnderAgeCheckPass == true)
                        {
                            sharedData.setReacceptIsPending(true);
                        }
                    }
                    break;
            }

            if (sharedData.getReacceptIsPending() == true)
            {
                Log.w(logTag, "Compliance level change necessitates a re-display of the dialog");
            }

            sharedData.setPreviousTermsComplianceLevel(currentComplianceLevel);
            sharedData.saveStoredConfig();
        }
    }

    /**
     * Decides whether it's necessary to present the dialog to the user
     *
     * @return True if you should show it
     */
    private boolean isDialogRequired()
    {
        boolean dialogRequired = false;

        // A null flag does not count as "not required", so an unset state falls through to the
        // first-run check.
        if (((sharedData.getTermAcceptanceRequired() != null && !sharedData.getTermAcceptanceRequired()) && (sharedData.getAgeGateRequired() != null && !sharedData.getAgeGateRequired())))
        {
            //neither the age gate nor terms acceptance is required
            Log.d(logTag, "isDialogRequiredToBeDisplayed - populateSharedDataWithDialogLogic determined that it's not required");
        }
        else if (sharedData.getHasAcceptedOnFirstRun() == null || !sharedData.getHasAcceptedOnFirstRun())
        {
            Log.d(logTag, "isDialogRequiredToBeDisplayed - still not accepted on first run");
            dialogRequired = true;
        }
        else if (sharedData.getReacceptIsPending() != null && sharedData.getReacceptIsPending())
        {
            Log.d(logTag, "isDialogRequiredToBeDisplayed - pending reaccept");
            dialogRequired = true;
        }
        else if (complianceLevel != TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE
                && sharedData.getLastTermsConfig() != null && sharedData.getAgeOfUserOnAccept() != null
                && sharedData.getLastTermsConfig().getAgeRequired() != null
                && sharedData.getLastTermsConfig().getAgeRequired() > sharedData.getAgeOfUserOnAccept())
        {
            //the required age is now above the age the user accepted with
            Log.d(logTag, "isDialogRequiredToBeDisplayed - new age is older than current accept");
            dialogRequired = true;
        }
        else
        {
            Log.d(logTag, "isDialogRequiredToBeDisplayed - not required - inform that we're all good");
        }

        return dialogRequired;
    }

    /**
     * This method is called when there is an error downloading the latest config.
     *
     * @param reason the reason
     */
    @Override
    public void termsDownloadFailed(String reason)
    {
        Log.d(logTag, "Terms config download failed [reason " + reason + "]");

        // Observers are told the download finished unsuccessfully on every failure, including the
        // one about to be retried.
        TermsObservable observable = TermsObservable.getInstance();
        observable.setDownloadWasSuccessful(false);
        observable.notifyEvent(TermsObservable.Events.TERMS_DOWNLOAD_FINISHED);

        // Retries once: the count goes 0 → 1, and a second failure stops.
        if (downloadRetryCount < 1)
        {
            downloadRetryCount++;

            Log.d(logTag, "Retrying the download...");

            // The controller is created in downloadTermsConfigIfStale before any download can
            // fail.
            if (termsConfigController == null)
            {
                throw new IllegalStateException("No termsConfigController on retry");
            }

            termsConfigController.startDownloadTermsConfig(this);
        }
        else
        {
            Log.d(logTag, "Failed to download despite retries");
        }
    }

    /**
     * The method is called when the latest config is downloaded.
     *
     * @param termsConfig the latest config
     */
    @Override
    public void termsDownloaded(TermsConfig termsConfig)
    {
        Log.d(logTag, "Terms config downloaded [termsConfig " + termsConfig + "]");

        // Reloads so these writes go over the latest stored state, not the state loaded at
        // construction.
        sharedData.loadStoredConfig();

        // A null value leaves the stored reaccept flag unchanged.
        if (termsConfig.getRequiresReaccept() != null)
        {
            sharedData.setReacceptIsPending(termsConfig.getRequiresReaccept());
        }

        if (termsConfig.getCountryCode() != null)
        {
            sharedData.setCountryCode(termsConfig.getCountryCode());
        }

        // Marks now as checked, so downloads are skipped for the next 14 days.
        sharedData.setDateLastCheckedDate(new Date());
        sharedData.setLastTermsConfig(termsConfig);

        populateDialogLogic(sharedData);
        sharedData.saveStoredConfig();

        // Observers hear of the download before the listener is informed below.
        TermsObservable observable = TermsObservable.getInstance();
        observable.setDownloadWasSuccessful(true);
        observable.notifyEvent(TermsObservable.Events.TERMS_DOWNLOAD_FINISHED);

        informListenerIfDialogRequired();
    }

    @Override
    public void update(Observable observable, Object data)
    {
        // data must be a TermsActivityObservable.Events value. Any other type throws
        // ClassCastException, and null throws NullPointerException at the switch.
        TermsActivityObservable.Events event = (TermsActivityObservable.Events) data;

        switch (event)
        {
            case DIALOG_ACCEPT_WAS_PRESSED:
                sharedData.loadStoredConfig();
                //a request to tell us that they hit the 'accept' button on the dialog
                sharedData.setAgeOfUserOnAccept(TermsActivityObservable.getInstance().getAgeOnAcceptance());

                if (sharedData.getLastTermsConfig() != null)
                {
                    sharedData.setVersionUserAccepted(sharedData.getLastTermsConfig().getVersion());
                }
                else
                {
                    // Version 0 is stored when the user accepted before any config was downloaded.
                    sharedData.setVersionUserAccepted(0);
                }

                sharedData.setHasAcceptedOnFirstRun(true);
                sharedData.setReacceptIsPending(false); //since we've just accepted the terms, there's no longer a pending reaccept
                sharedData.saveStoredConfig();

                // Reports the outcome only if no outcome has been reported yet by this instance.
                informAgeVerificationCriteria();

                break;
            default:
                throw new IllegalStateException("Unknown event while observing TermsActivity");
        }
    }

    /**
     * Clear the cached terms config and the last checked date
     */
    public void flushCache()
    {
        // Only the cached config and check date are cleared. Acceptance, age and dialog settings
        // stay, and the next constructor downloads the config again.
        Log.i(logTag, "*** Clearing Cache ***");
        sharedData.loadStoredConfig();
        sharedData.setLastTermsConfig(null);
        sharedData.setDateLastCheckedDate(null);
        sharedData.saveStoredConfig();
    }
}
