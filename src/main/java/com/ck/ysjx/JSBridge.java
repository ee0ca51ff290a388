/*
 * Receives calls from page script on the "JSBridge" object and sends them to JSEnv. The
 * constructor registers each module class under the name that script uses. postMessage builds an
 * argument list, turns "init" and "close" into object creation and removal, and forwards every
 * other function name to JSEnv.call.
 */
package com.ck.ysjx;

import android.webkit.JavascriptInterface;

import com.ck.ysjx.module.GetDeviceID;
import com.ck.ysjx.module.MyMath;
import com.ck.ysjx.module.SFHelper;
import com.ck.ysjx.module.Test;

import org.json.JSONArray;

public class JSBridge {
    public JSBridge(){
        //IDEA:需要注册新的Module只需在这里添加映射即可，比如 JSEnv.setClass("JsName",MyClass.class)
        JSEnv.setClass("Test", Test.class);
        JSEnv.setClass("GetDeviceID",GetDeviceID.class);
        JSEnv.setClass("MyMath",MyMath.class);
        JSEnv.setClass("SFHelper",SFHelper.class);
    }
    /**
     * Any exception, including bad JSON in args, is caught and passed to JSCallback.throwJS with
     * the module and function names.
     */
    @JavascriptInterface
    public void postMessage(String module, String func, int objId, int cbID, String args)
    {
        try {
            JSONArray argArray = new JSONArray(args);
            // The callback id always goes first, followed by the parsed JSON values. For example,
            // cbID 5 with args [1,"a"] gives [5, 1, "a"].
            Object[] argList = new Object[1+argArray.length()];
            argList[0] = cbID;
            for(int i=0;i<argArray.length();i++)
                argList[i+1] = argArray.get(i);
            switch (func){
                case "init":{
                    // A new module instance is reported back through the callback with status 0.
                    Object obj = JSEnv.newInstance(module);
                    JSCallback.callJS(cbID,0,obj);
                    break;
                }
                case "close":{
                    JSEnv.removeObject(objId);
                    JSCallback.callJS(cbID,0);
                    break;
                }
                default:{
                    JSEnv.call(module,func,objId,argList);
                }
            }
        } catch (Exception e) {
            JSCallback.throwJS(module,func,e.getMessage());
        }
    }
}
