package com.solnofen.facion.gui;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class FacionApplication extends Application {
  public static int activeCount = 0;

  HashMap trackers = new HashMap();

  private AppPreferences preferences;

  /**
   * Gets the cached tracker for the given type, or a new app tracker if none is cached.
   *
   * @param trackerId type of the tracker
   * @return the tracker instance
   */
  public synchronized Tracker getTracker( TrackerType trackerId ) {
    if ( !trackers.containsKey( trackerId ) ) {

      GoogleAnalytics analytics = GoogleAnalytics.getInstance( this );
      return analytics.newTracker( R.xml.app_tracker );

    }
    return (Tracker)trackers.get( trackerId );
  }

  public AppPreferences getPreferences() {
    return preferences;
  }

  /**
   * Returns null until onCreate has run.
   */
  public static FacionApplication getInstance() {
    return instance;
  }
  private static FacionApplication instance;

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
    // instance is assigned first so the preferences are built from the same application object.
    preferences = new AppPreferences( instance );
  }
}
