package com.quadanex.cleanrobot.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.quadanex.cleanrobot.bean.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SerializUtilTest {

    @Test
    public void deviceListRoundTripsUntilDeleted() {
        Context context = RuntimeEnvironment.getApplication();
        Device device = new Device();
        device.setDevid(9);
        device.setAlias("Kitchen");
        ArrayList<Device> list = new ArrayList<>();
        list.add(device);

        SerializUtil.serializ(list, context, "deviceList");
        ArrayList<?> read = (ArrayList<?>) SerializUtil.derializObject(context, "deviceList");
        assertEquals("Kitchen", ((Device) read.get(0)).getAlias());

        SerializUtil.deleteCacheFile(context, "deviceList");
        assertNull(SerializUtil.derializObject(context, "deviceList"));
    }
}
