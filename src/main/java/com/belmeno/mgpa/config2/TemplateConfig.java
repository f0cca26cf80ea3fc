/*
 * Reads a single integer template setting.
 */
package com.belmeno.mgpa.config2;

import org.json.JSONException;
import org.json.JSONObject;

public class TemplateConfig {

    public int template;

    public boolean load(JSONObject root) {
        boolean result = false;
        try {
            // A null root counts as success and sets template to 0, while a root that lacks
            // "template" returns false and keeps the previous value.
            if(root == null){
                this.template = 0;
            }else {
                this.template = root.getInt("template");
            }
            result = true;
        }catch (JSONException e){
            e.printStackTrace();
        }
        return result;
    }
}
