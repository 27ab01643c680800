/*
 * Reports analytics events to Firebase. Each method parses a JSON string holding "eventName" and
 * "eventValue" and logs an event under that name. The event carries one "value" parameter: a
 * string in reportFbEmpEvent, a long in reportFbEvent. If "eventName" or "eventValue" is missing
 * or has the wrong type, a JSONException is thrown, printed, and the event is dropped.
 */
package com.valtavik.gamemania.firebase;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上报事件给firebase
 */

public class FirebaseHelper {

    /**
     * 上报字符串值的事件
     *
     * @param json {"eventName":"...","eventValue":"..."}
     */
    public static void reportFbEmpEvent(Context context, String json) {
        try {
            Log.i("FirebaseHelper","reportFbEmpEvent="+json);
            // 埋点
            JSONObject jsonObject = new JSONObject(json);
            Bundle bundle = new Bundle();
            // getString converts a numeric value to its text, so {"eventValue":5} is sent as "5".
            bundle.putString("value", jsonObject.getString("eventValue"));
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            firebaseAnalytics.logEvent(jsonObject.getString("eventName"), bundle);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 上报数值的事件
     *
     * @param json {"eventName":"...","eventValue":1}
     */
    public static void reportFbEvent(Context context, String json) {
        try {
            Log.i("FirebaseHelper","reportFbEvent="+json);
            // 埋点
            JSONObject jsonObject = new JSONObject(json);
            Bundle bundle = new Bundle();
            // getLong accepts a number or a numeric string. Non-numeric text throws, and the event
            // is not logged.
            bundle.putLong("value", jsonObject.getLong("eventValue"));
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            firebaseAnalytics.logEvent(jsonObject.getString("eventName"), bundle);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
