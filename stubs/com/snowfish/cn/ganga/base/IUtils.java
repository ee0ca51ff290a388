/*
 * Stand-in for the channel SDK (com.snowfish.cn.ganga), a sign-in and billing service that no registry serves.
 * IUtils gives the stand-in's own channel id.
 */
package com.snowfish.cn.ganga.base;

import android.content.Context;

public class IUtils {
    public static final String CHANNEL_ID = "stub-channel";

    public static String getChannelId(Context context) {
        return CHANNEL_ID;
    }
}
