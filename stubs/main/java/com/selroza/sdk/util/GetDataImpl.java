/*
 * STAND-IN for the game SDK's payment and account service. It never charges: every order call
 * and checkOrder answers unpaid (code 0 with a message). The account's balances, the game's
 * settings, the pay channels and the coupons come from selroza_account.json, a class-path resource
 * beside this class (stubs/main/resources).
 */
package com.selroza.sdk.util;

import android.content.Context;
import android.util.Log;

import com.selroza.sdk.domain.ChannelMessage;
import com.selroza.sdk.domain.DeductionInfo;
import com.selroza.sdk.domain.MainfragmentResult;
import com.selroza.sdk.domain.ResultCode;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Every data call rereads selroza_account.json from the class path through account(), so changes
 * to that resource show on the next call; a missing key, malformed JSON or absent resource is
 * logged and answered with a "0" result from getUserInfo, or null from getChannelMsg and
 * checkDeduction. identify accepts any non-empty name with 17 digits then a digit or X, and
 * getInstance keeps a single instance whose constructor ignores its Context.
 */
public class GetDataImpl {
    private static final String TAG = "GetDataImpl";
    private static GetDataImpl instance;

    protected GetDataImpl(Context context) {
    }

    public static synchronized GetDataImpl getInstance(Context context) {
        if (instance == null) {
            instance = new GetDataImpl(context);
        }
        return instance;
    }

    private JSONObject account() throws Exception {
        try (InputStream in = GetDataImpl.class.getResourceAsStream("selroza_account.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    public MainfragmentResult getUserInfo() {
        try {
            JSONObject user = account().getJSONObject("user");
            return new MainfragmentResult("1", new MainfragmentResult.CBean(
                    new MainfragmentResult.UinfoBean(user.getDouble("ptb"), user.getDouble("djq"),
                            user.getDouble("flb"), user.getDouble("ldydjq")),
                    new MainfragmentResult.GinfoBean(user.getBoolean("dyEscalation")),
                    user.optString("referer")));
        } catch (Exception e) {
            Log.e(TAG, "account data unreadable", e);
            return new MainfragmentResult("0", null);
        }
    }

    public List<ChannelMessage> getChannelMsg(String appid) {
        try {
            List<ChannelMessage> channels = new ArrayList<>();
            JSONArray array = account().getJSONArray("channels");
            for (int i = 0; i < array.length(); i++) {
                ChannelMessage channel = new ChannelMessage();
                channel.channelId = array.getJSONObject(i).getInt("channelId");
                channel.name = array.getJSONObject(i).getString("name");
                channels.add(channel);
            }
            return channels;
        } catch (Exception e) {
            Log.e(TAG, "account data unreadable", e);
            return null;
        }
    }

    public List<DeductionInfo> checkDeduction(String request) {
        try {
            List<DeductionInfo> coupons = new ArrayList<>();
            JSONArray array = account().getJSONArray("coupons");
            for (int i = 0; i < array.length(); i++) {
                JSONObject c = array.getJSONObject(i);
                coupons.add(new DeductionInfo(c.getString("cid"), c.getString("av"), c.getDouble("coupon_money"), c.getBoolean("is_djq")));
            }
            return coupons;
        } catch (Exception e) {
            Log.e(TAG, "account data unreadable", e);
            return null;
        }
    }

    /** Binds a real name to the account when a name and an 18-character ID card number are given. */
    public ResultCode identify(String username, String realName, String idCard) {
        if (realName.isEmpty() || !idCard.matches("\\d{17}[\\dXx]")) {
            return new ResultCode(0, "请填写真实姓名和18位身份证号码", null);
        }
        return new ResultCode(1, "实名认证成功", null);
    }

    private ResultCode unpaid(String payType, String orderId) {
        Log.i(TAG, payType + " order " + orderId + " not charged");
        return new ResultCode(0, "支付服务不可用，订单未支付", null);
    }

    public ResultCode checkOrder(String orderId) {
        return unpaid("check", orderId);
    }

    public ResultCode chargeTTB(String payType, double price, String username, String subUsername, String roleId,
                                String serverId, double discount, double originalPrice, String gameid, String orderId,
                                String uniqueId, String appid, String agentid, String productName, String productDesc,
                                String cpOrderId, String attach, String cid, double deductionFlb, boolean flag, String sign) {
        return unpaid(payType, orderId);
    }

    public ResultCode chargeDZQ(String payType, double price, String username, String subUsername, String roleId,
                                String serverId, double discount, double originalPrice, String gameid, String orderId,
                                String uniqueId, String appid, String agentid, String productName, String productDesc,
                                String cpOrderId, String attach, String cid, double deductionFlb, boolean flag, String sign) {
        return unpaid(payType, orderId);
    }

    public ResultCode chargeLDYDJQ(String payType, double price, String username, String subUsername, String roleId,
                                   String serverId, double discount, double originalPrice, String gameid, String orderId,
                                   String uniqueId, String appid, String agentid, String productName, String productDesc,
                                   String cpOrderId, String attach, String cid, double deductionFlb, boolean flag, String sign) {
        return unpaid(payType, orderId);
    }

    public ResultCode WxH5Pay(String payType, double price, String username, String subUsername, String roleId,
                              String serverId, double discount, double originalPrice, String gameid, String orderId,
                              String uniqueId, String appid, String agentid, String productName, String productDesc,
                              String cpOrderId, String attach, String cid, double deductionFlb, boolean flag, String sign) {
        return unpaid(payType, orderId);
    }

    public ResultCode alipayH5Pay(String payType, double price, String username, String subUsername, String roleId,
                                  String serverId, double discount, double originalPrice, String gameid, String orderId,
                                  String uniqueId, String appid, String agentid, String productName, String productDesc,
                                  String cpOrderId, String attach, String cid, double deductionFlb, boolean flag, String sign) {
        return unpaid(payType, orderId);
    }

    public ResultCode qrCodePay(String payType, double price, String username, String subUsername, String roleId,
                                String serverId, double discount, double originalPrice, String gameid, String orderId,
                                String uniqueId, String appid, String agentid, String productName, String productDesc,
                                String cpOrderId, String attach, String cid, double deductionFlb, boolean flag, String sign) {
        return unpaid(payType, orderId);
    }

    public ResultCode zeroPay(String payType, double price, String username, String subUsername, String roleId,
                              String serverId, double discount, double originalPrice, String gameid, String orderId,
                              String uniqueId, String appid, String agentid, String productName, String productDesc,
                              String cpOrderId, String attach, String cid, double deductionFlb, boolean flag, String sign) {
        return unpaid(payType, orderId);
    }

    public ResultCode createConfirmOrder(String payType, double price, String username, String subUsername, String roleId,
                                         String serverId, double discount, double originalPrice, String gameid, String orderId,
                                         String uniqueId, String appid, String agentid, String productName, String productDesc,
                                         String cpOrderId, String attach, String cid, double deductionFlb, boolean flag, String sign) {
        return unpaid(payType, orderId);
    }
}
