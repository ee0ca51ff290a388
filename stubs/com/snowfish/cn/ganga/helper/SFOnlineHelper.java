/*
 * Stand-in for the channel SDK (com.snowfish.cn.ganga), a sign-in and billing service that no registry serves.
 * It answers as the app would see the SDK on a device, on the main looper after the call returns: init
 * "success", login signs in the player below after a moment on its login screen, logout tells the login
 * listener set last, exit has no exit screen, pay answers unpaid; what it is given otherwise it logs. Only a test's own call sets paid or failures.
 */
package com.snowfish.cn.ganga.helper;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.snowfish.cn.ganga.base.IUtils;

public class SFOnlineHelper {
    private static final String TAG = "SFOnlineHelper";
    public static final String PRODUCT_CODE = "stub-product";

    // the player that login signs in: a run may choose another
    public static String playerId = "10001";
    public static String playerToken = "stub-session";
    // for tests: how many of the next inits or logins fail, and whether pay answers paid
    public static int failedInits = 0;
    public static int failedLogins = 0;
    public static boolean paid = false;

    private static SFOnlineInitListener initListener;
    private static SFOnlineLoginListener loginListener;

    private static final long SIGN_IN_MILLIS = 100;

    private static void post(Runnable answer) {
        post(answer, 0);
    }

    private static void post(Runnable answer, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(answer, delayMillis);
    }

    public static void onCreate(Activity activity, SFOnlineInitListener listener) {
        initListener = listener;
        onCreate(activity);
    }

    public static void onCreate(Activity activity) {
        post(new Runnable() {
            public void run() {
                if (failedInits > 0) {
                    failedInits--;
                    initListener.onResponse("fail", "init failed");
                } else {
                    initListener.onResponse("success", "");
                }
            }
        });
    }

    public static void setLoginListener(Activity activity, SFOnlineLoginListener listener) {
        loginListener = listener;
    }

    public static void login(final Activity activity, final String extra) {
        post(new Runnable() {
            public void run() {
                if (failedLogins > 0) {
                    failedLogins--;
                    loginListener.onLoginFailed("login failed", extra);
                } else {
                    loginListener.onLoginSuccess(new SFOnlineUser(PRODUCT_CODE, IUtils.getChannelId(activity),
                            playerId, playerToken), extra);
                }
            }
        }, SIGN_IN_MILLIS);
    }

    public static void logout(Activity activity, final String extra) {
        post(new Runnable() {
            public void run() {
                loginListener.onLogout(extra);
            }
        });
    }

    public static void exit(Activity activity, final SFOnlineExitListener listener) {
        post(new Runnable() {
            public void run() {
                listener.onNoExiterProvide();
            }
        });
    }

    public static void pay(Activity activity, int price, String name, int count, String info, String callbackUrl,
                           final SFOnlinePayResultListener listener) {
        Log.i(TAG, "pay " + price + " " + name + " x" + count + " " + info + " " + callbackUrl);
        post(new Runnable() {
            public void run() {
                if (paid) {
                    listener.onSuccess("paid");
                } else {
                    listener.onFailed("unpaid");
                }
            }
        });
    }

    public static void setRoleData(Context context, String roleId, String roleName, String roleLevel,
                                   String zoneId, String zoneName) {
        Log.i(TAG, "setRoleData " + roleId + " " + roleName + " " + roleLevel + " " + zoneId + " " + zoneName);
    }

    public static void setData(Context context, String key, String value) {
        Log.i(TAG, "setData " + key + " " + value);
    }

    public static void onPause(Activity activity) {
        Log.i(TAG, "onPause " + activity.getClass().getName());
    }

    public static void onResume(Activity activity) {
        Log.i(TAG, "onResume " + activity.getClass().getName());
    }

    public static void onRestart(Activity activity) {
        Log.i(TAG, "onRestart " + activity.getClass().getName());
    }

    public static void onStop(Activity activity) {
        Log.i(TAG, "onStop " + activity.getClass().getName());
    }

    public static void onDestroy(Activity activity) {
        Log.i(TAG, "onDestroy " + activity.getClass().getName());
    }
}
