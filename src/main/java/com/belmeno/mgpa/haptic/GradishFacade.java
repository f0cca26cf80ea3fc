/*
 * Exposes two static getters that return the strings from LiveIdProvider's fetchLiveId and
 * fetchLiveInfo calls directly.
 */
package com.belmeno.mgpa.haptic;

import com.belmeno.mgpa.gradish.LiveIdProvider;

public class GradishFacade {
    public static String getGradishName() {
        return LiveIdProvider.fetchLiveId();
    }

    public static String getGradishVersion() {
        return LiveIdProvider.fetchLiveInfo();
    }
}
