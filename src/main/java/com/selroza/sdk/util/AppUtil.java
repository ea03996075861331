package com.selroza.sdk.util;

import android.content.Context;
import android.provider.Settings;

public class AppUtil {

    public enum ChannelType {
        DouYin
    }

    /** The distribution channel the host runs in; DouYin turns on purchase conversion reports. */
    public static ChannelType mChannelType;

    public static String getUniqueId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
