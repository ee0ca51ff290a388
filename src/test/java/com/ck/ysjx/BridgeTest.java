/*
 * Drives the bridge as the page would, through Host.post on a MainActivity already past sign-in,
 * and checks the JavaScript each call evaluates back. It covers the answers of MyMath, Test,
 * GetDeviceID and SFHelper, the errors for unknown modules, unknown functions and dropped objects,
 * and what SFHelper hands to SFOnlineHelper. Host.setUp resets SFOnlineHelper's player, failure
 * counters and paid flag before each test.
 */
package com.ck.ysjx;

import android.Manifest;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.snowfish.cn.ganga.helper.SFOnlineHelper;
import com.tencent.smtt.sdk.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    WebView webview;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        // signedIn returns once the webview sits in the activity's layout, which happens only
        // after init, login and the login check have passed.
        webview = ShellTest.signedIn(Robolectric.buildActivity(MainActivity.class)).webview;
    }

    String post(String module, String func, int objId, int cbID, String args) {
        return Host.post(webview, module, func, objId, cbID, args);
    }

    int init(String module) {
        return Host.init(webview, module);
    }

    String awaitAnswer(int cbID) throws Exception {
        return Host.awaitAnswer(webview, cbID);
    }

    @Test
    public void pageCallsModulesThroughBridge() {
        // init always answers on callback 1 with the new object's id, which the later calls pass.
        int math = init("MyMath");
        // objId 0 names no object, yet add answers 2+3=5 with code 0 on callback 2.
        assertEquals("JSCallback.callJS(2,0,5)", post("MyMath", "add", 0, 2, "[2,3]"));
        assertEquals("JSCallback.callJS(3,0,2,3)", post("MyMath", "minus", math, 3, "[5,3]"));
        // The message "MyMath.times" matches the text of JSEnv.call's NoSuchMethodException for a
        // function the module lacks.
        assertEquals("JSCallback.throwJS(\"MyMath\",\"times\",\"MyMath.times\")", post("MyMath", "times", math, 4, "[5,3]"));
        // "Nope" matches the ClassNotFoundException that classInfo throws for a module never
        // registered.
        assertEquals("JSCallback.throwJS(\"Nope\",\"init\",\"Nope\")", post("Nope", "init", 0, 5, "[]"));
        assertEquals("JSCallback.callJS(6,0)", post("MyMath", "close", math, 6, "[]"));
        // close dropped the object, so the same id now fails JSEnv's object lookup.
        assertEquals("JSCallback.throwJS(\"MyMath\",\"minus\",\"no MyMath object " + math + "\")", post("MyMath", "minus", math, 7, "[5,3]"));
        // Test declares no methods, yet both init and close answer with code 0.
        assertEquals("JSCallback.callJS(8,0)", post("Test", "close", init("Test"), 8, "[]"));
    }

    @Test
    public void myMathAndDeviceId() throws Exception {
        int math = init("MyMath");
        // The JSON object reaches the module, which logs its fields under the tags Name and Age.
        // The age stays the string "7".
        post("MyMath", "noparam", math, 2, "[{\"name\":\"Li\",\"age\":\"7\"}]");
        assertEquals("Li", ShadowLog.getLogsForTag("Name").get(0).msg);
        assertEquals("7", ShadowLog.getLogsForTag("Age").get(0).msg);
        // The answer goes to the callback id given as the argument, 4, not the post's own 3. It
        // carries code 100 and the channel id.
        assertEquals("JSCallback.callJS(4,100,\"MyMath.callBack called.\",\"stub-channel\")", post("MyMath", "callBack", math, 3, "[4]"));
        assertEquals("JSCallback.callJS(5,100,\"{channelID: stub-channel}\")", post("MyMath", "getChannel", math, 3, "[5]"));
        // Built from the same player and token that Host.setUp gave LoginCheckServer, so the
        // request is answered "ok".
        String check = "https://game-server.example/yijie_login?uid=" + Host.PLAYER + "&session=" + SFOnlineHelper.playerToken;
        assertEquals("JSCallback.callJS(6,0,\"ok\")", post("MyMath", "httpRequest", math, 6, "[\"" + check + "\"]"));

        Context context = webview.getContext().getApplicationContext();
        shadowOf((android.app.Application) context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // GetDeviceID can read the id only once the permission is granted and the telephony shadow
        // holds one.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("866000001");
        assertEquals("JSCallback.callJS(7,0,\"866000001\")", post("GetDeviceID", "getDeviceID", 0, 7, "[]"));
    }

    @Test
    public void sfHelperSignsInOutAndCharges() throws Exception {
        int sf = init("SFHelper");
        post("SFHelper", "setLoginListener", sf, 2, "[\"login\"]");
        post("SFHelper", "logout", sf, 3, "[]");
        // SFOnlineHelper answers logout and login later on the main looper, so the answer is
        // awaited rather than taken from post's return.
        assertEquals("JSCallback.callJS(3,0)", awaitAnswer(3));
        post("SFHelper", "login", sf, 4, "[\"login\"]");
        assertEquals("JSCallback.callJS(4,0,\"" + Host.PLAYER + "\")", awaitAnswer(4));
        // The static getChannelUserID answers on callback 6, given as its argument, with the
        // player who just signed in.
        assertEquals("JSCallback.callJS(6,100,\"" + Host.PLAYER + "\")", post("SFHelper", "getChannelUserID", 0, 5, "[6]"));

        post("SFHelper", "logout", sf, 7, "[]");
        // The next sign-in gives "intruder", whom LoginCheckServer does not know, so login answers
        // code 1.
        SFOnlineHelper.playerId = "intruder";
        post("SFHelper", "login", sf, 8, "[\"login\"]");
        assertEquals("JSCallback.callJS(8,1,\"Login check failed.\")", awaitAnswer(8));

        // pay answers "unpaid" until the test sets paid, so order-1 fails and order-2 succeeds.
        post("SFHelper", "charge", sf, 9, "[600,\"gems\",1,\"60 gems\",\"order-1\"]");
        assertEquals("JSCallback.callJS(9,1,\"unpaid\")", awaitAnswer(9));
        SFOnlineHelper.paid = true;
        post("SFHelper", "charge", sf, 10, "[600,\"gems\",1,\"60 gems\",\"order-2\"]");
        assertEquals("JSCallback.callJS(10,0,\"paid\")", awaitAnswer(10));

        String role = "{\"roleId\":\"r1\",\"roleName\":\"Hero\",\"roleLevel\":\"3\",\"zoneId\":\"z9\",\"zoneName\":\"East\"}";
        // For "enterServer" the module passes the role's fields to setRoleData and the raw JSON to
        // setData, in that order.
        post("SFHelper", "setData", sf, 11, "[\"enterServer\"," + role + "]");
        List<String> sdk = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SFOnlineHelper"))
            if (item.msg.startsWith("set"))
                sdk.add(item.msg);
        assertEquals("[setRoleData r1 Hero 3 z9 East, setData enterServer " + role + "]", sdk.toString());
    }
}
