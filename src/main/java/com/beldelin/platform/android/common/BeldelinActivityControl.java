package com.beldelin.platform.android.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * A piece of UI flow run inside BeldelinActivityUtil's host activity, which sets activity and
 * hands on these callbacks.
 */
public abstract class BeldelinActivityControl {
    protected Activity activity;

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
