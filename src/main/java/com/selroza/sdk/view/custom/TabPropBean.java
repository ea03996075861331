package com.selroza.sdk.view.custom;

/**
 * What CustomTabBar shows: the number of tabs (1 to 5) and their texts.
 */
public class TabPropBean {
    public int tab_size;
    public String tab_text1;
    public String tab_text2;
    public String tab_text3;
    public String tab_text4;
    public String tab_text5;

    @Override
    public String toString() {
        return "TabPropBean{tab_size=" + tab_size + ", tab_text1=" + tab_text1 + ", tab_text2=" + tab_text2
                + ", tab_text3=" + tab_text3 + ", tab_text4=" + tab_text4 + ", tab_text5=" + tab_text5 + "}";
    }
}
