package com.android.installreferrer.api;

import android.content.Context;

/**
 * Stand-in for the Play install-referrer library, which no registry here serves: with the members
 * that the Branch SDK calls, answering as a device without the Play install-referrer service.
 */
public abstract class InstallReferrerClient {

    /** The answer of a device that has no install-referrer service. */
    public static final int SERVICE_UNAVAILABLE = 1;

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public abstract void startConnection(InstallReferrerStateListener listener);

    public abstract ReferrerDetails getInstallReferrer();

    public static final class Builder {

        public InstallReferrerClient build() {
            return new InstallReferrerClient() {
                @Override
                public void startConnection(InstallReferrerStateListener listener) {
                    // Always unavailable, unlike the library, which reports what the device's
                    // service answers.
                    listener.onInstallReferrerSetupFinished(SERVICE_UNAVAILABLE);
                }

                @Override
                public ReferrerDetails getInstallReferrer() {
                    throw new IllegalStateException("Service not connected");
                }
            };
        }
    }
}
