package com.quadanex.cleanrobot.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VersionUtilTest {

    @Test
    public void memoryMapFrom1_2OnOrUnknownVersion() {
        assertFalse(VersionUtil.isMemoryMapVersion("V1.1.5"));
        assertTrue(VersionUtil.isMemoryMapVersion("V1.2.0"));
        assertTrue(VersionUtil.isMemoryMapVersion("V2.0.1"));
        assertTrue(VersionUtil.isMemoryMapVersion(""));
        assertTrue(VersionUtil.isMemoryMapVersion("3"));
    }

    @Test
    public void idleModeFrom1_2_38On() {
        assertTrue(VersionUtil.isSupportIdleMode("V1.2.38"));
        assertFalse(VersionUtil.isSupportIdleMode("1.2.37"));
        assertTrue(VersionUtil.isSupportIdleMode("1.3.0"));
        assertTrue(VersionUtil.isSupportIdleMode("V2.1.0"));
        assertFalse(VersionUtil.isSupportIdleMode("V1.1.50"));
        assertTrue(VersionUtil.isSupportIdleMode(null));
    }

    @Test
    public void compareVersionCountsExtraParts() {
        assertEquals(0, VersionUtil.compareVersion("V1.2", "1.2.0"));
        assertEquals(1, VersionUtil.compareVersion("1.2.1", "1.2"));
        assertEquals(-1, VersionUtil.compareVersion("V1.2.9", "1.10.0"));
        assertEquals(-1, VersionUtil.compareVersion("V", "1.0"));
    }

    @Test
    public void compareIgnoresExtraParts() {
        assertEquals(0, VersionUtil.compare("1.2", "1.2.5"));
        assertEquals(1, VersionUtil.compare("V1.2.21", "1.2.3"));
        assertTrue(VersionUtil.isSupportIdleWall("V1.2.21"));
        assertFalse(VersionUtil.isSupportIdleWall("V1.2.20"));
    }

    @Test
    public void simpleVersionKeepsAnyPrefixAndThreeParts() {
        assertEquals("V1.2.26", VersionUtil.getSimpleVersion("V1.2.26.7"));
        assertEquals("1.2.26", VersionUtil.getSimpleVersion("1.2.26.7"));
    }
}
