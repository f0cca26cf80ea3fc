/*
 * A process-wide hub that installs one shared OnTouchListener on attached views and passes each
 * touch to the listeners registered for that view. Registration and lookup lock the instance.
 * Dispatch iterates a copy-on-write list outside the lock, so listeners can be added or removed
 * during a touch. Views are weak keys, so an entry disappears once its view is collected.
 */
package com.tencent.turing;

import android.view.MotionEvent;
import android.view.View;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands an attached view's touches to the listeners added for it; the view still handles them.
 */
public class ViewMonitor {
    private static final ViewMonitor sInstance = new ViewMonitor();
    private final Map<View, List<ViewTouchListener>> listeners = new WeakHashMap<>();

    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            List<ViewTouchListener> targets;
            synchronized (ViewMonitor.this) {
                // Only the lookup holds the lock, so a listener that calls addListener or
                // removeListener while it runs cannot deadlock.
                targets = listeners.get(view);
            }
            if (targets != null) {
                for (ViewTouchListener listener : targets) {
                    listener.onTouch(view, event);
                }
            }
            return false;
        }
    };

    public static ViewMonitor getInstance() {
        return sInstance;
    }

    public synchronized void addListener(View view, ViewTouchListener listener) {
        List<ViewTouchListener> list = listeners.get(view);
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
            listeners.put(view, list);
        }
        // Duplicates by equals are ignored, so a listener added twice is still called once per
        // touch.
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public synchronized void removeListener(View view, ViewTouchListener listener) {
        List<ViewTouchListener> list = listeners.get(view);
        if (list != null) {
            list.remove(listener);
        }
    }

    /**
     * 0 once the view's touches are seen, -1 without a view.
     */
    public int attach(View view) {
        if (view == null) {
            return -1;
        }
        // Replaces any listener the view already had, since a view holds only one OnTouchListener.
        // addListener alone does not hook the view; attach is needed too.
        view.setOnTouchListener(touchListener);
        return 0;
    }
}
