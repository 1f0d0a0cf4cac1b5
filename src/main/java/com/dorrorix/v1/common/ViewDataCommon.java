package com.dorrorix.v1.common;

import com.dorrorix.v1.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Map payloads of the robot, all little-endian, metres and radians.
 * <pre>
 * zlib-compressed (uncompress first):
 *   4001 MapHead, 4009 CoverMapHead, 4002 / 4010 LocalMap - one layout:
 *     0 int32 size_x | 4 int32 size_y | 8 float max_x | 12 float max_y | 16 float min_x | 20 float min_y
 *     | 24 float resolution (m per cell) | 28 int8 cells[size_x * size_y], row-major, row 0 at min_y
 *     max = min + size * resolution. Cells: 0 unknown, 1 free, -1 obstacle, 2 covered, other transparent.
 *     0 x 0 = no map yet. CoverMapHead: cells 2 mark covered cells. LocalMap: cells other than 0 replace
 *     the global map's at (min - global min) / resolution.
 *   4014 float x, y pairs (history path)
 * raw: 4003 / 4012 float x, y, phi | 4005 / 4013 float x, y | 4006 float x, y pairs
 *   | 4008 float x0, y0, x1, y1 | 4011 n x (int32 attr, float x0, y0, x1, y1)
 * </pre>
 */
public class ViewDataCommon {
    private static final String TAG = "ViewDataCommon";
    private static final int HEAD_SIZE = 28;

    /**
     * Returns an empty array for data that is not a complete zlib stream.
     */
    public static byte[] uncompress(byte[] data) {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4);
        byte[] buf = new byte[8192];
        byte[] result = new byte[0];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
                out.write(buf, 0, n);
            }
            if (inflater.finished()) result = out.toByteArray();
        } catch (DataFormatException e) {
            LogUtils.e(TAG, "uncompress : " + e);
        } finally {
            inflater.end();
        }
        return result;
    }

    /**
     * mapData stays null when the buffer is shorter than the header or than the cells it declares.
     */
    public static class MapHead {
        public int size_x;
        public int size_y;
        public float max_x;
        public float max_y;
        public float min_x;
        public float min_y;
        public float resolution;
        public byte[] mapData;

        public MapHead(byte[] bytes) {
            if (bytes == null || bytes.length < HEAD_SIZE) return;
            ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            size_x = b.getInt();
            size_y = b.getInt();
            max_x = b.getFloat();
            max_y = b.getFloat();
            min_x = b.getFloat();
            min_y = b.getFloat();
            resolution = b.getFloat();
            long n = (long) size_x * size_y;
            if (size_x >= 0 && size_y >= 0 && bytes.length >= HEAD_SIZE + n) {
                mapData = Arrays.copyOfRange(bytes, HEAD_SIZE, HEAD_SIZE + (int) n);
            }
        }
    }

    public static class CoverMapHead extends MapHead {
        public byte[] covermapData;

        public CoverMapHead(byte[] bytes) {
            super(bytes);
            covermapData = mapData;
        }
    }

    /**
     * maplocalData is the whole buffer (header and cells) when valid, since the grid reads the header
     * to place the cells.
     */
    public static class LocalMap {
        public byte[] maplocalData;

        public LocalMap(byte[] bytes) {
            if (new MapHead(bytes).mapData != null) maplocalData = bytes;
        }
    }
}
