/*
 * Stand-in for the channel SDK (com.snowfish.cn.ganga), a sign-in and billing service that no registry serves:
 * the player that its login signed in.
 */
package com.snowfish.cn.ganga.helper;

public class SFOnlineUser {
    private final String productCode;
    private final String channelId;
    private final String channelUserId;
    private final String token;

    public SFOnlineUser(String productCode, String channelId, String channelUserId, String token) {
        this.productCode = productCode;
        this.channelId = channelId;
        this.channelUserId = channelUserId;
        this.token = token;
    }

    public String getProductCode() {
        return productCode;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getChannelUserId() {
        return channelUserId;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "SFOnlineUser " + channelId + "/" + channelUserId;
    }
}
