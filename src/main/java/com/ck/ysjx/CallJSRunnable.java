/*
 * Runs a script string in the WebView that JSEnv holds under "WEBVIEW", and ignores the result.
 */
package com.ck.ysjx;

import com.tencent.smtt.sdk.WebView;

class CallJSRunnable implements Runnable {
    String func;
    public CallJSRunnable(String func) {
        this.func = func;
    }
    public void run() {
        WebView webview = (WebView)JSEnv.getEnv("WEBVIEW");
        webview.evaluateJavascript(func,null);
    }
}
