/*
 * Stand-in server (stubs/server), part 1 of 3. It stands in for the app's servers, which can't be had
 * here: ВК (clinic.scanner.example, Server.CLINIC, with the update feed), Ординаторская
 * (admin.scanner.example, Server.ORD), the staff API (staff-api.example), and the operating-day hosts
 * portal.example and clinic.example. One https listener (port 443, self-signed certificate made by
 * keytool at start) routes by the Host header. State lives in memory; what the app never mints itself
 * comes from the seed file (stubs/server/seed.json) and the admin calls under /stub-admin/ (README).
 * This part: transport, device pairing and sign-in, tickets, admin calls, staff API, update feed,
 * the web sections' session contract. Part 2 (Clinic.java): the clinical data.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    static final String CLINIC = "clinic.scanner.example", ORD = "admin.scanner.example", STAFF = "staff-api.example";
    static final ZoneId MSK = ZoneId.of("Europe/Moscow");
    static final SecureRandom RANDOM = new SecureRandom();

    /** An error reply: status, slug and optional extra fields. */
    static final class Fail extends RuntimeException {
        final int status;
        final Map<String, Object> body = new LinkedHashMap<>();
        Fail(int status, String slug) { super(slug, null, false, false); this.status = status; if (slug != null) body.put("error", slug); }
        Fail with(String k, Object v) { body.put(k, v); return this; }
    }

    /** One request as the handlers see it. */
    static final class Req {
        String host, method, path, query, cookie, auth, contentType;
        byte[] body;
        Map<String, Object> json() {
            try { return Json.object(new String(body, StandardCharsets.UTF_8)); } catch (RuntimeException e) { throw new Fail(400, "bad_request"); }
        }
        String param(String name) {
            if (query == null) return null;
            for (String kv : query.split("&")) {
                int eq = kv.indexOf('=');
                if ((eq < 0 ? kv : kv.substring(0, eq)).equals(name)) return eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8);
            }
            return null;
        }
        String cookie(String name) {
            if (cookie != null) for (String c : cookie.split(";\\s*")) if (c.startsWith(name + "=")) return c.substring(name.length() + 1);
            return null;
        }
    }

    /** A reply: JSON map, raw bytes or nothing (204). */
    static final class Reply {
        int status = 200;
        byte[] body = new byte[0];
        String type = "application/json";
        final Map<String, String> headers = new LinkedHashMap<>();
        static Reply json(int status, Object o) { Reply r = new Reply(); r.status = status; r.body = Json.write(o).getBytes(StandardCharsets.UTF_8); return r; }
        static Reply bytes(byte[] b, String type) { Reply r = new Reply(); r.body = b; r.type = type; return r; }
        static Reply empty(int status) { Reply r = new Reply(); r.status = status; return r; }
        static Reply html(String h) { return bytes(h.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8"); }
        static Reply redirect(String to) { Reply r = empty(302); r.headers.put("Location", to); return r; }
    }

    /** Who made a call: a paired device's owner or a staff account. */
    record Who(String name, String role, List<Object> allowed, String deviceId) {
        boolean may(String right) { return allowed == null || allowed.contains(right); }
    }

    static final class Code { String role, name, user; boolean web, used; long exp; }
    static final class Device { String id, label, role, name, user, added; PublicKey key; boolean revoked, web; int failed; long lockedUntil; }
    static final class Tok { String device, purpose; long exp; byte[] bytes; Tok(String d, String p, long e, byte[] b) { device = d; purpose = p; exp = e; bytes = b; } }

    /** One server's devices and credentials (ВК and Ординаторская keep theirs apart). */
    static final class Realm {
        final String host, session;
        final Map<String, Code> codes = new HashMap<>();
        final Map<String, Device> devices = new LinkedHashMap<>();
        final Map<String, Tok> challenges = new HashMap<>(), tokens = new HashMap<>(), tickets = new HashMap<>(), sessions = new HashMap<>();
        Realm(String host, String session) { this.host = host; this.session = session; }

        Device device(String id) {
            Device d = id == null ? null : devices.get(id);
            if (d == null) throw new Fail(401, "device_unknown");
            if (d.revoked) throw new Fail(403, "device_revoked");
            return d;
        }

        Who bearer(Req r) {
            Tok t = r.auth != null && r.auth.startsWith("Bearer ") ? tokens.get(r.auth.substring(7)) : null;
            if (t == null || now() > t.exp) throw new Fail(401, "token_invalid");
            Device d = device(t.device);
            return new Who(d.name, d.role, null, d.id);
        }

        void forget(Device d) {
            d.revoked = true;
            for (Map<String, Tok> m : List.of(tokens, tickets, sessions, challenges)) m.values().removeIf(t -> t.device.equals(d.id));
        }

        Reply handle(Req r) {
            if (!r.path.matches("/api/v1/(devices/pair|auth/challenge|auth/token|web/challenge|web/session|devices/self/forget|chief-session)")) return null;
            Map<String, Object> b = r.body.length == 0 ? Map.of() : r.json();
            switch (r.path) {
                case "/api/v1/devices/pair": {
                    Code c = codes.get(str(b, "pairing_code"));
                    if (c == null) throw new Fail(400, "pairing_code_invalid");
                    if (c.used) throw new Fail(409, "pairing_code_used");
                    if (now() > c.exp) throw new Fail(410, "pairing_code_expired");
                    PublicKey key = key(str(b, "public_key"), true);
                    if (devices.values().stream().filter(d -> !d.revoked && d.user.equals(c.user)).count() >= 3) throw new Fail(409, "device_limit");
                    c.used = true;
                    Device d = new Device();
                    d.id = token(12); d.key = key; d.label = str(b, "device_label"); d.role = c.role; d.name = c.name; d.user = c.user; d.web = c.web; d.added = stamp();
                    devices.put(d.id, d);
                    return Reply.json(201, Map.of("device_id", d.id));
                }
                case "/api/v1/auth/challenge": case "/api/v1/web/challenge": {
                    Device d = device(str(b, "device_id"));
                    if (d.lockedUntil > now()) throw new Fail(423, "locked");
                    boolean web = r.path.contains("/web/");
                    if (web && !d.web) throw new Fail(403, "web_login_not_enabled");
                    byte[] ch = new byte[32];
                    RANDOM.nextBytes(ch);
                    String text = Base64.getEncoder().encodeToString(ch);
                    challenges.put(text, new Tok(d.id, web ? "web" : "auth", now() + 120_000, ch));
                    return Reply.json(200, Map.of("challenge", text));
                }
                case "/api/v1/auth/token": case "/api/v1/web/session": {
                    Device d = device(str(b, "device_id"));
                    if (d.lockedUntil > now()) throw new Fail(423, "locked");
                    boolean web = r.path.contains("/web/");
                    if (web && !d.web) throw new Fail(403, "web_login_not_enabled");
                    Tok c = challenges.remove(str(b, "challenge"));
                    if (c == null || !c.device.equals(d.id) || !c.purpose.equals(web ? "web" : "auth") || now() > c.exp) throw new Fail(401, "challenge_expired");
                    byte[] signed = web ? concat("MirVracha owner web v1\u0000".getBytes(StandardCharsets.UTF_8), c.bytes) : c.bytes;
                    if (!verify(d.key, signed, str(b, "signature"))) {
                        if (++d.failed >= 5) { d.failed = 0; d.lockedUntil = now() + 30 * 60_000; }
                        throw new Fail(401, "signature_bad");
                    }
                    d.failed = 0;
                    if (web) return Reply.json(200, Map.of("device_ticket", ticket(d.id)));
                    String t = token(32);
                    tokens.put(t, new Tok(d.id, "auth", now() + 300_000, null));
                    return Reply.json(200, Map.of("access_token", t, "expires_in", 300));
                }
                case "/api/v1/devices/self/forget": {
                    forget(device(bearer(r).deviceId()));
                    return Reply.empty(204);
                }
                case "/api/v1/chief-session": {
                    Who w = bearer(r);
                    if (!"chief".equals(w.role())) throw new Fail(403, "chief_only");
                    return Reply.json(200, Map.of("device_ticket", ticket(w.deviceId())));
                }
                default: return null;
            }
        }

        String ticket(String device) {
            String t = token(32);
            tickets.put(t, new Tok(device, "ticket", now() + 60_000, null));
            return t;
        }

        /** The web sections' contract: mir_device ticket → session cookie; /login without one. */
        Reply web(Req r) {
            String sid = r.cookie(session);
            Tok s = sid == null ? null : sessions.get(sid);
            Reply set = null;
            String ticket = r.cookie("mir_device");
            Tok t = ticket == null ? null : tickets.remove(ticket);
            if ((s == null || now() > s.exp) && t != null && now() <= t.exp) {
                sid = token(24);
                s = new Tok(t.device, "web", now() + 30 * 60_000, null);
                sessions.put(sid, s);
                set = new Reply();
                set.headers.put("Set-Cookie", session + "=" + sid + "; Path=/; HttpOnly; Secure; SameSite=Strict");
            }
            boolean live = s != null && now() <= s.exp && !devices.get(s.device).revoked;
            Reply out;
            if (r.path.equals("/mir-vracha/device-status")) out = Reply.empty(live ? 204 : 401);
            else if (r.path.equals("/login")) out = Reply.html("<html><body><h1>Вход</h1><p>" + host + "</p></body></html>");
            else if (r.path.equals("/logout")) { if (sid != null) sessions.remove(sid); out = Reply.redirect("/login"); }
            else if (!live) out = Reply.redirect("/login");
            else out = host.equals(ORD) ? state.ordPage(r, devices.get(s.device)) : state.clinicPage(r, devices.get(s.device));
            if (set != null) out.headers.putAll(set.headers);
            return out;
        }
    }

    static final Realm clinic = new Realm(CLINIC, "__Host-clinic"), ord = new Realm(ORD, "gcs_session");
    static final Clinic state = new Clinic();

    // ---- staff API (https://staff-api.example/api/v1/staff/...) ----

    static final Map<String, Map<String, Object>> accounts = new LinkedHashMap<>();
    static final Map<String, Tok> staffTokens = new HashMap<>(), staffChecks = new HashMap<>();
    static final Map<String, Device> phones = new LinkedHashMap<>();

    static Who staff(Req r) {
        Tok t = r.auth != null && r.auth.startsWith("Bearer ") ? staffTokens.get(r.auth.substring(7)) : null;
        if (t == null || now() > t.exp) throw new Fail(401, "token_invalid");
        Map<String, Object> a = accounts.get(t.device);
        return new Who((String) a.get("login"), (String) a.get("role"), list(a, "allowed"), null);
    }

    static Map<String, Object> session(Map<String, Object> a) {
        String t = token(32);
        staffTokens.put(t, new Tok((String) a.get("login"), "staff", now() + 8 * 3600_000L, null));
        Map<String, Object> out = profile(a);
        out.put("token", t);
        return out;
    }

    static Map<String, Object> profile(Map<String, Object> a) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String k : List.of("login", "role", "name", "allowed", "permissions_revision", "scope_revision")) out.put(k, a.get(k));
        return out;
    }

    static Reply staffApi(Req r) {
        String p = r.path.substring("/api/v1/staff/".length());
        Map<String, Object> b = r.body.length == 0 ? Map.of() : r.json();
        switch (p) {
            case "password": {
                Map<String, Object> a = accounts.get(str(b, "login").trim().toLowerCase());
                if (a == null || !a.get("role").equals(str(b, "role"))) throw new Fail(401, "login_denied");
                if ((Long) a.get("_locked") > now()) throw new Fail(423, "locked");
                if (!a.get("password").equals(str(b, "password"))) {
                    a.put("_failed", (Long) a.get("_failed") + 1);
                    if ((Long) a.get("_failed") >= 5) { a.put("_failed", 0L); a.put("_locked", now() + 30 * 60_000); }
                    throw new Fail(401, "login_denied");
                }
                a.put("_failed", 0L);
                return Reply.json(200, session(a));
            }
            case "challenge": {
                Device d = phone(str(b, "phone_id"));
                byte[] ch = new byte[32];
                RANDOM.nextBytes(ch);
                String text = Base64.getEncoder().encodeToString(ch);
                staffChecks.put(text, new Tok(d.id, "staff", now() + 120_000, ch));
                return Reply.json(200, Map.of("check", text));
            }
            case "signature": {
                Device d = phone(str(b, "phone_id"));
                Tok c = staffChecks.remove(str(b, "check"));
                if (c == null || !c.device.equals(d.id) || now() > c.exp) throw new Fail(401, "challenge_expired");
                Map<String, Object> a = accounts.get(d.name);
                if (!a.get("role").equals(str(b, "role"))) throw new Fail(401, "login_denied");
                if (!verify(d.key, c.bytes, str(b, "signature"))) throw new Fail(401, "signature_bad");
                return Reply.json(200, session(a));
            }
            case "logout": { staff(r); staffTokens.remove(r.auth.substring(7)); return Reply.json(200, Map.of()); }
        }
        Who w = staff(r);
        switch (p) {
            case "profile": return Reply.json(200, profile(accounts.get(w.name())));
            case "phone": {
                Device d = new Device();
                d.id = token(12); d.key = key(str(b, "public_key"), false); d.name = w.name(); d.added = stamp();
                phones.put(d.id, d);
                return Reply.json(201, Map.of("phone_id", d.id));
            }
            case "devices": {
                List<Object> out = new ArrayList<>();
                for (Device d : phones.values()) if (!d.revoked && d.name.equals(w.name())) out.add(Map.of("id", d.id, "added", d.added));
                return Reply.json(200, Map.of("devices", out));
            }
            case "devices/revoke": {
                Device d = phones.get(str(b, "device_id"));
                if (d == null || d.revoked || !d.name.equals(w.name())) throw new Fail(404, "not_found");
                d.revoked = true;
                return Reply.json(200, Map.of());
            }
            case "patients/assignments": return Reply.json(200, Map.of("doctors", state.assignments(str(b, "patient_id"))));
            case "operations/cancel": {
                if (!w.may("plan_cancel")) throw new Fail(403, "forbidden_role");
                if (!"yes".equals(b.get("confirmed")) || str(b, "reason").isBlank()) throw new Fail(400, "bad_request");
                state.cancel(str(b, "operation_id"), str(b, "reason").trim(), w);
                return Reply.json(200, Map.of());
            }
            default: throw new Fail(404, "not_found");
        }
    }

    static Device phone(String id) {
        Device d = id == null ? null : phones.get(id);
        if (d == null) throw new Fail(401, "device_unknown");
        if (d.revoked) throw new Fail(403, "device_revoked");
        return d;
    }

    /** The staff web workspace: the bearer token becomes the mir_staff_work cookie. */
    static Reply staffWork(Req r) {
        String c = r.cookie("mir_staff_work");
        Who w;
        Reply set = new Reply();
        if (r.path.equals("/staff/work/mobile/enter")) {
            w = staff(r);
            c = r.auth.substring(7);
            set.headers.put("Set-Cookie", "mir_staff_work=" + c + "; Path=/staff/work/mobile; Secure; HttpOnly; SameSite=Strict");
        } else {
            r.auth = "Bearer " + c;
            w = staff(r);
        }
        Reply out = state.staffWork(r.path, w);
        out.headers.putAll(set.headers);
        return out;
    }

    // ---- update feed (https://clinic.scanner.example/downloads/mir-vracha/...) ----

    static Map<String, Object> release;
    static final Map<String, Long> down = new java.util.concurrent.ConcurrentHashMap<>();
    static byte[] apk;

    static Reply update(Req r) {
        if (release == null) throw new Fail(404, "not_found");
        if (r.path.equals("/downloads/mir-vracha/latest.json")) return Reply.json(200, release);
        if (r.path.equals(release.get("download"))) return Reply.bytes(apk, "application/vnd.android.package-archive");
        throw new Fail(404, "not_found");
    }

    // ---- admin calls (/stub-admin/... on any of the hosts) ----

    static Reply admin(Req r) {
        switch (r.path) {
            case "/stub-admin/pairing-code": {
                Realm realm = r.host.equals(ORD) ? ord : clinic;
                Map<String, Object> b = r.body.length == 0 ? Map.of() : r.json();
                Code c = new Code();
                c.role = (String) b.getOrDefault("role", "chief");
                c.name = (String) b.getOrDefault("name", "Врач");
                c.user = (String) b.getOrDefault("user", token(8));
                c.web = Boolean.TRUE.equals(b.get("web_login"));
                c.exp = now() + ((Number) b.getOrDefault("expires_in", 300L)).longValue() * 1000;
                String code = token(24);
                realm.codes.put(code, c);
                return Reply.json(200, Map.of("code", code, "qr", "VK1|PAIR|" + realm.host + "|" + code));
            }
            case "/stub-admin/attach-ticket": {
                Map<String, Object> b = r.body.length == 0 ? Map.of() : r.json();
                String t = state.ticket((String) b.get("patient_id"), ((Number) b.getOrDefault("expires_in", 600L)).longValue());
                return Reply.json(200, Map.of("ticket", t, "qr", "VK1|ATTACH|" + CLINIC + "|" + t));
            }
            case "/stub-admin/seed": return Reply.json(200, seed(r.json()));
            case "/stub-admin/outage": {
                // The host drops its connections unanswered for this many seconds, as in a real outage; 0 ends it.
                Map<String, Object> b = r.json();
                down.put(str(b, "host"), now() + ((Number) b.getOrDefault("seconds", 60L)).longValue() * 1000);
                return Reply.json(200, Map.of("host", b.get("host")));
            }
            case "/stub-admin/files": return Reply.json(200, state.files(r.param("patient_id"), r.param("attach_id")));
            case "/stub-admin/release": {
                int code = Integer.parseInt(r.param("code"));
                apk = r.body;
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("package", r.param("package") == null ? "ru.nornetia.mirvracha.secure" : r.param("package"));
                m.put("version", r.param("version"));
                m.put("version_code", code);
                m.put("size", apk.length);
                m.put("sha256", r.param("sha256") == null ? sha256(apk) : r.param("sha256"));
                m.put("download", "/downloads/mir-vracha/" + code + ".apk");
                m.put("notes", r.param("notes") == null ? "" : r.param("notes"));
                release = m;
                return Reply.json(200, m);
            }
            default: throw new Fail(404, "not_found");
        }
    }

    /** Adds patients, operations, calendar events and staff accounts; returns the ids it made. */
    static Map<String, Object> seed(Map<String, Object> s) {
        for (Object o : list(s, "accounts")) {
            @SuppressWarnings("unchecked") Map<String, Object> a = new LinkedHashMap<>((Map<String, Object>) o);
            String login = str(a, "login").toLowerCase();
            Map<String, Object> old = accounts.get(login);
            a.put("login", login);
            a.putIfAbsent("name", login);
            a.putIfAbsent("allowed", new ArrayList<>());
            a.put("permissions_revision", old == null ? 1L : (Long) old.get("permissions_revision") + 1);
            a.put("scope_revision", old == null ? 1L : old.get("scope_revision"));
            a.put("_failed", 0L);
            a.put("_locked", 0L);
            accounts.put(login, a);
        }
        return state.seed(s);
    }

    // ---- transport ----

    static void serve(HttpExchange ex) {
        Reply out;
        try {
            Req r = new Req();
            String host = ex.getRequestHeaders().getFirst("Host");
            r.host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getRawPath();
            r.query = ex.getRequestURI().getRawQuery();
            r.cookie = ex.getRequestHeaders().getFirst("Cookie");
            r.auth = ex.getRequestHeaders().getFirst("Authorization");
            r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
            r.body = ex.getRequestBody().readAllBytes();
            if (!r.path.startsWith("/stub-admin/") && down.getOrDefault(r.host, 0L) > now()) { ex.close(); return; }
            synchronized (StubServer.class) { out = route(r); }
        } catch (Fail f) {
            out = Reply.json(f.status, f.body);
        } catch (RuntimeException | java.io.IOException e) {
            e.printStackTrace();
            out = Reply.json(500, Map.of("error", "server_error"));
        }
        try {
            ex.getResponseHeaders().set("Content-Type", out.type);
            out.headers.forEach((k, v) -> ex.getResponseHeaders().add(k, v));
            ex.sendResponseHeaders(out.status, out.status == 204 || out.body.length == 0 ? -1 : out.body.length);
            if (out.body.length > 0 && out.status != 204) ex.getResponseBody().write(out.body);
        } catch (java.io.IOException ignored) {
        } finally {
            ex.close();
        }
    }

    static Reply route(Req r) {
        if (r.path.startsWith("/stub-admin/")) return admin(r);
        Reply out;
        switch (r.host) {
            case CLINIC:
                if (r.path.startsWith("/downloads/mir-vracha/")) return update(r);
                if ((out = clinic.handle(r)) != null) return out;
                if (r.path.startsWith("/api/")) return state.api(r, who(r));
                if (r.path.startsWith("/staff/work/mobile/")) return staffWork(r);
                return clinic.web(r);
            case ORD:
                if ((out = ord.handle(r)) != null) return out;
                if (r.path.equals("/api/v1/calendar/my")) return state.my(r, ord.bearer(r));
                if (r.path.startsWith("/api/")) throw new Fail(404, "not_found");
                return ord.web(r);
            case STAFF:
                if (r.path.startsWith("/api/v1/staff/")) return staffApi(r);
                if (r.path.startsWith("/staff/work/mobile/")) return staffWork(r);
                if (r.path.startsWith("/api/")) return state.api(r, staff(r));
                throw new Fail(404, "not_found");
            case "portal.example": case "clinic.example":
                if (!r.path.equals("/api/v1/operations/preparation") && !r.path.equals("/api/v1/operations/schedule")) throw new Fail(404, "not_found");
                return state.api(r, who(r));
            default: throw new Fail(404, "not_found");
        }
    }

    /** ВК's data answers a paired phone's token and a staff session's alike. */
    static Who who(Req r) {
        return staffTokens.containsKey(r.auth == null ? "" : r.auth.replaceFirst("^Bearer ", "")) ? staff(r) : clinic.bearer(r);
    }

    // ---- helpers ----

    static long now() { return System.currentTimeMillis(); }
    static String stamp() { return OffsetDateTime.now(MSK).withNano(0).toString(); }
    static LocalDate today() { return LocalDate.now(MSK); }

    static String token(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static String str(Map<String, Object> m, String k) {
        Object v = m.get(k);
        if (v == null) throw new Fail(400, "bad_request");
        return v.toString();
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v instanceof List ? (List<Object>) v : new ArrayList<>();
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    static String sha256(byte[] b) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) s.append(String.format("%02x", x));
            return s.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    static final BigInteger P256_ORDER;
    static {
        try {
            AlgorithmParameters p = AlgorithmParameters.getInstance("EC");
            p.init(new ECGenParameterSpec("secp256r1"));
            P256_ORDER = p.getParameterSpec(ECParameterSpec.class).getOrder();
        } catch (Exception e) { throw new ExceptionInInitializerError(e); }
    }

    /** An SPKI public key from Base64; a device key must be EC P-256, a staff phone's EC or RSA. */
    static PublicKey key(String text, boolean p256) {
        byte[] spki;
        try { spki = Base64.getMimeDecoder().decode(text); } catch (IllegalArgumentException e) { throw new Fail(400, "public_key_invalid"); }
        for (String alg : p256 ? List.of("EC") : List.of("EC", "RSA")) {
            try {
                PublicKey k = KeyFactory.getInstance(alg).generatePublic(new X509EncodedKeySpec(spki));
                if (!p256 || ((ECPublicKey) k).getParams().getOrder().equals(P256_ORDER)) return k;
            } catch (Exception ignored) { }
        }
        throw new Fail(400, "public_key_invalid");
    }

    static boolean verify(PublicKey k, byte[] data, String signature) {
        try {
            Signature s = Signature.getInstance(k instanceof ECPublicKey ? "SHA256withECDSA" : "SHA256withRSA");
            s.initVerify(k);
            s.update(data);
            return s.verify(Base64.getMimeDecoder().decode(signature));
        } catch (Exception e) { return false; }
    }

    /** Args: keystore (PKCS12), its password, seed file, ready file. Port: -Dstub.port (443). */
    public static void main(String[] args) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) { ks.load(in, args[1].toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, args[1].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        seed(Json.object(Files.readString(Path.of(args[2]))));
        HttpsServer server = null;
        for (int tries = 0; server == null; tries++) {
            try {
                server = HttpsServer.create(new InetSocketAddress(System.getProperty("stub.addr", "127.0.0.1"), Integer.getInteger("stub.port", 443)), 64);
            } catch (java.net.BindException e) {
                // Another build's stand-in holds the port: wait for it to stop (10 minutes at most).
                if (tries == 0) System.out.println("stub server: port busy, waiting");
                if (tries > 1200) throw e;
                Thread.sleep(500);
            }
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StubServer::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        Files.writeString(Path.of(args[3]), "ready\n");
        System.out.println("stub server: https on 127.0.0.1:" + server.getAddress().getPort());
        // Stops with the build that started it, even when that build is killed.
        java.util.Optional<ProcessHandle> parent = ProcessHandle.current().parent();
        while (parent.map(ProcessHandle::isAlive).orElse(false)) Thread.sleep(1000);
        System.exit(0);
    }
}
