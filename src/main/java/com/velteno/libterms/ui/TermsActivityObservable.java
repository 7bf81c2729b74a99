package com.velteno.libterms.ui;

import java.util.Observable;

/***
 * This provides a notification channel from TermsActivity back to any listeners that may wish to know about events that occur within it.
 */
public final class TermsActivityObservable extends Observable {
  /** The single instance of the singleton. */
  private static TermsActivityObservable instance = null;
  /** If the user has accepted the dialog, we might need to know the age that they provided. This is null until they accept. */
  private Integer ageOnAcceptance = null;

  /** Singleton; use getInstance(). */
  protected TermsActivityObservable(){}

  /** Returns the single instance, creating it on first use. */
  public static synchronized TermsActivityObservable getInstance(){
    if(instance == null) {
      instance = new TermsActivityObservable();
    }
    return instance;
  }

  public enum Events {
    DIALOG_ACCEPT_WAS_PRESSED
  }

  /***
   * When a user accepts a the terms activity (after filling in an age if applicable), this will be set to contain the age.
   * @return The age that the user specified when they dismissed the terms.
   */
  public Integer getAgeOnAcceptance() {
    return ageOnAcceptance;
  }

  /** TermsActivity calls this before notifying observers of an "Accept" event so the age is recorded for later retrieval. */
  public void setAgeOnAcceptance(Integer ageOnAcceptance) {
    this.ageOnAcceptance = ageOnAcceptance;
  }

  /** Update any observers of the singleton. */
  public void notifyEvent(final Events data) {
    setChanged();
    notifyObservers(data);
  }

  /** Clear the collection of observers */
  public void removeAllObservers() {
    deleteObservers();
  }

}
