// Stand-in for Google's sign-in and Drive v3 servers, on this machine: not Google. It serves what the Google
// client sends for SettingSync's calls: the sign-in page (straight back to the redirect_uri with a new code),
// the token exchange, and files: list with name, mimeType, parent and trashed clauses, create, resumable
// upload, metadata and content. Files are kept in memory for as long as it runs.
// Start: java -cp settingsync-stubs-1.0.0-game.jar standin.DriveServer <port>
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public final class DriveServer {
    private static final Gson GSON = new Gson();
    private static final Pattern CLAUSE = Pattern.compile("(\\w+) = '(.*)'|'(.*)' in parents|trashed = (true|false)");
    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (?:\\d+-\\d+|\\*)/(\\d+|\\*)");

    // Handlers run one at a time on the server's thread
    private final HttpServer server;
    private final Set<String> codes = new HashSet<>(), accessTokens = new HashSet<>(), refreshTokens = new HashSet<>();
    private final Map<String, StoredFile> files = new LinkedHashMap<>(), uploads = new HashMap<>();

    private static final class StoredFile {
        String id, name, mimeType;
        List<String> parents;
        transient byte[] content = new byte[0];
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Stand-in Google server at http://localhost:" + new DriveServer(Integer.parseInt(args[0])).port() + "/");
    }

    /** Starts serving on the port given, or on a free one for 0. */
    public DriveServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/o/oauth2/auth", this::signIn);
        server.createContext("/token", this::token);
        server.createContext("/drive/v3/files", this::files);
        server.createContext("/upload/drive/v3/files", this::upload);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /**
     * Unlike Google, this shows no sign-in or consent page and checks no client_id, scope or
     * registered redirect_uri: any request that has a redirect_uri is sent straight back with a
     * fresh code.
     */
    private void signIn(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
        if (params.get("redirect_uri") == null) {
            error(exchange, 400, "Missing redirect_uri");
            return;
        }
        String code = UUID.randomUUID().toString();
        codes.add(code);
        String state = params.get("state");
        exchange.getResponseHeaders().set("Location", params.get("redirect_uri") + "?code=" + code
                + (state == null ? "" : "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8)));
        send(exchange, 302, null, null);
    }

    /**
     * Unlike Google, this checks no client_id, client_secret, redirect_uri or PKCE code_verifier.
     * A code works once, but access tokens never expire or get revoked here, although expires_in
     * says 3600.
     */
    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(new String(body(exchange), StandardCharsets.UTF_8));
        boolean byCode = "authorization_code".equals(params.get("grant_type"));
        if (byCode ? !codes.remove(params.get("code")) : !"refresh_token".equals(params.get("grant_type"))
                || !refreshTokens.contains(params.get("refresh_token"))) {
            json(exchange, 400, Map.of("error", "invalid_grant"));
            return;
        }
        Map<String, Object> token = new HashMap<>(Map.of("access_token", UUID.randomUUID().toString(),
                "token_type", "Bearer", "expires_in", 3600));
        accessTokens.add((String) token.get("access_token"));
        if (byCode) {
            token.put("refresh_token", UUID.randomUUID().toString());
            refreshTokens.add((String) token.get("refresh_token"));
        }
        json(exchange, 200, token);
    }

    /**
     * Any method but POST is treated as a read, so a PATCH or DELETE on a file id returns its
     * metadata unchanged where Drive would update or delete the file. The fields parameter is
     * ignored, so every stored field comes back.
     */
    private void files(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            return;
        }
        Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
        String id = exchange.getRequestURI().getPath().replaceFirst("^/drive/v3/files/?", "");
        if (exchange.getRequestMethod().equals("POST")) {
            json(exchange, 200, store(GSON.fromJson(new String(body(exchange), StandardCharsets.UTF_8), StoredFile.class)));
        } else if (id.isEmpty()) {
            try {
                // All matches come back in one response with no nextPageToken, whereas Drive pages
                // the results of files.list.
                json(exchange, 200, Map.of("files", files.values().stream()
                        .filter(file -> matches(file, params.get("q"))).toList()));
            } catch (IllegalArgumentException e) {
                error(exchange, 400, e.getMessage());
            }
        } else if (!files.containsKey(id)) {
            error(exchange, 404, "File not found: " + id);
        } else if ("media".equals(params.get("alt"))) {
            send(exchange, 200, "application/octet-stream", files.get(id).content);
        } else {
            json(exchange, 200, files.get(id));
        }
    }

    /** Resumable uploads: the metadata starts one, then the content comes in one or more chunks. */
    private void upload(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            return;
        }
        Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
        byte[] body = body(exchange);
        if (!"resumable".equals(params.get("uploadType"))) {
            error(exchange, 400, "Only resumable uploads are served here");
        } else if (exchange.getRequestMethod().equals("POST")) {
            String uploadId = UUID.randomUUID().toString();
            uploads.put(uploadId, GSON.fromJson(new String(body, StandardCharsets.UTF_8), StoredFile.class));
            exchange.getResponseHeaders().set("Location", "http://" + exchange.getRequestHeaders().getFirst("Host")
                    + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
            send(exchange, 200, null, null);
        } else if (!uploads.containsKey(params.get("upload_id"))) {
            error(exchange, 404, "Upload not found");
        } else {
            StoredFile file = uploads.get(params.get("upload_id"));
            byte[] content = new byte[file.content.length + body.length];
            System.arraycopy(file.content, 0, content, 0, file.content.length);
            System.arraycopy(body, 0, content, file.content.length, body.length);
            file.content = content;
            Matcher range = CONTENT_RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Range")));
            // The upload ends once the bytes received reach the declared total. Unlike Drive, the
            // offsets in Content-Range are not checked against what has arrived, so a chunk that
            // is sent again is appended again.
            if (range.matches() && !range.group(1).equals("*") && content.length >= Long.parseLong(range.group(1))) {
                uploads.remove(params.get("upload_id"));
                json(exchange, 200, store(file));
            } else {
                if (content.length > 0) {
                    exchange.getResponseHeaders().set("Range", "bytes=0-" + (content.length - 1));
                }
                send(exchange, 308, null, null);
            }
        }
    }

    private StoredFile store(StoredFile file) {
        file.id = UUID.randomUUID().toString();
        files.put(file.id, file);
        return file;
    }

    /** Whether the file meets each clause of the query; nothing here is ever trashed. */
    private static boolean matches(StoredFile file, String query) {
        if (query == null) {
            return true;
        }
        for (String clause : query.split(" and ")) {
            Matcher m = CLAUSE.matcher(clause.trim());
            if (!m.matches() || m.group(1) != null && !m.group(1).matches("name|mimeType")) {
                throw new IllegalArgumentException("Invalid query clause: " + clause);
            }
            boolean met = m.group(1) != null
                    ? m.group(2).replace("\\'", "'").equals(m.group(1).equals("name") ? file.name : file.mimeType)
                    : m.group(3) != null ? file.parents != null && file.parents.contains(m.group(3))
                    : m.group(4).equals("false");
            if (!met) {
                return false;
            }
        }
        return true;
    }

    private boolean authorized(HttpExchange exchange) throws IOException {
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (accessTokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
            return true;
        }
        error(exchange, 401, "Invalid Credentials");
        return false;
    }

    /** The request's body, unpacked where the client gzipped it. */
    private static byte[] body(HttpExchange exchange) throws IOException {
        boolean gzip = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"));
        try (InputStream in = gzip ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] parts = pair.split("=", 2);
            params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        json(exchange, status, Map.of("error", Map.of("code", status, "message", message)));
    }

    private static void json(HttpExchange exchange, int status, Object value) throws IOException {
        send(exchange, status, "application/json; charset=UTF-8", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
