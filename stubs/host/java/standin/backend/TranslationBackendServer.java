/*
 * Stand-in for the translation backend, which cannot be had here. A small HTTP server on
 * 127.0.0.1 (free port), started in-process by the tests and the example, serving the paths that
 * mitanor.api.TranslationApiClient calls. Every answer is computed from its data folder
 * (glossary/<lang>.json, capture-policy.json, fonts/<lang>.ttf|.bundle, images/<lang>.zip) and
 * from the requests it received.
 */
package standin.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import mitanor.text.ChineseTextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** The translation backend stand-in: start(), baseUrl(), stop(). */
public final class TranslationBackendServer {
    private final File dataDir;
    private final HttpServer server;
    private final List<JSONObject> reports = new CopyOnWriteArrayList<>();
    /** Last content hash and version of each served artifact; the version rises on each change. */
    private final Map<String, String> hashes = new HashMap<>();
    private final Map<String, Integer> versions = new HashMap<>();

    public TranslationBackendServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The bodies received on /runtime/terms, in arrival order. */
    public List<JSONObject> reportedTerms() {
        return reports;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            byte[] body;
            switch (path) {
                case "/languages": body = bytes(languages()); break;
                case "/runtime/terms": body = bytes(receiveTerms(readJson(exchange))); break;
                case "/patch/check": body = bytes(checkPatch(query)); break;
                case "/patch/file": {
                    JSONObject patch = patch(query.get("packageName"), query.get("targetLanguage"));
                    body = patch == null ? null : bytes(patch);
                    break;
                }
                case "/capture/config": body = bytes(captureConfig(query)); break;
                case "/font/config": body = bytes(fontConfig(query)); break;
                case "/image/config": body = bytes(imageConfig(query)); break;
                case "/terms/lookup": body = bytes(lookup(readJson(exchange))); break;
                default: body = path.startsWith("/files/") ? dataFile(path.substring(7)) : null;
            }
            send(exchange, body == null ? 404 : 200, body == null ? new byte[0] : body);
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** One language per glossary file, labelled in its own language. */
    private JSONObject languages() throws Exception {
        JSONArray list = new JSONArray();
        File[] files = new File(dataDir, "glossary").listFiles((dir, name) -> name.endsWith(".json"));
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                String code = file.getName().substring(0, file.getName().length() - 5);
                Locale locale = Locale.forLanguageTag(code);
                String label = locale.getDisplayName(locale);
                list.put(new JSONObject().put("code", code).put("label", label.isEmpty() ? code : label));
            }
        }
        return ok().put("languages", list);
    }

    private JSONObject receiveTerms(JSONObject body) throws Exception {
        reports.add(body);
        JSONArray items = body.optJSONArray("items");
        return ok().put("received", items == null ? 0 : items.length());
    }

    /** hasUpdate when the patch built now has a higher version than the client's. */
    private JSONObject checkPatch(Map<String, String> query) throws Exception {
        String packageName = query.get("packageName");
        String language = query.get("targetLanguage");
        JSONObject patch = patch(packageName, language);
        if (patch == null) return ok().put("hasUpdate", false).put("latestVersion", 0);
        int version = patch.getInt("version");
        return ok().put("hasUpdate", version > intParam(query, "currentVersion"))
                .put("latestVersion", version)
                .put("downloadUrl", baseUrl() + "/patch/file?packageName=" + encode(packageName)
                        + "&targetLanguage=" + encode(language))
                .put("md5", md5(bytes(patch)));
    }

    /** The patch for (package, language) in PatchLoader's list format; null without a glossary. */
    private JSONObject patch(String packageName, String language) throws Exception {
        JSONObject glossary = glossary(language);
        if (glossary == null) return null;
        JSONArray entries = new JSONArray();
        for (Iterator<String> keys = glossary.keys(); keys.hasNext(); ) {
            String source = keys.next();
            entries.put(new JSONObject().put("source", source).put("target", glossary.getString(source)));
        }
        int version = version("patch/" + packageName + "/" + language,
                entries.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("gameId", packageName).put("sourceLanguage", "zh-CN")
                .put("targetLanguage", language).put("version", version).put("entries", entries);
    }

    /** The policy settings; supported and collector depend on the engine asked about. */
    private JSONObject captureConfig(Map<String, String> query) throws Exception {
        JSONObject settings = settings();
        JSONObject collectors = settings.optJSONObject("collectors");
        String collector = collectors == null ? "" : collectors.optString(query.get("engineType"), "");
        JSONObject response = ok().put("supported", !collector.isEmpty()).put("collector", collector);
        for (String key : new String[] {"runtimeCaptureEnabled", "autoTranslateEnabled", "autoCaptureEnabled"}) {
            response.put(key, settings.optBoolean(key, false));
        }
        return response;
    }

    /** Font release from fonts/<lang>.ttf and fonts/<lang>.bundle; unsupported without them. */
    private JSONObject fontConfig(Map<String, String> query) throws Exception {
        String language = query.get("targetLanguage");
        JSONObject font = new JSONObject().put("enabled", true);
        StringBuilder hashes = new StringBuilder();
        for (String kind : new String[] {"ttf", "bundle"}) {
            String name = "fonts/" + language + "." + kind;
            byte[] data = dataFile(name);
            if (data == null) continue;
            String md5 = md5(data);
            hashes.append(md5);
            font.put(kind + "DownloadUrl", baseUrl() + "/files/" + name).put(kind + "Md5", md5);
        }
        if (hashes.length() == 0) return ok().put("supported", false);
        int version = version("font/" + language, hashes.toString().getBytes(StandardCharsets.UTF_8));
        font.put("latestVersion", version).put("hasUpdate", version > intParam(query, "currentFontVersion"));
        return ok().put("supported", true).put("font", font);
    }

    /** Image patch from images/<lang>.zip (full download); unsupported without it. */
    private JSONObject imageConfig(Map<String, String> query) throws Exception {
        String name = "images/" + query.get("targetLanguage") + ".zip";
        byte[] data = dataFile(name);
        if (data == null) return ok().put("supported", false);
        int version = version(name, data);
        JSONObject patch = new JSONObject().put("enabled", true).put("latestVersion", version)
                .put("hasUpdate", version > intParam(query, "currentImagePatchVersion"))
                .put("downloadType", "full").put("downloadUrl", baseUrl() + "/files/" + name)
                .put("md5", md5(data));
        return ok().put("supported", true)
                .put("captureEnabled", settings().optBoolean("imageCaptureEnabled", false))
                .put("patch", patch);
    }

    /** Each term from the glossary, exact or with its digits as {num}; else missing. */
    private JSONObject lookup(JSONObject body) throws Exception {
        JSONObject glossary = glossary(body.optString("targetLanguage"));
        JSONArray terms = body.optJSONArray("terms");
        JSONArray items = new JSONArray();
        for (int i = 0; terms != null && i < terms.length(); i++) {
            String term = terms.getString(i);
            String translation = glossary == null ? "" : glossary.optString(term,
                    glossary.optString(ChineseTextUtils.replaceNumbers(term), ""));
            items.put(new JSONObject().put("source", term).put("translation", translation)
                    .put("status", translation.isEmpty() ? "missing" : "translated"));
        }
        return ok().put("items", items);
    }

    private synchronized int version(String key, byte[] content) throws Exception {
        String hash = md5(content);
        if (!hash.equals(hashes.put(key, hash))) versions.merge(key, 1, Integer::sum);
        return versions.get(key);
    }

    private JSONObject glossary(String language) throws Exception {
        byte[] data = language == null ? null : dataFile("glossary/" + language + ".json");
        return data == null ? null : new JSONObject(new String(data, StandardCharsets.UTF_8));
    }

    private JSONObject settings() throws Exception {
        byte[] data = dataFile("capture-policy.json");
        return new JSONObject(data == null ? "{}" : new String(data, StandardCharsets.UTF_8));
    }

    /** A file of the data folder, or null when it is missing or lies outside the folder. */
    private byte[] dataFile(String relative) throws IOException {
        File file = new File(dataDir, relative);
        boolean inside = file.getCanonicalPath().startsWith(dataDir.getCanonicalPath() + File.separator);
        return inside && file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("code", 0);
    }

    private static int intParam(Map<String, String> query, String name) {
        try {
            return Integer.parseInt(query.getOrDefault(name, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    private static JSONObject readJson(HttpExchange exchange) throws Exception {
        try (InputStream in = exchange.getRequestBody()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static byte[] bytes(JSONObject json) {
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
