/*
 * Turns on static channel flags in CloudCtrl for recognised names in a JSON array.
 */
package com.belmeno.mgpa.config2;

import com.belmeno.mgpa.common.AppConfig;
import com.belmeno.mgpa.common.cloud.CloudCtrl;

import org.json.JSONArray;

public class SspChannelConfig {
    private static final String LOG_TAG = AppConfig.LOG_PREFIX + "_sspChannelOpen";

    public boolean enableChannels(JSONArray channelArray) {
        boolean result = false;
        // Any non-empty array returns true, even when no element matches a known channel.
        if(channelArray != null && channelArray.length() > 0) {
            result = true;
            for (int i = 0; i < channelArray.length(); i++) {
                String value = channelArray.optString(i);
                if(value != null){
                    // Flags are only ever set to true and never cleared, so a later array without
                    // a name leaves an earlier opening in force. Unknown names are ignored.
                    if(value.equals("samsung2")){
                        CloudCtrl.isSamsung2ChannelOpen = true;
                    }
                    if(value.equals("samsung_shm")){
                        CloudCtrl.isSamsungShmChannelOpen = true;
                    }

                }
            }
        }
        return result;
    }
}
