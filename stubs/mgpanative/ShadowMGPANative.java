package mgpanative;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.belmeno.mgpa.MGPANative;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in, not part of the product: the game-performance SDK's native library behind
 * MGPANative, whose natives this Robolectric shadow takes (Robolectric makes the library's load a
 * no-op). It computes what it can on this machine: thread affinity through the OS (Linux's
 * /proc and taskset), ids as a 2-character version and the SHA-256 of the call's name, the app and
 * the device's identity; the live id is such a digest with, at the offsets LiveIdProvider reads,
 * each live app's flags: installed (from the package manager), not seen streaming, probability 0.
 * It knows the router.
 */
@Implements(MGPANative.class)
public class ShadowMGPANative {

    /**
     * The live apps whose "exists" flag stands at the offset given; "living" follows it, for the
     * second app then the 5 hex digits of its probability.
     */
    private static final String[] LIVE_APPS = {"com.ss.android.ugc.aweme", "com.smile.gifmaker",
            "com.duowan.kiwi", "air.tv.douyu.android", "tv.danmaku.bili"};
    private static final int[] LIVE_OFFSETS = {22, 28, 49, 55, 61};

    @Implementation
    protected static boolean isRouterAvailable() {
        return true;
    }

    @Implementation
    protected static boolean setThreadAffinity(int tid, int[] cores, int cpuCount) {
        StringBuilder list = new StringBuilder();
        for (int core : cores) {
            if (core >= 0 && core < cpuCount) {
                list.append(list.length() > 0 ? "," : "").append(core);
            }
        }
        if (list.length() == 0) {
            return false;
        }
        try {
            Process taskset = new ProcessBuilder("taskset", "-p", "-c", list.toString(), String.valueOf(tid))
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            return taskset.waitFor() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    @Implementation
    protected static long getThreadAffinity(int tid, int cpuCount) {
        try {
            for (String line : Files.readAllLines(new File("/proc/" + tid + "/status").toPath())) {
                if (line.startsWith("Cpus_allowed:")) {
                    String hex = line.substring(line.indexOf(':') + 1).replace(",", "").trim();
                    hex = hex.substring(Math.max(0, hex.length() - 15));
                    return Long.parseLong(hex, 16) & ((1L << Math.min(cpuCount, 62)) - 1);
                }
            }
        } catch (Exception ignore) {
            // no such thread
        }
        return -1;
    }

    @Implementation
    protected static String yje(Context context) {
        return id("01", "yje", context);
    }

    @Implementation
    protected static String zkf(Context context) {
        return id("01", "zkf", context);
    }

    @Implementation
    protected static String yje_v8(Context context) {
        return id("08", "yje_v8", context);
    }

    @Implementation
    protected static String zkf_v8(Context context) {
        return id("08", "zkf_v8", context);
    }

    @Implementation
    protected static String live(Context context) {
        char[] flags = id("", "live", context).toCharArray();
        "00000".getChars(0, 5, flags, LIVE_OFFSETS[1] + 2);
        for (int i = 0; i < LIVE_APPS.length; i++) {
            try {
                context.getPackageManager().getPackageInfo(LIVE_APPS[i], 0);
                flags[LIVE_OFFSETS[i]] = '1';
            } catch (PackageManager.NameNotFoundException notInstalled) {
                flags[LIVE_OFFSETS[i]] = '0';
            }
            flags[LIVE_OFFSETS[i] + 1] = '0';
        }
        return new String(flags);
    }

    @Implementation
    protected static String dbg() {
        return "stand-in library, " + System.getProperty("os.arch") + ", "
                + Runtime.getRuntime().availableProcessors() + " cores";
    }

    private static String id(String version, String name, Context context) {
        try {
            String identity = name + "|" + context.getPackageName() + "|" + Build.FINGERPRINT + "|"
                    + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            StringBuilder id = new StringBuilder(version);
            for (byte b : MessageDigest.getInstance("SHA-256").digest(identity.getBytes(StandardCharsets.UTF_8))) {
                id.append(String.format("%02x", b & 0xff));
            }
            return id.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
