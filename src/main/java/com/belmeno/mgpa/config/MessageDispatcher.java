/*
 * A lazily created singleton that carries data in two directions. Inbound, each dispatch overload
 * loops over the observers and calls the matching DataObserver method synchronously on the
 * caller's thread. Outbound, dispatchMessage and dispatchTid pass messages to the one GameCallback
 * set by setGameCallback. The observer list is copy-on-write, so an observer added during a
 * dispatch is missed by that loop only.
 */
package com.belmeno.mgpa.config;

import com.belmeno.mgpa.observer.DataObserver;
import com.belmeno.mgpa.toolkit.util.LogUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's switchboard: the game's data comes in through dispatch and goes out to every
 * observer on the caller's thread; the SDK's messages go to the game through dispatchMessage, to
 * the callback the game gave at the SDK's start.
 */
public final class MessageDispatcher {

    /** The game's side of the SDK's messages. */
    public interface GameCallback {
        void onMessage(int type, String json);
    }

    private static volatile MessageDispatcher instance = null;
    /**
     * Copy-on-write, so dispatch can iterate while another thread adds an observer; observers are
     * only ever added.
     */
    private final List<DataObserver> observers = new CopyOnWriteArrayList<>();
    /**
     * Volatile, so a callback set on one thread is seen by dispatchMessage on another; setting
     * null stops messages again.
     */
    private volatile GameCallback gameCallback = null;

    private MessageDispatcher() {
    }

    public static MessageDispatcher getInstance() {
        if (instance == null) {
            synchronized (MessageDispatcher.class) {
                if (instance == null) {
                    instance = new MessageDispatcher();
                }
            }
        }
        return instance;
    }

    public void addObserver(DataObserver observer) {
        observers.add(observer);
    }

    public void setGameCallback(GameCallback callback) {
        gameCallback = callback;
    }

    public void dispatch(int key, String value) {
        for (DataObserver observer : observers) {
            observer.onStringData(key, value);
        }
    }

    public void dispatch(int key, float[] data) {
        for (DataObserver observer : observers) {
            observer.onFloatData(key, data);
        }
    }

    /** One entry whose key is a data key in decimal. */
    public void dispatch(String key, String value) {
        // For example, dispatch("1", "4") reaches every observer as the map {"1": "4"}.
        HashMap<String, String> entries = new HashMap<>();
        entries.put(key, value);
        dispatch(entries);
    }

    /** The keys are passed on in their decimal form; each observer gets its own copy. */
    public void dispatch(Map<?, String> data) {
        for (DataObserver observer : observers) {
            // Built fresh for each observer, so a change one observer makes to its map cannot
            // affect the next; for example, an Integer key 7 becomes "7".
            HashMap<String, String> entries = new HashMap<>();
            for (Map.Entry<?, String> entry : data.entrySet()) {
                entries.put(String.valueOf(entry.getKey()), entry.getValue());
            }
            observer.onMapData(entries);
        }
    }

    /** A thread id the SDK found itself, handed to the observers like the game's own. */
    public void dispatchTidValue(int key, String tid) {
        dispatch(key, tid);
    }

    /** Tells the game which thread a tid action (the key) was applied to. */
    public void dispatchTid(int key, int tid) {
        dispatchMessage(new DispatchMessage(key, String.valueOf(tid)));
    }

    /** Dropped, with a log line, while the game has given no callback. */
    public void dispatchMessage(DispatchMessage message) {
        // Read into a local once, so a concurrent setGameCallback(null) cannot null it between the
        // check and the call.
        GameCallback callback = gameCallback;
        if (callback == null) {
            LogUtil.error("no game callback, message type %d dropped.", message.type);
            return;
        }
        callback.onMessage(message.type, message.json);
    }
}
