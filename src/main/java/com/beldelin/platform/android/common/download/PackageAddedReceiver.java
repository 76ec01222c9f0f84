package com.beldelin.platform.android.common.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands a newly installed package to BeldelinDownloadManager, which reports the install.
 */
public class PackageAddedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) && intent.getData() != null) {
            BeldelinDownloadManager.setupComplete(context, intent.getData());
        }
    }
}
