/*
 * Native methods invoked from JavaScript that answer through JSCallback.callJS, keyed by a
 * callback ID, with status 0 on success. Some compute a value directly, some report the
 * aggregation channel ID taken from the context stored in JSEnv, and one performs a blocking HTTP
 * GET whose body becomes the result.
 */
package com.ck.ysjx.module;

import android.content.Context;
import android.util.Log;

import com.ck.ysjx.JSCallback;
import com.ck.ysjx.JSEnv;
import com.snowfish.cn.ganga.base.IUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class MyMath
{
	public static void add(int cbID, double param1, double param2)
	{
		JSCallback.callJS(cbID, 0, param1 + param2);
	}
	public void minus(int cbID, double param1, double param2)
	{
		double ret = param1 - param2;
		System.out.println(ret);
		JSCallback.callJS(cbID,0, ret, cbID);
	}
	
	public void noparam(int cbID,String param) throws JSONException
	{
		testJSON(param);
	}
	/**
	 * Parses param as a JSON object; getString throws JSONException when "name" or "age" is
	 * absent, and that exception propagates out of noparam.
	 */
	private void testJSON(String param) throws JSONException
	{
		JSONObject jsonObject = new JSONObject(param);
		String name = jsonObject.getString("name");
		String age = jsonObject.getString("age");
		Log.w("Name",name);
		Log.w("Age", age);	
	}
	
	public void callBack(int cbID1, int cbID2){
		/*
			正确的调用JSCallback.callJS范例
			参数说明：
			cbID2 JS代码的回调ID。
			100 自定义的原生代码错误代码，非HTTP错误代码。
			"MyMath.callBack called." 信息
			IUtils.getChannelId((Context)JSEnv.getEnv("CONTEXT")) 自定义的参数，本例是SDK所属聚合渠道
			
		*/
		JSCallback.callJS(cbID2, 100, "MyMath.callBack called.", IUtils.getChannelId((Context)JSEnv.getEnv("CONTEXT")) );
	}

	public void getChannel(int cbID1, int cbID2){
		JSCallback.callJS(cbID2, 100, "{channelID: " + IUtils.getChannelId((Context)JSEnv.getEnv("CONTEXT")) +"}" );		
	}
	
	/**
	 * Blocks the calling thread until the whole response is read; an IOException from opening or
	 * reading propagates to the caller and no callback is sent.
	 */
	public void httpRequest(int cbID, String url) throws IOException{
	 URL requestURL = new URL(url);
     
     HttpURLConnection connection = (HttpURLConnection) requestURL
             .openConnection();
     try {

     // 取得输入流，并使用Reader读取
     InputStream in = connection.getInputStream();
     BufferedReader reader = new BufferedReader(new InputStreamReader(in,
             "UTF-8"));
     StringBuffer sb = new StringBuffer();
     String line = "";
     // readLine strips line terminators, so a body of "a\nb" is returned as "ab".
     while ((line = reader.readLine()) != null) {
         sb.append(line);
     }
     
     reader.close();
     in.close();
     
     JSCallback.callJS(cbID, 0, sb.toString());
     
     Log.e("Main", sb.toString());
     } finally {
     // Runs even when reading fails, so the connection is always released.
     connection.disconnect();
     }
	}
	
	
}
