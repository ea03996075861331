/*
 * Talks to the translation backend over HTTP. GET endpoints build a query from queryParam pieces
 * and pass it through getJson and httpGet, which answer parsed JSON or null on any failure. POST
 * endpoints go through postJson or uploadImage and throw IOException instead. Every connection
 * comes from open with the same timeouts, and readBody turns a non-2xx status into an IOException.
 * lookupTerms lends its connection to a CancelToken while the request runs, and downloadPatch
 * stages bytes in a temporary file and can check an md5.
 */
package mitanor.api;

import mitanor.capture2.CancelToken;
import mitanor.util.AppLog;
import mitanor.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import com.gt.translate.model.LanguageOption;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The translation backend's client, over plain HttpURLConnection. An empty base URL turns the
 * backend off. Calls whose callers neither catch nor check for null answer an empty result.
 */
public final class TranslationApiClient {
    /**
     * Used as both the connect timeout and the read timeout of each connection.
     */
    private static final int TIMEOUT_MS = 10_000;

    public final String baseUrl;

    public TranslationApiClient(String baseUrl) {
        // Null becomes empty, which isEnabled reads as off. Trailing slashes are stripped so the
        // appended paths, which all start with '/', never form '//'; " host/api// " becomes
        // "host/api".
        String url = baseUrl == null ? "" : baseUrl.trim();
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        this.baseUrl = url;
    }

    public boolean isEnabled() {
        return !baseUrl.isEmpty();
    }

    /** "name=value&" with the value URL-encoded; callers strip the last '&'. */
    public static String queryParam(String name, String value) {
        try {
            // The trailing '&' lets pieces be concatenated; getJson and uploadImage drop the last
            // one. A null value is sent as empty.
            return name + "=" + URLEncoder.encode(value == null ? "" : value, "UTF-8") + "&";
        } catch (IOException e) {
            return name + "=&";
        }
    }

    /** The body of a GET, or null when the request fails or answers other than 2xx. */
    public static String httpGet(String url) {
        HttpURLConnection connection = null;
        try {
            connection = open(url, "GET");
            // readBody throws on a non-2xx status, and the catch turns that into null.
            return readBody(connection);
        } catch (IOException e) {
            AppLog.warn("GET failed " + url + ": " + e.getMessage());
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** The backend's target languages; empty when the backend is off or unreachable. */
    public List<LanguageOption> fetchLanguages() {
        List<LanguageOption> options = new ArrayList<>();
        // The bare '?' is trimmed by getJson, so the request has no query.
        JSONObject response = getJson("/languages?");
        JSONArray list = response == null ? null : response.optJSONArray("languages");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            // Items without a code are skipped; a missing label falls back to the code.
            if (item == null || item.optString("code", "").isEmpty()) continue;
            options.add(new LanguageOption(item.optString("code"), item.optString("label", item.optString("code"))));
        }
        return options;
    }

    public void reportRuntimeTerms(JSONObject body) throws IOException {
        // Unlike the GET calls, this does not consult isEnabled, and failures reach the caller as
        // IOException.
        postJson(baseUrl + "/runtime/terms", body, null);
    }

    public JSONObject checkPatch(String packageName, String sourceLanguage, String targetLanguage,
                                 int currentVersion, String engineType, int appVersionCode,
                                 String appVersionName, String countryCode, String gameName) {
        // Null when the backend is off or unreachable, on a non-2xx status, or when the body is
        // not a JSON object.
        return getJson("/patch/check?"
                + queryParam("packageName", packageName)
                + queryParam("sourceLanguage", sourceLanguage)
                + queryParam("targetLanguage", targetLanguage)
                + queryParam("currentVersion", String.valueOf(currentVersion))
                + queryParam("engineType", engineType)
                + queryParam("appVersionCode", String.valueOf(appVersionCode))
                + queryParam("appVersionName", appVersionName)
                + queryParam("countryCode", countryCode)
                + queryParam("gameName", gameName));
    }

    /**
     * Downloads into a temporary file beside target and replaces target only when the bytes match
     * the expected md5 (when one is given). Any failure leaves target as it was.
     */
    public boolean downloadPatch(String url, String expectedMd5, File target) {
        // A path starting with '/' is resolved against baseUrl; anything else is used as a full
        // URL.
        String absolute = url.startsWith("/") ? baseUrl + url : url;
        // The temporary file sits in target's directory, so the final step is a rename within one
        // directory.
        File temp = new File(target.getParentFile(), target.getName() + ".download");
        HttpURLConnection connection = null;
        try {
            connection = open(absolute, "GET");
            // A non-2xx status fails before any bytes are read.
            if (connection.getResponseCode() / 100 != 2) return false;
            byte[] data;
            try (InputStream in = connection.getInputStream()) {
                data = FileUtils.readBytes(in);
            }
            // A null or empty expectedMd5 skips the check; case is ignored because md5Hex produces
            // lowercase.
            if (expectedMd5 != null && !expectedMd5.isEmpty()
                    && !expectedMd5.equalsIgnoreCase(md5Hex(data))) {
                AppLog.warn("download md5 mismatch " + absolute);
                return false;
            }
            FileUtils.writeBytes(temp, data);
            // When the direct rename fails, target is deleted and the rename is tried once more.
            return temp.renameTo(target) || (target.delete() && temp.renameTo(target));
        } catch (Exception e) {
            AppLog.warn("download failed " + absolute + ": " + e.getMessage());
            return false;
        } finally {
            // Removes a leftover temporary file after a failure; after a successful rename nothing
            // is left to delete.
            temp.delete();
            if (connection != null) connection.disconnect();
        }
    }

    /** The runtime and bulk capture policy; null when it cannot be had. */
    public JSONObject captureConfig(String gameId, String engineType, String platform) {
        return getJson("/capture/config?"
                + queryParam("gameId", gameId)
                + queryParam("engineType", engineType)
                + queryParam("platform", platform));
    }

    public JSONObject fetchFontConfig(String packageName, String engineType, String appId,
                                      String targetLanguage, int versionCode,
                                      int currentFontVersion, String extraParams) {
        // extraParams is appended as it stands, so it must already be encoded "name=value" text.
        // When it is null, getJson strips the '&' left by currentFontVersion.
        return getJson("/font/config?"
                + queryParam("packageName", packageName)
                + queryParam("engineType", engineType)
                + queryParam("appId", appId)
                + queryParam("targetLanguage", targetLanguage)
                + queryParam("versionCode", String.valueOf(versionCode))
                + queryParam("currentFontVersion", String.valueOf(currentFontVersion))
                + (extraParams == null ? "" : extraParams));
    }

    /**
     * Looks the terms up in one request. The connection is registered on the token so that
     * cancelling the screen translation aborts it. Empty on any failure.
     */
    public LinkedHashMap<String, TermEntry> lookupTerms(String packageName, String appId,
                                                        String engineType, String targetLanguage,
                                                        List<String> terms, CancelToken token) {
        // Entries keep the order of the backend's items; a repeated source replaces the value but
        // keeps its first position.
        LinkedHashMap<String, TermEntry> result = new LinkedHashMap<>();
        try {
            JSONObject body = new JSONObject();
            body.put("packageName", packageName);
            body.put("appId", appId);
            body.put("engineType", engineType);
            body.put("targetLanguage", targetLanguage);
            body.put("terms", new JSONArray(terms));
            // postJson registers the connection on the token for the length of the write and read.
            JSONObject response = postJson(baseUrl + "/terms/lookup", body, token);
            // A response without "items" leaves the map empty.
            JSONArray items = response.optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                String source = item.optString("source", "");
                // A missing translation or status becomes "", so hasTranslation is false for such
                // an entry.
                result.put(source, new TermEntry(source, item.optString("translation", ""),
                        item.optString("status", "")));
            }
        } catch (Exception e) {
            // Any failure, including a non-2xx status or bad JSON, is logged and the empty map is
            // returned.
            AppLog.warn("term lookup failed: " + e.getMessage());
        }
        return result;
    }

    /** Posts a captured texture's bytes with its metadata and the policy's upload token. */
    public boolean uploadImage(String uploadToken, JSONObject metadata, byte[] data) throws IOException {
        // The metadata JSON travels URL-encoded in the query string, and the body carries only the
        // raw bytes.
        String url = baseUrl + "/image/upload?" + queryParam("uploadToken", uploadToken)
                + queryParam("metadata", metadata.toString());
        // Drops the '&' left by the last queryParam.
        HttpURLConnection connection = open(url.substring(0, url.length() - 1), "POST");
        try {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(data);
            }
            // Only the status is checked; the response body is not read.
            return connection.getResponseCode() / 100 == 2;
        } finally {
            connection.disconnect();
        }
    }

    private JSONObject getJson(String pathAndQuery) {
        // When the backend is off, null is returned without any network call.
        if (!isEnabled()) return null;
        String url = baseUrl + pathAndQuery;
        // Removes the '&' after the last parameter, or the '?' of a path with no parameters.
        String body = httpGet(url.endsWith("&") || url.endsWith("?") ? url.substring(0, url.length() - 1) : url);
        try {
            // A non-JSON or non-object body also gives null.
            return body == null ? null : new JSONObject(body);
        } catch (Exception e) {
            AppLog.warn("bad JSON from " + pathAndQuery + ": " + e.getMessage());
            return null;
        }
    }

    private static JSONObject postJson(String url, JSONObject body, CancelToken token) throws IOException {
        HttpURLConnection connection = open(url, "POST");
        // Set before any I/O so that the token holds the connection through both the write and the
        // read.
        if (token != null) token.setConnection(connection);
        try {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            String response = readBody(connection);
            // An empty 2xx body counts as an empty object.
            return new JSONObject(response.isEmpty() ? "{}" : response);
        } catch (org.json.JSONException e) {
            // Parse errors are rethrown as IOException, so callers handle a single exception type.
            throw new IOException(e);
        } finally {
            // Cleared in finally so the token never keeps a finished connection.
            if (token != null) token.clearConnection(connection);
            connection.disconnect();
        }
    }

    private static HttpURLConnection open(String url, String method) throws IOException {
        // openConnection does not connect yet; the connection is made at the first getResponseCode
        // or stream call.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection;
    }

    private static String readBody(HttpURLConnection connection) throws IOException {
        int code = connection.getResponseCode();
        // The status is taken by hundreds: 404 / 100 = 4 throws "HTTP 404", while 204 / 100 = 2
        // passes.
        if (code / 100 != 2) throw new IOException("HTTP " + code);
        try (InputStream in = connection.getInputStream()) {
            return FileUtils.readText(in);
        }
    }

    private static String md5Hex(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            // %02x treats each signed byte as unsigned and pads it, so -1 prints as "ff" and a
            // digest gives 32 lowercase hex digits.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
