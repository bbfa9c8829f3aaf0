// Stand-in for Google Play's install-referrer service, which the real installreferrer client binds to in
// the Play Store app. install() puts a Play Store on the device through Robolectric's package manager and
// binds this service through Robolectric's bindService hooks; it serves the referrer that a run gives it.
package com.valrolia.story.host;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.robolectric.Shadows;

public class InstallReferrerService extends IGetInstallReferrerService.Stub {
  static final ComponentName COMPONENT = new ComponentName("com.android.vending",
      "com.google.android.finsky.externalreferrer.GetInstallReferrerService");

  private final Bundle details;

  private InstallReferrerService(Bundle details) {
    this.details = details;
  }

  /** Answers the package's referrer details: install_referrer, the click and install times, and so on. */
  @Override
  public Bundle c(Bundle request) {
    return new Bundle(details);
  }

  /** A Play Store (version 8.3.73 or later) whose referrer service answers with these details. */
  public static void install(Application application, Bundle details) {
    PackageInfo store = new PackageInfo();
    store.packageName = COMPONENT.getPackageName();
    store.versionCode = 80837300;
    Shadows.shadowOf(application.getPackageManager()).installPackage(store);
    Shadows.shadowOf(application.getPackageManager()).addServiceIfNotPresent(COMPONENT);
    Shadows.shadowOf(application.getPackageManager()).addIntentFilterForService(COMPONENT,
        new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
    Shadows.shadowOf(application).setComponentNameAndServiceForBindService(COMPONENT, new InstallReferrerService(details));
    Shadows.shadowOf(application).setBindServiceCallsOnServiceConnectedDirectly(true);
  }

  /** The details the Play Store keeps for an install through this referrer. */
  public static Bundle details(String referrer, long clickSeconds, long installSeconds, String installVersion) {
    Bundle details = new Bundle();
    details.putString("install_referrer", referrer);
    details.putLong("referrer_click_timestamp_seconds", clickSeconds);
    details.putLong("install_begin_timestamp_seconds", installSeconds);
    details.putLong("referrer_click_timestamp_server_seconds", clickSeconds + 1);
    details.putLong("install_begin_timestamp_server_seconds", installSeconds + 1);
    details.putBoolean("google_play_instant", false);
    details.putString("install_version", installVersion);
    return details;
  }
}
