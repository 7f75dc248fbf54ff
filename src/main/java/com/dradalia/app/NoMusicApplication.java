/*
 * Initializes TlsSocketFactory when the process starts. Any failure becomes an
 * IllegalStateException, so the app does not run without it.
 */
package com.dradalia.app;

import android.app.Application;

public final class NoMusicApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            TlsSocketFactory.initialize(this);
        } catch (Exception error) {
            throw new IllegalStateException("Unable to initialize certificate-validated TLS", error);
        }
    }
}
