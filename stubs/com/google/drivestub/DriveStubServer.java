// Stand-in for Google Drive's server: a small working replacement of the Drive v3 calls the app's
// DriveHelper makes through the real Drive client, on loopback (127.0.0.1, a free port), with the
// JDK's HttpServer, which is not on Android's class path: only the tests and the start command,
// which run on the JDK, start it, and they point the client at it with the system property
// "drive.root.url" (ROOT_URL_PROPERTY), set to getRootUrl().
// Served: files.create (POST /upload/drive/v3/files with uploadType=multipart, media or resumable,
// then PUT to the resumable session; POST /drive/v3/files for metadata only), files.list
// (GET /drive/v3/files with q, spaces, pageSize, pageToken/nextPageToken, fields), files.get
// (GET /drive/v3/files/{id}; with alt=media, also under /download/..., the content) and files.delete
// (DELETE /drive/v3/files/{id}). Files are kept in the folder given to start(): <id>.bin holds the
// content and <id>.json the metadata (id, name, mimeType, parents, spaces, size, createdTime,
// modifiedTime), so they outlast a restart on the same folder. The alias "appDataFolder" stands for
// the app data folder (space appDataFolder), "root" or no parent for My Drive (space drive).
// Requests need an "Authorization: Bearer ..." header (any token), else 401. Errors come back in
// Drive's JSON error form.
package com.google.drivestub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public final class DriveStubServer {

    /** The system property the app reads for the Drive client's root URL. */
    public static final String ROOT_URL_PROPERTY = "drive.root.url";

    /** The id the alias "appDataFolder" stands for. */
    public static final String APPDATA_FOLDER_ID = "appDataFolderId0";
    /** The id the alias "root" stands for. */
    public static final String ROOT_FOLDER_ID = "myDriveRootId0";

    private static final String FILES_PATH = "/drive/v3/files";
    private static final String UPLOAD_PATH = "/upload/drive/v3/files";
    private static final int DEFAULT_PAGE_SIZE = 100;
    private static final int MAX_PAGE_SIZE = 1000;

    private final Gson gson = new Gson();
    /**
     * One map holds every file for every caller, since any bearer token passes; Drive keeps each
     * user's files apart and each app's appDataFolder apart, and needs the matching scope.
     */
    private final Map<String, JsonObject> files = new LinkedHashMap<>();
    /**
     * Resumable sessions live only in this map, so stop() or a restart drops them, and they never
     * expire here as Drive sessions do.
     */
    private final Map<String, Upload> uploads = new HashMap<>();
    private HttpServer server;
    private File dir;
    private long sequence;

    /** A resumable upload session. */
    private static final class Upload {
        JsonObject metadata;
        String mimeType;
        String fields;
        long total = -1;
        ByteArrayOutputStream received = new ByteArrayOutputStream();
    }

    /** Starts on a free loopback port, keeping files in dir (made if missing); returns the port. */
    public synchronized int start(File dir) throws IOException {
        if (server != null) {
            throw new IllegalStateException("already started");
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot make " + dir);
        }
        this.dir = dir;
        load();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized int getPort() {
        return server == null ? -1 : server.getAddress().getPort();
    }

    /** The root URL to give the Drive client (ends with "/"). */
    public synchronized String getRootUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        files.clear();
        uploads.clear();
    }

    // ---------------------------------------------------------------- storage

    private void load() throws IOException {
        files.clear();
        sequence = 0;
        File[] metas = dir.listFiles((d, name) -> name.endsWith(".json"));
        List<JsonObject> loaded = new ArrayList<>();
        if (metas != null) {
            for (File meta : metas) {
                String text = new String(Files.readAllBytes(meta.toPath()), StandardCharsets.UTF_8);
                JsonObject file = JsonParser.parseString(text).getAsJsonObject();
                if (file.has("id") && file.has("_seq")) {
                    loaded.add(file);
                }
            }
        }
        loaded.sort((a, b) -> Long.compare(a.get("_seq").getAsLong(), b.get("_seq").getAsLong()));
        for (JsonObject file : loaded) {
            files.put(file.get("id").getAsString(), file);
            sequence = Math.max(sequence, file.get("_seq").getAsLong());
        }
    }

    private File contentFile(String id) {
        return new File(dir, id + ".bin");
    }

    private File metaFile(String id) {
        return new File(dir, id + ".json");
    }

    /**
     * Only name, mimeType and parents are taken from the requested metadata; other fields that
     * Drive would keep, such as description or appProperties, are dropped.
     */
    private JsonObject store(JsonObject requested, String mimeType, byte[] content) throws IOException {
        String id = "1" + UUID.randomUUID().toString().replace("-", "");
        String now = rfc3339(new Date());
        JsonObject file = new JsonObject();
        file.addProperty("kind", "drive#file");
        file.addProperty("id", id);
        String name = requested != null && requested.has("name") ? requested.get("name").getAsString() : "Untitled";
        file.addProperty("name", name);
        String type = requested != null && requested.has("mimeType") ? requested.get("mimeType").getAsString() : null;
        if (type == null) {
            type = mimeType != null ? mimeType : "application/octet-stream";
        }
        file.addProperty("mimeType", type);
        JsonArray parents = new JsonArray();
        String space = "drive";
        if (requested != null && requested.has("parents") && requested.get("parents").isJsonArray()
                && requested.getAsJsonArray("parents").size() > 0) {
            // Parent ids are not checked against stored files, while Drive answers 404 for a
            // parent it cannot find.
            for (JsonElement parent : requested.getAsJsonArray("parents")) {
                String parentId = resolveAlias(parent.getAsString());
                if (APPDATA_FOLDER_ID.equals(parentId)) {
                    space = "appDataFolder";
                }
                parents.add(parentId);
            }
        } else {
            parents.add(ROOT_FOLDER_ID);
        }
        file.add("parents", parents);
        JsonArray spaces = new JsonArray();
        spaces.add(space);
        file.add("spaces", spaces);
        // Nothing here ever sets trashed to true, and DELETE removes a file outright, so a query
        // for trashed = true always finds nothing; Drive can move a file to the trash through
        // files.update.
        file.addProperty("trashed", false);
        // Every file gets a size, "0" after a metadata-only create, even one whose mimeType names
        // a folder; Drive gives no size for folders.
        file.addProperty("size", String.valueOf(content.length));
        file.addProperty("createdTime", now);
        file.addProperty("modifiedTime", now);
        file.addProperty("_seq", ++sequence);
        Files.write(contentFile(id).toPath(), content);
        Files.write(metaFile(id).toPath(), gson.toJson(file).getBytes(StandardCharsets.UTF_8));
        files.put(id, file);
        return file;
    }

    private static String resolveAlias(String id) {
        if ("appDataFolder".equals(id)) {
            return APPDATA_FOLDER_ID;
        }
        if ("root".equals(id)) {
            return ROOT_FOLDER_ID;
        }
        return id;
    }

    private static String rfc3339(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    // ---------------------------------------------------------------- dispatch

    private static final class DriveError extends Exception {
        final int code;
        final String reason;

        DriveError(int code, String reason, String message) {
            super(message);
            this.code = code;
            this.reason = reason;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            InputStream in = exchange.getRequestBody();
            String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
            if (encoding != null && encoding.trim().equalsIgnoreCase("gzip")) {
                in = new GZIPInputStream(in);
            }
            byte[] body = readAll(in);
            synchronized (this) {
                route(exchange, body);
            }
        } catch (DriveError e) {
            sendError(exchange, e);
        } catch (RuntimeException e) {
            sendError(exchange, new DriveError(500, "internalError", String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange, byte[] body) throws IOException, DriveError {
        String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
        String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (override != null) {
            method = override.toUpperCase(Locale.ROOT);
        }
        String path = exchange.getRequestURI().getRawPath();
        if (path.startsWith("/download" + FILES_PATH + "/")) {
            // the client asks for content (alt=media) under /download/drive/v3/files/{id}
            path = path.substring("/download".length());
        }
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());

        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= "Bearer ".length()) {
            throw new DriveError(401, "authError", "Login Required.");
        }

        if (path.equals(UPLOAD_PATH) || path.equals(UPLOAD_PATH + "/")) {
            if (method.equals("POST")) {
                upload(exchange, query, body);
                return;
            }
            if (method.equals("PUT") && query.containsKey("upload_id")) {
                resumeUpload(exchange, query, body);
                return;
            }
        } else if (path.equals(FILES_PATH) || path.equals(FILES_PATH + "/")) {
            if (method.equals("GET")) {
                list(exchange, query);
                return;
            }
            if (method.equals("POST")) {
                JsonObject meta = body.length == 0 ? new JsonObject() : parseObject(body);
                sendJson(exchange, 200, fileJson(store(meta, null, new byte[0]), query.get("fields")));
                return;
            }
        } else if (path.startsWith(FILES_PATH + "/")) {
            String id = URLDecoder.decode(path.substring(FILES_PATH.length() + 1), "UTF-8");
            JsonObject file = files.get(id);
            if (file == null) {
                throw new DriveError(404, "notFound", "File not found: " + id + ".");
            }
            if (method.equals("GET")) {
                if ("media".equals(query.get("alt"))) {
                    byte[] content = Files.readAllBytes(contentFile(id).toPath());
                    // The stored bytes are served for any mimeType, while Drive refuses alt=media
                    // for Google Docs types and sends the caller to files.export instead.
                    exchange.getResponseHeaders().set("Content-Type", file.get("mimeType").getAsString());
                    send(exchange, 200, content);
                } else {
                    sendJson(exchange, 200, fileJson(file, query.get("fields")));
                }
                return;
            }
            if (method.equals("DELETE")) {
                files.remove(id);
                Files.deleteIfExists(contentFile(id).toPath());
                Files.deleteIfExists(metaFile(id).toPath());
                exchange.sendResponseHeaders(204, -1);
                return;
            }
        }
        // Calls not served here, such as files.update (PATCH), files.copy or uploads to an
        // existing id, fall through to this 404, though Drive serves them.
        throw new DriveError(404, "notFound", "Not Found: " + method + " " + path);
    }

    // ---------------------------------------------------------------- files.create

    private void upload(HttpExchange exchange, Map<String, String> query, byte[] body) throws IOException, DriveError {
        String type = query.get("uploadType");
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if ("multipart".equals(type)) {
            List<byte[][]> parts = parseMultipart(contentType, body);
            if (parts.size() != 2) {
                throw new DriveError(400, "badRequest", "A multipart upload needs a metadata part and a media part.");
            }
            JsonObject meta = parts.get(0)[1].length == 0 ? new JsonObject() : parseObject(parts.get(0)[1]);
            String mediaType = headerOf(parts.get(1)[0], "content-type");
            sendJson(exchange, 200, fileJson(store(meta, mediaType, parts.get(1)[1]), query.get("fields")));
        } else if ("media".equals(type)) {
            sendJson(exchange, 200, fileJson(store(new JsonObject(), contentType, body), query.get("fields")));
        } else if ("resumable".equals(type)) {
            Upload upload = new Upload();
            upload.metadata = body.length == 0 ? new JsonObject() : parseObject(body);
            upload.mimeType = exchange.getRequestHeaders().getFirst("X-Upload-Content-Type");
            String length = exchange.getRequestHeaders().getFirst("X-Upload-Content-Length");
            if (length != null) {
                upload.total = Long.parseLong(length.trim());
            }
            upload.fields = query.get("fields");
            String uploadId = UUID.randomUUID().toString().replace("-", "");
            uploads.put(uploadId, upload);
            exchange.getResponseHeaders().set("Location",
                    getRootUrl() + UPLOAD_PATH.substring(1) + "?uploadType=resumable&upload_id=" + uploadId);
            send(exchange, 200, new byte[0]);
        } else {
            throw new DriveError(400, "badRequest", "Invalid uploadType: " + type);
        }
    }

    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes\\s+(?:(\\d+)-(\\d+)|\\*)/(\\d+|\\*)");

    private void resumeUpload(HttpExchange exchange, Map<String, String> query, byte[] body) throws IOException, DriveError {
        String uploadId = query.get("upload_id");
        Upload upload = uploads.get(uploadId);
        if (upload == null) {
            throw new DriveError(404, "notFound", "No upload session " + uploadId + ".");
        }
        String range = exchange.getRequestHeaders().getFirst("Content-Range");
        if (range == null) {
            upload.received.reset();
            upload.received.write(body);
            upload.total = upload.received.size();
        } else {
            Matcher m = CONTENT_RANGE.matcher(range.trim());
            if (!m.matches()) {
                throw new DriveError(400, "badRequest", "Invalid Content-Range: " + range);
            }
            if (!"*".equals(m.group(3))) {
                upload.total = Long.parseLong(m.group(3));
            }
            if (m.group(1) != null) {
                long first = Long.parseLong(m.group(1));
                if (first != upload.received.size()) {
                    byte[] kept = upload.received.toByteArray();
                    upload.received.reset();
                    upload.received.write(kept, 0, (int) Math.min(first, kept.length));
                }
                upload.received.write(body);
            }
        }
        if (upload.total >= 0 && upload.received.size() >= upload.total) {
            uploads.remove(uploadId);
            JsonObject file = store(upload.metadata, upload.mimeType, upload.received.toByteArray());
            sendJson(exchange, 200, fileJson(file, upload.fields));
        } else {
            if (upload.received.size() > 0) {
                exchange.getResponseHeaders().set("Range", "bytes=0-" + (upload.received.size() - 1));
            }
            exchange.sendResponseHeaders(308, -1);
        }
    }

    // ---------------------------------------------------------------- files.list

    private void list(HttpExchange exchange, Map<String, String> query) throws IOException, DriveError {
        List<String> spaces = new ArrayList<>();
        for (String space : (query.containsKey("spaces") ? query.get("spaces") : "drive").split(",")) {
            if (!space.trim().isEmpty()) {
                spaces.add(space.trim());
            }
        }
        List<String[]> clauses = parseQ(query.get("q"));
        // Matches come in creation order, because the map keeps the _seq order that load() and
        // store() give it; an orderBy parameter is ignored, while Drive sorts by it.
        List<JsonObject> matches = new ArrayList<>();
        for (JsonObject file : files.values()) {
            if (!spaces.contains(file.getAsJsonArray("spaces").get(0).getAsString())) {
                continue;
            }
            if (matchesAll(file, clauses)) {
                matches.add(file);
            }
        }
        int pageSize = DEFAULT_PAGE_SIZE;
        if (query.containsKey("pageSize")) {
            try {
                pageSize = Integer.parseInt(query.get("pageSize"));
            } catch (NumberFormatException e) {
                throw new DriveError(400, "invalid", "Invalid value for pageSize.");
            }
            if (pageSize < 1 || pageSize > MAX_PAGE_SIZE) {
                throw new DriveError(400, "invalid", "Invalid value for pageSize.");
            }
        }
        int offset = 0;
        String token = query.get("pageToken");
        if (token != null && !token.isEmpty()) {
            try {
                offset = Integer.parseInt(token.startsWith("page-") ? token.substring(5) : "x");
            } catch (NumberFormatException e) {
                throw new DriveError(400, "invalid", "Invalid Value");
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("kind", "drive#fileList");
        int end = Math.min(matches.size(), offset + pageSize);
        if (end < matches.size()) {
            result.addProperty("nextPageToken", "page-" + end);
        }
        result.addProperty("incompleteSearch", false);
        JsonArray page = new JsonArray();
        for (int i = offset; i < end; i++) {
            page.add(publicCopy(matches.get(i)));
        }
        result.add("files", page);
        String fields = query.get("fields");
        if (fields == null) {
            fields = "kind,nextPageToken,incompleteSearch,files(kind,id,name,mimeType)";
        }
        sendJson(exchange, 200, applyMask(result, parseMask(fields)));
    }

    /** q: clauses joined by "and": name/mimeType (=, !=, contains) 'text', 'id' in parents, trashed = bool. */
    private static List<String[]> parseQ(String q) throws DriveError {
        List<String[]> clauses = new ArrayList<>();
        if (q == null || q.trim().isEmpty()) {
            return clauses;
        }
        // Only and-joined clauses of the three forms below are understood; or, not, parentheses
        // and other terms that Drive accepts, such as modifiedTime or fullText, give 400 Invalid
        // Value here.
        Pattern clause = Pattern.compile(
                "\\s*(?:(name|mimeType)\\s*(=|!=|contains)\\s*'((?:[^'\\\\]|\\\\.)*)'"
                        + "|'((?:[^'\\\\]|\\\\.)*)'\\s+in\\s+parents"
                        + "|trashed\\s*(=|!=)\\s*(true|false))\\s*(and\\b|$)",
                Pattern.CASE_INSENSITIVE);
        Matcher m = clause.matcher(q);
        int pos = 0;
        while (pos < q.length()) {
            if (!m.find(pos) || m.start() != pos) {
                throw new DriveError(400, "invalid", "Invalid Value");
            }
            if (m.group(1) != null) {
                clauses.add(new String[]{m.group(1), m.group(2).toLowerCase(Locale.ROOT), unescape(m.group(3))});
            } else if (m.group(4) != null) {
                clauses.add(new String[]{"parents", "in", resolveAlias(unescape(m.group(4)))});
            } else {
                clauses.add(new String[]{"trashed", m.group(5), m.group(6).toLowerCase(Locale.ROOT)});
            }
            pos = m.end();
            if (m.group(7).isEmpty()) {
                break;
            }
        }
        if (pos < q.length() && !q.substring(pos).trim().isEmpty()) {
            throw new DriveError(400, "invalid", "Invalid Value");
        }
        return clauses;
    }

    private static String unescape(String s) {
        return s.replaceAll("\\\\(.)", "$1");
    }

    private static boolean matchesAll(JsonObject file, List<String[]> clauses) {
        for (String[] c : clauses) {
            boolean ok;
            if (c[0].equals("parents")) {
                ok = false;
                for (JsonElement parent : file.getAsJsonArray("parents")) {
                    ok |= parent.getAsString().equals(c[2]);
                }
            } else if (c[0].equals("trashed")) {
                boolean trashed = file.get("trashed").getAsBoolean();
                ok = (String.valueOf(trashed).equals(c[2])) == c[1].equals("=");
            } else {
                String value = file.get(c[0].equalsIgnoreCase("name") ? "name" : "mimeType").getAsString();
                if (c[1].equals("contains")) {
                    // This is a case-sensitive substring test, so name contains 'World' finds
                    // "HelloWorld" here, while Drive matches name contains by the start of words
                    // and would not find it.
                    ok = value.contains(c[2]);
                } else {
                    ok = value.equals(c[2]) == c[1].equals("=");
                }
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- JSON and fields

    private JsonObject fileJson(JsonObject file, String fields) throws DriveError {
        JsonObject copy = publicCopy(file);
        if (fields == null || fields.trim().isEmpty()) {
            fields = "kind,id,name,mimeType";
        }
        return applyMask(copy, parseMask(fields));
    }

    private static JsonObject publicCopy(JsonObject file) {
        JsonObject copy = new JsonObject();
        for (Map.Entry<String, JsonElement> e : file.entrySet()) {
            if (!e.getKey().startsWith("_")) {
                copy.add(e.getKey(), e.getValue().deepCopy());
            }
        }
        return copy;
    }

    /** A field mask as a tree: name -> sub-mask (null = the whole value). "*" selects everything. */
    private static Map<String, Object> parseMask(String fields) throws DriveError {
        int[] pos = {0};
        Map<String, Object> mask = parseMaskList(fields, pos);
        if (pos[0] < fields.length()) {
            throw new DriveError(400, "invalidParameter", "Invalid field selection " + fields);
        }
        return mask;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> parseMaskList(String s, int[] pos) throws DriveError {
        Map<String, Object> mask = new LinkedHashMap<>();
        while (pos[0] < s.length()) {
            skipSpaces(s, pos);
            int start = pos[0];
            while (pos[0] < s.length() && "(),".indexOf(s.charAt(pos[0])) < 0) {
                pos[0]++;
            }
            String name = s.substring(start, pos[0]).trim();
            if (name.isEmpty()) {
                throw new DriveError(400, "invalidParameter", "Invalid field selection " + s);
            }
            Object sub = null;
            if (pos[0] < s.length() && s.charAt(pos[0]) == '(') {
                pos[0]++;
                sub = parseMaskList(s, pos);
                if (pos[0] >= s.length() || s.charAt(pos[0]) != ')') {
                    throw new DriveError(400, "invalidParameter", "Invalid field selection " + s);
                }
                pos[0]++;
            }
            // a/b/c is the same as a(b(c))
            String[] path = name.split("/");
            Map<String, Object> target = mask;
            for (int i = 0; i < path.length - 1; i++) {
                Object next = target.get(path[i]);
                if (!(next instanceof Map)) {
                    next = new LinkedHashMap<String, Object>();
                    target.put(path[i], next);
                }
                target = (Map<String, Object>) next;
            }
            target.put(path[path.length - 1], sub);
            skipSpaces(s, pos);
            if (pos[0] < s.length() && s.charAt(pos[0]) == ',') {
                pos[0]++;
            } else {
                break;
            }
        }
        return mask;
    }

    private static void skipSpaces(String s, int[] pos) {
        while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0]))) {
            pos[0]++;
        }
    }

    @SuppressWarnings("unchecked")
    private static JsonObject applyMask(JsonObject object, Map<String, Object> mask) {
        if (mask.containsKey("*")) {
            return object;
        }
        JsonObject out = new JsonObject();
        for (Map.Entry<String, Object> m : mask.entrySet()) {
            JsonElement value = object.get(m.getKey());
            if (value == null) {
                continue;
            }
            if (m.getValue() == null) {
                out.add(m.getKey(), value);
            } else if (value.isJsonArray()) {
                JsonArray array = new JsonArray();
                for (JsonElement item : value.getAsJsonArray()) {
                    array.add(item.isJsonObject()
                            ? applyMask(item.getAsJsonObject(), (Map<String, Object>) m.getValue()) : item);
                }
                out.add(m.getKey(), array);
            } else if (value.isJsonObject()) {
                out.add(m.getKey(), applyMask(value.getAsJsonObject(), (Map<String, Object>) m.getValue()));
            } else {
                out.add(m.getKey(), value);
            }
        }
        return out;
    }

    private static JsonObject parseObject(byte[] body) throws DriveError {
        try {
            JsonElement element = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (!element.isJsonObject()) {
                throw new DriveError(400, "parseError", "Parse Error");
            }
            return element.getAsJsonObject();
        } catch (RuntimeException e) {
            throw new DriveError(400, "parseError", "Parse Error");
        }
    }

    // ---------------------------------------------------------------- HTTP helpers

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            query.put(key, value);
        }
        return query;
    }

    /** Parts of a multipart/related body: each {headers, content}. */
    private static List<byte[][]> parseMultipart(String contentType, byte[] body) throws DriveError {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!m.find()) {
            throw new DriveError(400, "badContent", "Missing multipart boundary.");
        }
        byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        List<byte[][]> parts = new ArrayList<>();
        int pos = indexOf(body, delimiter, 0);
        if (pos < 0) {
            throw new DriveError(400, "badContent", "Malformed multipart body.");
        }
        while (true) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start = skipLineEnd(body, start);
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                throw new DriveError(400, "badContent", "Malformed multipart body.");
            }
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
                end -= 2;
            } else if (end >= 1 && body[end - 1] == '\n') {
                end -= 1;
            }
            byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
            int headerEnd = indexOf(body, crlf2, start);
            int contentStart;
            if (headerEnd >= 0 && headerEnd <= end) {
                contentStart = headerEnd + 4;
            } else {
                headerEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (headerEnd < 0 || headerEnd > end) {
                    headerEnd = start;
                    contentStart = start;
                } else {
                    contentStart = headerEnd + 2;
                }
            }
            byte[] headers = java.util.Arrays.copyOfRange(body, start, headerEnd);
            byte[] content = java.util.Arrays.copyOfRange(body, Math.min(contentStart, end), end);
            parts.add(new byte[][]{headers, content});
            pos = next;
        }
        return parts;
    }

    private static String headerOf(byte[] headers, String name) {
        for (String line : new String(headers, StandardCharsets.ISO_8859_1).split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    private static int skipLineEnd(byte[] b, int pos) {
        if (pos < b.length && b[pos] == '\r') {
            pos++;
        }
        if (pos < b.length && b[pos] == '\n') {
            pos++;
        }
        return pos;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private void sendJson(HttpExchange exchange, int code, JsonObject json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        send(exchange, code, gson.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private void sendError(HttpExchange exchange, DriveError e) throws IOException {
        JsonObject item = new JsonObject();
        item.addProperty("domain", "global");
        item.addProperty("reason", e.reason);
        item.addProperty("message", e.getMessage());
        JsonArray errors = new JsonArray();
        errors.add(item);
        JsonObject error = new JsonObject();
        error.add("errors", errors);
        error.add("code", new JsonPrimitive(e.code));
        error.addProperty("message", e.getMessage());
        JsonObject root = new JsonObject();
        root.add("error", error);
        if (e.code == 401) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"https://accounts.google.com/\"");
        }
        sendJson(exchange, e.code, root);
    }
}
