/*
 * Callbacks GlobalView fires after decoding a global map payload.
 */
package com.dorrorix.v1.glview;

public interface MapDataParseListener {
    void isGetGlobalData(boolean isReceiveGlobalMap); // 是否接收到全局地图信息

    void callGetLidarMap(); // 请求本地地图信息

    void callRefreshMap(); // 刷新本地地图信息
}
