/*
 * Network policy of a task, with ALL its one value; any stored int reads as ALL.
 */
package com.tencent.tkd.downloader.core;

/**
 * On which networks a task may run. Stored by ordinal.
 */
public enum NetworkPolicy {
    ALL;

    public static NetworkPolicy intToNetworkPolicy(int value) {
        return ALL;
    }
}
