/*
 * Wraps one private SharedPreferences file, opened through App's instance, so the first
 * getInstance call must come after App has attached its context. Plain strings and ints pass
 * straight through. Coach and login info go through saveObject, which Java-serializes the object
 * and Base64-encodes it into a string, and readObject reverses that. All writes use apply, so they
 * are queued to disk without blocking the caller.
 */
package com.ralsatix.coach.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.ralsatix.coach.App;
import com.ralsatix.coach.entity.ItemCoachInfo;
import com.ralsatix.coach.entity.ItemLoginInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * The app's SharedPreferences. Coach and login info are stored as Base64 of their Java
 * serialization, so every get returns a fresh copy.
 */
public class SPUtils {

    /**
     * Renaming this file or the keys below makes everything already stored under the old names
     * unreachable.
     */
    private static final String SP_NAME = "coach_sp";
    private static final String KEY_COACH_INFO = "coach_info";
    private static final String KEY_LOGIN_INFO = "login_info";

    private static SPUtils instance;

    private SharedPreferences mSp;

    private SPUtils() {
        // App.getInstance() is set in attachBaseContext; before that it is null and this line
        // throws.
        mSp = App.getInstance().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized SPUtils getInstance() {
        if (instance == null) {
            instance = new SPUtils();
        }
        return instance;
    }

    /**
     * An empty ItemCoachInfo before login, never null.
     */
    public ItemCoachInfo getCoachInfo() {
        Object object = readObject(KEY_COACH_INFO);
        // instanceof also turns a null from readObject, or an object of another class, into a
        // fresh empty object.
        return object instanceof ItemCoachInfo ? (ItemCoachInfo) object : new ItemCoachInfo();
    }

    public void saveCoachInfo(ItemCoachInfo itemCoachInfo) {
        saveObject(KEY_COACH_INFO, itemCoachInfo);
    }

    public void deleteCoachInfo() {
        mSp.edit().remove(KEY_COACH_INFO).apply();
    }

    /**
     * An empty ItemLoginInfo before login, never null.
     */
    public ItemLoginInfo getLoginInfo() {
        Object object = readObject(KEY_LOGIN_INFO);
        return object instanceof ItemLoginInfo ? (ItemLoginInfo) object : new ItemLoginInfo();
    }

    public void saveLoginInfo(ItemLoginInfo itemLoginInfo) {
        saveObject(KEY_LOGIN_INFO, itemLoginInfo);
    }

    public void deleteLoginInfo() {
        mSp.edit().remove(KEY_LOGIN_INFO).apply();
    }

    public void putString(String key, String value) {
        mSp.edit().putString(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return mSp.getString(key, defValue);
    }

    public void putInt(String key, int value) {
        mSp.edit().putInt(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return mSp.getInt(key, defValue);
    }

    private void saveObject(String key, Serializable object) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            // Closing flushes the object stream's buffered bytes into bytes; without it
            // toByteArray could return an incomplete stream.
            out.close();
            mSp.edit().putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)).apply();
        } catch (Exception e) {
            // On failure, for example a field that cannot be serialized, nothing is written and
            // the previous stored value stays.
            e.printStackTrace();
        }
    }

    /**
     * Null when nothing is stored or the stored value cannot be read back.
     */
    private Object readObject(String key) {
        String data = mSp.getString(key, null);
        if (data == null) {
            return null;
        }
        try {
            // The DEFAULT flag must match the one encodeToString used in saveObject.
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(data, Base64.DEFAULT)));
            Object object = in.readObject();
            in.close();
            return object;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
