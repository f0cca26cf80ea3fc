/*
 * Names the party that controls the pre-download. The order of the constants matters because
 * reports carry the ordinal, so new roles belong at the end.
 */
package com.belmeno.mgpa.bgdownload;

/**
 * Who controls the pre-download. Reports carry the ordinal as "role". NONE (nobody has asked for
 * a download) keeps the downloader from being created.
 */
public enum CtrlRole {
    NONE,
    /** An outside client (a game centre) bound to PreDownloadService. */
    ROM,
    /** The game, through its string commands (BgPreDownloadHelper, whoCtrl "game"). */
    GAME,
    /** The SDK in the game's process, by the app's foreground and background (whoCtrl "tgpa"). */
    TGPA
}
