// Stand-in for Google Play's update service, which can't be had here: a Robolectric shadow of
// AppUpdateManagerFactory whose create(Context) hands out the FakeAppUpdateManager that the
// app-update package ships. fake() lets the run say what Play offers and what the user does.
// src/test/resources/robolectric.properties names it for every run.
package com.galrevia.stubs;

import android.content.Context;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AppUpdateManagerFactory.class)
public class ShadowAppUpdateManagerFactory {
    private static FakeAppUpdateManager fake;

    @Implementation
    protected static AppUpdateManager create(Context context) {
        // Each call builds a fresh fake, replacing the last, where Play's factory returns a Play
        // Store client.
        fake = new FakeAppUpdateManager(context);
        return fake;
    }

    /** The manager last handed out, or null before anything asked for one. */
    public static FakeAppUpdateManager fake() {
        return fake;
    }
}
