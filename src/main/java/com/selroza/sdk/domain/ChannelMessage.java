package com.selroza.sdk.domain;

/**
 * A pay channel: 1 platform coin, 4 voucher, 5 WeChat H5, 7 Alipay H5, 8 QR code, 9 畅玩币.
 */
public class ChannelMessage {
    public int channelId;
    public String name;
}
