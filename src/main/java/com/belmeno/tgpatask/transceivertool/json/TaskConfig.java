package com.belmeno.tgpatask.transceivertool.json;

import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskConfig
{
    public int                  code    = -1;
    public String               message = "";
    public String               ip      = "";
    public List<TaskConfigSub>  task    = new ArrayList<TaskConfigSub>();

    /**
     * Fields are read in order and the first JSONException stops the rest, leaving defaults such
     * as code -1. Tasks parsed before the failure stay, and repeated calls append to task. A task
     * entry that does not parse is left out.
     */
    public void parseJson(JSONObject jsonObj)
    {
        try
        {
            code = jsonObj.getInt("code");
            message = jsonObj.getString("message");
            ip = jsonObj.getString("ip");
            JSONArray taskList = jsonObj.getJSONArray("task");
            for (int i = 0; i < taskList.length(); i++)
            {
                TaskConfigSub taskSub = new TaskConfigSub();
                if (taskSub.parseJson((JSONObject)taskList.get(i)))
                {
                    task.add(taskSub);
                }
            }
        }
        catch (JSONException error)
        {
            LogUtil.e("TGPATask", error.toString());
        }
    }
}
