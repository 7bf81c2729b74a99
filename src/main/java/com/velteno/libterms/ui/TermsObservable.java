package com.velteno.libterms.ui;

import java.util.Observable;

/***
 * This provides a notification channel from TermsImpl to TermsActivity: it tells whether a terms config download finished, and how.
 */
public final class TermsObservable extends Observable {
  /** The single instance of the singleton. */
  private static TermsObservable instance = null;

  /** Whether the last download succeeded. */
  private boolean downloadWasSuccessful = false;

  /** Singleton; use getInstance(). */
  protected TermsObservable(){}

  /** Returns the single instance, creating it on first use. */
  public static synchronized TermsObservable getInstance(){
    if(instance == null) {
      instance = new TermsObservable();
    }
    return instance;
  }

  public enum Events {
    TERMS_DOWNLOAD_FINISHED
  }

  public boolean downloadWasSuccessful() {
    return downloadWasSuccessful;
  }

  public void setDownloadWasSuccessful(boolean downloadWasSuccessful) {
    this.downloadWasSuccessful = downloadWasSuccessful;
  }

  /** Update any observers of the singleton. */
  public void notifyEvent(final Events data) {
    setChanged();
    notifyObservers(data);
  }
}
