/*
 * Hooks an activity's touches by replacing its window callback with a dynamic proxy. register
 * wraps the current Window.Callback only once. The Hook handler sees every call made on the proxy
 * and hands dispatchTouchEvent's MotionEvent to the ActivityTouchCallback. It then forwards every
 * call, touch or not, to the callback it replaced and returns that callback's result unchanged.
 */
package com.tencent.turing;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.Window;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Sees an activity's touches by standing in front of its window's callback: each touch goes to
 * the ActivityTouchCallback, then on to the activity as before.
 */
class ActivityMonitor {

    /**
     * An activity is hooked once; false when it has no window callback.
     */
    static boolean register(Activity activity, ActivityTouchCallback callback) {
        Window window = activity.getWindow();
        Window.Callback original = window == null ? null : window.getCallback();
        // Without a window, a window callback or a touch callback there is nothing to wrap or
        // report to.
        if (original == null || callback == null) {
            return false;
        }
        // A callback that is already this Hook's proxy is left alone, so touches are not reported
        // twice.
        if (Proxy.isProxyClass(original.getClass()) && Proxy.getInvocationHandler(original) instanceof Hook) {
            return true;
        }
        // The proxy implements only Window.Callback; equals, hashCode and toString also reach
        // invoke and go to the original.
        window.setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
                new Class<?>[]{Window.Callback.class}, new Hook(activity, original, callback)));
        return true;
    }

    private static final class Hook implements InvocationHandler {
        private final Activity activity;
        private final Window.Callback original;
        private final ActivityTouchCallback callback;

        Hook(Activity activity, Window.Callback original, ActivityTouchCallback callback) {
            this.activity = activity;
            this.original = original;
            this.callback = callback;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Only a MotionEvent passed to dispatchTouchEvent is reported, and it is reported
            // before the activity handles it.
            if ("dispatchTouchEvent".equals(method.getName()) && args != null && args[0] instanceof MotionEvent) {
                callback.onTouch(activity, (MotionEvent) args[0]);
            }
            try {
                // Forwarding keeps the original's return value, so whether the touch was consumed
                // is unchanged.
                return method.invoke(original, args);
            } catch (InvocationTargetException e) {
                // The activity's own exception is rethrown as is rather than wrapped in
                // InvocationTargetException.
                throw e.getCause();
            }
        }
    }
}
