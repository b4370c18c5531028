/*
 * STAND-IN: the NAS. No NAS can be had here, so this small HTTP server on 127.0.0.1 serves the web
 * API that the app and its library call, doing the work for real: accounts with password and
 * quota, sessions by the cookie "id" (or the _sid parameter), an RSA key that opens the encrypted
 * login, files stored under the data folder, item list and download. JDK only.
 *
 *   java stubs/nas/NasServer.java --port 5000 --data /tmp/nas --account alice:secret:100000000
 *        [--account name:password:quota[:folder,folder...]]   (the folders that account may not write)
 *        [--https-port 5001 --keystore nas.p12 --storepass changeit]
 */
package nas;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class NasServer {
    public static final String CIPHER_KEY = "__cipher";
    public static final String CIPHER_TOKEN = "__cipher_token";
    private static final int TOKEN_WINDOW_SECONDS = 300;

    /** name, path, min and max version of each API served */
    private static final String[][] APIS = {
            {"SYNO.API.Info", "query.cgi", "1", "1"},
            {"SYNO.API.Auth", "auth.cgi", "1", "6"},
            {"SYNO.API.Encryption", "encryption.cgi", "1", "1"},
            {"SYNO.Entry.Request", "entry.cgi", "1", "1"},
            {"SYNO.User.Settings", "entry.cgi", "1", "1"},
            {"SYNO.Backup.Photo", "entry.cgi", "1", "1"},
            {"SYNO.Backup.Item", "entry.cgi", "1", "1"},
            {"SYNO.Backup.Download", "entry.cgi", "1", "1"},
    };

    static class Account {
        final String name;
        final String password;
        final long quota;
        final Set<String> readOnlyFolders = new HashSet<>();

        Account(String spec) {
            String[] parts = spec.split(":", 4);
            name = parts[0];
            password = parts[1];
            quota = Long.parseLong(parts[2]);
            if (parts.length > 3) {
                readOnlyFolders.addAll(Arrays.asList(parts[3].split(",")));
            }
        }
    }

    static class Item {
        final int id;
        final String account;
        final String folder;
        final String name;

        Item(int id, String account, String folder, String name) {
            this.id = id;
            this.account = account;
            this.folder = folder;
            this.name = name;
        }
    }

    /** An answer that is not JSON: a file's bytes. */
    static class Raw {
        final byte[] bytes;

        Raw(byte[] bytes) {
            this.bytes = bytes;
        }
    }

    static class ApiError extends Exception {
        final int code;

        ApiError(int code) {
            super("error " + code);
            this.code = code;
        }
    }

    private final File mData;
    private final Map<String, Account> mAccounts = new LinkedHashMap<>();
    private final Map<String, String> mSessions = new ConcurrentHashMap<>();
    private final Map<Integer, Item> mItems = new ConcurrentHashMap<>();
    private final AtomicInteger mNextId = new AtomicInteger(1);
    private final KeyPair mKeyPair;
    private final SecureRandom mRandom = new SecureRandom();
    private final List<HttpServer> mServers = new ArrayList<>();

    public NasServer(File data, List<String> accountSpecs) throws Exception {
        mData = data;
        for (String spec : accountSpecs) {
            Account account = new Account(spec);
            mAccounts.put(account.name, account);
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        mKeyPair = generator.generateKeyPair();
        // files already in the data folder are items too
        for (Account account : mAccounts.values()) {
            File[] folders = new File(mData, account.name).listFiles(File::isDirectory);
            for (File folder : folders == null ? new File[0] : folders) {
                String[] names = folder.list();
                Arrays.sort(names);
                for (String name : names) {
                    addItem(account.name, folder.getName(), name);
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = 5000;
        int httpsPort = 0;
        String data = "nas-data";
        String keystore = null;
        String storepass = "";
        List<String> accounts = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--https-port": httpsPort = Integer.parseInt(args[i + 1]); break;
                case "--data": data = args[i + 1]; break;
                case "--account": accounts.add(args[i + 1]); break;
                case "--keystore": keystore = args[i + 1]; break;
                case "--storepass": storepass = args[i + 1]; break;
                default: throw new IllegalArgumentException("Unknown setting " + args[i]);
            }
        }
        NasServer server = new NasServer(new File(data), accounts);
        server.start(port);
        if (httpsPort != 0) {
            server.startHttps(httpsPort, new File(keystore), storepass.toCharArray());
        }
        System.out.println("NAS stand-in on http://127.0.0.1:" + port
                + (httpsPort != 0 ? " and https://127.0.0.1:" + httpsPort : "") + ", data in " + data);
    }

    public int start(int port) throws IOException {
        return serve(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
    }

    public int startHttps(int port, File keystore, char[] storepass) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keyStore.load(in, storepass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, storepass);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        return serve(server);
    }

    private int serve(HttpServer server) {
        server.createContext("/webapi/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        mServers.add(server);
        return server.getAddress().getPort();
    }

    public void stop() {
        for (HttpServer server : mServers) {
            server.stop(0);
        }
        mServers.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Object answer;
        String cookie = null;
        try {
            Map<String, Object> params = readParams(exchange);
            String sid = sessionOf(exchange, params);
            Map<String, String> newSession = new HashMap<>();
            answer = call(params, sid, newSession);
            cookie = newSession.get("id");
        } catch (ApiError e) {
            answer = error(e.code);
        } catch (Exception e) {
            answer = error(101);
        }
        byte[] body;
        if (answer instanceof Raw) {
            body = ((Raw) answer).bytes;
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
        } else {
            body = Json.write(answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        }
        if (cookie != null) {
            exchange.getResponseHeaders().add("Set-Cookie", "id=" + cookie + "; path=/");
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, Object> ok(Object data) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", true);
        if (data != null) {
            answer.put("data", data);
        }
        return answer;
    }

    private static Map<String, Object> error(int code) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", false);
        answer.put("error", Map.of("code", code));
        return answer;
    }

    private String sessionOf(HttpExchange exchange, Map<String, Object> params) {
        Object sid = params.get("_sid");
        if (sid != null) {
            return text(sid);
        }
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : header.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("id")) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    /** A parameter's text: a JSON string value loses its quotes. */
    private static String text(Object value) {
        if (!(value instanceof String)) {
            return null;
        }
        String s = (String) value;
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            return (String) Json.read(s);
        }
        return s;
    }

    private Object call(Map<String, Object> params, String sid, Map<String, String> newSession) throws Exception {
        String api = text(params.get("api"));
        String method = text(params.get("method"));
        String[] served = null;
        for (String[] entry : APIS) {
            if (entry[0].equals(api)) {
                served = entry;
            }
        }
        if (served == null) {
            throw new ApiError(102);
        }
        String versionText = text(params.get("version"));
        int version = versionText == null ? 0 : Integer.parseInt(versionText);
        if (version < Integer.parseInt(served[2]) || version > Integer.parseInt(served[3])) {
            throw new ApiError(104);
        }
        switch (api) {
            case "SYNO.API.Info":
                return ok(apiInfo(text(params.get("query"))));
            case "SYNO.API.Encryption":
                return ok(Map.of("cipherkey", CIPHER_KEY, "ciphertoken", CIPHER_TOKEN,
                        "public_key", Base64.getEncoder().encodeToString(mKeyPair.getPublic().getEncoded()),
                        "server_time", System.currentTimeMillis() / 1000));
            case "SYNO.API.Auth":
                if ("login".equals(method)) {
                    return ok(login(params, newSession));
                } else if ("logout".equals(method)) {
                    if (sid != null) {
                        mSessions.remove(sid);
                    }
                    return ok(null);
                }
                throw new ApiError(103);
            default:
                break;
        }
        String account = sid == null ? null : mSessions.get(sid);
        if (account == null) {
            throw new ApiError(119);
        }
        switch (api + "." + method) {
            case "SYNO.Entry.Request.request":
                return ok(compound(params, sid));
            case "SYNO.User.Settings.get":
                return ok(settings());
            case "SYNO.Backup.Photo.upload":
                return ok(upload(mAccounts.get(account), params));
            case "SYNO.Backup.Item.list":
                return ok(Map.of("list", list(account)));
            case "SYNO.Backup.Download.download":
                return download(account, Integer.parseInt(text(params.get("id"))));
            default:
                throw new ApiError(103);
        }
    }

    private Map<String, Object> apiInfo(String query) {
        Set<String> asked = new HashSet<>(Arrays.asList(query == null ? new String[0] : query.split(",")));
        Map<String, Object> data = new LinkedHashMap<>();
        for (String[] entry : APIS) {
            if (asked.contains("ALL") || asked.contains(entry[0])) {
                data.put(entry[0], Map.of("path", entry[1],
                        "minVersion", Integer.parseInt(entry[2]), "maxVersion", Integer.parseInt(entry[3])));
            }
        }
        return data;
    }

    private Map<String, Object> login(Map<String, Object> params, Map<String, String> newSession) throws Exception {
        // Only the encrypted login is accepted: without the __cipher field the answer is error
        // 400. A NAS's auth API also takes account and passwd as plain parameters.
        Map<String, String> fields = decryptFields(text(params.get(CIPHER_KEY)));
        long now = System.currentTimeMillis() / 1000;
        String token = fields.get(CIPHER_TOKEN);
        if (token == null || Math.abs(Long.parseLong(token) - now) > TOKEN_WINDOW_SECONDS) {
            throw new ApiError(400);
        }
        Account account = mAccounts.get(fields.get("account"));
        if (account == null || !account.password.equals(fields.get("passwd"))) {
            throw new ApiError(400);
        }
        String sid = randomToken();
        mSessions.put(sid, account.name);
        newSession.put("id", sid);
        return Map.of("sid", sid, "did", Integer.toHexString((account.name + fields.get("device_name")).hashCode()));
    }

    private Map<String, String> decryptFields(String sealed) throws Exception {
        if (sealed == null) {
            throw new ApiError(400);
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> json = (Map<String, Object>) Json.read(sealed);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, mKeyPair.getPrivate());
        byte[] key = rsa.doFinal(Base64.getDecoder().decode((String) json.get("rsa")));
        byte[] ivAndData = Base64.getDecoder().decode((String) json.get("aes"));
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(ivAndData, 0, 16));
        String form = new String(aes.doFinal(ivAndData, 16, ivAndData.length - 16), StandardCharsets.UTF_8);
        Map<String, String> fields = new HashMap<>();
        for (Map.Entry<String, Object> entry : parseForm(form).entrySet()) {
            fields.put(entry.getKey(), (String) entry.getValue());
        }
        return fields;
    }

    private Map<String, Object> compound(Map<String, Object> params, String sid) {
        boolean stopWhenError = "true".equals(text(params.get("stop_when_error")));
        List<Object> results = new ArrayList<>();
        boolean hasFail = false;
        for (Object entry : (List<?>) Json.read((String) params.get("compound"))) {
            Map<String, Object> sub = new HashMap<>();
            for (Map.Entry<?, ?> field : ((Map<?, ?>) entry).entrySet()) {
                Object value = field.getValue();
                sub.put((String) field.getKey(), value instanceof String ? value : Json.write(value));
            }
            Map<String, Object> result;
            try {
                result = new LinkedHashMap<>((Map<String, Object>) call(sub, sid, new HashMap<>()));
            } catch (ApiError e) {
                result = error(e.code);
            } catch (Exception e) {
                result = error(101);
            }
            result.put("api", sub.get("api"));
            result.put("method", sub.get("method"));
            results.add(result);
            if (!Boolean.TRUE.equals(result.get("success"))) {
                hasFail = true;
                if (stopWhenError) {
                    break;
                }
            }
        }
        return Map.of("has_fail", hasFail, "result", results);
    }

    private static Map<String, Object> settings() {
        Map<String, Object> settings = new LinkedHashMap<>();
        settings.put("enable_person", true);
        settings.put("enable_concept", true);
        settings.put("enable_geocoding", false);
        settings.put("show_drive_item", false);
        settings.put("show_geo_in_timeline", true);
        settings.put("show_item_info_in_lightbox", false);
        settings.put("time_format", "HH:mm");
        settings.put("date_format", "yyyy-MM-dd");
        settings.put("album_default_sort", "takentime");
        return settings;
    }

    private synchronized Map<String, Object> upload(Account account, Map<String, Object> params) throws Exception {
        String folder = text(params.get("folder"));
        if (account.readOnlyFolders.contains(folder)) {
            throw new ApiError(801);
        }
        Upload file = (Upload) params.get("file");
        if (file == null) {
            throw new ApiError(114);
        }
        File home = new File(mData, account.name);
        if (used(home) + file.bytes.length > account.quota) {
            throw new ApiError(604);
        }
        File dir = new File(home, folder == null ? "" : folder);
        if (folder == null || folder.isEmpty() || folder.contains("/") || folder.contains("..")
                || !(dir.isDirectory() || dir.mkdirs())) {
            throw new ApiError(602);
        }
        String name = new File(file.name).getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int n = 1; new File(dir, name).exists(); n++) {
            name = base + " (" + n + ")" + ext;
        }
        Files.write(new File(dir, name).toPath(), file.bytes);
        return Map.of("id", addItem(account.name, folder, name).id);
    }

    private static long used(File home) throws IOException {
        if (!home.exists()) {
            return 0;
        }
        try (var files = Files.walk(home.toPath())) {
            return files.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
        }
    }

    private Item addItem(String account, String folder, String name) {
        Item item = new Item(mNextId.getAndIncrement(), account, folder, name);
        mItems.put(item.id, item);
        return item;
    }

    private List<Object> list(String account) {
        List<Object> list = new ArrayList<>();
        for (int id = 1; id < mNextId.get(); id++) {
            Item item = mItems.get(id);
            File file = item == null ? null : file(item);
            if (item != null && item.account.equals(account) && file.exists()) {
                list.add(Map.of("id", item.id, "folder", item.folder, "filename", item.name,
                        "filesize", file.length(), "time", file.lastModified() / 1000));
            }
        }
        return list;
    }

    private File file(Item item) {
        return new File(new File(new File(mData, item.account), item.folder), item.name);
    }

    private Raw download(String account, int id) throws Exception {
        Item item = mItems.get(id);
        if (item == null || !item.account.equals(account) || !file(item).exists()) {
            throw new ApiError(120);
        }
        return new Raw(Files.readAllBytes(file(item).toPath()));
    }

    private String randomToken() {
        byte[] bytes = new byte[16];
        mRandom.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** The account's folder of stored files. */
    public Path home(String account) {
        return new File(mData, account).toPath();
    }

    public int sessionCount() {
        return mSessions.size();
    }

    /** Ends every session, as a NAS restart does. */
    public void dropSessions() {
        mSessions.clear();
    }

    // ---- request parsing ----

    static class Upload {
        final String name;
        final byte[] bytes;

        Upload(String name, byte[] bytes) {
            this.name = name;
            this.bytes = bytes;
        }
    }

    private static Map<String, Object> readParams(HttpExchange exchange) throws IOException {
        Map<String, Object> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            params.putAll(parseForm(query));
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            params.putAll(parseMultipart(body, type.substring(type.indexOf("boundary=") + 9)));
        } else if (body.length > 0) {
            params.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
        }
        return params;
    }

    private static Map<String, Object> parseForm(String form) {
        Map<String, Object> params = new HashMap<>();
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private static Map<String, Object> parseMultipart(byte[] body, String boundary) {
        Map<String, Object> params = new HashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length + 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            String headers = new String(body, partStart, headerEnd - partStart, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headerEnd + 4, next - 2); // CRLF before the delimiter
            String name = headerValue(headers, "name");
            String fileName = headerValue(headers, "filename");
            params.put(name, fileName != null ? new Upload(fileName, content) : new String(content, StandardCharsets.UTF_8));
            start = next;
        }
        return params;
    }

    private static String headerValue(String headers, String key) {
        int at = headers.indexOf("; " + key + "=\"");
        if (at < 0) {
            return null;
        }
        int from = at + key.length() + 4;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** The little JSON the API needs: objects, arrays, strings, numbers, booleans and null. */
    static class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object read(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.space();
            if (json.i != text.length()) {
                throw new IllegalArgumentException("Trailing text in JSON");
            }
            return value;
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private Object value() {
            space();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                space();
                if (s.charAt(i) == '}') {
                    i++;
                    return map;
                }
                do {
                    space();
                    String key = (String) value();
                    space();
                    i++; // ':'
                    map.put(key, value());
                    space();
                } while (s.charAt(i++) == ',');
                return map;
            } else if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                space();
                if (s.charAt(i) == ']') {
                    i++;
                    return list;
                }
                do {
                    list.add(value());
                    space();
                } while (s.charAt(i++) == ',');
                return list;
            } else if (c == '"') {
                StringBuilder sb = new StringBuilder();
                i++;
                while (s.charAt(i) != '"') {
                    char ch = s.charAt(i++);
                    if (ch == '\\') {
                        char e = s.charAt(i++);
                        switch (e) {
                            case 'n': sb.append('\n'); break;
                            case 't': sb.append('\t'); break;
                            case 'r': sb.append('\r'); break;
                            case 'b': sb.append('\b'); break;
                            case 'f': sb.append('\f'); break;
                            case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                            default: sb.append(e);
                        }
                    } else {
                        sb.append(ch);
                    }
                }
                i++;
                return sb.toString();
            }
            int start = i;
            while (i < s.length() && "{}[],: \t\r\n".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            String word = s.substring(start, i);
            switch (word) {
                case "true": return true;
                case "false": return false;
                case "null": return null;
                default: return word.contains(".") ? (Object) Double.parseDouble(word) : (Object) Long.parseLong(word);
            }
        }

        static String write(Object value) {
            StringBuilder sb = new StringBuilder();
            write(value, sb);
            return sb.toString();
        }

        private static void write(Object value, StringBuilder sb) {
            if (value instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    sb.append(first ? "" : ",");
                    first = false;
                    write(String.valueOf(entry.getKey()), sb);
                    sb.append(':');
                    write(entry.getValue(), sb);
                }
                sb.append('}');
            } else if (value instanceof List) {
                sb.append('[');
                boolean first = true;
                for (Object item : (List<?>) value) {
                    sb.append(first ? "" : ",");
                    first = false;
                    write(item, sb);
                }
                sb.append(']');
            } else if (value instanceof String) {
                sb.append('"');
                for (char c : ((String) value).toCharArray()) {
                    if (c == '"' || c == '\\') {
                        sb.append('\\').append(c);
                    } else if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                }
                sb.append('"');
            } else {
                sb.append(value);
            }
        }
    }
}
