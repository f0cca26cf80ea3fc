/*
 * Describes one local task, with its type, cmd, name, action and parameters, either parsed from
 * JSON or built by the constructor, and turned back into JSON by generateJsonStr. Parsing splits
 * the param object in two: array values go to paramArrayList as string lists, and every other
 * non-null value goes to param as a string. generateJsonStr merges both maps back into one param
 * object.
 */
package com.belmeno.tgpatask.transceivertool.json;

import com.belmeno.tgpatask.transceivertool.local.LocalTaskCMD;
import com.belmeno.tgpatask.transceivertool.local.LocalTaskType;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地任务参数
 */
public class LocalTaskParam {

    /**
     * Raw JSON text, set only by parseJson(String) once the text parses as a JSON object.
     */
    public String               data                = "";
    public LocalTaskType        taskType            = LocalTaskType.UNKNOWN;
    public LocalTaskCMD         taskCMD            = LocalTaskCMD.UNKNOWN;
    public String               type                = "";
	public String               cmd                 = "";
    public String               name                = "";
	/**
	 * Defaults to "start". parseJson keeps it when action is absent, and generateJsonStr does not
	 * write action, so a task written out and read back gets "start".
	 */
	public String               action              = "start";
    public HashMap<String, String> param            = new HashMap<String, String>();
    public HashMap<String, ArrayList<String>> paramArrayList = new HashMap<>();

    public LocalTaskParam(){

    }

    /**
     * taskType and taskCMD are not derived here and stay UNKNOWN; the given map is stored as is,
     * and paramArrayList starts empty.
     */
    public LocalTaskParam(String type, String cmd, String name, String action, HashMap<String, String> param) {
        this.type = type;
        this.cmd = cmd;
        this.name = name;
        this.action = action;
        this.param = param;
    }

    /**
     * type, cmd, name and param are required and action is optional. A missing required key throws
     * and makes this return false, leaving the fields already assigned. Example: param
     * {"a":"1","b":["x","y"],"c":null} gives param {a=1} and paramArrayList {b=[x,y]}, and c is
     * dropped.
     */
    public boolean parseJson(JSONObject jsonObj) {
        boolean result = false;
        try {
            // 解析子任务信息
            type = jsonObj.getString("type");
            taskType = LocalTaskType.getByType(type);
			cmd = jsonObj.getString("cmd");
            taskCMD = LocalTaskCMD.getByCMD(cmd);
            name = jsonObj.getString("name");

			if (jsonObj.has("action")) {
				action = jsonObj.getString("action");
			}
            // 提取参数
            JSONObject paramJsonObj = jsonObj.getJSONObject("param");

            JSONArray checkParamArray;

            Iterator<String> paramJsonObjIterator = paramJsonObj.keys();
            while(paramJsonObjIterator.hasNext()){
                String key = paramJsonObjIterator.next();
                if (!paramJsonObj.isNull(key)){
                    Object value = paramJsonObj.get(key);
                    if(value instanceof JSONArray){
                        checkParamArray = paramJsonObj.getJSONArray(key);
                        ArrayList<String> dataList = new ArrayList<String>();
                        for(int i = 0; i < checkParamArray.length(); i++){
                            dataList.add(checkParamArray.getString(i));
                        }
                        paramArrayList.put(key, dataList);
                    }else{
                        param.put(key, paramJsonObj.getString(key));
                    }

                }
            }

            result = true;
        } catch (JSONException e) {
            LogUtil.e("TGPATask", e.toString());
        }
        return result;
    }
    
    public boolean parseJson(String data){
        boolean result = false;
        try {
            // data is stored before the inner parse, so it holds the text even when a required key
            // is missing and this returns false.
            JSONObject jsonObj = new JSONObject(data);
            this.data = data;
            result = parseJson(jsonObj);
        } catch (JSONException e) {
            LogUtil.e("TGPATask", e.toString());
        }
        return result;
    }

    public static String generateJsonStr(LocalTaskParam src){
        JSONObject jsonData = new JSONObject();
        try{
            jsonData.put("cmd", src.cmd);
            jsonData.put("type", src.type);
            jsonData.put("name", src.name);

            JSONObject param = new JSONObject(src.param);

            JSONArray jsonArray;
            // Array entries are put after the scalar map, so a key present in both comes out as
            // the array.
            for (Map.Entry<String, ArrayList<String>> entry: src.paramArrayList.entrySet()) {
                String key = entry.getKey();
                jsonArray = new JSONArray();
                ArrayList<String> pathList = entry.getValue();
                for (String path: pathList) {
                    jsonArray.put(path);
                }
                param.put(key, jsonArray);
            }

            jsonData.put("param", param);
        } catch (JSONException e) {
            LogUtil.e("TGPATask", e.toString());
            return null;
        }

        return jsonData.toString();

    }
}
