package com.beldelin.spark;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.beldelin.mobpal.MobpalUtil;

public class SparkTools {
    /**
     * The application's meta-data value under key as text, or null when there is none.
     */
    public static String GetPackageMetaData(String key) {
        try {
            ApplicationInfo info = MobpalUtil.m_Activity.getPackageManager()
                    .getApplicationInfo(MobpalUtil.m_Activity.getPackageName(), PackageManager.GET_META_DATA);
            Object value = info.metaData == null ? null : info.metaData.get(key);
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
