/*
 * Maps each download core to a lowercase tag, so a config list of strings can be turned into
 * types.
 */
package com.belmeno.mgpa.bgdownload.strategy;

/**
 * The download cores the cloud config can choose (its download_lib_list names them by tag):
 * OWN downloads the job server's files through the tkd downloader, KOG runs the Dolphin update
 * engine, PEACE the Peace loader. The tag is also the "engine" of the reports.
 */
public enum DownloaderLibType {
    OWN("own"),
    KOG("kog"),
    PEACE("peace");

    private final String tag;

    DownloaderLibType(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    /** The type of a tag (any case), or null for an unknown one. */
    public static DownloaderLibType fromTag(String tag) {
        for (DownloaderLibType type : values()) {
            // With equalsIgnoreCase both "KOG" and "kog" give KOG; a null tag matches no constant,
            // so fromTag(null) returns null.
            if (type.tag.equalsIgnoreCase(tag)) {
                return type;
            }
        }
        return null;
    }
}
