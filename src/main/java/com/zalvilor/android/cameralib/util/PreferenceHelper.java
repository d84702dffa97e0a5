/*
 * Reads and writes one private SharedPreferences file, opened through the application context on
 * first use and cached in a static field, so every method shares the same instance. Writes use
 * apply(), which updates memory at once and saves to disk in the background. Filter lists are
 * stored as a "#"-joined string of enum names. Material items are read from a JSON array string
 * stored under a key.
 */
package com.zalvilor.android.cameralib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalvilor.android.cameralib.FilterType;
import com.zalvilor.android.cameralib.MaterialItemData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceHelper {
    private static SharedPreferences prefs;
    private static String prefsName = "hiCamera_data";

    private static boolean loaded = false;


    /**
     * The first caller's application context opens the file; later contexts are ignored.
     */
    private static SharedPreferences getPrefs(Context context) {
        if (prefs == null) {
            prefs = context.getApplicationContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }
        return prefs;
    }

    public static String getString(Context context, String key, String defaultValue) {
        return getPrefs(context).getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static Boolean getBoolean(Context context, String key, Boolean defValue) {
        return getPrefs(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, Boolean value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * A value stored under the key as another type makes SharedPreferences throw
     * ClassCastException.
     */
    public static float getFloat2(Context context, String key, float defValue) {
        return getPrefs(context).getFloat(key, defValue);
    }

    // stores the filters as a "#"-separated list of enum names
    public static void putFilterList(Context context,String key,List<FilterType> list) {
        String result = "";
        // Null and empty lists both store an empty string, which getFilterList turns back into
        // null rather than an empty list.
        if(list == null || list.size() == 0){
            result = "";
        }else{
            // Example: entries A and B are stored as "A#B". Names come from toString, so they must
            // match the enum constant names for Enum.valueOf to read them back.
            result = list.get(0).toString();
            for(int i = 1;i < list.size();i++){
                result += "#" + list.get(i).toString();
            }
        }
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString(key, result);
        editor.apply();
    }

    public static List<FilterType> getFilterList(Context context,String key){
        List<FilterType> result = new ArrayList<FilterType>();
        String listStr = getPrefs(context).getString(key,"");
        if(!TextUtils.isEmpty(listStr)){
            String [] strings = listStr.split("#");
            for(int i = 0;i < strings.length;i++){
                // An unknown name makes Enum.valueOf throw IllegalArgumentException, which is not
                // caught here.
                result.add(Enum.valueOf(FilterType.class,strings[i]));
            }
        }else{
            result = null;
        }
        return result;
    }

    /**
     * Parses a JSON array of objects with id, fragmentNum, materialName and coverImgUrl; missing
     * fields become 0 or an empty string. A missing key gives an empty list, and a parse error
     * keeps the items read before it.
     */
    public static ArrayList<MaterialItemData> getMaterialItems(Context context,String key){
        String listJsonString = getPrefs(context).getString(key,null);
        ArrayList<MaterialItemData> result = new ArrayList<>();
        if(listJsonString != null){
            try {
                JSONArray jsonArray = new JSONArray(listJsonString);
                for(int i = 0; i < jsonArray.length(); i++) {
                    // 这里jsonArray.getJSONObject(i)获得是一个项目
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    int art_work_id = jsonObject.optInt("id");
                    int art_work_fragmentNum = jsonObject.optInt("fragmentNum");
                    String art_work_materialName = jsonObject.optString("materialName");
                    String art_work_coverImgUrl = jsonObject.optString("coverImgUrl");
                    MaterialItemData data = new MaterialItemData(art_work_id,art_work_fragmentNum,art_work_materialName,art_work_coverImgUrl);
                    result.add(data);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }


}
