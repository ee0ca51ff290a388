/*
 * Stand-in for the channel SDK (com.snowfish.cn.ganga), a sign-in and billing service that no registry serves.
 */
package com.snowfish.cn.ganga.helper;

public interface SFOnlinePayResultListener {
    void onSuccess(String msg);
    void onFailed(String msg);
    void onOderNo(String msg);
}
