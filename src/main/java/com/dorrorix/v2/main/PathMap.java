package com.dorrorix.v2.main;

import com.dorrorix.v2.bean.HistoryPoseInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * History path of the robot in metres. A point whose update is 0 breaks the path on either side.
 */
public class PathMap {
    private List<HistoryPoseInfo> mPath = new ArrayList<>();

    public void setPath(List<HistoryPoseInfo> path) {
        mPath = path == null ? new ArrayList<HistoryPoseInfo>() : new ArrayList<>(path);
    }

    public void resetMap() {
        mPath = new ArrayList<>();
    }

    /**
     * Segments for GL_LINES, two points each, scaled by k (GL units per metre).
     */
    public float[] getLines(float k) {
        float[] lines = new float[Math.max(0, mPath.size() - 1) * 4];
        int n = 0;
        for (int i = 1; i < mPath.size(); i++) {
            HistoryPoseInfo a = mPath.get(i - 1);
            HistoryPoseInfo b = mPath.get(i);
            if (a.getUpdate() == 0 || b.getUpdate() == 0) continue;
            lines[n++] = a.getPoseX() * k;
            lines[n++] = a.getPoseY() * k;
            lines[n++] = b.getPoseX() * k;
            lines[n++] = b.getPoseY() * k;
        }
        return Arrays.copyOf(lines, n);
    }
}
