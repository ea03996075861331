package com.selroza.sdk;

import com.selroza.sdk.domain.UserInfo;

/**
 * The SDK session: the signed-in account and the game it pays for. The host fills it before it
 * starts the charge screen.
 */
public class WancmsSDKAppService {
    public static UserInfo userinfo = new UserInfo();
    public static String gameid;
    public static String agentid;
    public static String appid;
    public static String referer;
    /** Hands created orders to the pay app instead of the WebView; off unless the host sets it. */
    public static boolean useNativePay = false;
}
