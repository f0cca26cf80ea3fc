/*
 * Chooses a back end once, at create: type 2 opens a HapticEngine and hands it each pattern
 * unchanged, while type 1 converts the JSON into one Vibrator waveform. For the Vibrator path the
 * player records when the waveform should end, so isPlaying for type 1 is a time check rather than
 * a query to the device. play, stop and isPlaying are synchronized on the instance, so one
 * player's calls never overlap.
 */
package com.belmeno.mgpa.vibration;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;

import java.util.ArrayList;

import hapticengine.HapticEngine;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plays haptic patterns given as HE JSON, {"Pattern":[{"Event":{"RelativeTime":ms,"Duration":ms,
 * "Parameters":{"Intensity":0-100}}},...]}: type 1 on Android's Vibrator (API 26 and up, as a
 * waveform), type 2 on the phone maker's haptic engine, which takes the JSON itself. A pattern is
 * played loop times, interval ms apart, its intensities scaled to amplitude (1-255).
 */
public final class HapticPlayer {
    /** The length of an event that gives none (a transient tap). */
    private static final int TRANSIENT_MILLIS = 20;

    /**
     * The type as passed to create; only 1 and 2 lead to playing, and any other value makes play
     * do nothing.
     */
    private final int type;
    private final Vibrator vibrator;
    private final HapticEngine engine;
    /**
     * Uptime in milliseconds at which the current waveform ends; 0 means nothing is playing.
     */
    private long endTime = 0;

    private HapticPlayer(Context context, int type) {
        this.type = type;
        this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        this.engine = type == 2 ? HapticEngine.open(context) : null;
    }

    public static boolean isSupported(int type) {
        Context context = AppUtil.getAppContext();
        if (context == null) {
            return false;
        }
        if (type == 2) {
            // Opens an engine only to test whether one can be had; a null from open means the
            // device has none.
            return HapticEngine.open(context) != null;
        }
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        return type == 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && vibrator != null && vibrator.hasVibrator();
    }

    public static HapticPlayer create(Context context, int type) {
        return new HapticPlayer(context, type);
    }

    /** A pattern that does not read is logged and not played. */
    public synchronized void play(String json, int loop, int interval, int amplitude) {
        try {
            if (engine != null) {
                engine.play(json, loop, interval, amplitude);
                return;
            }
            if (type != 1 || Build.VERSION.SDK_INT < Build.VERSION_CODES.O || vibrator == null) {
                return;
            }
            // Built as pairs: each event adds a silent gap with amplitude 0, followed by its
            // vibration.
            ArrayList<Long> timings = new ArrayList<>();
            ArrayList<Integer> amplitudes = new ArrayList<>();
            JSONArray pattern = new JSONObject(json).getJSONArray("Pattern");
            long total = 0;
            for (int n = 0; n < loop; n++) {
                long cursor = 0;
                for (int i = 0; i < pattern.length(); i++) {
                    JSONObject event = pattern.getJSONObject(i).getJSONObject("Event");
                    // An event that starts before the previous one ended is pushed back to that
                    // end, so events never overlap; an event with no RelativeTime starts right
                    // after the previous one.
                    long start = Math.max(event.optLong("RelativeTime", cursor), cursor);
                    int intensity = event.optJSONObject("Parameters") == null ? 100
                            : event.getJSONObject("Parameters").optInt("Intensity", 100);
                    // The gap is measured from the end of the previous event, and from the second
                    // loop on, the first gap also includes the interval. For example, events at 0
                    // ms (50 ms long) and at 100 ms give gaps of 0 and 50.
                    timings.add(start - cursor + (n > 0 && i == 0 ? interval : 0));
                    amplitudes.add(0);
                    timings.add((long) event.optInt("Duration", TRANSIENT_MILLIS));
                    // Scales the intensity by the amplitude and clamps the result to 1-255:
                    // intensity 50 at amplitude 200 gives 100, and intensity 0 gives 1 rather than
                    // 0, which the waveform would read as off.
                    amplitudes.add(Math.max(1, Math.min(255, intensity * amplitude / 100)));
                    // cursor moves to the end of this event, which is its start plus its duration.
                    cursor = start + timings.get(timings.size() - 1);
                }
                // total adds each loop's length plus the interval before it; two loops of a 150 ms
                // pattern played 30 ms apart give 150 + 180 = 330 ms.
                total += cursor + (n > 0 ? interval : 0);
            }
            long[] waveTimings = new long[timings.size()];
            int[] waveAmplitudes = new int[amplitudes.size()];
            for (int i = 0; i < waveTimings.length; i++) {
                waveTimings[i] = timings.get(i);
                waveAmplitudes[i] = amplitudes.get(i);
            }
            // Repeat index -1 plays the waveform once, because the loops are already written out
            // in it.
            vibrator.vibrate(VibrationEffect.createWaveform(waveTimings, waveAmplitudes, -1));
            // Uses the same uptime clock as isPlaying, so the comparison is not affected when the
            // wall clock is changed.
            endTime = SystemClock.uptimeMillis() + total;
        } catch (Exception e) {
            LogUtil.error("haptic pattern can't be played: %s", e.getMessage());
        }
    }

    public synchronized void stop() {
        if (engine != null) {
            engine.stop();
        } else if (vibrator != null) {
            vibrator.cancel();
            endTime = 0;
        }
    }

    public synchronized boolean isPlaying() {
        // For type 1 this only says whether the expected end time is still ahead; after stop,
        // endTime is 0, so the answer is false.
        return engine != null ? engine.isPlaying() : SystemClock.uptimeMillis() < endTime;
    }
}
