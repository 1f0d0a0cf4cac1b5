/*
 * Parses devices with Gson and expects a status reply carrying only a devid to be found by
 * contains and indexOf in a list of fully described devices, a device with another devid to be
 * absent, and a devsn missing from the JSON to read back as an empty string.
 */
package com.quadanex.cleanrobot.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeviceTest {

    @Test
    public void statusReplyPairsWithListedDeviceById() {
        Gson gson = new Gson();
        List<Device> devices = new ArrayList<>(Arrays.asList(
                gson.fromJson("{\"devid\":3,\"alias\":\"A\",\"devsn\":\"SN3\",\"status\":0}", Device.class),
                gson.fromJson("{\"devid\":5,\"alias\":\"B\"}", Device.class)));
        Device status = gson.fromJson("{\"devid\":5,\"status\":1,\"powerValue\":175}", Device.class);

        assertTrue(devices.contains(status));
        assertEquals(1, devices.indexOf(status));
        assertEquals("", devices.get(1).getDevsn());
        Device other = new Device();
        other.setDevid(4);
        assertFalse(devices.contains(other));
    }
}
