package com.quadanex.cleanrobot.nativecaller;

import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quadanex.cleanrobot.utils.VersionUtil;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;

/**
 * Stands in for the robot, a device that cannot be had: one simulated vacuum per did in a small room built in code.
 * NativeCaller forwards the robot commands here; replies and pushes go back through NativeCaller.reply/replyData.
 * Kinds 0..5 = auto, area, spot, edge, spiral, mop; tables give each kind's work, pause and go-home workMode.
 */
public class StubRobot {
    private static final float RES = 0.05f, MIN_X = -2.75f, MIN_Y = -0.25f, STEP = 0.25f, DOCK_Y = 0.2f;
    private static final int W = 110, H = 90, TICK_MS = 500;
    private static final int[] WORK = {1, 30, 7, 25, 20, 36}, PAUSE = {4, 31, 9, 27, 23, 37},
            HOME = {5, 32, 12, 26, 21, 38}, TYPE = {1, 9, 5, 7, 6, 8}, IDLE = {0, 14, 22, 23, 29, 35, 40};
    private static final byte[] ROOM = room();
    private static final Map<Integer, StubRobot> ROBOTS = new HashMap<>();
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "StubRobot");
        t.setDaemon(true);
        return t;
    });

    static class Shape {
        int id, type, rep;
        float[] pts;
    }

    static class Rec {
        long taskId, beginTime, endTime;
        int totalArea, cleanRate, cleanType, Status, ecoMode, repeatClean;
        transient byte[] map;
    }

    private final int did;
    private int workMode, kind = -1, charge = 1, bat = 10000, pref = 2, repeat, mapId = 1, idx, drive, covered, lastFault = -1;
    private long cleanMs, taskId, begin;
    private float x, y = DOCK_Y, phi = (float) (Math.PI / 2);
    private boolean mapped = true, jobDone, track, lowStart;
    private float[] spot;
    private List<float[]> path;
    private final byte[] cover = new byte[W * H];
    private final List<float[]> segs = new ArrayList<>(), hist = new ArrayList<>();
    private final Map<Integer, List<Shape>> walls = new HashMap<>(), areas = new HashMap<>();
    private final Map<Integer, Integer> plans = new HashMap<>();
    private final List<Rec> records = new ArrayList<>();
    private String last;
    private ScheduledFuture<?> timer;

    private StubRobot(int did) {
        this.did = did;
    }

    private static StubRobot bot(int did) {
        return ROBOTS.computeIfAbsent(did, StubRobot::new);
    }

    private static StubRobot sel() {
        return bot(NativeCaller.selectedDid);
    }

    // ---- entries called by NativeCaller ----

    /** Forgets every robot (stops their timers): each did starts again docked, full, with no records. */
    public static void reset() {
        synchronized (ROBOTS) {
            for (StubRobot r : ROBOTS.values()) if (r.timer != null) r.timer.cancel(false);
            ROBOTS.clear();
        }
    }

    /** Test setup: the robot's battery charge in percent. */
    public static void setBattery(int did, int percent) {
        synchronized (ROBOTS) {
            bot(did).bat = percent * 100;
            bot(did).push();
        }
    }

    public static int battery(int did) {
        synchronized (ROBOTS) {
            return 100 + bot(did).bat / 100;
        }
    }

    public static JsonObject status(int did) {
        synchronized (ROBOTS) {
            StubRobot r = bot(did);
            JsonObject s = r.st();
            s.addProperty("ecoMode", 3 - r.pref);
            return s;
        }
    }

    public static void GetDeviceWorkStatus() {
        synchronized (ROBOTS) {
            StubRobot r = sel();
            r.last = null;
            r.lastFault = -1;
            r.push();
        }
    }

    public static void PullCleanRealMapData(int type) {
        synchronized (ROBOTS) {
            sel().v1Frames(type != 4);
        }
    }

    public static void DeviceMapIDGetGlobalMapData(int mask) {
        synchronized (ROBOTS) {
            StubRobot r = sel();
            // Asked for the area list (or the spot) while idle, the robot enters area idle (or navigation idle).
            if (in(IDLE, r.workMode) && (mask & 0x300) != 0) r.workMode = (mask & 0x100) != 0 ? 35 : 14;
            NativeCaller.replyData(4015, 1, r.frame(mask));
            if ((mask & 0x100) != 0) NativeCaller.reply(3502, 0, r.v2Shapes(false));
            if ((mask & 0x400) != 0) NativeCaller.reply(3501, 0, r.v2Shapes(true));
            r.push();
        }
    }

    public static void DeviceGetVirwallData() {
        synchronized (ROBOTS) {
            StubRobot r = sel();
            JsonArray a = new JsonArray();
            for (Shape s : r.list(r.walls, r.mapId)) a.add(o("Virwallid", s.id, "Virwallinfo", pts(s, "VirwallPosX", "VirwallPosY", 4)));
            NativeCaller.reply(3038, 0, o("VirwallCount", a.size(), "VirwallList", a));
        }
    }

    public static void DeviceGetAreaCleanInfo() {
        synchronized (ROBOTS) {
            StubRobot r = sel();
            JsonArray a = new JsonArray();
            for (Shape s : r.list(r.areas, r.mapId)) a.add(o("RepeatCount", s.rep, "AreaInfo", pts(s, "PosX", "PosY", 4)));
            NativeCaller.reply(3031, 0, o("AreaCount", a.size(), "AreaListInfo", a));
        }
    }

    public static void DeviceSetAreaCleanInfo(int[] repeats, int[] counts, float[] xy, int n) {
        synchronized (ROBOTS) {
            StubRobot r = sel();
            r.store(r.areas, r.mapId, null, repeats, counts, xy, n);
            NativeCaller.reply(3032, 0, new JsonObject());
        }
    }

    public static void DeviceSetVirwallDataExt(int[] ids, int[] types, int[] counts, float[] xy, int n) {
        synchronized (ROBOTS) {
            StubRobot r = sel();
            r.store(r.walls, r.mapId, types, ids, counts, xy, n);
            NativeCaller.reply(3039, 0, new JsonObject());
        }
    }

    public static void DeviceSetMapIDAreaCleanInfo(int map, int plan, int[] types, int[] ids, int[] counts, float[] xy, int n) {
        synchronized (ROBOTS) {
            StubRobot r = sel();
            if (map == r.mapId) {
                r.store(r.areas, map, types, ids, counts, xy, n);
                r.plans.put(map, plan);
            }
            NativeCaller.reply(3502, map == r.mapId ? 0 : 2, r.v2Shapes(false));
        }
    }

    public static void DeviceSetMapIDVirwallListInfo(int map, int plan, int[] types, int[] ids, int[] counts, float[] xy, int n) {
        synchronized (ROBOTS) {
            StubRobot r = sel();
            if (map == r.mapId) r.store(r.walls, map, types, ids, counts, xy, n);
            NativeCaller.reply(3501, map == r.mapId ? 0 : 2, r.v2Shapes(true));
        }
    }

    public static void DeviceGetIntoModeIdle(int mode) {
        synchronized (ROBOTS) {
            StubRobot r = sel();
            r.endJob(false);
            r.path = null;
            r.workMode = mode == 5 ? 29 : mode == 4 ? 23 : mode == 7 ? 40 : 0;
            NativeCaller.reply(3521, 0, new JsonObject());
            r.push();
        }
    }

    public static void DeviceManualCtrl(int did, int ctrl) {
        synchronized (ROBOTS) {
            StubRobot r = bot(did);
            if (ctrl == 10) {
                r.endJob(false);
                r.path = null;
                r.workMode = 2;
                r.charge = 0;
                r.drive = 0;
            } else if (r.workMode == 2) {
                r.drive = ctrl == 5 ? 0 : ctrl;
            }
            r.arm();
            r.push();
        }
    }

    public static void GetdeviceCleanRecordImage(int task) {
        synchronized (ROBOTS) {
            for (Rec c : sel().records) {
                if ((int) c.taskId == task) NativeCaller.replyData(50001, 2, png(c.map));
            }
        }
    }

    public static void request(int cmd, String[] p) {
        synchronized (ROBOTS) {
            boolean withDid = cmd >= 3008 && cmd <= 3011 || cmd >= 3040 && cmd <= 3043;
            StubRobot r = withDid ? bot(Integer.parseInt(p[0])) : sel();
            int result = 0;
            JsonObject info = new JsonObject();
            switch (cmd) {
                case 3005:
                    JsonArray a = new JsonArray();
                    for (int i = r.records.size() - 1; i >= 0; i--) a.add(new Gson().toJsonTree(r.records.get(i)));
                    info.add("cleantask", a);
                    break;
                case 3006:
                    int before = r.records.size();
                    long v = Long.parseLong(p[p.length - 1]);
                    r.records.removeIf(c -> "1".equals(p[0]) ? c.beginTime <= v : c.taskId == v);
                    result = r.records.size() < before || "1".equals(p[0]) ? 0 : 2;
                    break;
                case 3008:
                    if (Boolean.parseBoolean(p[1])) r.goHome(false);
                    else if (r.homing()) r.stop();
                    break;
                case 3009:
                    result = r.act(1, p[1], null);
                    break;
                case 3010:
                    result = r.act(0, p[1], null);
                    break;
                case 3503: // [map id, action, x, y, "0"]: a start on another map is refused
                    if ("1".equals(p[1]) && Integer.parseInt(p[0]) != r.mapId) {
                        result = 2;
                        break;
                    }
                case 3011:
                    result = r.act(2, p[1], p.length >= 4 ? new float[]{Float.parseFloat(p[2]), Float.parseFloat(p[3])} : null);
                    break;
                case 3041:
                    result = r.act(3, p[1], null);
                    break;
                case 3042:
                    result = r.act(5, p[1], null);
                    break;
                case 3043:
                    result = r.act(4, p[1], null);
                    break;
                case 3044:
                    if ("1".equals(p[0])) r.pref = Integer.parseInt(p[1]);
                    else r.repeat = Integer.parseInt(p[1]);
                    break;
                case 3504:
                    if (r.kind >= 0) {
                        result = 2;
                    } else {
                        r.mapId++;
                        r.mapped = false;
                        r.clearRun();
                    }
                    break;
                default:
                    break;
            }
            NativeCaller.reply(cmd, result, info);
            r.arm();
            r.push();
        }
    }

    // ---- behaviour ----

    private boolean v2() {
        return VersionUtil.isMemoryMapVersion(NativeCaller.deviceVersion(did));
    }

    private boolean homing() {
        return path != null && kind < 0 && in(HOME, workMode);
    }

    private boolean cleaning() {
        return kind >= 0 && workMode == WORK[kind];
    }

    private boolean busy() {
        return cleaning() || homing() || workMode == 2 && drive != 0 || charge == 1 && bat < 10000;
    }

    private int act(int k, String action, float[] at) {
        if ("1".equals(action)) {
            lowStart = bat < 1500;
            if (lowStart) {
                return 2;
            } else if (kind == k && workMode == PAUSE[k]) {
                workMode = WORK[k];
            } else if (k == 1 && list(areas, mapId).isEmpty()) {
                return 2;
            } else {
                begin(k, at);
            }
        } else if ("0".equals(action)) {
            stop();
        } else if (cleaning()) {
            workMode = PAUSE[kind];
        }
        return 0;
    }

    private void begin(int k, float[] at) {
        endJob(false);
        clearRun();
        kind = k;
        charge = 0;
        drive = 0;
        mapped = true;
        begin = System.currentTimeMillis() / 1000;
        taskId = Math.max(begin, taskId + 1);
        spot = k == 2 ? (at != null ? at : new float[]{x, y}) : null;
        List<float[]> p = new ArrayList<>();
        if (k == 0 || k == 5) {
            for (int i = 0; i <= repeat; i++) lanes(p, -2.5f, 0, 2.5f, 4);
        } else if (k == 1) {
            for (Shape s : list(areas, mapId)) {
                float[] b = {9, 9, -9, -9};
                for (int i = 0; i < s.pts.length; i += 2) {
                    b[0] = Math.min(b[0], s.pts[i]);
                    b[1] = Math.min(b[1], s.pts[i + 1]);
                    b[2] = Math.max(b[2], s.pts[i]);
                    b[3] = Math.max(b[3], s.pts[i + 1]);
                }
                lanes(p, b[0], b[1], b[2], b[3]);
            }
        } else if (k == 3) {
            float[] c = {-2.3f, 0.2f, 2.3f, 0.2f, 2.3f, 3.8f, -2.3f, 3.8f, -2.3f, 0.2f};
            for (int i = 0; i < 8; i += 2) line(p, c[i], c[i + 1], c[i + 2], c[i + 3]);
        } else {
            float cx = k == 2 ? spot[0] : x, cy = k == 2 ? spot[1] : y;
            for (float t = 0, rad = 0; rad < 1f; t += STEP / Math.max(rad, 0.2f), rad = 0.3f * t / (float) (2 * Math.PI)) {
                p.add(new float[]{cx + rad * (float) Math.cos(t), cy + rad * (float) Math.sin(t)});
            }
        }
        path = new ArrayList<>();
        idx = 0;
        if (!p.isEmpty()) line(path, x, y, p.get(0)[0], p.get(0)[1]);
        path.addAll(p);
        workMode = WORK[k];
        if (v2()) NativeCaller.replyData(4015, 1, frame(0x21F));
        else v1Frames(true);
    }

    private void endJob(boolean done) {
        track = false;
        if (kind < 0) return;
        Rec c = new Rec();
        c.taskId = taskId;
        c.beginTime = begin;
        c.endTime = System.currentTimeMillis() / 1000;
        c.totalArea = area();
        c.cleanRate = (int) (cleanMs / 60000);
        c.cleanType = TYPE[kind];
        c.Status = done ? 1 : 0;
        c.ecoMode = 3 - pref;
        c.repeatClean = repeat;
        c.map = grid();
        records.add(c);
        kind = -1;
        spot = null;
    }

    private void stop() {
        endJob(false);
        path = null;
        drive = 0;
        workMode = 0;
    }

    private void goHome(boolean done) {
        if (charge == 1) return;
        int h = HOME[Math.max(kind, 0)];
        endJob(done);
        jobDone = done;
        idx = 0;
        path = new ArrayList<>();
        line(path, x, y, 0, DOCK_Y);
        workMode = h;
    }

    private void clearRun() {
        Arrays.fill(cover, (byte) 0);
        covered = 0;
        cleanMs = 0;
        segs.clear();
        hist.clear();
    }

    private void arm() {
        if (timer == null && busy()) timer = TIMER.scheduleAtFixedRate(this::tick, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
    }

    private void tick() {
        synchronized (ROBOTS) {
            boolean moved = false;
            if (cleaning()) {
                cleanMs += TICK_MS;
                bat = Math.max(0, bat - 4 * pref);
                while (idx < path.size() && !free(path.get(idx)[0], path.get(idx)[1])) idx++;
                if (idx < path.size()) moved = move(path.get(idx++), true);
                if (idx >= path.size() || bat < 1500) goHome(idx >= path.size());
            } else if (homing()) {
                if (idx < path.size()) {
                    moved = move(path.get(idx++), false);
                } else {
                    path = null;
                    workMode = 0;
                    charge = 1;
                    phi = (float) (Math.PI / 2);
                }
            } else if (workMode == 2 && drive != 0) {
                track = false;
                float d = drive == 1 ? STEP / 2 : drive == 4 ? -STEP / 2 : 0;
                phi += drive == 2 ? Math.PI / 8 : drive == 3 ? -Math.PI / 8 : 0;
                float nx = x + d * (float) Math.cos(phi), ny = y + d * (float) Math.sin(phi);
                if (free(nx, ny)) {
                    x = nx;
                    y = ny;
                }
                moved = true;
            } else if (charge == 1) {
                bat = Math.min(10000, bat + 100);
            }
            if (moved && did == NativeCaller.selectedDid) {
                if (v2()) NativeCaller.replyData(4015, 1, frame(3));
                else NativeCaller.replyData(4003, 1, floats(x, y, phi));
            }
            push();
            if (!busy() && timer != null) {
                timer.cancel(false);
                timer = null;
            }
        }
    }

    /** Moves to q; while cleaning, a step of at most 0.45 m is a track and paints cover, a longer one is a jump. */
    private boolean move(float[] q, boolean clean) {
        track = clean && Math.hypot(q[0] - x, q[1] - y) <= 0.45;
        if (q[0] != x || q[1] != y) phi = (float) Math.atan2(q[1] - y, q[0] - x);
        if (track) {
            float[] s = {x, y, q[0], q[1]};
            segs.add(s);
            for (float t = 0; t <= 1; t += 0.2f) paint(x + t * (q[0] - x), y + t * (q[1] - y));
            if (did == NativeCaller.selectedDid && !v2()) NativeCaller.replyData(4008, 1, floats(s));
        }
        x = q[0];
        y = q[1];
        if (clean) hist.add(new float[]{x, y, track ? 1 : 0});
        return true;
    }

    private void paint(float px, float py) {
        int ci = Math.round((px - MIN_X) / RES), cj = Math.round((py - MIN_Y) / RES), r = (int) (0.35f / RES / 2);
        for (int j = cj - r; j <= cj + r; j++) {
            for (int i = ci - r; i <= ci + r; i++) {
                if (i >= 0 && j >= 0 && i < W && j < H && ROOM[i + W * j] == 1 && cover[i + W * j] == 0) {
                    cover[i + W * j] = 1;
                    covered++;
                }
            }
        }
    }

    /** Free for the robot body: every probe point on a free room cell and outside all virtual walls. */
    private boolean free(float px, float py) {
        for (int k = 0; k < 5; k++) {
            float qx = px + (k == 1 ? 0.15f : k == 2 ? -0.15f : 0), qy = py + (k == 3 ? 0.15f : k == 4 ? -0.15f : 0);
            int i = Math.round((qx - MIN_X) / RES), j = Math.round((qy - MIN_Y) / RES);
            if (i < 0 || j < 0 || i >= W || j >= H || ROOM[i + W * j] != 1) return false;
            for (Shape s : list(walls, mapId)) {
                boolean inside = false;
                for (int a = 0, b = s.pts.length - 2; s.pts.length >= 6 && a < s.pts.length; b = a, a += 2) {
                    if ((s.pts[a + 1] > qy) != (s.pts[b + 1] > qy)
                            && qx < (s.pts[b] - s.pts[a]) * (qy - s.pts[a + 1]) / (s.pts[b + 1] - s.pts[a + 1]) + s.pts[a]) {
                        inside = !inside;
                    }
                }
                if (inside) return false;
            }
        }
        return true;
    }

    private int area() {
        return Math.round(covered * RES * RES * 100);
    }

    private int[] fault() {
        if (lowStart && bat < 1500) return new int[]{1, 502};
        if (homing()) return new int[]{3, jobDone ? 2102 : 2104};
        if (charge == 1) return new int[]{3, bat < 10000 ? 2103 : 2105};
        return new int[]{0, 0};
    }

    private JsonObject st() {
        JsonObject s = o("areaCleanFlag", mapped ? 1 : 0, "cleanTime", (int) (cleanMs / 60000), "battary", 100 + bat / 100,
                "cleanSize", area(), "chargeStatus", charge, "workMode", workMode, "cleanPerference", pref, "repeatClean", repeat);
        if (v2()) {
            int[] f = fault();
            s.addProperty("map_head_id", mapId);
            s.addProperty("type", f[0]);
            s.addProperty("faultCode", f[1]);
        }
        return s;
    }

    /** Pushes the status (3002 old firmware, 3500 memory-map firmware) and, on old firmware, a changed fault as 3004. */
    private void push() {
        if (did != NativeCaller.selectedDid) return;
        boolean v2 = v2();
        JsonObject s = st();
        if (!s.toString().equals(last)) {
            last = s.toString();
            NativeCaller.reply(v2 ? 3500 : 3002, 0, s);
        }
        int[] f = fault();
        if (!v2 && f[1] != lastFault) {
            lastFault = f[1];
            NativeCaller.reply(3004, 0, o("type", f[0], "faultCode", f[1]));
        }
    }

    // ---- walls and areas ----

    private List<Shape> list(Map<Integer, List<Shape>> m, int map) {
        return m.computeIfAbsent(map, k -> new ArrayList<>());
    }

    private void store(Map<Integer, List<Shape>> m, int map, int[] types, int[] ids, int[] counts, float[] xy, int n) {
        List<Shape> l = list(m, map);
        l.clear();
        for (int k = 0, off = 0; k < n; off += 2 * counts[k++]) {
            if (counts[k] == 0) continue;
            Shape s = new Shape();
            s.type = types == null ? 1 : types[k];
            s.id = types == null ? k + 1 : ids[k];
            s.rep = types == null ? ids[k] : 1;
            s.pts = Arrays.copyOfRange(xy, off, off + 2 * counts[k]);
            l.add(s);
        }
    }

    private JsonObject v2Shapes(boolean wall) {
        JsonArray a = new JsonArray();
        for (Shape s : list(wall ? walls : areas, mapId)) {
            a.add(o("ID", s.id, "Type", s.type, "Count", s.pts.length / 2, "PointList", pts(s, "PointX", "PointY", 99)));
        }
        return o("map_head_id", mapId, "clean_plan_id", plans.getOrDefault(mapId, 0),
                wall ? "virwallcount" : "areacount", a.size(), wall ? "VirwallList" : "AreaList", a);
    }

    private static JsonArray pts(Shape s, String kx, String ky, int max) {
        JsonArray a = new JsonArray();
        for (int i = 0; i < s.pts.length && i < 2 * max; i += 2) a.add(o(kx, s.pts[i], ky, s.pts[i + 1]));
        return a;
    }

    // ---- map frames ----

    private static byte[] room() {
        byte[] g = new byte[W * H];
        for (int j = 0; j < H; j++) {
            for (int i = 0; i < W; i++) {
                float x = MIN_X + i * RES, y = MIN_Y + j * RES;
                boolean ring = x > -2.6f && x < 2.6f && y > -0.1f && y < 4.1f;
                boolean inner = x > -2.52f && x < 2.52f && y > -0.02f && y < 4.02f;
                boolean obstacle = x > 0.75f && x < 1.75f && y > 2.75f && y < 3.45f
                        || x > -1.25f && x < -1.0f && y > 1.75f && y < 2.0f || x > 1.8f && y < 1.0f;
                g[i + W * j] = (byte) (!ring ? 0 : !inner || obstacle ? -1 : 1);
            }
        }
        return g;
    }

    /** The room's cells with this run's cover as code 2 (v2 grid and record images); all unknown after a map reset. */
    private byte[] grid() {
        byte[] g = mapped ? ROOM.clone() : new byte[W * H];
        for (int i = 0; i < g.length; i++) if (cover[i] != 0) g[i] = 2;
        return g;
    }

    private void v1Frames(boolean global) {
        if (global) {
            ByteBuffer b = le(28 + (mapped ? W * H : 0));
            b.putInt(mapped ? W : 0).putInt(mapped ? H : 0).putFloat(MIN_X + W * RES).putFloat(MIN_Y + H * RES)
                    .putFloat(MIN_X).putFloat(MIN_Y).putFloat(RES);
            if (mapped) b.put(ROOM);
            NativeCaller.replyData(4001, 1, zip(b.array()));
        }
        NativeCaller.replyData(4012, 1, floats(0, 0, (float) (Math.PI / 2)));
        NativeCaller.replyData(4003, 1, floats(x, y, phi));
        ByteBuffer p = le(20 * segs.size());
        for (float[] s : segs) p.putInt(0).putFloat(s[0]).putFloat(s[1]).putFloat(s[2]).putFloat(s[3]);
        if (!segs.isEmpty()) NativeCaller.replyData(4011, 1, p.array());
    }

    private byte[] frame(int mask) {
        mask &= spot == null ? 0x1F : 0x21F;
        byte[] cells = (mask & 8) != 0 ? zip(grid()) : new byte[0];
        ByteBuffer b = le(128 + cells.length + 12 * hist.size());
        b.putInt(mapId).putInt(mask).putInt(plans.getOrDefault(mapId, 0));
        if ((mask & 1) != 0) {
            int[] f = fault();
            b.putInt(workMode).putInt(charge).putInt(100 + bat / 100).putInt((int) (cleanMs / 60000)).putInt(area())
                    .putInt(pref).putInt(repeat).putInt(mapped ? 1 : 0).putInt(f[0]).putInt(f[1]);
        }
        if ((mask & 2) != 0) b.putFloat(x).putFloat(y).putFloat(phi).putInt(track ? 1 : 0);
        if ((mask & 4) != 0) b.putFloat(0).putFloat(0).putFloat((float) (Math.PI / 2));
        if ((mask & 8) != 0) {
            b.putInt(W).putInt(H).putFloat(RES).putFloat(MIN_X).putFloat(MIN_Y).putFloat(0).putFloat(1).putInt(cells.length).put(cells);
        }
        if ((mask & 16) != 0) {
            b.putInt(hist.size());
            for (float[] h : hist) b.putFloat(h[0]).putFloat(h[1]).putInt((int) h[2]);
        }
        if ((mask & 0x200) != 0) b.putFloat(spot[0]).putFloat(spot[1]);
        return Arrays.copyOf(b.array(), b.position());
    }

    private static byte[] png(byte[] g) {
        int s = 4;
        int[] px = new int[W * H * s * s];
        for (int i = 0; i < px.length; i++) {
            int c = g[i % (W * s) / s + W * (H - 1 - i / (W * s) / s)];
            px[i] = c == 1 ? 0xFFFFFFFF : c == -1 ? 0xFF7B87AB : c == 2 ? 0xFFCFEAF1 : 0xFFE3E3E6;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(px, W * s, H * s, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    // ---- small helpers ----

    private static void lanes(List<float[]> p, float x0, float y0, float x1, float y1) {
        boolean back = false;
        for (float ly = y0 + 0.15f; ly <= y1 - 0.15f + 1e-3f; ly += 0.3f, back = !back) {
            float sx = back ? x1 - 0.15f : x0 + 0.15f;
            p.add(new float[]{sx, ly});
            line(p, sx, ly, back ? x0 + 0.15f : x1 - 0.15f, ly);
        }
    }

    private static void line(List<float[]> p, float x0, float y0, float x1, float y1) {
        int n = Math.max(1, (int) Math.ceil(Math.hypot(x1 - x0, y1 - y0) / STEP));
        for (int i = 1; i <= n; i++) p.add(new float[]{x0 + (x1 - x0) * i / n, y0 + (y1 - y0) * i / n});
    }

    private static boolean in(int[] a, int v) {
        for (int e : a) if (e == v) return true;
        return false;
    }

    private static ByteBuffer le(int n) {
        return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] floats(float... f) {
        ByteBuffer b = le(4 * f.length);
        for (float v : f) b.putFloat(v);
        return b.array();
    }

    private static byte[] zip(byte[] data) {
        Deflater d = new Deflater();
        d.setInput(data);
        d.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished()) out.write(buf, 0, d.deflate(buf));
        d.end();
        return out.toByteArray();
    }

    private static JsonObject o(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] instanceof JsonElement) j.add((String) kv[i], (JsonElement) kv[i + 1]);
            else j.addProperty((String) kv[i], (Number) kv[i + 1]);
        }
        return j;
    }
}
