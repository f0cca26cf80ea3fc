/*
 * Passes a response to a thread waiting on the shared lock. Unless the request is cancelled, it
 * stores the response when it has data and then notifies one waiter either way, so the waiter
 * wakes even with an empty result. Once cancelled, it stores nothing and notifies no one.
 */
package com.tencent.turing;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class ResponseCallback implements Request.ResponseListener {

    public final AtomicBoolean cancelled;

    public final AtomicReference result;

    public final Object lock;

    public ResponseCallback(RequestClient client, AtomicBoolean cancelled,
                     AtomicReference result, Object lock) {
        this.cancelled = cancelled;
        this.result = result;
        this.lock = lock;
    }

    @Override
    public void onResponse(Response response) {
        if (!cancelled.get()) {
            if (response.getData() != null) {
                result.set(response);
            }
            synchronized (lock) {
                lock.notify();
            }
        }
    }
}
