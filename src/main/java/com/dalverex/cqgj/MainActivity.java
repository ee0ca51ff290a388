/*
 * Shows a game web page in a WebView, gated behind an SDK login. onCreate initializes the
 * SFOnlineHelper SDK, whose success callback starts a login. It then builds the WebView and, if
 * loop.json is among the assets, a looping Lottie animation that fills the layout in the meantime.
 * A login that passes SFHelper.LoginCheck swaps the WebView into the layout and loads the
 * configured init_url. If the animation is still running, its repeat callback also does the swap
 * once onPageFinished has set isWebviewAlready. JSEnv holds the WebView, context and activity for
 * the JavaScript bridge, for SFHelper and for the lifecycle calls forwarded to the SDK.
 */
package com.dalverex.cqgj;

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
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;
import com.dalverex.cqgj.module.SFHelper;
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
import java.util.Map;

public class MainActivity extends Activity {

	LinearLayout layout;
	LottieAnimationView animView;
	WebView webview;
	/**
	 * Set true by onPageFinished and read on each animation repeat to decide when the loading
	 * animation can give way to the WebView.
	 */
	boolean isWebviewAlready;
	
	/**
	 * Puts the WebView alone in the layout at full size; removeAllViews drops the animation or
	 * anything else shown before. It is called from both the login success path and the animation
	 * repeat, so the same view can be removed and re-added.
	 */
	private void addWebview()
    {
    	LinearLayout.LayoutParams wvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    	webview.setLayoutParams(wvParams);
    	layout.removeAllViews();
    	layout.addView(webview);
    }
	
	/**
	 * Frame images come from the images/ asset folder. The background color comes from the
	 * animation_background string, which Color.parseColor needs in a form such as #RRGGBB or it
	 * throws.
	 */
	private void initAnimationview()
	{
		animView = new LottieAnimationView(getApplicationContext());
		LinearLayout.LayoutParams lottieParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		animView.setLayoutParams(lottieParams);
		
		animView.setImageAssetsFolder("images/");
		animView.setAnimation("loop.json");
		animView.loop(true);
		
		String colorName = this.getString(R.string.animation_background);
		int color = Color.parseColor(colorName);
		animView.setBackgroundColor(color);
		
		layout.addView(animView);
		animView.playAnimation();
		
		// Only the repeat callback acts. With loop(true) the animation repeats rather than ends,
		// so each cycle boundary is the point where page readiness is checked.
		animView.addAnimatorListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationCancel(Animator animation) {
				Log.e("Animation:", "Animation cancel.");
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				Log.e("Animation:", "Animation end.");
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
				// The page appears at most one cycle after it finished loading. Cancelling the
				// animation and removing the listeners stops later repeats from re-adding the
				// WebView.
				if (isWebviewAlready)
				{
					addWebview();
					animView.cancelAnimation();
					animation.removeAllListeners();
				}
			}

			@Override
			public void onAnimationStart(Animator animation) {
				Log.e("Animation:", "Animation start.");
			}
	   });
	}
	
	/**
	 * Creates the WebView with the application context, then wires dialogs, navigation and
	 * settings. It publishes shared objects to JSEnv before the bridge is added and registers the
	 * login listener. Nothing is loaded here; the first load waits for a verified login.
	 */
	private void initWebview()
	{
		final Context context = MainActivity.this.getApplicationContext();
		webview = new WebView(context);
		
		/* 加载详细的错误原因 */
		WebView.setWebContentsDebuggingEnabled(true);
		
		/* 支持弹框 */
		webview.setWebChromeClient(new WebChromeClient()
		{
			// Shows page alert() calls as a native dialog that cannot be cancelled. Returning true
			// tells the WebView the alert is handled, and the page's script stays blocked until
			// confirm() runs on the button press.
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setTitle("提示");
				builder.setMessage(message);
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						result.confirm();
					}
				});
				builder.setCancelable(false);
				builder.create().show();
				return true;
			}
		});
		
		/* 将页面显示在webview */
        webview.setWebViewClient(new WebViewClient() {

        	@Override
            public void onPageFinished(WebView view, String url)
        	{
        		// This fires for every finished load, not just the first; only the first change to
        		// true matters to the animation listener.
        		isWebviewAlready = true;
                super.onPageFinished(view, url);
            }        	
        	
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 非游戏域名的页面交给外部打开，不接触JSBridge
                String gameHost = Uri.parse(getString(R.string.init_url)).getHost();
                // Navigation stays in the WebView only for http(s) URLs whose host equals
                // init_url's host, or for file URLs. For example, a link to another host, or a
                // scheme such as tel:, goes to an external app through ACTION_VIEW, while a page
                // on the game host loads here.
                if (!(url.startsWith("http") && gameHost.equals(Uri.parse(url).getHost())) && !url.startsWith("file")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // NEW_TASK is needed because the view was built with the application
                        // context, which can only start activities with that flag.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        view.getContext().startActivity(intent);
                    } catch (Exception e) {
                        // A URL that no installed app can handle throws here and is only printed.
                        e.printStackTrace();
                    }
                } else {
                	// In-app loads send the current page as Referer. Returning true means the
                	// WebView does not also load the URL on its own.
                	Map<String, String> extraHeaders = new HashMap<>();
                	extraHeaders.put("Referer", view.getUrl());
                    view.loadUrl(url, extraHeaders);
                }
                return true;
            }
        });
        
        WebSettings wSet = webview.getSettings();
		setWebviewCapability(wSet);
        
        /* 设置环境变量，传递给js调用 */
		JSEnv.setEnv("WEBVIEW", webview);
		// SFHelper reads CONTEXT once, when its class is first loaded, to get the channel id, and
		// reads ACTIVITY on each SDK call.
		JSEnv.setEnv("CONTEXT", context);
		JSEnv.setEnv("ACTIVITY", MainActivity.this);
        
        /* 设置js bridge函数在js里的名字 */
	    webview.addJavascriptInterface(new JSBridge(), "JSBridge");
	    
	    /* 自定义用户代理，追加标识 */
	    wSet.setUserAgentString(wSet.getUserAgentString() + " YINENG_ANDROID/1.0");
	    
	    /* 获得APK内配置的url地址 */
	    final String url = this.getString(R.string.init_url);
	    final Map<String, String> extraHeaders = new HashMap<>();
	    // The first load uses the init URL itself as its Referer.
	    extraHeaders.put("Referer", url);
	    
	    /* 设置登录事件监听回调 */
	    SFOnlineHelper.setLoginListener(MainActivity.this, new SFOnlineLoginListener() {
	    	@Override
			public void onLoginSuccess(SFOnlineUser sfOnlineUser, Object ext) {
				// 验证SDK返回用户信息的合法性
				if (SFHelper.LoginCheck(sfOnlineUser))
				{
					SFHelper.setUser(sfOnlineUser);
					addWebview();
					webview.loadUrl(url, extraHeaders);
				}
				else
				{
					Toast.makeText(context, "请先登录账号!", Toast.LENGTH_SHORT).show();
					// A failed check starts a new login, so the user is prompted again until a
					// check passes.
					SFHelper.doLogin(MainActivity.this);
				}
			}

			@Override
			public void onLoginFailed(String message, Object ext) {
				Toast.makeText(context, "请先登录账号!", Toast.LENGTH_SHORT).show();
				SFHelper.doLogin(MainActivity.this);
			}

			@Override
			public void onLogout(Object ext) {
				// Only the WebView is removed; the flag and loaded page stay, and a later
				// successful login re-adds the view through addWebview.
				layout.removeView((View) JSEnv.getEnv("WEBVIEW"));
			}
		});
	}
	
	/**
	 * All settings are applied before any load. JavaScript and DOM storage are on for the game.
	 * File URLs may load, but file pages cannot read other files or reach other origins.
	 */
	private void setWebviewCapability(WebSettings wSet)
	{
		// 加载javascript
	    wSet.setJavaScriptEnabled(true);
	    
	    // 页面缩放，webview的高宽与页面实际的高宽适配
	    wSet.setUseWideViewPort(true);
	    wSet.setLoadWithOverviewMode(true);
	    
	    // 文件权限
	    wSet.setAllowFileAccess(true);
	    wSet.setAllowFileAccessFromFileURLs(false);
	    wSet.setAllowUniversalAccessFromFileURLs(false);
	    
	    // 图片解码
	    wSet.setLoadsImagesAutomatically(true);
	    // 编码格式
        wSet.setDefaultTextEncodingName("utf-8");
		
		// 缓存相关设置
	    wSet.setCacheMode(WebSettings.LOAD_DEFAULT);
	    // HTML5 存储机制，浏览器磁盘读写
	    wSet.setDomStorageEnabled(true);
	    // HTML5 本地数据磁盘存储机制
	    wSet.setDatabaseEnabled(true);
	    // HTML5 缓存
	    wSet.setAppCacheEnabled(true);
	    wSet.setAppCachePath(this.getFilesDir().getAbsolutePath() + this.getString(R.string.app_name));

		// 自动伸缩等支持
	    wSet.setSupportZoom(true);
	    wSet.setBuiltInZoomControls(true);
	    // Pinch zoom works while the on-screen zoom buttons stay hidden.
	    wSet.setDisplayZoomControls(false);
	    wSet.setJavaScriptCanOpenWindowsAutomatically(true);
	}
	
	/**
	 * Only the top level of the assets folder is checked, by listing it and comparing names
	 * exactly, so a file inside a subfolder such as images/ is never found. An IOException while
	 * listing is printed and counts as not found.
	 */
	public boolean fileIsExistInAsset(String fileName)
	{
		AssetManager am = this.getAssets();
		try {
			String[] list = am.list("");
			for (String item: list)
			{
				if (item.equals(fileName))
				{
					return true;
				}
			}
		}
		catch (IOException e) {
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
		// 易接SDK退出接口
		SFOnlineHelper.exit((Activity) JSEnv.getEnv("ACTIVITY"), new SFOnlineExitListener() {

			@Override
			public void onNoExiterProvide() {
				new AlertDialog.Builder(MainActivity.this)
				.setTitle("退出")
				.setMessage("是否退出游戏？")
				.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						MainActivity.this.finish();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {						
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();

			}

			@Override
			public void onSDKExit(boolean isExit) {
				if (isExit == true) {
					MainActivity.this.finish();
				}

			}

		});
			
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/* 允许网络操作 */
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		/* Activity透明无缝链接 */
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		isWebviewAlready = false;
		setContentView(R.layout.activity_main);
		
		/* 获得LinearLayout组件 */
		layout = findViewById(R.id.LinearLayout1);
		
		// 易接SDK创建接口
		SFOnlineHelper.onCreate(MainActivity.this, new SFOnlineInitListener()
		{
			@Override
			public void onResponse(String status, String msg)
			{
				// On success a login starts at once. On "fail" the SDK onCreate is called again
				// without a listener. Any other status only shows a toast.
				if (status.equalsIgnoreCase("success"))
				{
					SFHelper.doLogin(MainActivity.this);
				}
				else if (status.equalsIgnoreCase("fail"))
				{
					Toast.makeText(MainActivity.this, "易接SDK初始化失败", Toast.LENGTH_SHORT).show();
					SFOnlineHelper.onCreate(MainActivity.this);
				}
				else
				{
					Toast.makeText(MainActivity.this, "易接SDK初始化失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// 初始化webview
		initWebview();
		
		// 初始化动画
		if (fileIsExistInAsset("loop.json") == true)
		{
			initAnimationview();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each lifecycle event goes to the SDK with the activity stored in JSEnv, which is this
		// activity.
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
