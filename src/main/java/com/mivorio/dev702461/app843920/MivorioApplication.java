/*
 * Stores the Application object in a static field during onCreate, so getInstance returns null
 * until the application has been created.
 */
package com.mivorio.dev702461.app843920;

import android.app.Application;

/**
 * The application object; it keeps itself reachable for code that has no Context of its own.
 */
public class MivorioApplication extends Application {

    private static MivorioApplication instance;

    public static MivorioApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
