/*
 * Hosts the game page in a WebView that is shown only after an SDK login. onCreate starts SDK
 * setup, and its success callback calls SFHelper.doLogin. initWebview builds the WebView, stores
 * it, the context and this activity in JSEnv, and installs JSBridge. A login that passes
 * SFHelper.LoginCheck puts the WebView in the layout and loads init_url. If loop.json is among the
 * top-level assets, a looping animation fills the layout first and gives way to the WebView at a
 * repeat after a page has finished. Lifecycle and back-press events go to SFOnlineHelper with the
 * activity read from JSEnv.
 */
package com.ck.ysjx;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;
import com.ck.ysjx.module.SFHelper;
import com.snowfish.cn.ganga.helper.SFOnlineExitListener;
import com.snowfish.cn.ganga.helper.SFOnlineHelper;
import com.snowfish.cn.ganga.helper.SFOnlineInitListener;
import com.snowfish.cn.ganga.helper.SFOnlineLoginListener;
import com.snowfish.cn.ganga.helper.SFOnlineUser;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.IOException;
import java.util.HashMap;

public class MainActivity extends Activity{

    /**
     * Created once in initWebview, shared through JSEnv as "WEBVIEW", and destroyed in onDestroy.
     */
    WebView webview;
    LottieAnimationView animView;
    LinearLayout layout;
    /**
     * Set to false in onCreate and to true by onPageFinished, and never reset. The animation's
     * repeat listener polls it.
     */
    boolean isWebviewAlready;

    /**
     * Clears the layout first, which drops the animation view. Because this runs both after login
     * and on an animation repeat, the clear also keeps addView from getting a WebView that already
     * has this layout as its parent, which would throw.
     */
    private void addWebview(){
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        webview.setLayoutParams(lp);
        layout.removeAllViews();
        layout.addView(webview);
    }

    /**
     * Color.parseColor throws IllegalArgumentException if the animation_background string is not a
     * valid color.
     */
    private void initAnimationview(){
        animView = new LottieAnimationView(this.getApplicationContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        animView.setLayoutParams(lp);
        animView.setImageAssetsFolder("images/");
        animView.setAnimation("loop.json");
        animView.loop(true);
        String bgColor = getString(R.string.animation_background);
        animView.setBackgroundColor(Color.parseColor(bgColor));
        layout.addView(animView);
        animView.playAnimation();
        animView.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                Log.e("Animation:","Animation start.");
            }
            @Override
            public void onAnimationEnd(Animator animator) {
                Log.e("Animation:","Animation end.");
            }
            @Override
            public void onAnimationCancel(Animator animator) {
                Log.e("Animation:","Animation cancel.");
            }
            @Override
            public void onAnimationRepeat(Animator animator) {
                // The swap happens only at a loop boundary, so the animation keeps playing until
                // the first repeat after the page has finished. Removing the listeners stops any
                // later repeat from swapping again.
                if(isWebviewAlready){
                    addWebview();
                    animView.cancelAnimation();
                    animator.removeAllListeners();
                }
            }
        });
    }

    private void initWebview(){
        Context context = getApplicationContext();
        webview = new WebView(context);
        WebView.setWebContentsDebuggingEnabled(true);
        webview.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("提示");
                builder.setMessage(message);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();//这里必须调用，否则页面会阻塞造成假死
                    }
                });
                // Without a cancel path, the only way out is the button that confirms, so the
                // page's script is always released.
                builder.setCancelable(false);
                builder.create().show();
                return true;
            }
        });
        webview.setWebViewClient(new WebViewClient(){

            @Override
            public void onPageFinished(WebView view, String url) {
                // This fires for every page load, not just the first one.
                isWebviewAlready = true;
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 非游戏域名的页面交给外部打开，不接触JSBridge
                String gameHost = Uri.parse(getString(R.string.init_url)).getHost();
                // The WebView loads the URL itself only when it is http(s) on the same host as
                // init_url, or starts with "file". A page on another host, or a scheme such as
                // tel:, is sent to ACTION_VIEW instead.
                if(!(url.startsWith("http") && gameHost.equals(Uri.parse(url).getHost()))&&!url.startsWith("file")) {
                    try
                    {
                        Intent intent= new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        view.getContext().startActivity(intent);
                    }
                    catch (Exception e)
                    {
                        // If no app can handle the intent, the error is only logged, and the
                        // WebView stays on its current page.
                        e.printStackTrace();
                    }
                }else{
                    // A page loaded inside the app gets the current page as its Referer.
                    HashMap<String, String> extraHeaders = new HashMap<>();
                    extraHeaders.put("Referer",view.getUrl());
                    view.loadUrl(url, extraHeaders);
                }
                // Both branches return true, so the WebView never loads on its own. The else
                // branch loads the URL by hand so it can add the header.
                return true;
            }
        });
        WebSettings webSettings = webview.getSettings();
        setWebviewCapability(webSettings);
        // These entries must exist before JSBridge, CallJSRunnable or the lifecycle methods read
        // them.
        JSEnv.setEnv("WEBVIEW",webview);
        JSEnv.setEnv("CONTEXT",context);
        JSEnv.setEnv("ACTIVITY",MainActivity.this);
        webview.addJavascriptInterface(new JSBridge(),"JSBridge");
        // The added marker lets the page tell that it is running inside this app.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " YINENG_ANDROID/1.0");
        final String url = getString(R.string.init_url);
        final HashMap<String, String> extraHeaders = new HashMap<>();
        extraHeaders.put("Referer",url);
        // If LoginCheck fails, or login fails, the user sees a toast and login is called again, so
        // this repeats until a login passes. On logout the WebView leaves the layout but is not
        // destroyed, and the next successful login adds it back and reloads init_url.
        SFOnlineHelper.setLoginListener(this, new SFOnlineLoginListener() {
            @Override
            public void onLoginSuccess(SFOnlineUser sfOnlineUser, Object ext) {
                if(SFHelper.LoginCheck(sfOnlineUser)){
                    SFHelper.setUser(sfOnlineUser);
                    addWebview();
                    webview.loadUrl(url,extraHeaders);
                }else{
                    Toast.makeText(context, "请先登录账号!",Toast.LENGTH_SHORT).show();
                    SFHelper.doLogin(MainActivity.this);
                }
            }

            @Override
            public void onLoginFailed(String message, Object ext) {
                // 登录失败回调
                Toast.makeText(context, "请先登录账号!",Toast.LENGTH_SHORT).show();
                SFHelper.doLogin(MainActivity.this);
            }

            @Override
            public void onLogout(Object ext) {
                layout.removeView((View)JSEnv.getEnv("WEBVIEW"));
            }
        });
    }

    /**
     * File URLs may load, but scripts in them cannot read other file URLs or other origins. The
     * cache path is the files directory with the app name joined on directly, with no separator.
     */
    private void setWebviewCapability(WebSettings webSettings){
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCacheEnabled(true);
        String appCachePath = getFilesDir().getAbsolutePath() + getString(R.string.app_name);
        webSettings.setAppCachePath(appCachePath);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    }

    /**
     * Only top-level asset names are listed, and a match must be exact, so a nested path never
     * matches. An IOException is logged and gives false.
     */
    public boolean fileIsExistInAsset(String file) {
        AssetManager assetManager = getAssets();
        try {
            String[] fileNames = assetManager.list("");
            for (String fileName : fileNames) {
                if (fileName.equals(file)) {
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The SDK may show its own exit UI. If it has none, onNoExiterProvide shows a confirm
        // dialog instead.
        SFOnlineHelper.exit((Activity) JSEnv.getEnv("ACTIVITY"), new SFOnlineExitListener() {
            @Override
            public void onNoExiterProvide() {
                new AlertDialog.Builder(MainActivity.this).setTitle("退出").setMessage("是否退出游戏？")
                        .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                MainActivity.this.finish();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
            }

            @Override
            public void onSDKExit(boolean isExit) {
                // The activity finishes only when the SDK reports that the user chose to exit.
                if(isExit) {
                    MainActivity.this.finish();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Allows every operation on this thread, so disk and network work on the main thread is
        // not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Each new activity waits for its own page before the animation gives way.
        isWebviewAlready = false;
        setContentView(R.layout.activity_main);

        layout = findViewById(R.id.LinearLayout1);
        SFOnlineHelper.onCreate(this, new SFOnlineInitListener() {
            @Override
            public void onResponse(String status, String msg) {
                // Success starts login. On "fail", setup is called again without this listener, so
                // the outcome of that retry is not reported here. Any other status only shows a
                // toast.
                if(status.equalsIgnoreCase("success")) {
                    // 初始化成功回调
                    SFHelper.doLogin(MainActivity.this);
                }
                else if(status.equalsIgnoreCase("fail")) {
                    Toast.makeText(MainActivity.this,"易接SDK初始化失败",Toast.LENGTH_SHORT).show();
                    // 初始化失败后需要重新初始化
                    SFOnlineHelper.onCreate(MainActivity.this);
                }
                else {
                    Toast.makeText(MainActivity.this,"易接SDK初始化失败",Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The WebView is built whatever the SDK status, but it enters the layout only on a
        // successful login or on an animation repeat.
        initWebview();
        if(fileIsExistInAsset("loop.json")){
            initAnimationview();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(webview != null){
            webview.destroy();
        }
        // Uses the activity stored in JSEnv during initWebview.
        SFOnlineHelper.onDestroy((Activity) JSEnv.getEnv("ACTIVITY"));

    }

    @Override
    protected void onPause() {
        super.onPause();
        SFOnlineHelper.onPause((Activity) JSEnv.getEnv("ACTIVITY"));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SFOnlineHelper.onRestart((Activity) JSEnv.getEnv("ACTIVITY"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        SFOnlineHelper.onResume((Activity) JSEnv.getEnv("ACTIVITY"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        SFOnlineHelper.onStop((Activity) JSEnv.getEnv("ACTIVITY"));
    }
}
