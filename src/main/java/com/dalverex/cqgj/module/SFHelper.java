/*
 * Connects the SFOnlineHelper SDK's login, logout, payment and role reporting to page JavaScript,
 * answering through JSCallback.callJS with callback ids the page passed in. Each login is checked
 * against a remote server before it counts as valid. All state is static and shared by every
 * instance: the current user, the logged-in flag, and the last login and logout callback ids.
 * Those ids stay -1 until login or logout is called, so earlier SDK results reach no script.
 * channelID is read from JSEnv's CONTEXT once, when the class loads, so JSEnv must be filled
 * first.
 */
package com.dalverex.cqgj.module;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.dalverex.cqgj.JSCallback;
import com.dalverex.cqgj.JSEnv;
import com.snowfish.cn.ganga.base.IUtils;
import com.snowfish.cn.ganga.helper.SFOnlineHelper;
import com.snowfish.cn.ganga.helper.SFOnlineLoginListener;
import com.snowfish.cn.ganga.helper.SFOnlinePayResultListener;
import com.snowfish.cn.ganga.helper.SFOnlineUser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class SFHelper extends Activity
{
	private static SFOnlineUser user;
	/**
	 * -1 means no JavaScript callback is registered; every login result checks it before calling
	 * JavaScript.
	 */
	private static int loginCBID = -1;
	private static int logoutCBID = -1;
	private static boolean userLogined = false;
	private static String loginCheckURL = "https://login.example/yijie_login";
	private static String channelID = IUtils.getChannelId((Context) JSEnv.getEnv("CONTEXT"));
	private static String roleInfo;
	
	/**
	 * A null user is ignored and the previous state kept. A non-null one marks the session logged
	 * in; MainActivity calls this after its own LoginCheck passes.
	 */
	public static void setUser(SFOnlineUser sfUser)
	{
		if (sfUser == null)
		{
			return;
		}
		userLogined = true;
		user = sfUser;
	}	
	
	public static boolean isSDKLogin()
	{
		return userLogined;
	}
	
	public static void doLogin(Activity activityIn)
	{
		SFOnlineHelper.login(activityIn, "Login");
	}
	
	public static void getChannelUserID(int cbID1, int cbID2)
	{
		// Answers through cbID2 with code 100 and the current user's channel id; it reads user
		// directly, so a prior login is required.
		JSCallback.callJS(cbID2, 100, user.getChannelUserId());
	}
	
	/**
	 * Appends the product code, channel id, channel user id and token as the query parameters app,
	 * sdk, uid and session. Each is URL-encoded as UTF-8 so characters such as & or = in a token
	 * cannot split the query.
	 */
	private static String createURL(String urlStr, SFOnlineUser userSDK) throws UnsupportedEncodingException
	{
		String app = userSDK.getProductCode();
		app = URLEncoder.encode(app, "utf-8");
		
		String sdk = userSDK.getChannelId();
		sdk = URLEncoder.encode(sdk, "utf-8");
		
		String uid = userSDK.getChannelUserId();
		uid = URLEncoder.encode(uid, "utf-8");
		
		String session = userSDK.getToken();
		session = URLEncoder.encode(session, "utf-8");
		
		urlStr += "?app=" + app + "&sdk=" + sdk + "&uid=" + uid + "&session=" + session;
		return urlStr;
	}
	
	/**
	 * Blocks on an HTTP GET and returns true only when the whole body, with its lines joined
	 * without separators, equals ok. For example, a body of ok followed by a newline passes, while
	 * OK or an empty body fails. Any exception returns false and, if a login callback is set,
	 * reports code 1 with the exception message.
	 */
	public static boolean LoginCheck(SFOnlineUser userSDK)
	{
		InputStreamReader in = null;
		HttpURLConnection urlConnection = null;
		URL url = null;
		
		try
		{
			String urlStr = createURL(SFHelper.loginCheckURL, userSDK);
			Log.e("Main", "chkurl: " + urlStr);
			url = new URL(urlStr);
			
			urlConnection = (HttpURLConnection) url.openConnection();
			// Only the read is limited, to 5000 ms; the connect timeout is not set here.
			urlConnection.setReadTimeout(5000);
			in = new InputStreamReader(urlConnection.getInputStream());
			
			BufferedReader buffer = new  BufferedReader(in);   //建立一条对容器中数据进行访问的数据流
            String line = null;
            String result = null;
            StringBuffer stringBuffer = new StringBuffer();
            while((line = buffer.readLine())!= null)
            {
                stringBuffer.append(line);
                result = stringBuffer.toString();
            }
            Log.e("Main", "result: " + result);
            boolean ret = result.equals("ok");
            Log.e("Main", "result: " + ret);
            return ret;
		}
		catch (Exception e)
		{
			e.printStackTrace();
	        Log.e("Main", "err: " + e.toString()); 
	        if (loginCBID != -1)
	        {
	        	JSCallback.callJS(loginCBID, 1, e.getMessage());
	        }
		}
		finally
		{
			// This runs on every path, including the successful return, disconnecting and then
			// closing the reader.
			if (urlConnection != null)
			{
				urlConnection.disconnect();
			}
			
			if (in != null)
    		{
				try
    			{
					in.close();
    			}
    			catch (IOException e)
    			{
    				e.printStackTrace();
    			}
    		}
		}
        
        return false;
    }
	
	public void setLoginListener(int cbID, String connectService)
	{
		// Replaces any login listener set before, including MainActivity's. Results go to the ids
		// saved by login and logout, not to cbID.
		SFOnlineHelper.setLoginListener((Activity) JSEnv.getEnv("ACTIVITY"), new SFOnlineLoginListener() {
			@Override
			public void onLoginSuccess(final SFOnlineUser sfUser, Object extra) {
				Log.e("Login:","successed");
				Log.e("Main", sfUser.toString());
				Log.e("Main", extra.toString());
				user = sfUser;
				
				// 提交UID并验证
				new Thread(new Runnable()
				{
					@Override
					public void run() {
						if (LoginCheck(sfUser))
						{
							userLogined = true;
							if (loginCBID != -1)
							{
								JSCallback.callJS(loginCBID, 0, user.getChannelUserId());
							}
						}
						else
						{
							if (loginCBID != -1)
							{
								JSCallback.callJS(loginCBID, 1, "Login check failed.");
							}
						}
						
					}
				}).start();
			}

			@Override
			public void onLoginFailed(String errMsg, Object extra) {
				// A failed login clears the cached user, so later login calls start a fresh SDK
				// login.
				userLogined = false;
				user = null;
				Log.e("Login:","failed");
				if (loginCBID != -1)
				{
					JSCallback.callJS(loginCBID, 1, errMsg);
				}
			}

			@Override
			public void onLogout(Object extra) {
				userLogined = false;
				user = null;
				if (logoutCBID != -1)
				{
					JSCallback.callJS(logoutCBID, 0);
				}
			}
		});
	}
	
	/**
	 * When already logged in, this answers at once with code 0 and the cached channel user id.
	 * Otherwise it starts the SDK login, and the answer comes later through the listener, using
	 * the cbID stored here.
	 */
	public void login(int cbID, String encodeType)
	{
		loginCBID = cbID;
		
		if (userLogined == true)
		{
			JSCallback.callJS(loginCBID, 0, user.getChannelUserId());
			Log.e("User uid", user.getChannelUserId());
		}
		else
		{
			// 调用登录接口
			doLogin((Activity) JSEnv.getEnv("ACTIVITY"));
		}
	}
	
	/**
	 * The stored id receives code 0 when the SDK reports the logout through onLogout.
	 */
	public void logout(int cbID)
	{
		logoutCBID = cbID;
		SFOnlineHelper.logout((Activity) JSEnv.getEnv("ACTIVITY"), "Logout");
	}

	/**
	 * amount, bill, count, name and desc pass straight to SFOnlineHelper.pay. The page gets code 0
	 * with the SDK message on success, and code 1 from both onOderNo and onFailed.
	 */
	public void charge(final int cbID, int amount, String bill, int count, String name, String desc)
	{
		Log.e("Charge", "in charge");
		
		SFOnlineHelper.pay((Activity) JSEnv.getEnv("ACTIVITY"), amount, bill, count, name, desc, new SFOnlinePayResultListener() {
			@Override
			public void onSuccess(String msg) {
				Log.e("Charge", "successed.");
				JSCallback.callJS(cbID, 0, msg);
			}

			@Override
			public void onOderNo(String msg) {
				Log.e("Charge", "failed.");
				JSCallback.callJS(cbID, 1, msg);
			}

			@Override
			public void onFailed(String msg) {
				Log.e("Charge", "failed.");
				JSCallback.callJS(cbID, 1, msg);
			}
		});
	}
	
	public void setData(int cbID, String datatype, String roleStr)
			throws JSONException
	{
		Log.e("User roleInfo:", datatype + roleStr);
		roleInfo = roleStr;
		// roleStr is parsed first, so malformed JSON throws JSONException before anything reaches
		// the SDK.
		JSONObject roleJson = new JSONObject(roleStr);
		if (datatype.equals("enterServer"))
		{
			Log.e("Main", "setRole: " + roleInfo);
			// For enterServer, roleId, roleName, roleLevel, zoneId and zoneName are each required;
			// a missing key throws and nothing is sent.
			SFOnlineHelper.setRoleData((Context) JSEnv.getEnv("CONTEXT"),
					roleJson.getString("roleId"),
					roleJson.getString("roleName"),
					roleJson.getString("roleLevel"),
					roleJson.getString("zoneId"),
					roleJson.getString("zoneName"));
			Log.e("User", "setRoleData");
			// 部分渠道要求使用各自的数据类型
			switch (SFHelper.channelID)
			{
			case "2be115f03999efa6":
				datatype = "enterGame";
				break;
			case "02458d65120aa96f":
				datatype = "gamestart";
				break;
			default:
				break;
			}
		}
		// The parsed JSON is sent, not the raw string, so the compact form from toString replaces
		// the caller's formatting.
		SFOnlineHelper.setData((Context) JSEnv.getEnv("CONTEXT"), datatype, roleJson.toString());
	}

}
