package com.selroza.sdk.domain;

/**
 * A payment service answer: code 1 is success, data carries a pay URL or QR content.
 */
public class ResultCode {
    public int code;
    public String msg;
    public String data;

    public ResultCode(int code, String msg, String data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }
}
