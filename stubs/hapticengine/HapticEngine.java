package hapticengine;

import android.content.Context;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in, not part of the product: the phone maker's haptic engine, which plays HE JSON patterns
 * on the phone's motor (present when the phone has a vibrator). It does not drive the motor: it
 * reads the pattern's length (the end of its last event, times loop, with interval between
 * plays), counts itself playing for that long, and records each pattern it was given.
 */
public final class HapticEngine {
    private static final String TAG = "HapticEngine";
    private static final List<String> played = new ArrayList<>();
    private long endTime = 0;

    private HapticEngine() {
    }

    /** null on a phone without a vibrator. */
    public static HapticEngine open(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        return vibrator != null && vibrator.hasVibrator() ? new HapticEngine() : null;
    }

    /** A pattern without a readable Pattern array is refused with an exception. */
    public synchronized void play(String heJson, int loop, int interval, int amplitude) throws Exception {
        JSONArray pattern = new JSONObject(heJson).getJSONArray("Pattern");
        long length = 0;
        for (int i = 0; i < pattern.length(); i++) {
            JSONObject event = pattern.getJSONObject(i).getJSONObject("Event");
            length = Math.max(length, event.optLong("RelativeTime") + event.optLong("Duration", 20));
        }
        endTime = SystemClock.uptimeMillis() + loop * length + (loop - 1) * (long) interval;
        synchronized (played) {
            played.add(heJson);
        }
        Log.i(TAG, "play x" + loop + " every " + interval + " ms at " + amplitude + ": " + heJson);
    }

    public synchronized void stop() {
        endTime = 0;
    }

    public synchronized boolean isPlaying() {
        return SystemClock.uptimeMillis() < endTime;
    }

    /** The patterns played so far, oldest first. */
    public static List<String> played() {
        synchronized (played) {
            return new ArrayList<>(played);
        }
    }
}
