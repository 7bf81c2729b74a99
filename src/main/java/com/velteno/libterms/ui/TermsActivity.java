/*
 * Presents a terms-and-age-gate screen whose layout, views, strings and theme are all looked up by
 * name through Resources.getIdentifier in the package named by the shared data, so the host app
 * supplies them. onCreate inflates the layout and takes a UI config from the launching intent's
 * "uiConfig" extra, falling back to the provider defaults. It then styles the views, shows or
 * hides the terms text and age controls by the shared data flags, and registers with
 * TermsObservable so a finished terms download re-applies that state. Accepting with a high enough
 * age, or when under-age passage is allowed, records the age on TermsActivityObservable, notifies
 * its observers and finishes; otherwise it sets a lockdown expiry and shows an uncancellable
 * dialog. Lockdown expiry, the dialog flag and the UI config survive recreation through the
 * saved-instance bundle.
 */
package com.velteno.libterms.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velteno.libterms.TermsUIConfig;
import com.velteno.libterms.config.ServerConfig;
import com.velteno.libterms.config.SharedData;
import com.velteno.libterms.model.TermsConfig;
import com.velteno.libterms.utils.GraphicsUtils;
import com.velteno.libterms.utils.LocalisationResourceUtils;
import com.velteno.libterms.utils.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

/**
 * Observes TermsObservable from onCreate or onRestart until onStop, and reports acceptance through
 * the TermsActivityObservable singleton rather than an activity result.
 */
public final class TermsActivity extends Activity implements Observer  {
  /** The identity of resources. The actual resource identifiers are built using these in combination with Resources.getIdentifier */
  public static final String MAIN_VIEW = "mainLayout", SCROLL_VIEW = "scrollView", LOCKDOWN_EXPIRY_TIME = "lockdownExpiryTime",  LOCKDOWN_DIALOG_WAS_DISPLAYED = "lockdownDialogWasDisplayed", TERMS_UI_CONFIG = "termsUIConfig", DECLINE_BUTTON = "declineButton", ACCEPT_BUTTON = "acceptButton", I_ACCEPT_LABEL = "iAcceptLabel", AGE_LABEL_TEXT_VIEW = "ageLabelTextView", AGE_SEEK_BAR_TEXT = "ageSeekBarText", AGE_SEEK_BAR = "ageSeekBar", DECLINE_BUTTON_NO_TERMS = "declineButtonNoTerms", ACCEPT_BUTTON_NO_TERMS = "acceptButtonNoTerms", AGE_SEEK_BAR_TEXT_CONTINUOUS_SUFFIX = "+";
  /** UI config used to style the views and dialogs. */
  private TermsUIConfig uiConfig;
  /** The date that lockdown expires */
  private Date lockdownExpiry;
  /** Whether the criteria-not-met dialog has been shown. */
  private boolean lockdownDialogDisplayed = false;
  /** Dialog ids */
  private final int criteriaNotMetDialogId = 1, declineErrorDialogId = 2, declineErrorNoTermsDialogId = 3;

  /** @see Activity*/
  @Override
  protected void onSaveInstanceState(final Bundle outState) {

    // A missing or zero expiry is not written, so after recreation lockdownExpiry keeps whatever
    // value the new instance already had.
    if (lockdownExpiry != null && lockdownExpiry.getTime() != 0) {
      outState.putLong(LOCKDOWN_EXPIRY_TIME, lockdownExpiry.getTime());
    }

    outState.putBoolean(LOCKDOWN_DIALOG_WAS_DISPLAYED , lockdownDialogDisplayed);

    if (uiConfig != null) {
      // The UI config is flattened to an integer list and rebuilt by
      // TermsUIConfig.uiConfigFromList in restoreLockdownState, so the two conversions must keep
      // the same element order.
      outState.putIntegerArrayList(TERMS_UI_CONFIG, uiConfig.uiConfigAsArrayList());
    }

    super.onSaveInstanceState(outState);
  }

  /** @see Activity */
  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // onCreate already ran restoreLockdownState with the same bundle, so this repeats it with
    // identical keys and values.
    restoreLockdownState(savedInstanceState);
  }

  /** Restore any lockdown state saved in {@code savedState} */
  private void restoreLockdownState(final Bundle savedState){
    if (savedState != null) {
      // A bundle without the key gives false, so the dialog flag resets rather than failing.
      lockdownDialogDisplayed = savedState.getBoolean(LOCKDOWN_DIALOG_WAS_DISPLAYED);
      if (savedState.containsKey(LOCKDOWN_EXPIRY_TIME)) {
        lockdownExpiry = new Date(savedState.getLong(LOCKDOWN_EXPIRY_TIME));
      }
      if (savedState.containsKey(TERMS_UI_CONFIG)) {
        // The restored config replaces the field only; the views keep the styling applied in
        // onCreate, and the restored config reaches later dialogs through onCreateDialog.
        uiConfig = TermsUIConfig.uiConfigFromList(savedState.getIntegerArrayList(TERMS_UI_CONFIG));
      }
    }
  }

  /** @see Activity */
  @SuppressWarnings("deprecation")
  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    final String packageName = getPackageName();
    // getPackageName is the override below, so the "terms" layout is searched in the shared data's
    // resource package, not necessarily the running app's own.
    final int layoutId = getBaseContext().getResources().getIdentifier("terms", "layout", packageName);
    if (layoutId != 0) {
      setContentView(layoutId);
    } else {
      // Failing here is needed because every later findViewByName call depends on this layout's
      // ids.
      throw new IllegalStateException("Failed to obtain terms layout resource (package " + packageName + ")");
    }

    // The intent extra takes priority; when it is absent uiConfig stays null until the provider
    // defaults are used below.
    final ArrayList<Integer> extraUIConfig = getIntent().getIntegerArrayListExtra("uiConfig");
    if (extraUIConfig != null) {
      uiConfig = TermsUIConfig.uiConfigFromList(extraUIConfig);
    }

    // initListeners and updateAcceptButtonState cast and dereference the found views without null
    // checks, so the layout must contain the accept, decline, seek bar and seek bar text ids.
    initListeners();
    // This is the first getSharedData call, which creates and loads the cached SharedData;
    // applyTermsState below reads that cached field directly.
    updateAcceptButtonState();

    if (uiConfig == null) {
      uiConfig = TermsUIConfigProvider.defaultUIConfig(this, packageName);
    }

    if (uiConfig != null) {
      applyUIConfig(uiConfig);
    }

    // Throws when neither terms nor age gate is required, so the activity cannot open in that
    // state.
    applyTermsState(getSharedData());

    // Paired with deleteObserver in onStop and addObserver in onRestart.
    TermsObservable.getInstance().addObserver(this);

    // Runs last, so saved lockdown state and UI config override what the intent supplied.
    restoreLockdownState(savedInstanceState);
  }

  /** @see Activity */
  @Override
  protected void onStop() {
    super.onStop();
    // Without this the singleton would hold this activity and keep delivering downloads to it
    // while stopped.
    TermsObservable.getInstance().deleteObserver(this);
  }

  /** @see Activity
   * Observes again what onStop stopped observing, and shows a download that finished meanwhile. */
  @Override
  protected void onRestart() {
    super.onRestart();
    TermsObservable.getInstance().addObserver(this);
    update(TermsObservable.getInstance(), TermsObservable.Events.TERMS_DOWNLOAD_FINISHED);
  }

  /** @see Activity */
  @Override
  protected void onResume() {
    super.onResume();

    // If the lockdown ran out while the app was in the background, the blocking dialog is removed
    // so the user can choose an age again.
    if (!isLockdownActive() && lockdownDialogDisplayed) {
      dismissDialog(criteriaNotMetDialogId);
    }

    // Re-checks the age gate every time the screen comes back to the foreground.
    updateAcceptButtonState();
  }

  /** @see Activity
   * Resources are looked up in the package configured in the shared data. */
  @Override
  public String getPackageName() {
    // All getIdentifier lookups in this class, and the package passed to the provider and to
    // InfoDialog, go through this override, so changing it moves every resource lookup.
    return getSharedData().getResourcePackageNameOrDefault();
  }

  /**
   * Retrieve the view with the supplied suffix.
   * The full resource name will prepend "velteno_" to the {@code name} param.
   * Convenience method around Resources.getIdentifier and findViewById.
   */
  private View findViewByName(final String name){
    final View view;
    // For example ACCEPT_BUTTON becomes the id name "velteno_acceptButton".
    final String viewName = "velteno_" + name;
    final int idInst = getBaseContext().getResources().getIdentifier(viewName, "id", getPackageName());
    if (idInst != 0) {
      // Null is returned for an unknown name; apart from getAgeProgress, callers use the result
      // directly.
      view = findViewById(idInst);
    } else {
      view = null;
    }

    return view;
  }

  /**
   * Retrieve the string with the supplied suffix.
   * The full resource name will prepend "velteno_" to the {@code name} param.
   * Convenience method around Resources.getIdentifier and getString.
   */
  private String getStringByName(final String name) {
    final String string;
    final String stringName = "velteno_" + name;

    // For example "declineErrorDescription" becomes the string name
    // "velteno_declineErrorDescription".
    final int strId = getBaseContext().getResources().getIdentifier(stringName, "string", getPackageName());
    if (strId != 0) {
      string = getString(strId);
    } else {
      // Callers pass this null straight to setText or setMessage.
      string = null;
    }

    return string;
  }

  /** Attach listeners to the accept and decline buttons and the age seek bar. */
  private void initListeners() {
    Button acceptButton = (Button) findViewByName(ACCEPT_BUTTON);
    acceptButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(final View view) { onAcceptPressed();}});

    Button declineButton  = (Button) findViewByName(DECLINE_BUTTON);
    declineButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(final View view) { onDeclinePressed();}});

    final TextView seekBarText = (TextView) findViewByName(AGE_SEEK_BAR_TEXT);
    final SeekBar rangeSeekBar = (SeekBar) findViewByName(AGE_SEEK_BAR);
    // The maximum is read once here, so the suffix check uses the value set by the layout.
    final int maxProgress = rangeSeekBar.getMax();

    rangeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
      @Override public void onStartTrackingTouch(final SeekBar seekBar) {/*NoOp*/}
      @Override public void onStopTrackingTouch(final SeekBar seekBar) {/*NoOp*/}

      @Override
      public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        // With a maximum of 18, progress 18 shows "18+" and progress 17 shows "17".
        if (progress >= maxProgress) {
          seekBarText.setText(progress + AGE_SEEK_BAR_TEXT_CONTINUOUS_SUFFIX);
        } else {
          seekBarText.setText(progress + "");
        }
        // Each slider move re-evaluates the gate, so moving from 0 to any positive age enables the
        // accept button.
        updateAcceptButtonState();
      }
    });
  }

  /** Updates the state of the accept button based on whether a valid age has been selected. */
  private void updateAcceptButtonState() {
    final Button acceptButton = (Button) findViewByName(ACCEPT_BUTTON);

    final Integer age = getAgeProgress();
    // Age 0 counts as no selection, and the gate applies only when the shared data requires an
    // age; with the gate required and the slider at 0 the button is disabled at alpha 50, at 21 it
    // is enabled at alpha 255.
    final boolean ageGated = (age == null || age == 0) && getSharedData().getAgeGateRequired();
    acceptButton.setEnabled(!ageGated);
    acceptButton.setFocusable(!ageGated);

    final int alphaVal = (ageGated) ? 50 : 255;
    // Only the background is dimmed; the button text keeps its colour.
    acceptButton.getBackground().setAlpha(alphaVal);
  }

  /**
   * Manipulate the visibility of the ui elements to present the proper terms dialog given information in the config file.
   * @param sharedData the shared data used to configure this terms instance
   */
  private void applyTermsState(final SharedData sharedData) {
    if (sharedData == null) {
      throw new IllegalArgumentException("No shared data");
    }
    if (sharedData.getTermAcceptanceRequired() == null) {
      throw new IllegalArgumentException("No terms flag");
    }
    if (sharedData.getAgeGateRequired() == null) {
      throw new IllegalArgumentException("No age flag");
    }
    // The null checks come first so the unboxing here cannot fail.
    if (!sharedData.getTermAcceptanceRequired() && !sharedData.getAgeGateRequired()) {
      throw new IllegalStateException("Can't show a dialog with neither the terms nor the age gate required. The dialog should only be activated in response to the ageVerificationPendingDialogDisplay() callback.");
    }

    //text
    final String termsString = LocalisationResourceUtils.getTermsString(this.sharedData.getLastTermsConfig(), getApplicationContext(), getPackageName());
    final TextView iAcceptLabel = (TextView) findViewByName(I_ACCEPT_LABEL);
    // applyTermsState runs after applyUIConfig, so this fixed link colour replaces
    // uiConfig.linkTextColor, including on each re-apply after a download.
    iAcceptLabel.setLinkTextColor(0xFF00FF99);
    iAcceptLabel.setText(termsString);

    //button text
    final Button acceptButton  = (Button) findViewByName(ACCEPT_BUTTON);
    final Button declineButton  = (Button) findViewByName(DECLINE_BUTTON);

    // Chooses between the with-terms and no-terms string pairs, for example
    // "velteno_acceptButtonNoTerms" when terms are not required.
    if (sharedData.getTermAcceptanceRequired()) {
      iAcceptLabel.setVisibility(View.VISIBLE);
      acceptButton.setText(getStringByName(ACCEPT_BUTTON));
      declineButton.setText(getStringByName(DECLINE_BUTTON));
    } else {
      iAcceptLabel.setVisibility(View.GONE);
      acceptButton.setText(getStringByName(ACCEPT_BUTTON_NO_TERMS));
      declineButton.setText(getStringByName(DECLINE_BUTTON_NO_TERMS));
    }

    //age gate
    final TextView ageSeekBarText  = (TextView) findViewByName(AGE_SEEK_BAR_TEXT);
    final SeekBar ageSeekBar  = (SeekBar) findViewByName(AGE_SEEK_BAR);
    final TextView ageLabelTextView = (TextView) findViewByName(AGE_LABEL_TEXT_VIEW);

    // When the gate is off these views are hidden, and updateAcceptButtonState also leaves the
    // accept button enabled because the same flag is false.
    if (sharedData.getAgeGateRequired()) {
      ageLabelTextView.setVisibility(View.VISIBLE);
      ageSeekBar.setVisibility(View.VISIBLE);
      ageSeekBarText.setVisibility(View.VISIBLE);
    } else {
      ageLabelTextView.setVisibility(View.GONE);
      ageSeekBar.setVisibility(View.GONE);
      ageSeekBarText.setVisibility(View.GONE);
    }
  }

  /** Apply the drawables and colours of the supplied ui config to the views. */
  private void applyUIConfig(final TermsUIConfig uiConfig) {
    // A transparent window lets the main layout's own background, possibly set from
    // activityBackgroundImage below, be the only visible background.
    getWindow().setBackgroundDrawableResource(android.R.color.transparent);

    final Button acceptButton = (Button) findViewByName(ACCEPT_BUTTON);
    final Button declineButton  = (Button) findViewByName(DECLINE_BUTTON);
    final TextView ageLabelTextView = (TextView) findViewByName(AGE_LABEL_TEXT_VIEW);
    final TextView iAcceptLabel  = (TextView) findViewByName(I_ACCEPT_LABEL);
    final LinearLayout mainLayout = (LinearLayout) findViewByName(MAIN_VIEW);
    final TextView ageRangeTextView = (TextView) findViewByName(AGE_SEEK_BAR_TEXT);
    final SeekBar rangeSeekBar = (SeekBar) findViewByName(AGE_SEEK_BAR);

    // Each config field is a nullable Integer; null keeps whatever the layout defines for that
    // view.
    if (uiConfig.ageSeekBarTextBackgroundImage != null) {
      ageRangeTextView.setBackgroundResource(uiConfig.ageSeekBarTextBackgroundImage);
    }
    if (uiConfig.ageSeekBarThumbImage != null) {
      // The thumb, the buttons and the main layout background all use the same state-list helper
      // from GraphicsUtils.
      rangeSeekBar.setThumb(GraphicsUtils.createStateListDrawableForButtonUsingResource(getBaseContext(), uiConfig.ageSeekBarThumbImage));
    }
    if (uiConfig.ageSeekBarProgressImage != null) {
      rangeSeekBar.setProgressDrawable(getResources().getDrawable(uiConfig.ageSeekBarProgressImage));
    }

    if (uiConfig.acceptButtonBackgroundImage != null) {
      GraphicsUtils.setBackground(acceptButton, GraphicsUtils.createStateListDrawableForButtonUsingResource(getBaseContext(), uiConfig.acceptButtonBackgroundImage));
    }
    if (uiConfig.declineButtonBackgroundImage != null) {
      GraphicsUtils.setBackground(declineButton, GraphicsUtils.createStateListDrawableForButtonUsingResource(getBaseContext(), uiConfig.declineButtonBackgroundImage));
    }

    if (uiConfig.labelColor != null) {
      ageLabelTextView.setTextColor(uiConfig.labelColor);
      iAcceptLabel.setTextColor(uiConfig.labelColor);
    }
    if (uiConfig.linkTextColor != null) {
      iAcceptLabel.setLinkTextColor(uiConfig.linkTextColor);
    }
    if (uiConfig.acceptButtonTextColor != null)      {
      acceptButton.setTextColor(uiConfig.acceptButtonTextColor);
    }
    if (uiConfig.declineButtonTextColor != null)   {
      declineButton.setTextColor(uiConfig.declineButtonTextColor);
    }
    if (uiConfig.ageSeekBarTextColor != null)        {
      ageRangeTextView.setTextColor(uiConfig.ageSeekBarTextColor);
    }
    if (uiConfig.activityBackgroundImage != null)      {
     GraphicsUtils.setBackground(mainLayout, GraphicsUtils.createStateListDrawableForButtonUsingResource(getBaseContext(), uiConfig.activityBackgroundImage));
    }
  }

  /** Return the progress value for the age seek bar, or 0 if the age text is blank */
  private Integer getAgeProgress() {
    final TextView ageRangeTextView = (TextView) findViewByName(AGE_SEEK_BAR_TEXT);
    final Integer age;

    // Blank text gives age 0 whatever the slider position; in this class the text is only written
    // by onProgressChanged, so before the first move the layout's initial text decides.
    if (ageRangeTextView != null && ageRangeTextView.getText() != null && !StringUtils.isBlank(ageRangeTextView.getText().toString())) {
      age = ((SeekBar) findViewByName(AGE_SEEK_BAR)).getProgress();
    } else {
      age = 0;
    }
    return age;
  }

  /** Set the lockdown expiry from the configured age failure wait time. */
  private void startLockdown() {
    // The global default is used unless the last terms config carries its own wait time.
    Integer waitTime = ServerConfig.GLOBAL_DEFAULT_WAIT_TIME_SECONDS;

    final TermsConfig termsConfig = getSharedData().getLastTermsConfig();

    // use the value from the server if it can be found
    if (termsConfig != null && termsConfig.getAgeFailureWaitTime() != null) {
      waitTime = termsConfig.getAgeFailureWaitTime();
    }

    lockdownExpiry = new Date();
    // For example a wait time of 60 seconds sets the expiry to now plus 60000 milliseconds.
    lockdownExpiry.setTime(lockdownExpiry.getTime() + TimeUnit.SECONDS.toMillis(waitTime));
  }

  /**
   * Returns {@code true} if the lockdown is still active, and the user should be locked out of the terms.
   */
  private boolean isLockdownActive() {
    boolean lockdownActive = false;

    // Only an expiry strictly later than now locks; null or a past time means unlocked.
    if (lockdownExpiry != null && lockdownExpiry.getTime() > new Date().getTime()) {
      lockdownActive = true;
    }

    return lockdownActive;
  }

  /**
   * Depending on application configuration, and the whether age requirements are met, present a dialog.
   */
  private void onAcceptPressed() {
    Integer age = getAgeProgress();
    if (age == null) {
      age = 0;
    }

    // isAgeRequirementMet returns true when no age gate is required, so plain terms acceptance
    // always takes this branch.
    if (isAgeRequirementMet()) {
      // The age is stored before notifying so observers reading getAgeOnAcceptance during the
      // event see it.
      TermsActivityObservable.getInstance().setAgeOnAcceptance(age);
      TermsActivityObservable.getInstance().notifyEvent(TermsActivityObservable.Events.DIALOG_ACCEPT_WAS_PRESSED);
      finish();
    } else if (getSharedData().getCanPassUnderAge()) {
      TermsActivityObservable.getInstance().setAgeOnAcceptance(age);
      TermsActivityObservable.getInstance().notifyEvent(TermsActivityObservable.Events.DIALOG_ACCEPT_WAS_PRESSED);
      finish();
    } else {
      // app does not accept users under a certain age, and the user has selected an age less than that minimum age
      startLockdown();
      // onResume reads this flag to dismiss the dialog after expiry, and onSaveInstanceState keeps
      // it across recreation.
      lockdownDialogDisplayed = true;
      // showDialog creates the dialog once through onCreateDialog and reuses it on later calls.
      showDialog(criteriaNotMetDialogId);
    }
  }

  /** Show the decline error dialog matching whether terms acceptance is required. */
  private void onDeclinePressed() {
    // Neither branch finishes the activity; declining only shows an explanation.
    if (getSharedData().getTermAcceptanceRequired()) {
      showDialog(declineErrorDialogId);
    } else {
      showDialog(declineErrorNoTermsDialogId);
    }
  }

  /**
   * The back button sends the user to the home screen.
   */
  @Override
  public void onBackPressed() {
    Intent i = new Intent(Intent.ACTION_MAIN);
    i.addCategory(Intent.CATEGORY_HOME);
    // The activity is not finished here, so it stays in its task behind the home screen.
    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(i);
  }

  /** @see Activity */
  @Override
  protected Dialog onCreateDialog(int id, Bundle args) {
    final Dialog dialog;

    // Yields 0 when the "termstheme" style is missing, and that value is passed to InfoDialog as
    // is.
    final int themeId =getBaseContext().getResources().getIdentifier("termstheme", "style", getPackageName());

    switch (id) {
      case criteriaNotMetDialogId:
        final InfoDialog criteriaDialog = new InfoDialog(this, themeId, uiConfig, getPackageName());
        criteriaDialog.setMessage(getStringByName("criteriaNotMetDescription"));
        // Not cancelable, so Back does not close it; the key listener below sends the user home
        // instead.
        criteriaDialog.setCancelable(false);
        final DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
          @Override
          public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            boolean consumed = false;

            // intercept search and menu while the lockdown dialog is shown
            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU || event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
              // Menu and search are swallowed while the dialog is up; Back is not consumed here.
              consumed = true;
            }
            // Acting only on ACTION_UP launches home once per Back press rather than for both the
            // down and up events.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
              Intent i = new Intent(Intent.ACTION_MAIN);
              i.addCategory(Intent.CATEGORY_HOME);
              i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              startActivity(i);
            }
            return consumed;
          }
        };
        criteriaDialog.setOnKeyListener(keyListener);
        dialog = criteriaDialog;
        break;
      case declineErrorDialogId:
        final InfoDialog declineDialog = new InfoDialog(this, themeId, uiConfig, getPackageName());
        declineDialog.setMessage(getStringByName("declineErrorDescription"));
        declineDialog.setPositiveButton(getStringByName("declineErrorButton"));
        dialog = declineDialog;
        break;
      case declineErrorNoTermsDialogId:
        final InfoDialog declineNoTermsDialog = new InfoDialog(this, themeId, uiConfig, getPackageName());
        declineNoTermsDialog.setMessage(getStringByName("declineErrorDescriptionNoTerms"));
        declineNoTermsDialog.setPositiveButton(getStringByName("declineErrorButton"));
        dialog = declineNoTermsDialog;
        break;
      default:
        // Unknown ids get no dialog.
        dialog = null;
        break;
    }


    return dialog;
  }

  /**
   * Observe changes to the terms observable.
   * {@inheritDoc}
   */
  @Override
  public void update(Observable observable, Object data) {
    // Both casts assume the observable is TermsObservable and the data an Events value; onRestart
    // calls this method directly with such arguments.
    final TermsObservable termsObservable = ((TermsObservable) observable);
    final TermsObservable.Events event = (TermsObservable.Events)data;

    switch (event) {
      case TERMS_DOWNLOAD_FINISHED:
        // A successful download reloads the stored config into the cached SharedData and
        // re-applies text and visibility; a failed one leaves the screen unchanged.
        if (termsObservable.downloadWasSuccessful()) {
          getSharedData().loadStoredConfig();
          applyTermsState(getSharedData());
        }
        break;
      default:
        break;
    }
  }

  /**
   * Do the requirements set by the app developer fall in line with user input?
   */
  private boolean isAgeRequirementMet() {
    boolean result = true;

    if (getSharedData().getAgeGateRequired()) {
      // -1 stands for no server value; a server value of 13 with the slider at 12 gives false, and
      // a missing value falls back to ServerConfig.GLOBAL_MINIMUM_AGE.
      Integer requiredAge = -1;
      if (getSharedData().getLastTermsConfig() != null &&
         getSharedData().getLastTermsConfig().getAgeRequired() != null) {
        requiredAge = getSharedData().getLastTermsConfig().getAgeRequired();
      }
      final int minimumAge = (requiredAge != -1) ? requiredAge : ServerConfig.GLOBAL_MINIMUM_AGE;
      final Integer age = getAgeProgress();

      if (age != null) {
        result = age.intValue() >= minimumAge;
      } else {
        result = false;
      }
    }

    return result;
  }

  private SharedData sharedData;

  /**
   * Created and loaded once per activity instance; later reloads happen only in update after a
   * successful download.
   */
  private SharedData getSharedData() {
    if (sharedData == null) {
      sharedData = new SharedData(getApplicationContext());
      sharedData.loadStoredConfig();
    }
    return sharedData;
  }

  /**
   * Android calls this only for configuration changes the activity declares it handles itself;
   * otherwise the activity is recreated and state goes through the saved-instance bundle.
   */
  @Override
  public void onConfigurationChanged(final Configuration newConfig){
    super.onConfigurationChanged(newConfig);

    final View scrollView = findViewByName(SCROLL_VIEW);

    scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        // Removing itself inside the callback limits each registered listener to the first layout
        // pass after the change.
        scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      }
    });
  }

}
