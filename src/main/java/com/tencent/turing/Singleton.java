/*
 * A lazy holder using double-checked locking on a volatile field. create runs once, but if it
 * returns null the next get calls it again.
 */
package com.tencent.turing;

/**
 * Makes its instance on the first get.
 */
public abstract class Singleton<T> {
    private volatile T instance;

    protected abstract T create();

    public final T get() {
        if (instance == null) {
            synchronized (this) {
                if (instance == null) {
                    instance = create();
                }
            }
        }
        return instance;
    }
}
