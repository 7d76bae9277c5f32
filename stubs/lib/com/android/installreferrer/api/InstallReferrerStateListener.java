package com.android.installreferrer.api;

/** Stand-in (see InstallReferrerClient): told how the connection to the service ended. */
public interface InstallReferrerStateListener {

    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
