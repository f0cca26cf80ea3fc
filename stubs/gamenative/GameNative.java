package gamenative;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in, not part of the product: the game's native engine (its cocos2d-x library) is not in
 * this build. The Robolectric shadows in this package take the app's and SDKs' native calls and
 * hand them here; each call that reaches the game is logged and kept in order, so a run shows
 * what the game was told.
 */
public final class GameNative {

    private static final String TAG = "GameNative";
    private static final List<String> calls = new ArrayList<>();

    private GameNative() {
    }

    /** Records one call that reached the game: its method name and arguments. */
    public static synchronized void received(String method, Object... args) {
        String call = method + Arrays.deepToString(args);
        calls.add(call);
        Log.i(TAG, call);
    }

    /** The calls that reached the game so far, oldest first. */
    public static synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    public static synchronized void clear() {
        calls.clear();
    }
}
