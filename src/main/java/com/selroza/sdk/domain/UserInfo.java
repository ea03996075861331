package com.selroza.sdk.domain;

/**
 * The signed-in account and its balances; -1 marks a balance that could not be loaded.
 */
public class UserInfo {
    public String username;
    public String subUsername;
    /** Platform coins, 10 to one yuan. */
    public double ttb;
    /** Vouchers. */
    public double djq;
    /** 福利币. */
    public double flb;
    /** 畅玩币, one to one yuan. */
    public double ldydjq;
}
