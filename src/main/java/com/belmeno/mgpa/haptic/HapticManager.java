/*
 * Keeps one shared haptic controller that builds up to two HapticPlayer instances, of kinds 2 and
 * 1, and picks one as the active player from device support and cloud flags. initPlayers must run
 * first: until it, or selectPlayer, sets activePlayer, every play, stop and state call does
 * nothing. Play requests arrive as a JSON pattern, a file path or a raw JSON string. They all
 * funnel into playJson, which clamps the parameters and hands them to the active player. The query
 * methods report device capability, the cloud-allowed kind and the playback state as small integer
 * codes.
 */
package com.belmeno.mgpa.haptic;

import com.belmeno.mgpa.common.cloud.CloudCtrl;
import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.FileUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.vibration.HapticPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public final class HapticManager {
    /**
     * Created only when the device reports support for kind 2.
     */
    private HapticPlayer standardPlayer = null;
    private HapticPlayer androidPlayer = null;
    /**
     * The player every play, stop and state call goes to; null means haptics are off.
     */
    private HapticPlayer activePlayer = null;
    private static volatile HapticManager instance;

    private HapticManager() {
    }

    /**
     * Double-checked locking; the volatile field makes the constructed instance visible to other
     * threads before they skip the lock.
     */
    public static HapticManager getInstance() {
        if (instance == null) {
            synchronized (HapticManager.class) {
                if (instance == null) {
                    instance = new HapticManager();
                }
            }
        }
        return instance;
    }

    /**
     * Creates players even when no cloud flag is on, so selectPlayer can activate one later.
     * Example: the device supports kind 2, the standard flag is off and the android flag is on,
     * which gives activePlayer = androidPlayer.
     */
    public synchronized void initPlayers() {
        if (HapticPlayer.isSupported(2)) {
            LogUtil.debug("this device support standard haptic player!");
            this.standardPlayer = HapticPlayer.create(AppUtil.getAppContext(), 2);
            this.androidPlayer = HapticPlayer.create(AppUtil.getAppContext(), 1);
            if (CloudCtrl.isStandardHapticEnabled()) {
                LogUtil.debug("cloud config enforce using standard haptic player first!");
                this.activePlayer = this.standardPlayer;
                return;
            }
            if (CloudCtrl.isAndroidHapticEnabled()) {
                LogUtil.debug("cloud config enforce using android haptic player first!");
                this.activePlayer = this.androidPlayer;
                return;
            }
        } else {
            LogUtil.debug("this device don't support standard haptic player!");
            this.androidPlayer = HapticPlayer.create(AppUtil.getAppContext(), 1);
            if (CloudCtrl.isAndroidHapticEnabled()) {
                LogUtil.debug("cloud config enable using android haptic player!");
                this.activePlayer = this.androidPlayer;
                return;
            }
        }
        // Reached only when no flag matched; activePlayer keeps its earlier value, null on a first
        // call.
        LogUtil.print("haptic feature is not open in cloud config, ple call the team if need!");
    }

    /**
     * Missing or non-numeric fields fall back to loop 1, amplitude 255 and interval 50. "json"
     * wins over "path", and with neither nothing plays. Example: {"path":"/a","loop":3} calls
     * playFile("/a",3,50,255).
     */
    public void playPattern(String jsonString) {
        if (this.activePlayer == null) {
            return;
        }
        try {
            JSONObject obj = new JSONObject(jsonString);
            int loop = obj.optInt("loop", 1);
            int amplitude = obj.optInt("amplitude", 255);
            int interval = obj.optInt("interval", 50);
            if (obj.has("json")) {
                playJson(obj.getString("json"), loop, interval, amplitude);
            } else if (obj.has("path")) {
                playFile(obj.getString("path"), loop, interval, amplitude);
            }
        } catch (JSONException exc) {
            LogUtil.error("playPattern: value parse to json exception, ple check!", exc);
        } catch (Exception exc2) {
            LogUtil.error("playPattern: run exception, ple check!", exc2);
        }
    }

    public void playFile(String path, int loop, int interval, int amplitude) {
        if (this.activePlayer == null) {
            return;
        }
        try {
            String json = FileUtil.readFile(path);
            playJson(json, loop, interval, amplitude);
        } catch (Exception exc) {
            LogUtil.error("HapticPlay: play file exception, ple check!", exc);
        }
    }

    /**
     * Leaves activePlayer unchanged when the requested player does not exist, so a failed switch
     * keeps the current one playing.
     */
    public void selectPlayer(boolean isAndroid) {
        HapticPlayer tmpPlayer;
        if (isAndroid) {
            tmpPlayer = this.androidPlayer;
            if (tmpPlayer == null) {
                LogUtil.debug("android haptic player is null! maybe cloud config is not open!");
                return;
            }
        } else {
            // Fall back to the android player when no standard player exists
            tmpPlayer = this.standardPlayer;
            if (tmpPlayer == null) {
                tmpPlayer = this.androidPlayer;
                if (tmpPlayer == null) {
                    return;
                }
            }
        }
        this.activePlayer = tmpPlayer;
    }

    public void stop() {
        HapticPlayer player;
        if (this.activePlayer == null || (player = this.activePlayer) == null) {
            return;
        }
        player.stop();
    }

    public void playFileDefault(String path) {
        playFile(path, 1, 50, 255);
    }

    /**
     * Clamps rather than rejects: loop 0, interval 20 and amplitude 300 become 1, 50 and 255, and
     * amplitude 0 also becomes 255.
     */
    public void playJson(String json, int loop, int interval, int amplitude) {
        if (loop < 1) {
            loop = 1;
        }
        if (interval < 50) {
            interval = 50;
        }
        if (amplitude <= 0 || amplitude > 255) {
            amplitude = 255;
        }
        // Read once into a local so the null check and the call use the same player.
        HapticPlayer player = this.activePlayer;
        if (player != null) {
            player.play(json, loop, interval, amplitude);
        }
    }

    /**
     * Reflects device support only and ignores cloud flags: 1 for kind 2, else 3 for kind 1, else
     * 0.
     */
    public int getPlayerType() {
        if (HapticPlayer.isSupported(2)) {
            return 1;
        }
        return HapticPlayer.isSupported(1) ? 3 : 0;
    }

    public void playJsonDefault(String json) {
        playJson(json, 1, 50, 255);
    }

    /**
     * Returns -1 when the android flag is on but the device lacks kind 1. With the standard flag
     * on, an unsupported kind 2 and the android flag off, it returns 0.
     */
    public int getCloudPlayerType() {
        if (CloudCtrl.isStandardHapticEnabled() && HapticPlayer.isSupported(2)) {
            return 1;
        }
        if (CloudCtrl.isAndroidHapticEnabled()) {
            return HapticPlayer.isSupported(1) ? 3 : -1;
        }
        return 0;
    }

    /**
     * Returns 1 while playing, -1 when idle and 0 with no active player.
     */
    public int getPlayState() {
        HapticPlayer player = this.activePlayer;
        if (player != null) {
            return player.isPlaying() ? 1 : -1;
        }
        return 0;
    }
}
