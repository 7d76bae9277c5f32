package com.elvalio.itelmobiledialer;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, with Apache HttpClient taken from its own jar: android-all still carries a few old
 * org.apache.http classes that do not fit HttpClient 4.5, which ReportThread uses. Robolectric keeps
 * one sandbox per configuration, and tells configurations apart by the classes not acquired (not by
 * the packages), so the one class that clashes first is named too: the tests that run here get a
 * sandbox of their own.
 */
public class HttpClientTestRunner extends RobolectricTestRunner {

    public HttpClientTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // This starts from the default configuration, so every other rule stays in place and only
        // the two exclusions are added.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory").build();
    }
}
