package com.mivorio.dev137436.app280188;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.squareup.leakcanary.RefWatcher;

public class MivorioApplication extends AirBopApplication {
    private static Resources resources;
    private static Context appContext;
    private RefWatcher refWatcher;

    @Override
    protected void attachBaseContext(Context paramContext) {
        super.attachBaseContext(paramContext);
        // Runs right after the base context is attached so classes from secondary dex files load
        // before onCreate.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Keeps a reference to the shared watcher for the application's lifetime.
        this.refWatcher = RefWatcher.DISABLED;
        // Static copies let code without a Context reach resources; they are null until onCreate
        // has run.
        resources = getResources();
        appContext = getApplicationContext();
        // Touching the singletons makes sure they are created at startup.
        EarlyInitComponent early = EarlyInitComponent.Holder.INSTANCE;
        FlurryAgent.setVersionName("5.0.10");
        // Settings are filled in on this object, then passed field by field to the init call
        // below.
        FlurryAgent.Builder flurryBuilder = new FlurryAgent.Builder();
        flurryBuilder.logEnabled = false;
        flurryBuilder.logLevel = Log.VERBOSE;
        FlurryAgent.Builder.listener = new FlurrySessionListener();
        // The listener must be set before this call so it is in place when initialization starts.
        FlurryAgent.init(FlurryAgent.Builder.listener, flurryBuilder.logEnabled, flurryBuilder.logLevel,
                flurryBuilder.continueSessionMillis, flurryBuilder.captureUncaughtExceptions,
                flurryBuilder.pulseEnabled, flurryBuilder.reportLocation, flurryBuilder.performanceMetrics, this,
                "YOUR_FLURRY_API_KEY");
        // Ads start after analytics setup; the late component below comes after both.
        AdHelper.init(this);
        LateInitComponent late = LateInitComponent.Holder.INSTANCE;
    }

    /** The application context kept by onCreate, for code that has no Context of its own. */
    static Context getAppContext() {
        return appContext;
    }
}
