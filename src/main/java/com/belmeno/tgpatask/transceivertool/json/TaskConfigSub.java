/*
 * Holds one task entry from a task-config reply. parseJson copies its id, name and release time
 * and the non-null string values of its msg object. It keeps the source object so
 * generateJsonString can return it as text.
 */
package com.belmeno.tgpatask.transceivertool.json;

import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskConfigSub
{
    public long                 taskID      = 0;
    public String               name        = null;
    public String               taskType    = "";
    public long                 releaseTime = 0;
    public HashMap<String, String> msg     = new HashMap<String, String>();
    public JSONObject           rawObj      = null;

    public boolean parseJson(JSONObject jsonObj)
    {
        // Fields are set one by one, so on a false return those read before the failure keep their
        // new values while rawObj stays as before.
        boolean result = true;
        try
        {
            taskID = jsonObj.getLong("taskID");
            name = jsonObj.getString("name");
            // A missing releaseTime is filled with the current time and written back into the
            // source object, so generateJsonString includes it.
            if(!jsonObj.has("releaseTime"))
            {
                releaseTime = System.currentTimeMillis();
                jsonObj.put("releaseTime", releaseTime);
            }
            else
            {
                releaseTime = jsonObj.getLong("releaseTime");
            }

            JSONObject msgJsonObj = jsonObj.getJSONObject("msg");
            Iterator<String> iter = msgJsonObj.keys();
            while (iter.hasNext())
            {
                String key = iter.next();
                if (!msgJsonObj.isNull(key))
                {
                    msg.put(key, msgJsonObj.getString(key));
                    // taskType is matched ignoring case, and if several keys match, the last one
                    // iterated wins.
                    if (key.compareToIgnoreCase("taskType") == 0)
                    {
                        taskType = msgJsonObj.getString(key);
                    }
                }
            }

            rawObj = jsonObj;
        }
        catch (JSONException error)
        {
            LogUtil.e("TGPATask", error.toString());
            result = false;
        }

        return result;
    }

    public String generateJsonString()
    {
        // Null until a parseJson call succeeds.
        return rawObj != null ? rawObj.toString() : null;
    }
}
