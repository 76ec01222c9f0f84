package com.beldelin.mobpal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    @Test
    public void appNameIsTheLabelResource() {
        MobpalActivity activity = Robolectric.buildActivity(MobpalActivity.class).setup().get();
        assertEquals("Mobpal", MobpalUtil.GetAppName(activity));
        assertEquals(activity, MobpalUtil.m_Activity);
        assertEquals("onestore", MobpalUtil.GetPayChannel(""));
    }
}
