// A stand-in for the vendor's data collector, written for this project's tests. It is not the
// vendor's server: it speaks only the part of the protocol the agent uses (see connection/*.java).
//
// Run (Java 17, JDK only):  java stubs/collector/Collector.java [port] [recordsFile]
//   port         default 80 (what the agent uses with useSSL=false); binding it may need root.
//   recordsFile  default stubs/collector/requests.jsonl, relative to the current directory; it is
//                appended to, never truncated (pass a fresh path per test run).
// It listens on the loopback address only; give the monitored JVM -Djdk.net.hosts.file=stubs/hosts
// so the data server host names resolve to 127.0.0.1.
//   GET  /agent/v1/ping         -> 200 "pinged"
//   POST /agent/v1/init         -> 200 {"authtoken":"<new random token>"}; 401 unless X-License-Key and
//                                  X-App-Name are non-empty; 400 unless the body is a JSON object
//   POST /agent/v1/v3/data      -> 200 {"noparent":[{name,id}],"parented":[{name,id,parent}]}, the ids of
//                                  the names in this body: the non-numeric keys of txns.noParent and the
//                                  pairs of txns.parent.named {parent: {child: stats}}. An id is a counter
//                                  value, stable per name and per (parent, name) while the process runs.
//   POST /agent/v1/moduleUpdate, /agent/v1/envUpdate -> 200 {}
//     (v3/data, moduleUpdate and envUpdate answer 401 unless X-Auth-Token is a token this process issued)
//   POST /admin/forget-tokens   -> 200 {"forgotten":N}; clears the issued tokens, so the next data
//                                  request gets 401 and the agent has to call init again
// Request bodies sent with Content-Encoding: gzip are decoded; answers are never compressed.
// Every request (admin ones too) is appended to the records file as one JSON line, flushed before
// the answer is sent:
//   {"time":ISO-8601,"method":..,"path":..,"headers":{X-License-Key,X-App-Name,X-Auth-Token,
//    Content-Encoding,User-Agent (those present)},"body":<decoded JSON or null>,"status":N}
// A body that is not valid JSON is answered 400 and recorded as "body":null plus "rawBody":"<text>".

import com.sun.net.httpserver.*;
import java.io.*;
import java.math.BigDecimal;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;

public class Collector {
    static final String API = "/agent/v1", ADMIN = "/admin/forget-tokens";
    static final List<String> PATHS = List.of(API + "/ping", ADMIN, API + "/init", API + "/v3/data", API + "/moduleUpdate", API + "/envUpdate");
    static final String[] RECORDED_HEADERS = {"X-License-Key", "X-App-Name", "X-Auth-Token", "Content-Encoding", "User-Agent"};

    static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    static final AtomicLong lastId = new AtomicLong();
    static final Map<String, Long> txnIds = new ConcurrentHashMap<>();
    static final Map<List<String>, Long> scopedIds = new ConcurrentHashMap<>();
    static final SecureRandom random = new SecureRandom();
    static Writer records;

    record Reply(int status, String contentType, String text) {}

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        Path file = Paths.get(args.length > 1 ? args[1] : "stubs/collector/requests.jsonl").toAbsolutePath();
        Files.createDirectories(file.getParent());
        records = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file.toFile(), true), StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", Collector::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("collector listening on port " + port + ", records in " + file);
    }

    static void handle(HttpExchange ex) {
        try (ex) {
            Headers h = ex.getRequestHeaders();
            Object body = null;
            String rawText = null;
            Reply reply;
            try {
                byte[] raw = ex.getRequestBody().readAllBytes();
                if ("gzip".equalsIgnoreCase(h.getFirst("Content-Encoding")) && raw.length > 0)
                    raw = new GZIPInputStream(new ByteArrayInputStream(raw)).readAllBytes();
                rawText = new String(raw, StandardCharsets.UTF_8);
                if (!rawText.isBlank()) body = new Parser(rawText).parseAll();
                rawText = null;
                reply = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), h, body);
            } catch (IOException | IllegalArgumentException e) {
                reply = error(400, "bad body: " + e.getMessage());
            }
            Map<String, Object> headers = obj();
            for (String name : RECORDED_HEADERS)
                if (h.getFirst(name) != null) headers.put(name, h.getFirst(name));
            Map<String, Object> line = obj("time", Instant.now().toString(), "method", ex.getRequestMethod(),
                    "path", ex.getRequestURI().getPath(), "headers", headers, "body", body);
            if (rawText != null) line.put("rawBody", rawText);
            line.put("status", reply.status());
            synchronized (records) {
                records.write(toJson(line) + "\n");
                records.flush();
            }
            byte[] out = reply.text().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", reply.contentType());
            ex.sendResponseHeaders(reply.status(), out.length);
            ex.getResponseBody().write(out);
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
        }
    }

    static Reply route(String method, String path, Headers h, Object body) {
        if (!PATHS.contains(path)) return error(404, "no such path: " + path);
        boolean ping = path.equals(API + "/ping");
        if (!method.equals(ping ? "GET" : "POST")) return error(405, "use " + (ping ? "GET" : "POST"));
        if (ping) return new Reply(200, "text/plain; charset=utf-8", "pinged");
        if (path.equals(ADMIN)) {
            int n = tokens.size();
            tokens.clear();
            return json(200, obj("forgotten", n));
        }
        if (path.equals(API + "/init")) {
            if (isBlank(h.getFirst("X-License-Key")) || isBlank(h.getFirst("X-App-Name")))
                return error(401, "X-License-Key and X-App-Name are required");
            if (!(body instanceof Map)) return error(400, "body must be a JSON object");
            byte[] b = new byte[16];
            random.nextBytes(b);
            String token = HexFormat.of().formatHex(b);
            tokens.add(token);
            return json(200, obj("authtoken", token));
        }
        String token = h.getFirst("X-Auth-Token");
        if (token == null || !tokens.contains(token)) return error(401, "unknown auth token");
        if (!(body instanceof Map)) return error(400, "body must be a JSON object");
        return json(200, path.endsWith("/v3/data") ? assignIds((Map<?, ?>) body) : obj());
    }

    /** Ids for every name in this drip body: txns.noParent keys (not numeric ones) and txns.parent.named pairs. */
    static Map<String, Object> assignIds(Map<?, ?> body) {
        List<Object> noparent = new ArrayList<>(), parented = new ArrayList<>();
        if (body.get("txns") instanceof Map<?, ?> txns) {
            if (txns.get("noParent") instanceof Map<?, ?> np)
                for (Object k : np.keySet())
                    if (!((String) k).matches("\\d+"))
                        noparent.add(obj("name", k, "id", txnIds.computeIfAbsent((String) k, n -> lastId.incrementAndGet())));
            if (txns.get("parent") instanceof Map<?, ?> p && p.get("named") instanceof Map<?, ?> named)
                for (Map.Entry<?, ?> e : named.entrySet())
                    if (e.getValue() instanceof Map<?, ?> children)
                        for (Object c : children.keySet()) {
                            long id = scopedIds.computeIfAbsent(List.of((String) e.getKey(), (String) c), n -> lastId.incrementAndGet());
                            parented.add(obj("name", c, "id", id, "parent", e.getKey()));
                        }
        }
        return obj("noparent", noparent, "parented", parented);
    }

    /** An ordered JSON object from key, value, key, value...; values may be null. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static boolean isBlank(String s) { return s == null || s.isBlank(); }
    static Reply json(int status, Object value) { return new Reply(status, "application/json", toJson(value)); }
    static Reply error(int status, String msg) { return json(status, obj("error", msg)); }

    // ---- a compact JSON writer and parser ----
    static String toJson(Object v) { return write(new StringBuilder(), v).toString(); }

    static StringBuilder write(StringBuilder sb, Object v) {
        if (v == null) sb.append("null");
        else if (v instanceof String s) quote(sb, s);
        else if (v instanceof Map<?, ?> m) {
            sb.append('{');
            for (Map.Entry<?, ?> e : m.entrySet()) {
                quote(sb, String.valueOf(e.getKey()));
                write(sb.append(':'), e.getValue()).append(',');
            }
            sb.setLength(sb.length() - (m.isEmpty() ? 0 : 1));
            sb.append('}');
        } else if (v instanceof List<?> l) {
            sb.append('[');
            for (Object o : l) write(sb, o).append(',');
            sb.setLength(sb.length() - (l.isEmpty() ? 0 : 1));
            sb.append(']');
        } else sb.append(v); // Number or Boolean
        return sb;
    }

    static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (char c : s.toCharArray()) {
            int k = "\"\\\n\r\t".indexOf(c);
            if (k >= 0) sb.append('\\').append("\"\\nrt".charAt(k));
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        sb.append('"');
    }

    /** Objects become LinkedHashMap, arrays ArrayList, integers Long (BigDecimal if too long), others Double. */
    static final class Parser {
        final String s;
        int i;

        Parser(String s) { this.s = s; }
        Object parseAll() {
            Object v = value();
            skipWs();
            if (i != s.length()) throw error("trailing characters");
            return v;
        }

        Object value() {
            char c = peek();
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                if (peek() == '}') { i++; return m; }
                do {
                    if (peek() != '"') throw error("expected a string key");
                    String k = string();
                    if (peek() != ':') throw error("expected ':'");
                    i++;
                    m.put(k, value());
                } while (more('}'));
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                if (peek() == ']') { i++; return l; }
                do l.add(value()); while (more(']'));
                return l;
            }
            if (c == '"') return string();
            for (Object lit : new Object[] {true, false, null})
                if (s.startsWith(String.valueOf(lit), i)) { i += String.valueOf(lit).length(); return lit; }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String t = s.substring(start, i);
            if (t.isEmpty()) throw error("unexpected character '" + c + "'");
            if (!t.matches("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?")) throw error("bad number " + t);
            return t.matches("-?\\d+") ? (t.length() < 19 ? (Object) Long.valueOf(t) : new BigDecimal(t)) : Double.valueOf(t);
        }

        /** After an element: true on ',', false on the closing char. */
        boolean more(char close) {
            char c = peek();
            i++;
            if (c == ',') return true;
            if (c == close) return false;
            throw error("expected ',' or '" + close + "'");
        }

        String string() {
            StringBuilder sb = new StringBuilder();
            i++; // the opening quote
            while (true) {
                if (i >= s.length()) throw error("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                char e = i < s.length() ? s.charAt(i++) : '?';
                int k = "bfnrt\"\\/".indexOf(e);
                if (k >= 0) sb.append("\b\f\n\r\t\"\\/".charAt(k));
                else if (e == 'u' && i + 4 <= s.length() && s.substring(i, i + 4).matches("\\p{XDigit}{4}")) {
                    sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    i += 4;
                } else throw error("bad escape \\" + e);
            }
        }

        char peek() {
            skipWs();
            if (i >= s.length()) throw error("unexpected end");
            return s.charAt(i);
        }
        void skipWs() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
        IllegalArgumentException error(String msg) { return new IllegalArgumentException(msg + " at " + i); }
    }
}
