package com.android.installreferrer.api;

/** Stand-in (see InstallReferrerClient): the referrer of the install, which no client here has. */
public abstract class ReferrerDetails {

    public abstract String getInstallReferrer();

    public abstract long getReferrerClickTimestampSeconds();

    public abstract long getInstallBeginTimestampSeconds();
}
