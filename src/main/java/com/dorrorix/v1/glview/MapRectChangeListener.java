/*
 * Two callbacks for map rectangle events, one taking a position.
 */
package com.dorrorix.v1.glview;

public interface MapRectChangeListener {
    void mapRectCoverRobot();

    void deleteMapRect(int position);
}
