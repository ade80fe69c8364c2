/*
 * VetService: a stand-in for the app's web service, which can't be had here.
 *
 * A small HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver). Its state lives in memory,
 * seeded from one data file (system property "vetservice.seed", default stubs/vetservice/seed.json).
 * Any path ending in /<name>.php runs the endpoint <name> (see shared/SERVICE.md) on the form-decoded
 * query and body; the reply is {"success", "message", "data"}. Placeholder images are served from
 * the img/ folder beside the seed at /img/<file>, uploaded documents at /doc/<n>.jpg.
 */
package vetservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VetService implements HttpHandler {

    /** A failed request: its message goes into the reply. */
    static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        Fail(String message) { super(message); }
    }

    static class Call {
        int id, useID, vetID, speID, time, credits, charged;
        String code, session, comment = "", vetComment = "";
        long created, start, end;   // unix seconds, 0 = not yet
        int score = -1;
        boolean queued = true, billed;
        final JSONArray docs = new JSONArray();
    }

    private final HttpServer server;
    private final Path imgDir;
    private final JSONObject seed;
    private final List<JSONObject> specs, vets, users, packages, promos;
    private final List<JSONObject> purchases = new ArrayList<>();
    private final List<Call> calls = new ArrayList<>();
    private final Map<Integer, byte[]> docData = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextUserId = 1, nextCallId = 1, nextDocId = 1;

    public static VetService start(int port) throws IOException {
        return new VetService(port, Paths.get(System.getProperty("vetservice.seed", "stubs/vetservice/seed.json")));
    }

    public static void main(String[] args) throws IOException {
        VetService service = start(args.length > 0 ? Integer.parseInt(args[0]) : 8024);
        System.out.println(service.baseUrl());
    }

    private VetService(int port, Path seedFile) throws IOException {
        try {
            seed = new JSONObject(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8));
            specs = list(seed.getJSONArray("specializations"));
            vets = list(seed.getJSONArray("vets"));
            users = list(seed.getJSONArray("users"));
            packages = list(seed.getJSONArray("packages"));
            promos = list(seed.getJSONArray("promo_codes"));
            for (JSONObject u : users) nextUserId = Math.max(nextUserId, u.getInt("useID") + 1);
        } catch (JSONException e) {
            throw new IOException("Bad seed file " + seedFile + ": " + e.getMessage(), e);
        }
        imgDir = seedFile.toAbsolutePath().getParent().resolve("img");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/service"; }

    public void stop() { server.stop(0); }

    /** What get_message answers from now on; only a test calls it (the seed's code 0 ships). */
    public synchronized void setMessage(int code, String message) throws JSONException {
        seed.put("message_code", code);
        seed.put("message", message);
    }

    // ---- HTTP ----

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        synchronized (this) {
            String file = path.substring(path.lastIndexOf('/') + 1);
            if (path.endsWith(".php")) {
                Map<String, String> p = form(ex.getRequestURI().getRawQuery());
                p.putAll(form(body));
                JSONObject reply;
                try {
                    reply = endpoint(file.substring(0, file.length() - 4), p);
                } catch (Fail f) {
                    reply = reply(false, f.getMessage(), JSONObject.NULL);
                } catch (JSONException | RuntimeException e) {
                    status = 500;
                    reply = reply(false, "Internal error: " + e, JSONObject.NULL);
                }
                if (reply == null) { status = 404; reply = reply(false, "Unknown service " + file, JSONObject.NULL); }
                out = reply.toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.contains("/img/") && file.matches("[A-Za-z0-9_-]+\\.png") && Files.isRegularFile(imgDir.resolve(file))) {
                type = "image/png";
                out = Files.readAllBytes(imgDir.resolve(file));
            } else if (path.contains("/doc/") && file.matches("\\d{1,9}\\.jpg") && docData.containsKey(Integer.valueOf(file.replace(".jpg", "")))) {
                type = "image/jpeg";
                out = docData.get(Integer.valueOf(file.replace(".jpg", "")));
            } else {
                status = 404;
                type = "text/plain; charset=utf-8";
                out = ("Not found: " + path).getBytes(StandardCharsets.UTF_8);
            }
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(decode(k), decode(v));
        }
        return m;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {   // a stray '%' in unencoded text: take it as it is
            return s;
        }
    }

    // ---- endpoints ----

    /** Runs one endpoint; null when there is no such endpoint. */
    private JSONObject endpoint(String name, Map<String, String> p) throws JSONException {
        switch (name) {
            case "intro": return ok("", seed.getJSONArray("intro"));
            case "terms_privacy": return ok(seed.getString("mandatory_message"), seed.getJSONArray("terms"));
            case "get_message": return reply(true, seed.getString("message"), seed.getInt("message_code"));
            case "user_reg": return register(p, false);
            case "user_fb_reg": return register(p, true);
            case "user_login": {
                String email = str(p, "email").trim(), passw = str(p, "passw");
                for (JSONObject u : users)
                    if (u.getString("useEMAIL").equalsIgnoreCase(email) && !passw.isEmpty() && passw.equals(u.getString("passw")))
                        return ok("", userRow(u));
                throw new Fail("Wrong e-mail address or password.");
            }
            case "user_fb_login": {
                String fbid = str(p, "fbid");
                for (JSONObject u : users)
                    if (!fbid.isEmpty() && fbid.equals(u.getString("fbid"))) return ok("", userRow(u));
                throw new Fail("No user is registered with this Facebook account.");
            }
            case "lost_passw": {
                if (userByEmail(str(p, "email").trim()) == null) throw new Fail("This e-mail address is not registered.");
                return ok("A password reset has been requested for " + str(p, "email").trim() + ".", JSONObject.NULL);
            }
            case "get_user": return ok("", userRow(user(num(p, "id"))));
            case "update_passw": {
                JSONObject u = user(num(p, "id"));
                if (u.getString("passw").isEmpty() || !u.getString("passw").equals(str(p, "oldpassw")))
                    throw new Fail("The current password is wrong.");
                if (str(p, "newpassw").isEmpty()) throw new Fail("Please enter the new password.");
                if (!str(p, "newpassw").equals(str(p, "newpassw2"))) throw new Fail("The new passwords do not match.");
                u.put("passw", str(p, "newpassw"));
                return ok("Your password has been changed.", JSONObject.NULL);
            }
            case "update_card_info": {
                JSONObject u = user(num(p, "id"));
                if ("1".equals(str(p, "delete"))) {
                    u.put("useSTRIPETOKEN", "").put("cardnum", "");
                    return ok("Your card has been removed.", JSONObject.NULL);
                }
                if (str(p, "token").isEmpty()) throw new Fail("No card token was given.");
                u.put("useSTRIPETOKEN", str(p, "token")).put("cardnum", str(p, "cardnum"));
                return ok("Your card has been saved.", JSONObject.NULL);
            }
            case "get_purchases_history": {
                int id = user(num(p, "id")).getInt("useID");
                JSONArray a = new JSONArray();
                for (JSONObject pur : purchases) if (pur.getInt("useID") == id) a.put(pur);
                return ok("", a);
            }
            case "get_credits_prices": {
                JSONArray a = new JSONArray();
                for (JSONObject pac : packages)
                    a.put(new JSONObject().put("pacID", pac.getInt("pacID")).put("pacNAME", pac.getString("pacNAME"))
                            .put("credits", pac.getInt("credits")).put("price", money(pac.getDouble("price"))));
                return ok("", a);
            }
            case "check_promo_code_for_purchase": {
                user(num(p, "useid"));
                JSONObject pac = find(packages, "pacID", num(p, "pacid"), "Unknown credit package.");
                String code = str(p, "code").trim();
                double price = pac.getDouble("price");
                if (!code.isEmpty()) price = price * (100 - promo(code, "purchase").getInt("discount_percent")) / 100;
                return ok("", new JSONObject().put("credits", pac.getInt("credits")).put("price", money(price)).put("code", code));
            }
            case "buy_credits": {
                JSONObject u = user(num(p, "useid"));
                if (u.getString("useSTRIPETOKEN").isEmpty())
                    throw new Fail("Payment failed: no card is registered, so the purchase is unpaid.");
                int credits = num(p, "credits");
                double price;
                try { price = Double.parseDouble(str(p, "price").replace(',', '.')); } catch (NumberFormatException e) { throw new Fail("Invalid price."); }
                if (credits <= 0 || price < 0) throw new Fail("Invalid purchase.");
                u.put("useCREDITS", u.getInt("useCREDITS") + credits);
                purchases.add(new JSONObject().put("useID", u.getInt("useID")).put("unixtime", now()).put("credits", credits)
                        .put("price", money(price)).put("promo_code", str(p, "promo_code")));
                return ok(credits + " credits have been added to your account.", JSONObject.NULL);
            }
            case "check_promo_code_for_call": {
                JSONObject u = user(num(p, "useid"));
                String code = str(p, "code").trim();
                if (code.isEmpty()) {
                    int credits = u.getInt("useCREDITS");
                    if (credits <= 0) throw new Fail("You have no credits. Please buy credits or use a promo code.");
                    return ok("", new JSONObject().put("spe", 0).put("vet", 0).put("code", "").put("time", credits * 60).put("credits", credits));
                }
                JSONObject pr = promo(code, "call");
                return ok("", new JSONObject().put("spe", pr.getInt("spe")).put("vet", pr.getInt("vet")).put("code", pr.getString("code"))
                        .put("time", pr.getInt("minutes") * 60).put("credits", 0));
            }
            case "get_specializations": {
                int parent = num(p, "parent_id");
                JSONArray a = new JSONArray();
                for (JSONObject s : specs)
                    if (s.getInt("parent") == parent)
                        a.put(new JSONObject().put("speID", s.getInt("speID")).put("speNAME", s.getString("speNAME"))
                                .put("vet_num", vetsIn(s.getInt("speID")).size()).put("imgurl", img(s.getString("img"))));
                return ok("", a);
            }
            case "get_vets": {
                int spe = num(p, "spec_id");
                if (spe != 0) find(specs, "speID", spe, "Unknown specialization.");
                boolean children = false;
                for (JSONObject s : specs) children |= s.getInt("parent") == spe;
                JSONArray online = new JSONArray(), offline = new JSONArray();
                for (JSONObject v : vetsIn(spe))
                    (v.getInt("onvSTATUS") == 0 ? offline : online).put(new JSONObject().put("vetID", v.getInt("vetID"))
                            .put("vetFULLNAME", v.getString("vetFULLNAME")).put("vetREGISTERNUM", v.getString("vetREGISTERNUM"))
                            .put("vetDISPTXT", v.getString("vetDISPTXT")).put("vetLANGUAGES", v.getString("vetLANGUAGES"))
                            .put("imgurl", img(v.getString("img"))).put("onvSTATUS", v.getInt("onvSTATUS")));
                return ok("", new JSONObject().put("choose_specs", "1".equals(str(p, "first_level")) && children ? 1 : 0)
                        .put("online_vets", online).put("offline_vets", offline));
            }
            case "set_vet_online_status": {
                JSONObject vet = vetOfUser(num(p, "id"));
                int status = num(p, "online");
                if (status < 0 || status > 2) throw new Fail("Invalid status.");
                vet.put("onvSTATUS", status);
                JSONArray queue = new JSONArray();
                for (Call c : calls)
                    if (c.queued && c.vetID == vet.getInt("vetID")) {
                        JSONObject u = user(c.useID);
                        queue.put(new JSONObject().put("useID", c.useID).put("useFNAME", u.getString("useFNAME"))
                                .put("useLNAME", u.getString("useLNAME")).put("queSPEID", c.speID)
                                .put("call_timestamp", c.created).put("call_id", c.id));
                    }
                return ok("", queue);
            }
            case "get_opentok_data": {
                JSONObject u = user(num(p, "useid"));
                JSONObject vet = find(vets, "vetID", num(p, "vetid"), "Unknown vet.");
                if (vet.getInt("onvSTATUS") != 1) throw new Fail("The vet is not available at the moment.");
                Call c = new Call();
                c.id = nextCallId++;
                c.useID = u.getInt("useID");
                c.vetID = vet.getInt("vetID");
                c.speID = num(p, "speid");
                c.code = str(p, "code").trim();
                c.time = num(p, "time");
                c.credits = num(p, "credits");
                c.created = now();
                // The session id is made up, and no OpenTok server issued it. The Session stub
                // only needs the user's and the vet's clients to pass the same string, which
                // get_opentok_data_for_vet returns for the queued call. Real OpenTok session ids
                // are created through OpenTok's server API.
                c.session = "standin-session-" + c.id + "-" + hex(6);
                calls.add(c);
                return ok("", new JSONObject().put("api_key", seed.getString("api_key")).put("session_id", c.session)
                        .put("token", token(c)).put("call_id", c.id).put("alert_duration", seed.getInt("alert_duration")));
            }
            case "get_opentok_data_for_vet": {
                int useid = num(p, "useid"), vetid = num(p, "vetid");
                Call c = null;
                for (Call k : calls) if (k.queued && k.useID == useid && k.vetID == vetid) c = k;   // the latest
                if (c == null) throw new Fail("This call is no longer waiting.");
                find(vets, "vetID", vetid, "Unknown vet.").put("onvSTATUS", 2);
                return ok("", new JSONObject().put("api_key", seed.getString("api_key")).put("session_id", c.session)
                        .put("token", token(c)).put("call_id", c.id).put("max_duration", c.time)
                        .put("alert_duration", seed.getInt("alert_duration"))
                        .put("params", new JSONObject().put("code", c.code).put("time", c.time).put("credits", c.credits)));
            }
            case "remove_call_from_queue": {
                Call c = call(num(p, "callid"));
                String se = str(p, "start_end");
                if (!se.equals("start") && !se.equals("end")) throw new Fail("start_end must be start or end.");
                c.queued = false;
                if (se.equals("start") && c.start == 0) c.start = now();
                if (se.equals("end") && c.end == 0) c.end = now();
                return ok("", JSONObject.NULL);
            }
            case "update_credits_after_call": {
                Call c = call(num(p, "call_code"));
                if (c.billed) return ok("", JSONObject.NULL);
                c.billed = true;
                if (str(p, "promo_code").trim().isEmpty() && c.start > 0) {
                    long seconds = (c.end > 0 ? c.end : now()) - c.start;
                    long minutes = Math.max(1, (seconds + 59) / 60);
                    JSONObject u = user(c.useID);
                    c.charged = (int) Math.min(Math.min(minutes, num(p, "promo_credits")), u.getInt("useCREDITS"));
                    c.charged = Math.max(0, c.charged);
                    u.put("useCREDITS", u.getInt("useCREDITS") - c.charged);
                }
                return ok("", JSONObject.NULL);
            }
            case "get_doc_list": return ok("", call(num(p, "callcode")).docs);
            case "upload_image": {
                Call c = call(num(p, "callcode"));
                byte[] data;
                try { data = Base64.getMimeDecoder().decode(str(p, "imagedata")); } catch (IllegalArgumentException e) { data = new byte[0]; }
                if (data.length == 0) throw new Fail("The picture could not be read.");
                int id = nextDocId++;
                docData.put(id, data);
                c.docs.put(new JSONObject().put("unixtime", now()).put("docSENDER", "1".equals(str(p, "from_user")) ? 1 : 2)
                        .put("docLINK", baseUrl() + "/doc/" + id + ".jpg"));
                return ok("The picture has been sent.", JSONObject.NULL);
            }
            case "call_history": {
                JSONObject u = user(num(p, "id"));
                boolean asUser = "1".equals(str(p, "as_user"));
                int vetID = asUser ? 0 : vetOfUser(u.getInt("useID")).getInt("vetID");
                JSONArray a = new JSONArray();
                for (Call c : calls)
                    if (asUser ? c.useID == u.getInt("useID") : c.vetID == vetID) {
                        JSONObject caller = user(c.useID), vet = find(vets, "vetID", c.vetID, "Unknown vet.");
                        a.put(new JSONObject().put("call_id", c.id).put("call_timestamp", c.created).put("start", c.start).put("end", c.end)
                                .put("useID", c.useID).put("useFNAME", caller.getString("useFNAME")).put("useLNAME", caller.getString("useLNAME"))
                                .put("vetID", c.vetID).put("vetFULLNAME", vet.getString("vetFULLNAME")).put("speID", c.speID)
                                .put("code", c.code).put("credits", c.charged).put("score", c.score).put("comment", c.comment));
                    }
                return ok("", a);
            }
            case "feedback": {
                Call c = call(num(p, "callid"));
                int score = num(p, "score");
                if (score < 0 || score > 5) throw new Fail("The score must be between 0 and 5.");
                c.score = score;
                c.comment = str(p, "comment");
                return ok("Thank you for your feedback.", JSONObject.NULL);
            }
            case "feedback_vet": {
                call(num(p, "callid")).vetComment = str(p, "comment");
                return ok("Thank you for your feedback.", JSONObject.NULL);
            }
            default: return null;
        }
    }

    /** user_reg / user_fb_reg: the checks, and with insert=1 the new user (0 credits, no card). */
    private JSONObject register(Map<String, String> p, boolean fb) throws JSONException {
        String fname = str(p, "fname").trim(), lname = str(p, "lname").trim(), email = str(p, "email").trim();
        String secret = fb ? str(p, "fbid").trim() : str(p, "passw");
        List<String> missing = new ArrayList<>();
        if (fname.isEmpty()) missing.add("first name");
        if (lname.isEmpty()) missing.add("last name");
        if (email.isEmpty()) missing.add("e-mail");
        if (secret.isEmpty()) missing.add(fb ? "Facebook id" : "password");
        if (!missing.isEmpty()) throw new Fail("Please fill in: " + String.join(", ", missing) + ".");
        if (!fb && !secret.equals(str(p, "passw2"))) throw new Fail("The passwords do not match.");
        if (userByEmail(email) != null) throw new Fail("This e-mail address is already registered.");
        if (fb) for (JSONObject u : users) if (secret.equals(u.getString("fbid"))) throw new Fail("This Facebook account is already registered.");
        if (!"1".equals(str(p, "insert"))) return ok("", JSONObject.NULL);
        JSONObject u = new JSONObject().put("useID", nextUserId++).put("useFNAME", fname).put("useLNAME", lname).put("useEMAIL", email)
                .put("passw", fb ? "" : secret).put("fbid", fb ? secret : "").put("useCREDITS", 0).put("useVETID", 0)
                .put("useSTRIPETOKEN", "").put("chkpromo", "1".equals(str(p, "chkpromo")));
        users.add(u);
        return ok("", userRow(u));
    }

    // ---- helpers ----

    private JSONObject userRow(JSONObject u) throws JSONException {
        JSONObject row = new JSONObject();
        for (String k : new String[] {"useID", "useFNAME", "useLNAME", "useEMAIL", "useCREDITS", "useVETID", "useSTRIPETOKEN"})
            row.put(k, u.get(k));
        if (u.getInt("useVETID") > 0) row.put("vetimgurl", img(find(vets, "vetID", u.getInt("useVETID"), "Unknown vet.").getString("img")));
        return row;
    }

    private JSONObject user(int id) throws JSONException { return find(users, "useID", id, "Unknown user."); }

    private JSONObject userByEmail(String email) throws JSONException {
        for (JSONObject u : users) if (u.getString("useEMAIL").equalsIgnoreCase(email)) return u;
        return null;
    }

    private JSONObject vetOfUser(int useID) throws JSONException {
        int vetID = user(useID).getInt("useVETID");
        if (vetID <= 0) throw new Fail("This user is not a vet.");
        return find(vets, "vetID", vetID, "Unknown vet.");
    }

    private Call call(int id) {
        for (Call c : calls) if (c.id == id) return c;
        throw new Fail("Unknown call.");
    }

    private JSONObject promo(String code, String type) throws JSONException {
        for (JSONObject pr : promos)
            if (pr.getString("code").equalsIgnoreCase(code)) {
                if (!pr.getString("type").equals(type)) throw new Fail("This promo code is not valid for " + (type.equals("call") ? "calls." : "purchases."));
                return pr;
            }
        throw new Fail("Unknown promo code.");
    }

    /** The vets in specialization spe or below it (spe 0: all vets). */
    private List<JSONObject> vetsIn(int spe) throws JSONException {
        List<JSONObject> in = new ArrayList<>();
        for (JSONObject v : vets) {
            JSONArray vs = v.getJSONArray("specs");
            boolean hit = false;
            for (int i = 0; i < vs.length() && !hit; i++)
                for (int s = vs.getInt(i), depth = 0; s != 0 && depth < 10 && !hit; s = parentOf(s), depth++) hit = s == spe || spe == 0;
            if (hit) in.add(v);
        }
        return in;
    }

    private int parentOf(int spe) throws JSONException {
        for (JSONObject s : specs) if (s.getInt("speID") == spe) return s.getInt("parent");
        return 0;
    }

    private static JSONObject find(List<JSONObject> rows, String key, int id, String failure) throws JSONException {
        for (JSONObject r : rows) if (r.getInt(key) == id) return r;
        throw new Fail(failure);
    }

    private static List<JSONObject> list(JSONArray a) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
        return l;
    }

    private static String str(Map<String, String> p, String k) { return p.getOrDefault(k, ""); }

    private static int num(Map<String, String> p, String k) {
        try {
            return Integer.parseInt(str(p, k).trim());
        } catch (NumberFormatException e) {
            throw new Fail("Missing or invalid " + k + ".");
        }
    }

    private String img(String file) { return baseUrl() + "/img/" + file; }

    /**
     * The Session stub never reads this random string. Real OpenTok tokens are generated with the
     * project's API secret, and OpenTok checks them when a client connects.
     */
    private String token(Call c) { return "T1==standin-" + c.id + "-" + hex(12); }

    private String hex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) sb.append(String.format("%02x", random.nextInt(256)));
        return sb.toString();
    }

    private static String money(double v) { return String.format(Locale.US, "%.2f", Math.round(v * 100) / 100.0); }

    private static long now() { return System.currentTimeMillis() / 1000; }

    private static JSONObject ok(String message, Object data) throws JSONException { return reply(true, message, data); }

    private static JSONObject reply(boolean success, String message, Object data) {
        try {
            return new JSONObject().put("success", success).put("message", message).put("data", data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
