package com.beldelin.spark;

import com.beldelin.mobpal.MobpalUtil;
import com.beldelin.platform.android.BeldelinUtil;

public class SparkTools {
    /**
     * The application's meta-data value under key as text, or null when there is none.
     */
    public static String GetPackageMetaData(String key) {
        return BeldelinUtil.getMetadata(MobpalUtil.m_Activity, key);
    }
}
