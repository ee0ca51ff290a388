/*
 * Stand-in for the channel SDK (com.snowfish.cn.ganga), a sign-in and billing service that no registry serves.
 */
package com.snowfish.cn.ganga.helper;

public interface SFOnlineLoginListener {
    void onLoginSuccess(SFOnlineUser user, Object extra);
    void onLoginFailed(String msg, Object extra);
    void onLogout(Object extra);
}
