/*
 * Builds the city list as a JSON array string whose objects each hold a cityCode and a cityName.
 * Six fixed entries from two parallel arrays come first. Entries parsed line by line from the raw
 * city resource follow, kept only when their code splits into three colon-separated parts.
 */
package com.ralsatix.coach.widget.sideBar;

import android.content.Context;

import com.ralsatix.coach.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Func:城市列表相关操作类
 */
public class CityListUtil {
    /**
     * Func:读取raw下的txt文件
     * @param context 上下文
     * @return 解析出的列表string
     */
    public static String readCityFromTxt(Context context) {
        // 读取引用的本地相关文件
        String[] ss ={"1:81","1:82","1:11","1:12","1:31","1:50"};
        String[] name ={"香港","澳门","北京","天津","上海","重庆"};
        InputStreamReader inputReader = null;
        try {
            inputReader = new InputStreamReader(context.getResources().openRawResource(R.raw.city) , "utf-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        // 可以使用此方式得到RAW下的文件
        BufferedReader bufReader = new BufferedReader(inputReader);

        String line = "";
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < ss.length; i++) {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("cityCode", ss[i]);
            hashMap.put("cityName", name[i]);
            JSONObject jsonObject = new JSONObject(hashMap);
            jsonArray.put(jsonObject);
        }
        try {
            while((line = bufReader.readLine()) != null) {
                // Each line is cut at the first "中国 marker, and the rest is split on
                // quote-space-quote. The second piece is taken as the code and the third as the
                // name, with its quotes stripped.
                String[] split = line.split("\"中国")[0].split("\" \"");
                String[] split1 = split[1].split(":");
                // A code such as 1:2:3 gives three parts and is kept, while one such as 1:2 is
                // skipped.
                if (split1.length == 3){
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("cityCode", split[1]);
                    hashMap.put("cityName", split[2].replace("\"", ""));
                    JSONObject jsonObject = new JSONObject(hashMap);
                    jsonArray.put(jsonObject);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return jsonArray.toString();
    }
}
