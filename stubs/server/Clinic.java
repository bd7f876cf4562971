/*
 * Stand-in server (stubs/server), part 2 of 3: the clinical data of ВК (clinic.scanner.example, also
 * read by the staff API host) and Ординаторская's calendar, kept in memory. It stands in for those
 * servers' patients, visits, consult sheets, notes, documents, attach sessions, inbox, operations plan,
 * preparation checklist (portal.example) and schedule changes (clinic.example). Every reply is computed
 * from the seed (stubs/server/seed.json, /stub-admin/seed) and what the app sent before.
 */
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

final class Clinic {
    private final Map<String, Map<String, Object>> patients = new LinkedHashMap<>(), ops = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> tickets = new HashMap<>(), sessions = new HashMap<>();
    private final Map<String, Object> mutations = new HashMap<>();
    private final List<Map<String, Object>> inbox = new ArrayList<>(), events = new ArrayList<>();
    private static final Map<String, String> CLINICS = Map.of("guta", "Гута", "medicina", "АО «Медицина»", "semeynaya_tula", "Семейная", "lyadov", "Лядова");
    private static final List<String> DOC_TYPES = List.of("lab", "discharge", "conclusion", "imaging", "other");
    private static final List<String> STEPS = List.of("received", "org", "med");

    static StubServer.Fail fail(int status, String slug) { return new StubServer.Fail(status, slug); }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** A copy without the keys kept for the server's own use (those starting with "_"). */
    static Map<String, Object> pub(Map<String, Object> m) {
        Map<String, Object> out = new LinkedHashMap<>(m);
        out.keySet().removeIf(k -> k.startsWith("_"));
        return out;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> rows(Map<String, Object> m, String k) { return (List<Map<String, Object>>) (List<?>) StubServer.list(m, k); }

    /** "+N" / "-N" in a seed means N days from today (Moscow). */
    static String day(Object v) {
        String s = String.valueOf(v);
        return s.matches("[+-]\\d+") ? StubServer.today().plusDays(Long.parseLong(s.replace("+", ""))).toString() : s;
    }

    static String uuid(Object v) { return v == null ? UUID.randomUUID().toString() : UUID.fromString(v.toString()).toString(); }

    Map<String, Object> seed(Map<String, Object> s) {
        List<Object> pIds = new ArrayList<>(), oIds = new ArrayList<>();
        for (Map<String, Object> p : rows(s, "patients")) {
            Map<String, Object> n = map("patient_id", uuid(p.get("id")), "name", StubServer.str(p, "name"), "birth", StubServer.str(p, "birth"),
                "phone", p.getOrDefault("phone", ""), "_visits", new ArrayList<>(), "_documents", new ArrayList<>(), "_notes", new ArrayList<>(),
                "_assigned", StubServer.list(p, "assigned"));
            for (Map<String, Object> v : rows(p, "visits"))
                StubServer.list(n, "_visits").add(map("id", uuid(v.get("id")), "consult_date", day(v.get("consult_date")),
                    "saved_at", day(v.getOrDefault("saved_at", v.get("consult_date"))), "_text", v.getOrDefault("text", "")));
            patients.put((String) n.get("patient_id"), n);
            pIds.add(n.get("patient_id"));
        }
        for (Map<String, Object> o : rows(s, "ops")) {
            Object ref = o.get("patient");
            Map<String, Object> p = ref instanceof Number ? patients.get(pIds.get(((Number) ref).intValue()).toString()) : patients.get(String.valueOf(ref));
            if (p == null) throw fail(400, "not_found");
            String[] name = ((String) p.get("name")).split(" ", 2);
            String clinicId = String.valueOf(o.getOrDefault("clinic_id", "guta"));
            Map<String, Object> n = map("op_id", uuid(o.get("id")), "date", day(o.get("date")), "order", o.getOrDefault("order", 1L),
                "time", o.getOrDefault("time", ""), "clinic", CLINICS.getOrDefault(clinicId, clinicId), "clinic_id", clinicId,
                "volume", o.getOrDefault("volume", ""), "pay", o.getOrDefault("pay", ""), "status", o.getOrDefault("status", "запланирована"),
                "status_note", "", "surname", name[0], "initials", name.length > 1 ? initials(name[1]) : "", "schedule_revision", 1L,
                "_patient", p.get("patient_id"), "_history", new ArrayList<>(), "_prep", map("revision", 1L, "marks", new LinkedHashMap<>(), "history", new ArrayList<>()));
            ops.put((String) n.get("op_id"), n);
            oIds.add(n.get("op_id"));
        }
        for (Map<String, Object> e : rows(s, "events")) {
            Map<String, Object> n = new LinkedHashMap<>(e);
            n.put("id", uuid(e.get("id")));
            n.put("date", day(e.get("date")));
            if (e.containsKey("date_end")) n.put("date_end", day(e.get("date_end")));
            events.add(n);
        }
        List<Object> batches = new ArrayList<>();
        for (Map<String, Object> d : rows(s, "inbox")) {
            Object ref = d.get("patient");
            Map<String, Object> p = ref == null ? null : patient(ref instanceof Number ? pIds.get(((Number) ref).intValue()).toString() : String.valueOf(ref));
            Map<String, Object> n = map("batch", uuid(null), "part", 1L, "revision", 1L, "status", d.getOrDefault("status", "new"), "done_today", false,
                "can_open", true, "title", StubServer.str(d, "title"), "patient_name", p == null ? "" : p.get("name"), "mime", d.getOrDefault("mime", "PNG"),
                "_bytes", java.util.Base64.getDecoder().decode(StubServer.str(d, "file")));
            if (p != null) n.put("patient", p.get("patient_id"));
            if (d.containsKey("operation_day")) n.put("operation", map("day", d.get("operation_day") == null ? null : day(d.get("operation_day")), "clinic", d.getOrDefault("clinic", "")));
            inbox.add(n);
            batches.add(n.get("batch"));
        }
        return map("patients", pIds, "ops", oIds, "inbox", batches);
    }

    static String initials(String rest) { return java.util.Arrays.stream(rest.split(" ")).filter(x -> !x.isEmpty()).map(x -> x.charAt(0) + ".").collect(Collectors.joining()); }

    String ticket(String patient, long seconds) {
        if (patient != null && !patients.containsKey(patient)) throw fail(404, "not_found");
        String t = StubServer.token(24);
        Map<String, Object> m = new HashMap<>();
        m.put("patient", patient);
        m.put("exp", StubServer.now() + seconds * 1000);
        m.put("used", false);
        tickets.put(t, m);
        return t;
    }

    Map<String, Object> patient(String id) {
        Map<String, Object> p = null;
        try { p = patients.get(UUID.fromString(id).toString()); } catch (IllegalArgumentException ignored) { }
        if (p == null) throw fail(404, "not_found");
        return p;
    }

    Map<String, Object> op(Object id) {
        Map<String, Object> o = null;
        try { o = ops.get(UUID.fromString(String.valueOf(id)).toString()); } catch (IllegalArgumentException ignored) { }
        if (o == null) throw fail(404, "not_found");
        return o;
    }

    static boolean chief(StubServer.Who w) { return "chief".equals(w.role()) || w.deviceId() == null; }

    // ---- the JSON API ----

    StubServer.Reply api(StubServer.Req r, StubServer.Who w) {
        String[] p = r.path.substring(1).split("/", -1);
        String path = r.path;
        boolean get = r.body.length == 0 && r.method.equals("GET");
        if (path.equals("/api/v1/attach/open")) return attachOpen(r.json(), w);
        if (p.length == 5 && p[2].equals("attach") && p[4].equals("files")) return upload(r, attachSession(p[3], w, false), null);
        if (p.length == 5 && p[2].equals("attach") && p[4].equals("close")) { close(attachSession(p[3], w, true)); return StubServer.Reply.empty(204); }
        if (path.equals("/api/v1/calendar/ops")) return opsFeed(r, w);
        if (path.equals("/api/v1/operations/preparation")) return preparation(r.json(), w);
        if (path.equals("/api/v1/operations/schedule")) return schedule(r.json(), w);
        if (path.equals("/api/v1/directory")) return directory(r.json(), w);
        if (path.equals("/api/v1/visits")) return visits(r);
        if (p.length == 5 && p[2].equals("operations") && p[4].equals("patient")) {
            Map<String, Object> o = op(p[3]);
            Map<String, Object> card = card(patient((String) o.get("_patient")));
            List<Object> visits = StubServer.list(patient((String) o.get("_patient")), "_visits");
            card.put("selected_operation", map("id", o.get("op_id"), "date", o.get("date"), "clinic", o.get("clinic"), "status", o.get("status"),
                "operation", o.get("volume"), "visit_id", visits.isEmpty() ? null : ((Map<?, ?>) visits.get(visits.size() - 1)).get("id"), "sheet_warning", ""));
            return StubServer.Reply.json(200, card);
        }
        if (p.length >= 4 && p[2].equals("patients")) {
            Map<String, Object> pt = patient(p[3]);
            if (p.length == 4 && get) return StubServer.Reply.json(200, card(pt));
            if (p.length >= 5 && p[4].equals("notes")) return notes(r, pt, p, w);
            if (p.length == 5 && p[4].equals("files") && !get) return upload(r, null, pt);
            if (p.length == 6 && p[4].equals("files")) {
                Map<String, Object> d = find(rows(pt, "_documents"), "id", p[5]);
                if (get) return StubServer.Reply.bytes((byte[]) d.get("_bytes"), "application/octet-stream");
                if (!"yes".equals(r.json().get("confirm"))) throw fail(400, "bad_request");
                rows(pt, "_documents").remove(d);
                return StubServer.Reply.empty(204);
            }
            if (p.length == 7 && p[4].equals("visits") && p[6].equals("sheet") && get) return sheet(pt, find(rows(pt, "_visits"), "id", p[5]), "record".equals(r.param("view")));
        }
        if (p.length >= 3 && p[2].equals("inbox")) return inbox(r, p, w);
        throw fail(404, "not_found");
    }

    static Map<String, Object> find(List<Map<String, Object>> list, String key, String value) {
        for (Map<String, Object> m : list) if (value.equals(m.get(key))) return m;
        throw fail(404, "not_found");
    }

    Map<String, Object> card(Map<String, Object> p) {
        Map<String, Object> c = pub(p);
        List<Map<String, Object>> visits = rows(p, "_visits");
        c.put("visit_count", visits.size());
        c.put("visits", visits.subList(Math.max(0, visits.size() - 50), visits.size()).stream().map(Clinic::pub).collect(Collectors.toList()));
        c.put("documents", rows(p, "_documents").stream().map(Clinic::pub).collect(Collectors.toList()));
        c.put("operations", ops.values().stream().filter(o -> o.get("_patient").equals(p.get("patient_id")))
            .map(o -> map("date", o.get("date"), "operation", o.get("volume"), "status", o.get("status"))).collect(Collectors.toList()));
        c.put("safe_note_retry", true);
        return c;
    }

    StubServer.Reply sheet(Map<String, Object> p, Map<String, Object> v, boolean record) {
        String html = "<!doctype html><html><head><meta charset=\"utf-8\"></head><body><h1>" + (record ? "Запись приёма" : "Консультативный лист")
            + "</h1><p>" + StubServer.esc((String) p.get("name")) + ", " + StubServer.esc((String) p.get("birth")) + "</p><p>" + v.get("consult_date")
            + "</p><p>" + StubServer.esc(String.valueOf(v.get("_text"))) + "</p></body></html>";
        return StubServer.Reply.bytes(html.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }

    StubServer.Reply directory(Map<String, Object> b, StubServer.Who w) {
        if (!chief(w)) throw fail(403, "chief_only");
        String q = String.valueOf(b.getOrDefault("query", "")).trim().toLowerCase();
        int offset = ((Number) b.getOrDefault("offset", 0L)).intValue();
        List<Map<String, Object>> found = patients.values().stream().filter(p -> ((String) p.get("name")).toLowerCase().contains(q))
            .sorted(Comparator.comparing(p -> (String) p.get("name"))).collect(Collectors.toList());
        List<Object> page = found.stream().skip(Math.max(0, offset)).limit(20)
            .map(p -> map("patient_id", p.get("patient_id"), "name", p.get("name"), "birth", p.get("birth"))).collect(Collectors.toList());
        return StubServer.Reply.json(200, map("patients", page, "more", offset + 20 < found.size()));
    }

    StubServer.Reply visits(StubServer.Req r) {
        int offset = Integer.parseInt(r.param("offset") == null ? "0" : r.param("offset"));
        List<Map<String, Object>> all = new ArrayList<>();
        for (Map<String, Object> p : patients.values())
            for (Map<String, Object> v : rows(p, "_visits"))
                all.add(map("visit_id", v.get("id"), "patient_id", p.get("patient_id"), "name", p.get("name"), "birth", p.get("birth"),
                    "consult_date", v.get("consult_date"), "saved_at", v.get("saved_at"), "has_documents", !rows(p, "_documents").isEmpty()));
        all.sort(Comparator.comparing((Map<String, Object> v) -> (String) v.get("saved_at")).reversed());
        List<Map<String, Object>> page = all.stream().skip(offset).limit(20).collect(Collectors.toList());
        boolean more = offset + 20 < all.size();
        return StubServer.Reply.json(200, map("visits", page, "has_more", more, "next_offset", more ? offset + 20 : all.size()));
    }

    StubServer.Reply notes(StubServer.Req r, Map<String, Object> pt, String[] p, StubServer.Who w) {
        List<Map<String, Object>> notes = rows(pt, "_notes");
        if (p.length == 5 && r.body.length == 0) return StubServer.Reply.json(200, map("notes", notes.stream().map(Clinic::pub).collect(Collectors.toList())));
        Map<String, Object> b = r.json();
        String mutation = b.get("mutation_id") == null ? null : "note:" + b.get("mutation_id");
        if (mutation != null && mutations.containsKey(mutation)) return StubServer.Reply.json(200, map("id", mutations.get(mutation)));
        String text = b.containsKey("text") ? StubServer.str(b, "text").trim() : "";
        if (b.containsKey("text") && (text.isEmpty() || text.length() > 2000)) throw fail(400, "bad_request");
        if (p.length == 5) {
            String label = StubServer.str(b, "label");
            if (!List.of("organization", "reminder", "other").contains(label) || mutation == null) throw fail(400, "bad_request");
            Map<String, Object> n = map("id", UUID.randomUUID().toString(), "label", label, "version", 1L, "text", text, "saved_at", StubServer.stamp(), "_author", w.name());
            notes.add(n);
            mutations.put(mutation, n.get("id"));
            return StubServer.Reply.json(201, map("id", n.get("id")));
        }
        Map<String, Object> n = find(notes, "id", p[5]);
        if (!b.containsKey("expected_version") || ((Number) b.get("expected_version")).longValue() != (Long) n.get("version")) throw fail(409, "version_conflict");
        if (p.length == 7 && p[6].equals("delete") && r.method.equals("POST")) { notes.remove(n); return StubServer.Reply.empty(204); }
        if (p.length != 6 || !r.method.equals("PUT") || mutation == null || !b.containsKey("text")) throw fail(400, "bad_request");
        n.put("text", text);
        n.put("version", (Long) n.get("version") + 1);
        n.put("saved_at", StubServer.stamp());
        mutations.put(mutation, n.get("id"));
        return StubServer.Reply.json(200, map("id", n.get("id")));
    }

    // ---- attach sessions and uploads ----

    StubServer.Reply attachOpen(Map<String, Object> b, StubServer.Who w) {
        if (!List.of("chief", "doctor").contains(w.role())) throw fail(403, "forbidden_role");
        Map<String, Object> t = tickets.get(StubServer.str(b, "ticket"));
        if (t == null) throw fail(400, "ticket_invalid");
        if ((Boolean) t.get("used")) throw fail(409, "ticket_used");
        if (StubServer.now() > (Long) t.get("exp")) throw fail(410, "ticket_expired");
        t.put("used", true);
        String id = StubServer.token(16), check = String.format("%06d", StubServer.RANDOM.nextInt(1_000_000));
        Map<String, Object> s = new HashMap<>();
        s.put("device", w.deviceId());
        s.put("patient", t.get("patient"));
        s.put("exp", StubServer.now() + 1_800_000);
        s.put("closed", false);
        s.put("files", new ArrayList<Map<String, Object>>());
        sessions.put(id, s);
        return StubServer.Reply.json(200, map("attach_id", id, "check_code", check, "expires_in", 1800));
    }

    Map<String, Object> attachSession(String id, StubServer.Who w, boolean closing) {
        Map<String, Object> s = sessions.get(id);
        if (s == null || !s.get("device").equals(w.deviceId())) throw fail(404, "attach_not_found");
        if ((Boolean) s.get("closed") || (!closing && StubServer.now() > (Long) s.get("exp"))) throw fail(409, "attach_closed");
        return s;
    }

    /** Closing files the pages: into the ticket's patient card, else into the inbox as one batch. */
    void close(Map<String, Object> s) {
        s.put("closed", true);
        List<Map<String, Object>> files = rows(s, "files");
        String batch = UUID.randomUUID().toString();
        Map<String, Object> p = s.get("patient") == null ? null : patients.get((String) s.get("patient"));
        for (Map<String, Object> f : files) {
            if (p != null) rows(p, "_documents").add(f);
            else inbox.add(map("batch", batch, "part", inbox.stream().filter(i -> i.get("batch").equals(batch)).count() + 1, "revision", 1L,
                "status", "new", "done_today", false, "can_open", true, "title", f.get("name"), "patient_name", "", "mime", f.get("kind"), "_bytes", f.get("_bytes")));
        }
    }

    /** Admin read-back: whether an attach session is closed and the files it or a patient's card holds, bytes in Base64. */
    Map<String, Object> files(String patient, String attach) {
        Map<String, Object> owner = attach != null ? sessions.get(attach) : patients.get(patient);
        if (owner == null) throw fail(404, "not_found");
        return map("closed", owner.getOrDefault("closed", false), "files", rows(owner, attach != null ? "files" : "_documents").stream().map(f -> {
            Map<String, Object> o = pub(f);
            o.put("bytes", java.util.Base64.getEncoder().encodeToString((byte[]) f.get("_bytes")));
            return o;
        }).collect(Collectors.toList()));
    }

    static final class Part { String name, type; byte[] data; }

    static Map<String, Part> multipart(StubServer.Req r) {
        String ct = r.contentType == null ? "" : r.contentType;
        int at = ct.indexOf("boundary=");
        if (!ct.startsWith("multipart/form-data") || at < 0) throw fail(400, "bad_request");
        byte[] sep = ("\r\n--" + ct.substring(at + 9)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = StubServer.concat("\r\n".getBytes(StandardCharsets.ISO_8859_1), r.body);
        Map<String, Part> parts = new HashMap<>();
        int pos = indexOf(body, sep, 0);
        while (pos >= 0) {
            int start = pos + sep.length;
            if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = headEnd < 0 ? -1 : indexOf(body, sep, headEnd + 4);
            if (next < 0) throw fail(400, "bad_request");
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            Part part = new Part();
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            part.name = m.find() ? m.group(1) : "";
            m = java.util.regex.Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(head);
            part.type = m.find() ? m.group(1).trim() : null;
            part.data = java.util.Arrays.copyOfRange(body, headEnd + 4, next);
            parts.put(part.name, part);
            pos = next;
        }
        return parts;
    }

    static int indexOf(byte[] h, byte[] n, int from) {
        outer:
        for (int i = Math.max(0, from); i <= h.length - n.length; i++) {
            for (int j = 0; j < n.length; j++) if (h[i + j] != n[j]) continue outer;
            return i;
        }
        return -1;
    }

    static String text(Map<String, Part> parts, String name) {
        Part p = parts.get(name);
        if (p == null) throw fail(400, "bad_request");
        return new String(p.data, StandardCharsets.UTF_8);
    }

    /** An attach page (session given) or a document picked for a patient (patient given). */
    StubServer.Reply upload(StubServer.Req r, Map<String, Object> session, Map<String, Object> patient) {
        Map<String, Part> parts = multipart(r);
        String sha = text(parts, "sha256"), client = text(parts, "client_file_id"), docType = text(parts, "doc_type");
        Part file = parts.get("file");
        if (file == null) throw fail(400, "bad_request");
        int page;
        try { page = Integer.parseInt(text(parts, "page")); } catch (NumberFormatException e) { throw fail(400, "bad_request"); }
        List<Map<String, Object>> docs = session != null ? rows(session, "files") : rows(patient, "_documents");
        for (Map<String, Object> d : docs) if (client.equals(d.get("_client"))) return StubServer.Reply.json(200, map("file_id", d.get("id")));
        if (!DOC_TYPES.contains(docType)) throw fail(400, "doc_type_unknown");
        if (page < 1) throw fail(400, "bad_request");
        if (file.data.length > (session != null ? 8 : 15) * 1024 * 1024) throw fail(413, "file_too_big");
        if (!StubServer.sha256(file.data).equals(sha)) throw fail(422, "sha256_mismatch");
        String kind = magic(file.data);
        if (session != null) {
            if (!"JPEG".equals(kind)) throw fail(415, "file_not_jpeg");
            if (docs.size() >= 40) throw fail(409, "too_many_files");
        } else {
            String declared = Map.of("image/jpeg", "JPEG", "image/png", "PNG", "application/pdf", "PDF").get(String.valueOf(file.type));
            if (declared == null) throw fail(415, "file_type_unknown");
            if (!declared.equals(kind)) throw fail(400, "file_invalid");
        }
        String title = Map.of("lab", "Анализ", "discharge", "Выписка", "conclusion", "Заключение", "imaging", "УЗИ / МРТ / КТ", "other", "Другое").get(docType);
        Map<String, Object> d = map("id", UUID.randomUUID().toString(), "name", title + ", стр. " + page, "kind", kind,
            "size", Math.max(1, (file.data.length + 1023) / 1024) + " КБ", "uploaded", StubServer.stamp(), "source", "app",
            "_client", client, "_bytes", file.data);
        docs.add(d);
        return StubServer.Reply.json(201, map("file_id", d.get("id")));
    }

    static String magic(byte[] b) {
        if (b.length > 2 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8) return "JPEG";
        if (b.length > 4 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "PNG";
        if (b.length > 5 && new String(b, 0, 5, StandardCharsets.ISO_8859_1).equals("%PDF-")) return "PDF";
        return null;
    }

    // ---- inbox ----

    StubServer.Reply inbox(StubServer.Req r, String[] p, StubServer.Who w) {
        if (!chief(w)) throw fail(403, "chief_only");
        if (p.length == 3) {
            int offset = Integer.parseInt(r.param("offset") == null ? "0" : r.param("offset"));
            List<Object> page = inbox.stream().skip(Math.max(0, offset)).limit(20).map(Clinic::pub).collect(Collectors.toList());
            return StubServer.Reply.json(200, map("items", page, "next_offset", offset + 20 < inbox.size() ? offset + 20 : null));
        }
        Map<String, Object> item = null;
        for (Map<String, Object> i : inbox) if (p.length >= 5 && i.get("batch").equals(p[3]) && String.valueOf(i.get("part")).equals(p[4])) item = i;
        if (item == null) throw fail(404, "not_found");
        if (p.length == 6 && p[5].equals("file")) return StubServer.Reply.bytes((byte[]) item.get("_bytes"), "application/octet-stream");
        if (r.body.length > 0) {
            Map<String, Object> b = r.json();
            Object status = b.containsKey("status") ? b.get("status") : b.get("mode");
            if (!List.of("new", "checked", "review", "replacement", "superseded", "decision").contains(status)) throw fail(400, "bad_request");
            if (b.containsKey("revision") && ((Number) b.get("revision")).longValue() != (Long) item.get("revision")) throw fail(409, "version_conflict");
            item.put("status", status);
            item.put("revision", (Long) item.get("revision") + 1);
            item.put("done_today", true);
            item.put("_reason", b.get("reason"));
        }
        return StubServer.Reply.json(200, pub(item));
    }

    // ---- operations plan, preparation, schedule ----

    StubServer.Reply opsFeed(StubServer.Req r, StubServer.Who w) {
        if (!w.may("plan_read")) throw fail(403, "forbidden_role");
        LocalDate from;
        int days;
        try { from = LocalDate.parse(r.param("from")); days = Integer.parseInt(r.param("days")); } catch (RuntimeException e) { throw fail(400, "bad_request"); }
        if (days < 1 || days > 92) throw fail(400, "bad_request");
        String to = from.plusDays(days - 1).toString();
        List<Map<String, Object>> list = ops.values().stream().filter(o -> ((String) o.get("date")).compareTo(from.toString()) >= 0 && ((String) o.get("date")).compareTo(to) <= 0)
            .sorted(Comparator.comparing((Map<String, Object> o) -> (String) o.get("date")).thenComparing(o -> ((Number) o.get("order")).longValue()))
            .collect(Collectors.toList());
        Map<String, Object> out = map("from", from.toString(), "to", to, "generated", StubServer.stamp(), "ops", list.stream().map(Clinic::pub).collect(Collectors.toList()));
        if ("1".equals(r.param("today"))) {
            out.put("display_name", w.name());
            out.put("notices", list.stream().filter(o -> !rows(o, "_history").isEmpty()).map(o -> map("order", o.get("order"), "received", o.get("_changed"),
                "date", o.get("date"), "time", o.get("time"), "clinic", o.get("clinic"), "day", o.get("date"))).collect(Collectors.toList()));
        }
        return StubServer.Reply.json(200, out);
    }

    void cancel(String opId, String reason, StubServer.Who w) {
        Map<String, Object> o = op(opId);
        o.put("status", "отменена");
        o.put("status_note", reason);
        o.put("schedule_revision", (Long) o.get("schedule_revision") + 1);
        StubServer.list(o, "_history").add(StubServer.stamp() + " отменена: " + reason + " (" + w.name() + ")");
        o.put("_changed", StubServer.stamp());
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> snapshot(Map<String, Object> o) {
        Map<String, Object> prep = (Map<String, Object>) o.get("_prep");
        Map<String, Object> marks = (Map<String, Object>) prep.get("marks");
        return map("revision", prep.get("revision"), "context", o.get("date") + "|" + o.get("clinic_id") + "|" + o.get("order"), "marks", marks,
            "review_required", "перенесена".equals(o.get("status")), "can_edit", !"отменена".equals(o.get("status")),
            "ready", marks.keySet().containsAll(STEPS) && !Boolean.TRUE.equals(prep.get("done")), "history", prep.get("history"));
    }

    @SuppressWarnings("unchecked")
    StubServer.Reply preparation(Map<String, Object> b, StubServer.Who w) {
        Map<String, Object> o = op(b.get("operation_id"));
        String action = StubServer.str(b, "action");
        if (action.equals("read")) return StubServer.Reply.json(200, snapshot(o));
        String mutation = "prep:" + StubServer.str(b, "mutation_id");
        if (mutations.containsKey(mutation)) return StubServer.Reply.json(200, snapshot(o));
        Map<String, Object> prep = (Map<String, Object>) o.get("_prep"), marks = (Map<String, Object>) prep.get("marks");
        String reason = String.valueOf(b.getOrDefault("reason", "")).trim(), source = String.valueOf(b.getOrDefault("source", "")).trim();
        if (reason.isEmpty() || reason.length() > 250 || source.length() > 160 || (action.equals("med_on") && source.isEmpty()))
            throw fail(400, "missing_reason").with("current", snapshot(o));
        Map<String, Object> snap = snapshot(o);
        if (!snap.get("revision").equals(b.get("revision")) || !snap.get("context").equals(b.get("context")) || !(Boolean) snap.get("can_edit"))
            throw fail(409, "changed").with("current", snap);
        String step = action.replaceFirst("_(on|off)$", "");
        if (action.equals("done")) {
            if (!(Boolean) snap.get("ready")) throw fail(409, "preparation_incomplete").with("current", snap);
            prep.put("done", true);
        } else if (!STEPS.contains(step)) {
            throw fail(400, "bad_request");
        } else if (action.endsWith("_on")) {
            if (!marks.keySet().containsAll(STEPS.subList(0, STEPS.indexOf(step))) || StubServer.today().toString().compareTo((String) o.get("date")) > 0)
                throw fail(409, "preparation_incomplete").with("current", snap);
            marks.put(step, map("actor", w.name(), "at", StubServer.stamp(), "source", source));
        } else {
            for (String s : STEPS.subList(STEPS.indexOf(step), STEPS.size())) marks.remove(s);
            prep.remove("done");
        }
        prep.put("revision", (Long) prep.get("revision") + 1);
        ((List<Object>) prep.get("history")).add(map("label", action, "actor", w.name(), "at", StubServer.stamp(), "reason", reason, "source", source));
        mutations.put(mutation, true);
        return StubServer.Reply.json(200, snapshot(o));
    }

    Map<String, Object> current(Map<String, Object> o) {
        return map("date", o.get("date"), "time", o.get("time"), "clinic", o.get("clinic_id"), "order", o.get("order"),
            "revision", o.get("schedule_revision"), "history", o.get("_history"));
    }

    StubServer.Reply schedule(Map<String, Object> b, StubServer.Who w) {
        if (!w.may("plan_schedule")) throw fail(403, "forbidden_role");
        Map<String, Object> o = op(b.get("operation_id"));
        if ("inspect".equals(b.get("mode"))) return StubServer.Reply.json(200, map("current", current(o)));
        String mutation = "schedule:" + StubServer.str(b, "mutation_id");
        if (mutations.containsKey(mutation)) return StubServer.Reply.json(200, map("saved", true, "day", mutations.get(mutation)));
        if (!o.get("schedule_revision").equals(b.get("revision"))) return StubServer.Reply.json(409, map("current", current(o)));
        List<Object> problems = new ArrayList<>();
        String date = String.valueOf(b.get("date")), time = String.valueOf(b.getOrDefault("time", "")), clinicId = String.valueOf(b.get("clinic"));
        String reason = String.valueOf(b.getOrDefault("reason", "")).trim();
        try { LocalDate.parse(date); } catch (RuntimeException e) { problems.add("Неверная дата."); }
        if (!time.isEmpty() && !time.matches("([01]\\d|2[0-3]):[0-5]\\d")) problems.add("Неверное время.");
        if (!CLINICS.containsKey(clinicId)) problems.add("Неизвестная клиника.");
        if (!(b.get("order") instanceof Long) || (Long) b.get("order") < 1) problems.add("Неверный порядок.");
        if (reason.isEmpty() || reason.length() > 300) problems.add("Укажите причину.");
        if (!List.of("запланирована", "перенесена").contains(o.get("status"))) problems.add("Операцию нельзя перенести.");
        if (!problems.isEmpty()) return StubServer.Reply.json(400, map("problems", problems));
        List<Object> warnings = new ArrayList<>();
        for (Map<String, Object> x : ops.values())
            if (x != o && date.equals(x.get("date")) && clinicId.equals(x.get("clinic_id")) && b.get("order").equals(x.get("order")) && !"отменена".equals(x.get("status")))
                warnings.add("Порядок " + b.get("order") + " на " + date + " уже занят: " + x.get("surname") + " " + x.get("initials"));
        if (date.compareTo(StubServer.today().toString()) < 0) warnings.add("Дата " + date + " уже прошла.");
        if (!warnings.isEmpty() && !Boolean.TRUE.equals(b.get("confirm"))) return StubServer.Reply.json(409, map("error", "plan_confirm", "warnings", warnings));
        if (!date.equals(o.get("date"))) o.put("status", "перенесена");
        StubServer.list(o, "_history").add(StubServer.stamp() + ": " + o.get("date") + " " + o.get("time") + " " + o.get("clinic_id") + " №" + o.get("order")
            + " → " + date + " " + time + " " + clinicId + " №" + b.get("order") + " — " + reason + " (" + w.name() + ")");
        o.put("date", date);
        o.put("time", time);
        o.put("clinic_id", clinicId);
        o.put("clinic", CLINICS.get(clinicId));
        o.put("order", b.get("order"));
        o.put("schedule_revision", (Long) o.get("schedule_revision") + 1);
        o.put("_changed", StubServer.stamp());
        mutations.put(mutation, date);
        return StubServer.Reply.json(200, map("saved", true, "day", date));
    }

    // ---- staff side ----

    List<Object> assignments(String patientId) {
        List<Object> assigned = StubServer.list(patient(patientId), "_assigned");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> a : StubServer.accounts.values())
            if ("doctor".equals(a.get("role"))) out.add(map("id", a.get("login"), "login", a.get("login"), "assigned", assigned.contains(a.get("login"))));
        return out;
    }

    // ---- Ординаторская: calendar and its web form ----

    StubServer.Reply my(StubServer.Req r, StubServer.Who w) {
        LocalDate from;
        int days;
        try {
            from = r.param("from") == null ? StubServer.today() : LocalDate.parse(r.param("from"));
            days = Integer.parseInt(r.param("days"));
        } catch (RuntimeException e) { throw fail(400, "bad_request"); }
        if (days < 1 || days > 92) throw fail(400, "bad_request");
        String f = from.toString(), to = from.plusDays(days - 1).toString();
        List<Object> list = events.stream().filter(e -> ((String) e.get("date")).compareTo(to) <= 0
                && String.valueOf(e.getOrDefault("date_end", e.get("date"))).compareTo(f) >= 0)
            .sorted(Comparator.comparing(e -> e.get("date") + " " + e.getOrDefault("time_from", ""))).collect(Collectors.toList());
        return StubServer.Reply.json(200, map("from", f, "to", to, "generated", StubServer.stamp(), "events", list));
    }

    StubServer.Reply ordPage(StubServer.Req r, StubServer.Device d) {
        if (r.path.equals("/world/calendar/save") && r.method.equals("POST")) {
            Map<String, String> form = new HashMap<>();
            for (String kv : new String(r.body, StandardCharsets.UTF_8).split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) form.put(kv.substring(0, eq), java.net.URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
            }
            String date = form.getOrDefault("date", "");
            try { LocalDate.parse(date); } catch (RuntimeException e) { return StubServer.Reply.redirect("/world/calendar"); }
            Map<String, Object> e = map("id", UUID.randomUUID().toString(), "date", date, "kind", form.getOrDefault("kind", "personal"),
                "title", form.getOrDefault("title", ""));
            for (String k : List.of("time_from", "time_to", "place", "note")) if (!form.getOrDefault(k, "").isEmpty()) e.put(k, form.get(k));
            events.add(e);
            return StubServer.Reply.redirect("/world/calendar?m=" + date.substring(0, 7) + "&d=" + date);
        }
        if (!r.path.equals("/world/calendar")) return StubServer.Reply.html("<html><body><h1>" + StubServer.esc(r.path) + "</h1><p>" + StubServer.esc(d.name) + "</p></body></html>");
        String d0 = r.param("d") == null ? StubServer.today().toString() : r.param("d");
        StringBuilder h = new StringBuilder("<html><body><h1>Мой календарь</h1><ul>");
        for (Map<String, Object> e : events) if (d0.equals(e.get("date"))) h.append("<li>").append(StubServer.esc(e.get("date") + " " + e.get("title"))).append("</li>");
        h.append("</ul><details id=\"form\"><summary>Добавить дело</summary><form method=\"post\" action=\"/world/calendar/save\">")
            .append("<input name=\"date\" type=\"date\" value=\"").append(StubServer.esc(d0)).append("\"><input name=\"title\"><input name=\"time_from\"><input name=\"time_to\">")
            .append("<button type=\"submit\">OK</button></form></details></body></html>");
        return StubServer.Reply.html(h.toString());
    }

    String patientList(String prefix) {
        StringBuilder h = new StringBuilder("<ul>");
        for (Map<String, Object> p : patients.values())
            h.append("<li><a href=\"").append(prefix).append(p.get("patient_id")).append("\">").append(StubServer.esc((String) p.get("name"))).append("</a></li>");
        return h.append("</ul>").toString();
    }

    /** The staff workspace: the patients with their documents; a PDF under remote/<patient>/files/<file>. */
    StubServer.Reply staffWork(String path, StubServer.Who w) {
        String[] p = path.split("/");
        if (p.length == 8 && p[4].equals("remote") && p[6].equals("files")) {
            Map<String, Object> d = find(rows(patient(p[5]), "_documents"), "id", p[7]);
            return StubServer.Reply.bytes((byte[]) d.get("_bytes"), "PDF".equals(d.get("kind")) ? "application/pdf" : "application/octet-stream");
        }
        StringBuilder h = new StringBuilder("<html><body><h1>" + StubServer.esc(w.name()) + "</h1><ul>");
        for (Map<String, Object> pt : patients.values()) {
            h.append("<li>").append(StubServer.esc((String) pt.get("name")));
            for (Map<String, Object> d : rows(pt, "_documents"))
                h.append(" <a href=\"/staff/work/mobile/remote/").append(pt.get("patient_id")).append("/files/").append(d.get("id")).append("\">")
                    .append(StubServer.esc((String) d.get("name"))).append("</a>");
            h.append("</li>");
        }
        return StubServer.Reply.html(h.append("</ul></body></html>").toString());
    }

    StubServer.Reply clinicPage(StubServer.Req r, StubServer.Device d) {
        if (r.path.matches("/files/[0-9a-f-]{36}"))
            for (Map<String, Object> p : patients.values())
                for (Map<String, Object> doc : rows(p, "_documents"))
                    if (r.path.endsWith((String) doc.get("id"))) return StubServer.Reply.bytes((byte[]) doc.get("_bytes"), "application/octet-stream");
        String body = r.path.startsWith("/patients") ? patientList("/patients/") : r.path.startsWith("/devices") ? "<p>" + StubServer.esc(d.label) + "</p>" : "";
        return StubServer.Reply.html("<html><body><h1>" + StubServer.esc(r.path) + "</h1><p>" + StubServer.esc(d.name) + "</p>" + body + "</body></html>");
    }
}
