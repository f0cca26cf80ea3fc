package com.belmeno.mgpa.toolkit.util;

import org.json.JSONException;
import org.json.JSONObject;

public class StringUtil {

    /**
     * returns true if the value is null or has zero length
     * */
    public static boolean isEmpty(String str){
        return str==null || str.length() == 0;
    }

    /**
     * returns true if the value is null or has zero length
     * */
    public static boolean isEmptyChar(String str){
        return str==null || str.length() == 0;
    }

    /**
     * returns true if the value is null, has zero length
     * or is "null"
     * */
    public static boolean isNullChar(String str){
        // The "null" match is exact and case-sensitive, so "NULL" or " null" count as non-empty.
        return str==null || str.length() == 0
                || "null".equals(str);
    }


    /**
     * Only a JSON object passes. A JSON array, null or empty text returns false.
     */
    public static boolean isJSONValid(String json) {
        if (!isEmpty(json)) {
            try {
                new JSONObject(json);
                return true;
            } catch (JSONException ex) {
            }
        }
        return false;
    }

}
