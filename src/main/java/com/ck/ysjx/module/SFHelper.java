/*
 * Bridges the aggregation SDK's login, logout, payment and role-data calls to JavaScript
 * callbacks, keeping login state in static fields shared by all instances. setLoginListener must
 * be registered before login, which stores its callback ID and either answers at once from the
 * stored user or starts the SDK login. A successful SDK login is confirmed by LoginCheck on a
 * background thread, and only then is the user marked logged in.
 */
package com.ck.ysjx.module;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.ck.ysjx.JSCallback;
import com.ck.ysjx.JSEnv;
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

public class SFHelper extends Activity {
	private static SFOnlineUser user;
	private static boolean userLogined;
	private static String roleInfo;
	/**
	 * Set by login and logout for the listener to answer; -1 means none is stored, and the call is
	 * skipped.
	 */
	private static int loginCBID = -1;
	private static int logoutCBID = -1;
	private static String channelID = "";
	private static String loginCheckURL = "https://game-server.example/yijie_login";
	
	/**
	 * Runs when the class is first loaded, so the JSEnv CONTEXT entry must already be set; setData
	 * compares against this value.
	 */
	static
	{
		channelID = IUtils.getChannelId((Context)JSEnv.getEnv("CONTEXT"));
	}
	
	/**
	 * Reads user directly, so a login must have stored a user first; the answer goes to cbID2 with
	 * status 100.
	 */
	public static void getChannelUserID(int cbID1, int cbID2){
		JSCallback.callJS(cbID2, 100, user.getChannelUserId());
	}
	
    /**
     * The check passes only when the joined response body equals "ok"; an empty body leaves result
     * null and gives false. Any exception sends its message to loginCBID with status 1 and returns
     * false, which the caller then also reports as a failed check.
     */
    public static boolean LoginCheck(SFOnlineUser user)
    {
    	HttpURLConnection conn = null;
    	InputStreamReader isr = null;
    	String result = null;
    	boolean status = false;
    	try{
    		String chkURL = createURL(loginCheckURL,user);
    		Log.e("Main","chkurl: " + chkURL);
    		URL url = new URL(chkURL);
    		conn = (HttpURLConnection) url.openConnection();
    		conn.setReadTimeout(5000);
    		isr = new InputStreamReader(conn.getInputStream());
    		BufferedReader bufferedReader=new BufferedReader(isr);
    		StringBuffer sb = new StringBuffer();
    		String line = null;
            while ((line = bufferedReader.readLine()) != null)   
            {
            	sb.append(line);
                result = sb.toString(); 
            }
            Log.e("Main","result: " + result);
            status = "ok".equals(result);
            Log.e("Main","result: " + status);
    	}catch(Exception e){
    		e.printStackTrace();
    		Log.e("Main","err: " + e.toString());
    		if(loginCBID != -1)
    			JSCallback.callJS(loginCBID, 1, e.getMessage());
    		return false; //直接返回虚假登录状态
    	}finally {
    		if(conn != null)
    			conn.disconnect();
    		if(isr != null)
				try {
					isr.close();
				} catch (IOException e) {

					e.printStackTrace();
				}   
    			
    	}

    	return status;
    }	
	  
	/**
	 * Each SDK value is URL-encoded as UTF-8 before being appended, so a token containing "&" or
	 * "=" cannot split the query, giving url?app=..&sdk=..&uid=..&session=...
	 */
	private static String createURL(String url, SFOnlineUser user) throws UnsupportedEncodingException
	{
		String productCode = URLEncoder.encode(user.getProductCode(), "utf-8");
		String channelId = URLEncoder.encode(user.getChannelId(),"utf-8");
		String channelUserId = URLEncoder.encode(user.getChannelUserId(),"utf-8");	//UID地址
		String token = URLEncoder.encode(user.getToken(),"utf-8");					//SESSION地址

		StringBuilder sb= new StringBuilder();
		sb.append(url);
		sb.append("?app="+productCode);
		sb.append("&sdk="+channelId);
		sb.append("&uid="+channelUserId);
		sb.append("&session="+token);
		return sb.toString();
	}
	
	public static void doLogin(Activity act){
		SFOnlineHelper.login(act, "Login");
	}

	public static boolean isSDKLogin(){
		return SFHelper.userLogined;
	}

	/**
	 * Null is ignored; a non-null user is marked logged in without going through LoginCheck.
	 */
	public static void setUser(SFOnlineUser u){
		if(u != null){
			SFHelper.userLogined = true;
			SFHelper.user = u;
		}
	}
	
	
	public void setLoginListener(int jsCallback, String title){
		SFOnlineHelper.setLoginListener((Activity)JSEnv.getEnv("ACTIVITY"), new SFOnlineLoginListener() {
        	@Override
			public void onLoginSuccess(final SFOnlineUser u, Object extra){
				Log.e("Login:", "successed");
				Log.e("Main",u.toString());
				Log.e("Main",extra.toString());
				// The user is stored before the server check, but userLogined stays false until
				// the check passes, so a login call made meanwhile starts the SDK login again.
				user = u;
				// LoginCheck does network I/O, so it runs off the SDK callback thread and reports
				// to the callback stored by login.
				new Thread(new Runnable()
				{
					public void run() {
				
						boolean loginCheckStatus = LoginCheck(u);
						if(loginCheckStatus){
							
							SFHelper.userLogined = true;
							if(loginCBID != -1)
								JSCallback.callJS(loginCBID, 0, user.getChannelUserId());
						}
						else
						{					
							if(loginCBID != -1)
								JSCallback.callJS(loginCBID, 1, "Login check failed.");
						}
					}
				}).start();
			}	
        	@Override
			public void onLoginFailed(String msg, Object extra){
				
				SFHelper.userLogined =  false;
				user = null;

        		Log.e("Login:", "failed");
        		
				if(loginCBID != -1)
					JSCallback.callJS(loginCBID, 1, msg);
			}		
			
        	@Override
			public void onLogout(Object extra){
				
				SFHelper.userLogined = false;
				user =  null;
				if(logoutCBID != -1)
					JSCallback.callJS(logoutCBID, 0);
			}
		});
	}
	
	public void login(int jsCallback, String title){
		loginCBID = jsCallback;
		
		// When already logged in, the stored user ID is returned at once with status 0 and the SDK
		// is not contacted.
		if(isSDKLogin()){		
			JSCallback.callJS(loginCBID,0, user.getChannelUserId());
			Log.e("User uid", user.getChannelUserId());
		}else{
			doLogin((Activity)JSEnv.getEnv("ACTIVITY"));
		}	
	}

	/**
	 * Success answers cbID with status 0; the order-number and failure callbacks both answer with
	 * status 1 and the SDK message.
	 */
	public void charge(final int cbID, int price, String bill, int count,
			String name, String desc) {
		Log.e("Charge", "in charge");
		SFOnlineHelper.pay((Activity)JSEnv.getEnv("ACTIVITY"), price, bill, count, name,
				desc, new SFOnlinePayResultListener() {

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

	public void logout(int jsCallback){
		logoutCBID = jsCallback;
		SFOnlineHelper.logout((Activity)JSEnv.getEnv("ACTIVITY"), "Logout");
	}
	/**
	 * Stores roleInfo and parses it as JSON; cbID is never answered. For "enterServer", getString
	 * throws JSONException if any role or zone field is missing, before setData is reached.
	 */
	public void setData(int cbID, String dataType, String roleInfo) throws JSONException{
		Log.e("User roleInfo:", dataType+roleInfo);
		SFHelper.roleInfo = roleInfo;
		JSONObject jsonObject = new JSONObject(roleInfo);
		if(dataType.equals("enterServer")){
			Log.e("Main","setRole: " + SFHelper.roleInfo);
			SFOnlineHelper.setRoleData((Context)JSEnv.getEnv("CONTEXT"), jsonObject.getString("roleId"), jsonObject.getString("roleName"), jsonObject.getString("roleLevel"), jsonObject.getString("zoneId"), jsonObject.getString("zoneName"));
			Log.e("User", "setRoleData");
			// some channels expect their own event name for entering the game
			switch(channelID){
				case "02458d65120aa96f":
					dataType = "gamestart";
					break;
				case "2be115f03999efa6":
					dataType = "enterGame";
					break;
			}
		}
		// Channels not matched above keep the dataType sent from JavaScript.
		SFOnlineHelper.setData((Context)JSEnv.getEnv("CONTEXT"), dataType , jsonObject.toString());
	}
}
