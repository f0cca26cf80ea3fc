/*
 * Tracks whether any activity of the application is resumed by registering itself for lifecycle
 * callbacks, and tells listeners about each transition. A resume cancels any pending check and
 * reports foreground if the app was in the background; a pause schedules a check on the main
 * looper that reports background only if no resume came in between. Switching between two
 * activities, which pauses one and resumes the other within CHECK_DELAY, therefore fires nothing.
 * The flags are touched only from lifecycle callbacks and the main-looper check, all of which run
 * on the main thread.
 */
package com.belmeno.mgpa.toolkit.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners when the app comes to the foreground (an activity resumes while none was)
 * and when it goes to the background (no activity resumed again within CHECK_DELAY after the
 * last pause).
 */
public class ForegroundCallbacks implements Application.ActivityLifecycleCallbacks {
    /**
     * Milliseconds between the last pause and the background check.
     */
    public static final long CHECK_DELAY = 500;
    /**
     * sInstance and sApplication are read and replaced only inside the synchronized get.
     */
    private static ForegroundCallbacks sInstance;
    private static Application sApplication;

    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }

    /**
     * Copy-on-write lets a listener add or remove listeners while a notification loop is
     * iterating, without a ConcurrentModificationException.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Starts false, so the first resume reports foreground.
     */
    private boolean foreground = false;
    private boolean paused = true;
    /**
     * The single pending background check; it is kept so that the next resume or pause can remove
     * it from the handler.
     */
    private Runnable check;

    /**
     * The one instance of the application, registered with it the first time it is asked for (a
     * host that makes the application anew gets a new one).
     */
    public static synchronized ForegroundCallbacks get(Context context) {
        Application application = (Application) context.getApplicationContext();
        // An Application object other than the stored one gets a fresh instance; the old instance
        // stays registered with the old application.
        if (sInstance == null || sApplication != application) {
            sInstance = new ForegroundCallbacks();
            sApplication = application;
            application.registerActivityLifecycleCallbacks(sInstance);
        }
        return sInstance;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        paused = false;
        boolean wasBackground = !foreground;
        foreground = true;
        // Removing the pending check means that a pause followed by a resume within CHECK_DELAY
        // never reports background.
        if (check != null) {
            handler.removeCallbacks(check);
        }
        if (wasBackground) {
            for (Listener listener : listeners) {
                listener.onBecameForeground();
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        paused = true;
        if (check != null) {
            handler.removeCallbacks(check);
        }
        // Each pause replaces the earlier check, so only the last pause's timer is pending. For
        // example, a pause at 0 ms and another at 300 ms lead to one check at 800 ms.
        handler.postDelayed(check = new Runnable() {
            @Override
            public void run() {
                // foreground keeps background from being reported twice in a row, and paused
                // confirms that no resume has happened since the pause.
                if (foreground && paused) {
                    foreground = false;
                    for (Listener listener : listeners) {
                        listener.onBecameBackground();
                    }
                }
            }
        }, CHECK_DELAY);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
