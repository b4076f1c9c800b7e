/*
 * Stand-in for the CMS server the SDK (com.quasavia.wibeat.sdk.cloud) and the app talk to, which
 * can't be had here. Written from the SDK's own calls: QuasaviaService, CmsClient and the cloud
 * models. It serves https://<host>/api/ from stubs/cms/data.json, which a run can edit or reload,
 * and keeps what it receives so a test can read it back.
 */
package com.quasavia.stubs.cms;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Routes, as the SDK and the app build them:
 * <ul>
 * <li>POST /api/public/token (form grant_type=client_credentials, client_id, client_secret):
 * a bearer token for the client in data.json, else 401. Every other /api/ call below needs a
 * token issued here, else 401.</li>
 * <li>POST /api/mobile-sdk/cookies (JSON): a new cookie id. Calls under
 * /api/mobile-sdk/cookies/{cookieId}/ need a cookie issued here, else 404.</li>
 * <li>GET .../{cookieId}/content (the rules for the cookie's gender and age), POST
 * .../content/view|delivery|usage, POST .../proximity (text/csv or JSON)</li>
 * <li>GET /api/mobile-sdk/categories, /api/mobile-sdk/geo/locations, /api/mobile-sdk/geo/devices</li>
 * <li>Open files (no token, as the floor-image loader, Picasso and the OSM download send none):
 * /api/images/..., /api/media/..., and /osm/{id}.osm at the root and under /api/.</li>
 * </ul>
 */
public class CmsServer {
    public static final String KEY_STORE_PASSWORD = "changeit";
    public static final String DEFAULT_DIRECTORY = "stubs/cms";
    public static final String STATISTIC_VIEW = "view";
    public static final String STATISTIC_DELIVERY = "delivery";
    public static final String STATISTIC_USAGE = "usage";

    private static final String API = "/api/";
    private static final String COOKIES = "mobile-sdk/cookies";
    private static final String JSON = "application/json; charset=utf-8";
    /** A rule from age 0 to at least this age is open to a user of unknown age. */
    private static final int OPEN_MAX_AGE = 120;
    private static final Pattern FILE_NAME = Pattern.compile("[A-Za-z0-9_-][A-Za-z0-9._-]*");
    private static final List<String> EVENTS = Arrays.asList(
            "On Enter to Far", "From Far to Near", "From Near to Immediate",
            "From Far to Exit", "From Near to Far", "From Immediate to Near",
            "Dwell Time in Far", "Dwell Time in Near", "Dwell Time in Immediate");
    private static final Map<String, String> CONTENT_TYPES = new HashMap<>();

    static {
        CONTENT_TYPES.put("png", "image/png");
        CONTENT_TYPES.put("html", "text/html; charset=utf-8");
        CONTENT_TYPES.put("mp4", "video/mp4");
        CONTENT_TYPES.put("osm", "text/xml; charset=utf-8");
    }

    private final File mDirectory;
    private final ObjectMapper mMapper = new ObjectMapper();
    private volatile ObjectNode mData;
    private final Set<String> mTokens = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /** Issued cookie ids, each with its request: the gender and birthdate its rules are picked by. */
    private final Map<String, CookieRequest> mCookies = new ConcurrentHashMap<>();
    private final AtomicInteger mIssuedTokenCount = new AtomicInteger();
    private final List<CookieRequest> mCookieRequests = new CopyOnWriteArrayList<>();
    private final List<Statistic> mStatistics = new CopyOnWriteArrayList<>();
    private final List<ProximityEvent> mProximityEvents = new CopyOnWriteArrayList<>();
    private final List<String> mRequestLog = new CopyOnWriteArrayList<>();
    private volatile boolean mEcho;
    private HttpsServer mServer;
    private ExecutorService mExecutor;

    /** Data from stubs/cms under the working directory, or from the cms.stub.dir property. */
    public CmsServer() throws IOException {
        this(new File(System.getProperty("cms.stub.dir", DEFAULT_DIRECTORY)));
    }

    public CmsServer(File directory) throws IOException {
        mDirectory = directory;
        reload();
    }

    /** Listens on the loopback address only. Port 443 is the one the SDK's URLs use. */
    public synchronized void start(int port) throws IOException {
        if (mServer != null) {
            throw new IllegalStateException("CMS stand-in already started");
        }
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(createSslContext()));
        final AtomicInteger threadCount = new AtomicInteger();
        mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "cms-stand-in-" + threadCount.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        });
        server.setExecutor(mExecutor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                CmsServer.this.handle(exchange);
            }
        });
        server.start();
        mServer = server;
    }

    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
            mExecutor.shutdownNow();
            mExecutor = null;
        }
    }

    public synchronized int getPort() {
        return mServer == null ? -1 : mServer.getAddress().getPort();
    }

    public File getDirectory() {
        return mDirectory;
    }

    /**
     * The live data tree (the content of data.json): edits show in the next answers. Edit it
     * inside synchronized (server.getData()) while requests may be in flight. A rule without a
     * "checksum" gets one computed from its content, so an edited rule reads as changed.
     */
    public ObjectNode getData() {
        return mData;
    }

    /** Reads data.json again, dropping edits made through getData. */
    public void reload() throws IOException {
        JsonNode data = mMapper.readTree(new File(mDirectory, "data.json"));
        if (!(data instanceof ObjectNode)) {
            throw new IOException("data.json is not a JSON object");
        }
        mData = (ObjectNode) data;
    }

    public String getClientId() {
        return mData.path("client").path("id").asText(null);
    }

    public String getClientSecret() {
        return mData.path("client").path("secret").asText(null);
    }

    /** Every token issued so far is refused from now on (401), so the SDK has to get a new one. */
    public void revokeTokens() {
        mTokens.clear();
    }

    /** Every cookie issued so far is unknown from now on (404), so the SDK has to get a new one. */
    public void revokeCookies() {
        mCookies.clear();
    }

    public int getIssuedTokenCount() {
        return mIssuedTokenCount.get();
    }

    /** Bodies of the cookie requests, in the order received. */
    public List<CookieRequest> getCookieRequests() {
        return new ArrayList<>(mCookieRequests);
    }

    /** View, delivery and usage reports, in the order received. */
    public List<Statistic> getStatistics() {
        return new ArrayList<>(mStatistics);
    }

    /** Reports of one kind: STATISTIC_VIEW, STATISTIC_DELIVERY or STATISTIC_USAGE. */
    public List<Statistic> getStatistics(String kind) {
        List<Statistic> result = new ArrayList<>();
        for (Statistic statistic : mStatistics) {
            if (statistic.getKind().equals(kind)) {
                result.add(statistic);
            }
        }
        return result;
    }

    public List<ProximityEvent> getProximityEvents() {
        return new ArrayList<>(mProximityEvents);
    }

    /** One line per answered request: "METHOD path status". */
    public List<String> getRequestLog() {
        return new ArrayList<>(mRequestLog);
    }

    /** Forgets what was received (cookie requests, statistics, proximity events, request log). */
    public void clearReceived() {
        mCookieRequests.clear();
        mStatistics.clear();
        mProximityEvents.clear();
        mRequestLog.clear();
    }

    /** Prints each answered request to standard output. */
    public void setEcho(boolean echo) {
        mEcho = echo;
    }

    /** Runs the stand-in alone: [port, default 443] [data directory, default stubs/cms]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        final CmsServer server = args.length > 1 ? new CmsServer(new File(args[1])) : new CmsServer();
        server.setEcho(true);
        server.start(port);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                server.stop();
            }
        });
        System.out.println("CMS stand-in on https://127.0.0.1:" + server.getPort() + "/api/ (data: "
                + new File(server.getDirectory(), "data.json") + ")");
        Thread.currentThread().join();
    }

    private SSLContext createSslContext() throws IOException {
        try (InputStream input = new FileInputStream(new File(mDirectory, "server.p12"))) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(input, KEY_STORE_PASSWORD.toCharArray());
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, KEY_STORE_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Can't set up TLS from server.p12", e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 500;
        try {
            status = route(exchange);
        } catch (Exception e) {
            try {
                sendError(exchange, 500, "server_error", String.valueOf(e));
            } catch (IOException | RuntimeException ignored) {
                // the answer had already begun
            }
        } finally {
            exchange.close();
        }
        String line = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath() + " " + status;
        mRequestLog.add(line);
        if (mEcho) {
            System.out.println(line);
        }
    }

    private int route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        List<String> segments = decodeSegments(path);
        if (segments == null) {
            return sendError(exchange, 400, "invalid_request", "Bad path");
        }
        // Open files: the OSM plan at the root (as the app builds its URL) and under /api/
        if (segments.size() == 2 && segments.get(0).equals("osm")) {
            return sendOsm(exchange, segments.get(1));
        }
        if (!path.startsWith(API)) {
            return sendError(exchange, 404, "not_found", "No such resource");
        }
        segments = segments.subList(1, segments.size());
        if (segments.size() == 2 && segments.get(0).equals("osm")) {
            return sendOsm(exchange, segments.get(1));
        }
        if (!segments.isEmpty() && (segments.get(0).equals("images") || segments.get(0).equals("media"))) {
            if (!isMethod(exchange, "GET")) {
                return sendMethodNotAllowed(exchange, "GET");
            }
            return sendFile(exchange, segments);
        }
        String relative = String.join("/", segments);
        if (relative.equals("public/token")) {
            if (!isMethod(exchange, "POST")) {
                return sendMethodNotAllowed(exchange, "POST");
            }
            return issueToken(exchange);
        }
        if (!isAuthorized(exchange)) {
            return sendError(exchange, 401, "invalid_token", "Missing, unknown or revoked bearer token");
        }
        switch (relative) {
            case COOKIES:
                if (!isMethod(exchange, "POST")) {
                    return sendMethodNotAllowed(exchange, "POST");
                }
                return issueCookie(exchange);
            case "mobile-sdk/categories":
                return sendDataArray(exchange, snapshot().path("categories"));
            case "mobile-sdk/geo/locations":
                if (!isMethod(exchange, "GET")) {
                    return sendMethodNotAllowed(exchange, "GET");
                }
                JsonNode venue = snapshot().path("venue");
                return sendJson(exchange, 200, venue.isObject() ? venue : mMapper.createObjectNode());
            case "mobile-sdk/geo/devices":
                return sendDataArray(exchange, snapshot().path("devices"));
            default:
                break;
        }
        if (relative.startsWith(COOKIES + "/") && segments.size() >= 4) {
            return routeCookie(exchange, segments.get(2), String.join("/", segments.subList(3, segments.size())));
        }
        return sendError(exchange, 404, "not_found", "No such resource");
    }

    private int routeCookie(HttpExchange exchange, String cookieId, String rest) throws IOException {
        CookieRequest cookie = mCookies.get(cookieId);
        if (cookie == null) {
            return sendError(exchange, 404, "unknown_cookie", "Cookie " + cookieId + " is not known");
        }
        switch (rest) {
            case "content":
                if (!isMethod(exchange, "GET")) {
                    return sendMethodNotAllowed(exchange, "GET");
                }
                return sendContents(exchange, cookie);
            case "content/view":
                return receiveStatistic(exchange, cookie, STATISTIC_VIEW);
            case "content/delivery":
                return receiveStatistic(exchange, cookie, STATISTIC_DELIVERY);
            case "content/usage":
                return receiveStatistic(exchange, cookie, STATISTIC_USAGE);
            case "proximity":
                if (!isMethod(exchange, "POST")) {
                    return sendMethodNotAllowed(exchange, "POST");
                }
                return receiveProximity(exchange, cookieId);
            default:
                return sendError(exchange, 404, "not_found", "No such resource");
        }
    }

    private int issueToken(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(new String(readBody(exchange), StandardCharsets.UTF_8));
        if (!"client_credentials".equals(form.get("grant_type"))) {
            return sendError(exchange, 400, "unsupported_grant_type", "Only client_credentials is supported");
        }
        String clientId = getClientId();
        String clientSecret = getClientSecret();
        if (clientId == null || !clientId.equals(form.get("client_id"))
                || clientSecret == null || !clientSecret.equals(form.get("client_secret"))) {
            return sendError(exchange, 401, "invalid_client", "Unknown client id or wrong secret");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        mTokens.add(token);
        mIssuedTokenCount.incrementAndGet();
        ObjectNode answer = mMapper.createObjectNode();
        answer.put("access_token", token);
        answer.put("token_type", "bearer");
        answer.put("expires_in", 3600);
        answer.put("scope", "mobile-sdk");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        return sendJson(exchange, 200, answer);
    }

    private int issueCookie(HttpExchange exchange) throws IOException {
        JsonNode body = readJson(exchange);
        if (body == null || !body.isObject()) {
            return sendError(exchange, 400, "invalid_request", "Body must be a JSON object");
        }
        String cookieId = UUID.randomUUID().toString();
        CookieRequest request = new CookieRequest(cookieId, body);
        mCookies.put(cookieId, request);
        mCookieRequests.add(request);
        ObjectNode answer = mMapper.createObjectNode();
        answer.put("cookieId", cookieId);
        return sendJson(exchange, 200, answer);
    }

    /**
     * The contents settings and the rules for the cookie's user (see isForUser). A rule this cookie
     * reported as used is sent with "used": true.
     */
    private int sendContents(HttpExchange exchange, CookieRequest cookie) throws IOException {
        ObjectNode data = snapshot();
        ObjectNode answer = mMapper.createObjectNode();
        if (data.path("contents").isObject()) {
            answer.setAll((ObjectNode) data.get("contents"));
        }
        ArrayNode rules = answer.putArray("rules");
        for (JsonNode node : data.path("rules")) {
            if (!node.isObject()) {
                continue;
            }
            ObjectNode rule = (ObjectNode) node;
            if (!isForUser(rule, cookie)) {
                continue;
            }
            if (cookie.mUsedRules.contains(rule.path("rule").asInt())) {
                rule.put("used", true);
            }
            if (!rule.has("checksum")) {
                rule.put("checksum", md5(mMapper.writeValueAsBytes(rule)));
            }
            rules.add(rule);
        }
        return sendJson(exchange, 200, answer);
    }

    /**
     * Whether the rule's "gender" (Male, Female or Any) and age range ("minAge".."maxAge", missing
     * keys as CMSRule reads them) take in the user of the cookie, whose age is that of its
     * "birthdate" (yyyy-MM-dd) today. The SDK leaves out an unknown birthdate, and the gender when
     * it is Any: such a cookie gets only the rules for any gender, and for any age (0 to at least
     * OPEN_MAX_AGE).
     */
    private static boolean isForUser(JsonNode rule, CookieRequest cookie) {
        String gender = rule.path("gender").asText("Any");
        if (!gender.equals("Any") && !gender.equals(cookie.getGender())) {
            return false;
        }
        int minAge = rule.path("minAge").asInt(0);
        int maxAge = rule.path("maxAge").asInt(Integer.MAX_VALUE);
        if (cookie.getBirthdate() == null) {
            return minAge <= 0 && maxAge >= OPEN_MAX_AGE;
        }
        int age = Period.between(LocalDate.parse(cookie.getBirthdate()), LocalDate.now()).getYears();
        return minAge <= age && age <= maxAge;
    }

    /** Body {"rules":[ids],"channel":"notification"|"offer-list"|null}. */
    private int receiveStatistic(HttpExchange exchange, CookieRequest cookie, String kind) throws IOException {
        if (!isMethod(exchange, "POST")) {
            return sendMethodNotAllowed(exchange, "POST");
        }
        JsonNode body = readJson(exchange);
        if (body == null || !body.path("rules").isArray()) {
            return sendError(exchange, 400, "invalid_request", "Body must be {\"rules\":[...],\"channel\":...}");
        }
        JsonNode rulesNode = body.get("rules");
        int[] rules = new int[rulesNode.size()];
        for (int i = 0; i < rules.length; i++) {
            if (!rulesNode.get(i).canConvertToInt()) {
                return sendError(exchange, 400, "invalid_request", "Rule ids must be integers");
            }
            rules[i] = rulesNode.get(i).intValue();
        }
        JsonNode channel = body.path("channel");
        mStatistics.add(new Statistic(kind, cookie.getCookieId(), rules, channel.isTextual() ? channel.textValue() : null));
        if (STATISTIC_USAGE.equals(kind)) {
            for (int rule : rules) {
                cookie.mUsedRules.add(rule);
            }
        }
        return sendJson(exchange, 200, mMapper.createObjectNode());
    }

    /**
     * Either the CSV the SDK builds from its stored events (header "mac","wi_beat_id","event",
     * "timestamp"), or the JSON of ProximityAnalytics ({"events":[...]}).
     */
    private int receiveProximity(HttpExchange exchange, String cookieId) throws IOException {
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
        byte[] body = readBody(exchange);
        List<ProximityEvent> events = new ArrayList<>();
        try {
            if (contentType.startsWith("text/csv")) {
                String[] lines = new String(body, StandardCharsets.UTF_8).split("\r?\n");
                if (!Arrays.asList("mac", "wi_beat_id", "event", "timestamp").equals(parseCsvLine(lines[0]))) {
                    return sendError(exchange, 400, "invalid_request", "Unexpected CSV header: " + lines[0]);
                }
                for (int i = 1; i < lines.length; i++) {
                    if (lines[i].isEmpty()) {
                        continue;
                    }
                    List<String> fields = parseCsvLine(lines[i]);
                    if (fields.size() != 4) {
                        return sendError(exchange, 400, "invalid_request", "Bad CSV row: " + lines[i]);
                    }
                    events.add(new ProximityEvent(cookieId, "csv", fields.get(0), Integer.parseInt(fields.get(1)),
                            fields.get(2), Long.parseLong(fields.get(3))));
                }
            } else if (contentType.startsWith("application/json")) {
                JsonNode json = mMapper.readTree(body);
                if (json == null || !json.path("events").isArray()) {
                    return sendError(exchange, 400, "invalid_request", "Body must be {\"events\":[...]}");
                }
                for (JsonNode event : json.get("events")) {
                    events.add(new ProximityEvent(cookieId, "json", event.path("mac").asText(null),
                            event.path("wi_beat_id").asInt(), event.path("event").asText(null),
                            event.path("timestamp").asLong()));
                }
            } else {
                return sendError(exchange, 415, "unsupported_media_type", "Expected text/csv or application/json");
            }
        } catch (NumberFormatException | IOException e) {
            return sendError(exchange, 400, "invalid_request", String.valueOf(e.getMessage()));
        }
        for (ProximityEvent event : events) {
            if (!EVENTS.contains(event.getEvent())) {
                return sendError(exchange, 400, "invalid_request", "Unknown event: " + event.getEvent());
            }
        }
        mProximityEvents.addAll(events);
        return sendJson(exchange, 200, mMapper.createObjectNode());
    }

    private int sendDataArray(HttpExchange exchange, JsonNode array) throws IOException {
        if (!isMethod(exchange, "GET")) {
            return sendMethodNotAllowed(exchange, "GET");
        }
        return sendJson(exchange, 200, array.isArray() ? array : mMapper.createArrayNode());
    }

    private int sendOsm(HttpExchange exchange, String fileName) throws IOException {
        if (!isMethod(exchange, "GET")) {
            return sendMethodNotAllowed(exchange, "GET");
        }
        if (!fileName.endsWith(".osm")) {
            return sendError(exchange, 404, "not_found", "No such plan");
        }
        return sendFile(exchange, Arrays.asList("osm", fileName));
    }

    /** A file under the data directory, e.g. images/large/floor-0.png. */
    private int sendFile(HttpExchange exchange, List<String> segments) throws IOException {
        File file = mDirectory;
        for (String segment : segments) {
            if (!FILE_NAME.matcher(segment).matches()) {
                return sendError(exchange, 404, "not_found", "No such file");
            }
            file = new File(file, segment);
        }
        if (!file.isFile()) {
            return sendError(exchange, 404, "not_found", "No such file");
        }
        String name = file.getName();
        String type = CONTENT_TYPES.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        return send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
    }

    private boolean isAuthorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") && mTokens.contains(header.substring(7).trim());
    }

    private boolean isMethod(HttpExchange exchange, String method) {
        return method.equals(exchange.getRequestMethod());
    }

    private ObjectNode snapshot() {
        ObjectNode data = mData;
        synchronized (data) {
            return data.deepCopy();
        }
    }

    private JsonNode readJson(HttpExchange exchange) throws IOException {
        byte[] body = readBody(exchange);
        try {
            return body.length == 0 ? null : mMapper.readTree(body);
        } catch (IOException e) {
            return null;
        }
    }

    private int sendMethodNotAllowed(HttpExchange exchange, String allowed) throws IOException {
        exchange.getResponseHeaders().set("Allow", allowed);
        return sendError(exchange, 405, "method_not_allowed", "Use " + allowed);
    }

    /** Errors have the shape of the SDK's APIError. */
    private int sendError(HttpExchange exchange, int status, String error, String description) throws IOException {
        ObjectNode body = mMapper.createObjectNode();
        body.put("code", status);
        body.put("error", error);
        body.put("error_description", description);
        body.put("message", description);
        return sendJson(exchange, status, body);
    }

    private int sendJson(HttpExchange exchange, int status, JsonNode body) throws IOException {
        return send(exchange, status, JSON, mMapper.writeValueAsBytes(body));
    }

    private int send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        }
        return status;
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream input = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
        }
        return output.toByteArray();
    }

    private static Map<String, String> parseForm(String body) throws UnsupportedEncodingException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            form.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return form;
    }

    /** Fields of one CSV line, with "..." quoting and "" for a quote inside. */
    private static List<String> parseCsvLine(String line) {
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted) {
                if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    field.append('"');
                    i++;
                } else if (c == '"') {
                    quoted = false;
                } else {
                    field.append(c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        fields.add(field.toString());
        return fields;
    }

    /** Decoded path segments without empty ones; null when a segment can't be decoded. */
    private static List<String> decodeSegments(String rawPath) {
        List<String> segments = new ArrayList<>();
        for (String segment : rawPath.split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            try {
                segments.add(URLDecoder.decode(segment.replace("+", "%2B"), "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                return null;
            }
        }
        return segments;
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * One POST mobile-sdk/cookies as received, with the cookie id it was given and the ids of the
     * rules that cookie has reported as used.
     */
    public static class CookieRequest {
        private final String mCookieId;
        private final JsonNode mBody;
        private final Set<Integer> mUsedRules = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());

        CookieRequest(String cookieId, JsonNode body) {
            mCookieId = cookieId;
            mBody = body;
        }

        public String getCookieId() {
            return mCookieId;
        }

        /** The whole JSON body (advertisingId, thirdPartyId, segments, os_version, ...). */
        public JsonNode getBody() {
            return mBody;
        }

        /** Null when the SDK left it out. */
        public String getBirthdate() {
            return mBody.path("birthdate").asText(null);
        }

        /** Null when the SDK left it out. */
        public String getGender() {
            return mBody.path("gender").asText(null);
        }

        public List<String> getSegments() {
            List<String> segments = new ArrayList<>();
            for (JsonNode segment : mBody.path("segments")) {
                segments.add(segment.asText());
            }
            return segments;
        }

        public String getAppVersion() {
            return mBody.path("app_version").asText(null);
        }

        @Override
        public String toString() {
            return "CookieRequest{" + mCookieId + ", " + mBody + '}';
        }
    }

    /** One view, delivery or usage report. */
    public static class Statistic {
        private final String mKind;
        private final String mCookieId;
        private final int[] mRules;
        private final String mChannel;

        Statistic(String kind, String cookieId, int[] rules, String channel) {
            mKind = kind;
            mCookieId = cookieId;
            mRules = rules;
            mChannel = channel;
        }

        /** STATISTIC_VIEW, STATISTIC_DELIVERY or STATISTIC_USAGE. */
        public String getKind() {
            return mKind;
        }

        public String getCookieId() {
            return mCookieId;
        }

        public int[] getRules() {
            return mRules.clone();
        }

        /** "notification", "offer-list", or null when the SDK sent null. */
        public String getChannel() {
            return mChannel;
        }

        @Override
        public String toString() {
            return "Statistic{" + mKind + ", " + mCookieId + ", " + Arrays.toString(mRules) + ", " + mChannel + '}';
        }
    }

    /** One proximity event, from the CSV or the JSON form. */
    public static class ProximityEvent {
        private final String mCookieId;
        private final String mFormat;
        private final String mMac;
        private final int mWiBeatId;
        private final String mEvent;
        private final long mTimestamp;

        ProximityEvent(String cookieId, String format, String mac, int wiBeatId, String event, long timestamp) {
            mCookieId = cookieId;
            mFormat = format;
            mMac = mac;
            mWiBeatId = wiBeatId;
            mEvent = event;
            mTimestamp = timestamp;
        }

        public String getCookieId() {
            return mCookieId;
        }

        /** "csv" or "json". */
        public String getFormat() {
            return mFormat;
        }

        public String getMac() {
            return mMac;
        }

        public int getWiBeatId() {
            return mWiBeatId;
        }

        /** The event label, e.g. "From Far to Near". */
        public String getEvent() {
            return mEvent;
        }

        public long getTimestamp() {
            return mTimestamp;
        }

        @Override
        public String toString() {
            return "ProximityEvent{" + mMac + ", " + mWiBeatId + ", " + mEvent + ", " + mTimestamp + ", " + mFormat + '}';
        }
    }
}
