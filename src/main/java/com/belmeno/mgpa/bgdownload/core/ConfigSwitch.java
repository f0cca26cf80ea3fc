/*
 * Builds the ordered list of download core types from the cloud's names at construction. Unknown
 * names leave no gap: three names whose middle one matches no tag give a list of the first and
 * third types, in that order.
 */
package com.belmeno.mgpa.bgdownload.core;

import com.belmeno.mgpa.bgdownload.strategy.DownloaderLibType;

import java.util.ArrayList;
import java.util.List;

/**
 * The cloud's switch for the background pre-download service and its download_lib_list, the
 * download cores to try in order (names that are no DownloaderLibType tag are skipped).
 */
public class ConfigSwitch {
    private final boolean enabled;
    private final List<DownloaderLibType> downloaderLibTypes = new ArrayList<>();

    public ConfigSwitch(boolean enabled, List<String> downloadLibList) {
        this.enabled = enabled;
        // downloadLibList must not be null; an empty list gives no types.
        for (String lib : downloadLibList) {
            DownloaderLibType type = DownloaderLibType.fromTag(lib);
            if (type != null) {
                downloaderLibTypes.add(type);
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public List<DownloaderLibType> getDownloaderLibTypes() {
        return downloaderLibTypes;
    }
}
