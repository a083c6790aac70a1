// A stand-in for NFC Supervisor's timekeeping server, for development and tests. It answers
// every address the app posts to (see the stub server section of the project's README), starting
// from a small data file and keeping what the app sends in memory. Plain HTTP on 127.0.0.1:80,
// HTTPS on 127.0.0.1:443; the path alone picks the handler. Start it (as root, for the ports) with
//   bash stubs/keys DIR
//   java -cp gson-2.10.1.jar stubs/Server.java stubs/data.json DIR/server.p12 changeit
// and give the app's JVM -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=DIR/trust.p12.
// Scan decisions use the request's tftimp (epoch seconds, Europe/Bucharest), never this clock.

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Server {
    static final ZoneId ZONE = ZoneId.of("Europe/Bucharest");
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final String SEP = "1q-2w";

    // The data file's shape; see stubs/data.json.
    static class Phone { String name, company, city, address, number, tag; int mode; boolean active = true; }
    static class Tag { String name, company, phone; boolean active = true, location; List<String> leave = new ArrayList<>(); }
    static class Program { String name, tag, company, start, stop, breakFrom; boolean active = true, flexible; }
    static class Plan { String phone, date, plocatie, porastart, poraend; }
    static class Data {
        LinkedHashMap<String, Phone> phones = new LinkedHashMap<>();
        LinkedHashMap<String, Tag> tags = new LinkedHashMap<>();
        LinkedHashMap<String, Program> programs = new LinkedHashMap<>();
        List<Plan> plans = new ArrayList<>();
    }
    // One tag's day on one program: check-in, break start and end, check-out (epoch seconds).
    static class Day { String tag, program; LocalDate date; Long in, breakStart, breakEnd, out; }

    static Data data;
    static final List<Day> days = new ArrayList<>();
    static final List<String[]> visits = new ArrayList<>();  // supervisor scans: phone, tag, time
    static final Set<String> lastS1 = new HashSet<>();       // tags last answered S1

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: java -cp GSON_JAR stubs/Server.java DATA.json KEYSTORE.p12 PASSWORD");
            System.exit(2);
        }
        data = GSON.fromJson(Files.readString(Path.of(args[0])), Data.class);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(args[1]))) { keys.load(in, args[2].toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, args[2].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        for (HttpServer s : List.of(http, https)) {
            s.createContext("/", Server::handle);
            s.start();
        }
        System.out.println("stub server listening on 127.0.0.1:80 and 127.0.0.1:443");
    }

    static void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String answer;
        try {
            Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), UTF_8));
            synchronized (Server.class) { answer = route(ex.getRequestURI().getPath(), form); }
            if (answer == null) { code = 404; answer = "not found"; }
        } catch (RuntimeException e) {
            code = 500;
            answer = String.valueOf(e);
        }
        byte[] out = answer.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    static String route(String path, Map<String, String> f) {
        switch (path) {
            case "/android/verif_inreg_telefon.php": return phoneCheck(req(f, "verificareImei"));
            case "/app/oraserver.php": return now("HH:mm:ss dd-MM-yyyy");
            case "/app/inreg_locatie.php": return "1";
            case "/android/inreg_telefon.php": return registerPhone(req(f, "formularInregTf"));
            case "/pontaj/android/inreg_tag_mod_trei.php": return registerTag(req(f, "formularModTrei"), true);
            case "/pontaj/android/inreg_tag_mod_patru.php": return registerTag(req(f, "formularModPatru"), false);
            case "/pontaj/android/sc_tag_mod_trei.php": return scan(req(f, "scanariPontaj"), "N3");
            case "/pontaj/android/sc_tag_mod_patru.php": return scan(req(f, "scanariPontaj"), "N4");
            case "/pontaj/android/procesare_pauza.php": return pause(req(f, "procesarePauza"));
            case "/app_test/verif_inreg_scanare.php": return visit(req(f, "verificareImeiUid"), true);
            case "/app/verif_inreg_scanare.php": return visit(req(f, "verificareImeiUid"), false);
            case "/app/verif_planif.php": return plans(req(f, "verifPlanif"));
            case "/pontaj/android/schimb_tura.php": return shift(req(f, "schimbTura"));
            default: return null;
        }
    }

    // ---- addresses ----

    static String phoneCheck(Map<String, String> r) {
        String imei = r.get("tfimei");
        Phone p = imei == null ? null : data.phones.get(imei);
        if (p == null) return "0";
        if (!p.active) return p.mode == 2 ? "1SP" : "1";
        String time = now("HH:mm dd-MM-yyyy");
        switch (p.mode) {
            case 1: return join("M1", time, locations(imei));
            case 2: return "1".equals(r.get("tfupload")) ? "M2P" : join("M2S", time, locations(imei));
            case 3: return join("M3", time);
            case 4: return join("M4", time, p.name);
            default: return "1";
        }
    }

    static String registerPhone(Map<String, String> r) {
        String imei = r.get("tfimei");
        if (imei == null || data.phones.containsKey(imei)) return "0";
        Phone p = new Phone();
        p.name = r.get("tfnume");
        p.company = r.get("tfcompanie");
        p.city = r.get("tforas");
        p.address = r.get("tfadresa");
        p.number = r.get("tfnumartf");
        data.phones.put(imei, p);
        return "1";
    }

    // Both tag forms; the new-location form also posts to the mode-3 address and reads lda/lnu,
    // so a tag last answered S1 becomes a location of the posting phone.
    static String registerTag(Map<String, String> r, boolean modeThree) {
        String uid = r.get("taguid");
        boolean location = modeThree && uid != null && lastS1.remove(uid);
        if (uid == null || data.tags.containsKey(uid)) return location ? "lnu" : "N";
        Tag t = new Tag();
        t.name = r.get("nume");
        t.company = r.get("companie");
        t.phone = r.get("tfimei");
        t.active = false;
        t.location = location;
        data.tags.put(uid, t);
        return location ? "lda" : "Y";
    }

    // A supervisor's scan: online (S1/A3/I1) or uploaded later from the phone (3/4/6).
    static String visit(Map<String, String> r, boolean online) {
        String uid = r.get("tfuid");
        Tag t = tag(uid);
        if (t == null) {
            if (online && uid != null) lastS1.add(uid);
            return online ? "S1" : "3";
        }
        if (online) lastS1.remove(uid);
        if (!t.active) return online ? "A3" : "4";
        visits.add(new String[] {r.get("tfimei"), uid, r.get("tftimp")});
        return online ? "I1" + t.name : "6";
    }

    static String scan(Map<String, String> r, String unknown) {
        String uid = r.get("tfuid");
        Tag t = tag(uid);
        if (t == null) return unknown;
        if (!t.active) return "A3";
        long secs = Long.parseLong(r.get("tftimp"));
        ZonedDateTime at = Instant.ofEpochSecond(secs).atZone(ZONE);
        LocalDate date = at.toLocalDate();
        LocalTime time = at.toLocalTime();
        if (onDate(t.leave, date)) return "C";
        if (!"1".equals(r.get("tfupload"))) {                       // check-in
            String id = null;
            for (Map.Entry<String, Program> e : data.programs.entrySet()) {
                Program p = e.getValue();
                if (uid.equals(p.tag) && p.active && !time.isBefore(hm(p.start)) && time.isBefore(hm(p.stop))) {
                    id = e.getKey();
                    break;
                }
            }
            if (id == null) return "I5";
            Program p = data.programs.get(id);
            Day d = day(uid, id, date);
            if (d == null) {
                d = new Day();
                d.tag = uid;
                d.program = id;
                d.date = date;
                d.in = secs;
                days.add(d);
                return "I1" + t.name;
            }
            if (d.out != null) return "I6";
            if (d.breakStart != null && d.breakEnd == null) return join("I4", t.name, id, hms(secs - d.breakStart), uid);
            if (d.breakEnd != null) return "I7";
            if (time.isBefore(hm(p.breakFrom))) return "I3" + p.breakFrom;
            return join("I2", id, t.name);
        }
        Day open = null, any = null;                                 // check-out
        for (Day d : days) {
            if (d.tag.equals(uid) && d.date.equals(date)) {
                any = d;
                if (d.out == null) open = d;
            }
        }
        if (any == null) return "O1";
        if (open == null) return "O3";
        Program p = data.programs.get(open.program);
        if (time.isBefore(hm(p.stop)) && !"1".equals(r.get("parametru"))) return "O2" + p.stop;
        if (open.breakStart != null && open.breakEnd == null) open.breakEnd = secs;
        open.out = secs;
        return "O4" + t.name;
    }

    static String pause(Map<String, String> r) {
        long secs = Long.parseLong(r.get("tftimp"));
        Day d = day(r.get("tfuid"), r.get("tfupload"), Instant.ofEpochSecond(secs).atZone(ZONE).toLocalDate());
        if (d == null || d.out != null) return "P3";
        if ("0".equals(r.get("parametru")) && d.breakStart == null) {
            d.breakStart = secs;
            return "P1";
        }
        if ("1".equals(r.get("parametru")) && d.breakStart != null && d.breakEnd == null) {
            d.breakEnd = secs;
            return "P2";
        }
        return "P3";
    }

    static String plans(Map<String, String> r) {
        String date = r.get("tftimp");
        List<Map<String, String>> list = new ArrayList<>();
        for (Plan p : data.plans) {
            if (Objects.equals(p.phone, r.get("tfimei")) && (p.date.equals("daily") || p.date.equals(date))) {
                list.add(obj("plocatie", p.plocatie, "porastart", p.porastart, "poraend", p.poraend));
            }
        }
        return list.isEmpty() ? "9ddd9je" : "9ddd" + date + "ddd" + GSON.toJson(list);
    }

    // Lists (parametru 3: the phone owner's; 4: the scanned tag's) and swaps (1: phone owner, 2: tag).
    static String shift(Map<String, String> r) {
        String op = r.get("parametru");
        boolean byPhone = "3".equals(op) || "1".equals(op);
        Phone phone = r.get("tfimei") == null ? null : data.phones.get(r.get("tfimei"));
        String person = byPhone ? (phone == null ? null : phone.tag) : r.get("tfuid");
        Tag t = tag(person);
        if ("3".equals(op) || "4".equals(op)) {
            boolean flexible = false;
            for (Program p : data.programs.values()) flexible |= p.flexible && p.tag != null && p.tag.equals(person);
            if (t == null || !flexible || busyToday(person)) return "1q-2w";
            boolean mine = "V".equals(r.get("tfupload"));
            List<Map<String, String>> list = new ArrayList<>();
            for (Map.Entry<String, Program> e : data.programs.entrySet()) {
                Program p = e.getValue();
                boolean wanted = mine ? p.flexible && person.equals(p.tag) : p.tag == null && Objects.equals(p.company, t.company);
                if (wanted) list.add(obj("numeProgram", p.name, "oraStartStop", p.start + "-" + p.stop,
                        "activInactiv", p.active ? "Y" : "N", "idProgram", e.getKey()));
            }
            if (list.isEmpty()) return "2q-2w";
            return (mine ? "3q-2w" : "4q-2w") + GSON.toJson(list);
        }
        if ("1".equals(op) || "2".equals(op)) {
            String newName = byPhone ? r.get("tfuid") : r.get("tfimei");
            Program old = program(r.get("tftimp")), neu = program(r.get("tfupload"));
            if (t == null) return "Persoana nu este cunoscuta!";
            if (old == null || !person.equals(old.tag) || !old.flexible) return "Programul vechi nu este un program flexibil al dumneavoastra!";
            if (neu == null || neu.tag != null || !Objects.equals(neu.company, t.company) || !neu.name.equals(newName)) return "Programul nou nu este disponibil!";
            if (busyToday(person)) return "Sunteti deja pontat astazi!";
            old.tag = null;
            neu.tag = person;
            return "S";
        }
        return "Cerere necunoscuta!";
    }

    // ---- helpers ----

    // The form field's value is a JSON array holding one object; absent keys stay absent.
    static Map<String, String> req(Map<String, String> form, String field) {
        Map<String, String> m = new HashMap<>();
        String v = form.get(field);
        if (v == null) return m;
        JsonObject o = JsonParser.parseString(v).getAsJsonArray().get(0).getAsJsonObject();
        o.entrySet().forEach(e -> { if (!e.getValue().isJsonNull()) m.put(e.getKey(), e.getValue().getAsString()); });
        return m;
    }

    static Map<String, String> form(String body) {
        Map<String, String> m = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) m.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return m;
    }

    static String locations(String imei) {
        List<Map<String, String>> list = new ArrayList<>();
        data.tags.forEach((uid, t) -> { if (t.location && imei.equals(t.phone)) list.add(obj("userName", t.name, "userTagUid", uid)); });
        return list.isEmpty() ? "2je" : GSON.toJson(list);
    }

    // Checked in on the server's today, or holding a check-in not yet checked out.
    static boolean busyToday(String person) {
        LocalDate today = LocalDate.now(ZONE);
        for (Day d : days) if (d.tag.equals(person) && (d.out == null || d.date.equals(today))) return true;
        return false;
    }

    static Day day(String tag, String program, LocalDate date) {
        for (Day d : days) if (d.tag.equals(tag) && d.program.equals(program) && d.date.equals(date)) return d;
        return null;
    }

    static Tag tag(String uid) { return uid == null ? null : data.tags.get(uid); }
    static Program program(String id) { return id == null ? null : data.programs.get(id); }
    static boolean onDate(List<String> dates, LocalDate d) { return dates.contains("daily") || dates.contains(d.toString()); }
    static LocalTime hm(String hhmm) { return LocalTime.parse(hhmm); }
    static String hms(long s) { return String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60); }
    static String now(String pattern) { return ZonedDateTime.now(ZONE).format(DateTimeFormatter.ofPattern(pattern)); }
    static String join(String... fields) { return String.join(SEP, fields); }

    static Map<String, String> obj(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }
}
