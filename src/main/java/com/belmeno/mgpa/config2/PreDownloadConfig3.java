/*
 * Parses a "channels" array into a list of ChannelConfig records, one per app provider; FileInfo
 * is a plain holder for one file's md5 and name.
 */
package com.belmeno.mgpa.config2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pre-download through other apps: the channels (apps whose content provider pre-downloads the
 * game's files, each with the URIs of its provider).
 */
public class PreDownloadConfig3 {
    public List<ChannelConfig> channels = new ArrayList<>();

    /**
     * A null root returns false. Entries of "channels" without a channel name are skipped.
     */
    public boolean load(JSONObject root) {
        if (root == null) {
            return false;
        }
        JSONArray channelArray = root.optJSONArray("channels");
        // A missing or non-array "channels" still returns true, with an empty list; load appends,
        // so a second call adds to the channels already there.
        for (int i = 0; channelArray != null && i < channelArray.length(); i++) {
            JSONObject o = channelArray.optJSONObject(i);
            // Entries that are not objects, and objects without "channel", are skipped; an absent
            // URI becomes "" through optString.
            if (o != null && o.has("channel")) {
                ChannelConfig channel = new ChannelConfig();
                channel.channel = o.optString("channel");
                channel.providerUri = o.optString("providerUri");
                channel.checkUri = o.optString("checkUri");
                channel.downloadUri = o.optString("downloadUri");
                channel.deleteUri = o.optString("deleteUri");
                channels.add(channel);
            }
        }
        return true;
    }

    /** One app's provider: its authority URI and the URIs that check, list and delete files. */
    public static class ChannelConfig {
        public String channel;
        public String providerUri;
        public String checkUri;
        public String downloadUri;
        public String deleteUri;
    }

    /** A file of the game to pre-download: its md5 and name. */
    public static class FileInfo {
        public String md5;
        public String fileName;
    }
}
