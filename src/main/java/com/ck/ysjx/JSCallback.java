/*
 * Turns a Java answer or error into a call of a page function, run on the UI thread of the
 * activity that JSEnv holds under "ACTIVITY". callJS and throwJS both build an argument list and
 * hand it to runJS.
 */
package com.ck.ysjx;

import android.app.Activity;

import org.json.JSONArray;

import java.util.Arrays;

public class JSCallback {
    // the page's JSCallback.callJS(cbID, code, args...) gets the answer to its call cbID
    public static void callJS(int cbID, int code, Object... args) {
        Object[] values = new Object[2 + args.length];
        values[0] = cbID;
        values[1] = code;
        System.arraycopy(args, 0, values, 2, args.length);
        runJS("JSCallback.callJS", values);
    }

    // the page's JSCallback.throwJS(module, func, msg) gets an error of module.func
    public static void throwJS(String module, String func, String msg) {
        runJS("JSCallback.throwJS", module, func, msg);
    }

    private static void runJS(String function, Object... values) {
        String list = new JSONArray(Arrays.asList(values)).toString();
        // JSONArray gives text such as [2,0,5], and cutting off the brackets leaves the argument
        // list. So callJS(2,0,5) evaluates JSCallback.callJS(2,0,5), and JSON quotes and escapes
        // any strings.
        String js = function + "(" + list.substring(1, list.length() - 1) + ")";
        ((Activity) JSEnv.getEnv("ACTIVITY")).runOnUiThread(new CallJSRunnable(js));
    }
}
