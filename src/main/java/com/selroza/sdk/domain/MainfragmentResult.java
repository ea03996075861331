/*
 * Holder for the user info answer, filled through constructors and read through getters only. The
 * outer result carries the status string a and a CBean. CBean groups the balances (UinfoBean), the
 * game settings (GinfoBean) and the referer string. Nothing here checks a, so callers test it
 * before reading c.
 */
package com.selroza.sdk.domain;

/**
 * The account service's user info answer: a is "1" on success, c holds the balances (uinfo),
 * the game's settings (ginfo) and the pay page referer.
 */
public class MainfragmentResult {
    private String a;
    private CBean c;

    public MainfragmentResult(String a, CBean c) {
        this.a = a;
        this.c = c;
    }

    public String getA() {
        return a;
    }

    public CBean getC() {
        return c;
    }

    public static class CBean {
        private UinfoBean uinfo;
        private GinfoBean ginfo;
        private String referer;

        public CBean(UinfoBean uinfo, GinfoBean ginfo, String referer) {
            this.uinfo = uinfo;
            this.ginfo = ginfo;
            this.referer = referer;
        }

        public UinfoBean getUinfo() {
            return uinfo;
        }

        public GinfoBean getGinfo() {
            return ginfo;
        }

        public String getReferer() {
            return referer;
        }
    }

    /**
     * Four balances kept as plain doubles; no rounding or range check is done here.
     */
    public static class UinfoBean {
        private double ptb;
        private double djq;
        private double flb;
        private double ldydjq;

        public UinfoBean(double ptb, double djq, double flb, double ldydjq) {
            this.ptb = ptb;
            this.djq = djq;
            this.flb = flb;
            this.ldydjq = ldydjq;
        }

        public double getPtb() {
            return ptb;
        }

        public double getDjq() {
            return djq;
        }

        public double getFlb() {
            return flb;
        }

        public double getLdydjq() {
            return ldydjq;
        }
    }

    /**
     * Carries a single flag, fixed at construction.
     */
    public static class GinfoBean {
        private boolean dyEscalation;

        public GinfoBean(boolean dyEscalation) {
            this.dyEscalation = dyEscalation;
        }

        /** Whether purchases of this game are reported to the ad platform. */
        public boolean isDyEscalation() {
            return dyEscalation;
        }
    }
}
