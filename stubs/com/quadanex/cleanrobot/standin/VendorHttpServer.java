/*
 * Serves three JSON endpoints on a free loopback port from one lazily created HttpServer and
 * answers from static version fields that callers may change. It records each log report as
 * decoded form fields in a thread-safe list. Calling start() again reuses the running server and
 * only points the UrlInfo addresses at its port.
 */
package com.quadanex.cleanrobot.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quadanex.cleanrobot.utils.UrlInfo;
import com.quadanex.cleanrobot.utils.VersionUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the vendor's OTA and log servers on 127.0.0.1: the app upgrade query, the device
 * firmware query and the Wi-Fi configuration failure reports. It publishes the newest app and
 * firmware below; start() points the UrlInfo addresses at it.
 */
public class VendorHttpServer {
    public static String appVersionName = "1.0.0", firmwareVersion = "V1.2.40", firmwareSize = "32.5M";
    public static int appVersionCode = 1;
    public static boolean appForce;
    private static final List<Map<String, String>> LOG_REPORTS = new CopyOnWriteArrayList<>();
    private static HttpServer sServer;

    public static synchronized void start() throws IOException {
        if (sServer == null) {
            sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            sServer.createContext("/service-publish/open/upgrade/try_upgrade", VendorHttpServer::appUpgrade);
            sServer.createContext("/device_update", VendorHttpServer::deviceUpdate);
            sServer.createContext("/logreport/applog", VendorHttpServer::logReport);
            sServer.start();
        }
        String base = "http://127.0.0.1:" + sServer.getAddress().getPort();
        UrlInfo.HTTP_URL_APP_UPGRADE = base + "/service-publish/open/upgrade/try_upgrade";
        UrlInfo.HTTP_URL_DEVICE_UPDATE = base + "/device_update?";
        UrlInfo.HTTP_URL_LOG_REPORT = base + "/logreport/applog";
    }

    /** The failure reports received, as form fields. */
    public static List<Map<String, String>> logReports() {
        return LOG_REPORTS;
    }

    /** Body {packageType, version (code), ...}: the newest package when the app is older. */
    private static void appUpgrade(HttpExchange ex) throws IOException {
        JsonObject req = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject rsp = new JsonObject();
        if (!req.has("version") || !"android".equals(req.has("packageType") ? req.get("packageType").getAsString() : null)) {
            rsp.addProperty("code", 1);
            rsp.addProperty("message", "unknown package");
        } else {
            JsonArray list = new JsonArray();
            if (req.get("version").getAsInt() < appVersionCode) {
                JsonObject pkg = new JsonObject();
                pkg.addProperty("versionName", appVersionName);
                pkg.addProperty("versionCode", appVersionCode);
                pkg.addProperty("force", appForce);
                list.add(pkg);
            }
            JsonObject result = new JsonObject();
            result.add("packageList", list);
            rsp.addProperty("code", 0);
            rsp.add("result", result);
        }
        answer(ex, 200, rsp.toString());
    }

    /** ?product=..&version=..&sn=..&pkg_name=..: the newest firmware when the version asked about is older. */
    private static void deviceUpdate(HttpExchange ex) throws IOException {
        String version = form(ex.getRequestURI().getRawQuery()).get("version");
        if (version == null) {
            answer(ex, 400, "{}");
            return;
        }
        JsonObject rsp = new JsonObject();
        rsp.addProperty("packageVersion", VersionUtil.compare(version, firmwareVersion) < 0 ? firmwareVersion : "");
        answer(ex, 200, rsp.toString());
    }

    private static void logReport(HttpExchange ex) throws IOException {
        LOG_REPORTS.add(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        answer(ex, 200, "{\"code\":0}");
    }

    private static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null) return map;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void answer(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
