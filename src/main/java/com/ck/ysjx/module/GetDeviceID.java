/*
 * Fetches the device identifier from the telephony service of the stored context and returns it to
 * callback cbID with status 0.
 */
package com.ck.ysjx.module;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.ck.ysjx.JSCallback;
import com.ck.ysjx.JSEnv;

public class GetDeviceID {
	public static void getDeviceID(int cbID){
		TelephonyManager tm = (TelephonyManager) ((Context) JSEnv.getEnv("CONTEXT")).getSystemService(Context.TELEPHONY_SERVICE);
		JSCallback.callJS(cbID, 0, tm.getDeviceId());
	}
}
