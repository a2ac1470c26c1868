/*
 * Serves the app's JSON endpoints over an in-memory Db, with one handler method per path. dispatch
 * looks up the route, resolves the session token into a user row when the route needs one, and
 * runs the handler. A handler either builds a reply map through Reply/ok/obj or throws Fail, which
 * dispatch turns into a status 0 reply. Handlers read and change Db rows in place, and reset swaps
 * the whole Db and base URL. dispatch and reset are synchronized on the same instance, so a swap
 * never happens while a request is running, and requests themselves run one at a time.
 */
package mbloads.stub;

import mbloads.stub.Db.Row;
import mbloads.stub.StubServer.Part;
import mbloads.stub.StubServer.Req;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * The stub's endpoints: one method per path under /api/v3/, registered in {@link #routes}.
 * Replies follow the app's WS classes: status 1 (+ data) on success; status 0 with a readable
 * message on bad input; status 0 + code 101 for a missing/unknown/logged-out token; code 102 for
 * a suspended account.
 */
final class Api {

    /**
     * Reply key that marks an unknown path, so the caller can tell it apart from a handler's own
     * status 0 reply.
     */
    static final String NOT_FOUND = "__not_found";
    /**
     * Page size used by paged and threadMessages, and in the total_page arithmetic.
     */
    private static final int PAGE = 10;
    /**
     * Minute-precision timestamps. Every stored date, time and posted value compared in this class
     * is text, so the year-first layout is what makes plain string comparison and sorting
     * chronological.
     */
    private static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    /**
     * Statuses of an order still in progress. Used for the "today" list and by verifyArrival,
     * which refuses orders that are no longer active.
     */
    private static final List<String> ACTIVE = List.of("Assigned", "Arrived", "Picked up", "Arrived to deliver");
    /**
     * All order statuses in workflow order. canonicalStatus matches input against them, and
     * loadMetric emits its per-status counts in this order.
     */
    private static final List<String> STATUSES = List.of("Assigned", "Arrived", "Picked up", "Arrived to deliver", "Delivered", "Missed");
    /**
     * Allowed status transitions: each active status may go to the next step or to Missed.
     * Delivered and Missed have no entry, so updateOrder refuses any further change to them.
     */
    private static final Map<String, List<String>> NEXT = Map.of(
            "Assigned", List.of("Arrived", "Missed"),
            "Arrived", List.of("Picked up", "Missed"),
            "Picked up", List.of("Arrived to deliver", "Missed"),
            "Arrived to deliver", List.of("Delivered", "Missed"));
    /**
     * Shared source of the random bytes in session tokens.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A failed request: becomes status 0 with this message (and code, if not 0). */
    static final class Fail extends RuntimeException {
        /**
         * Fail is a RuntimeException and only flows back to dispatch, never across a serialization
         * boundary.
         */
        private static final long serialVersionUID = 1L;
        final int code;
        /**
         * Passing false, false disables suppression and the stack trace. A Fail is an expected
         * reply, so it skips the cost of capturing a trace.
         */
        Fail(int code, String msg) { super(msg, null, false, false); this.code = code; }
        /**
         * Code 0 means the reply gets no code field, only status 0 and the message.
         */
        Fail(String msg) { this(0, msg); }
    }

    /**
     * Takes a request whose user is already resolved (for auth routes) and returns the reply map,
     * or throws Fail.
     */
    interface Handler { Map<String, Object> handle(Req r); }

    /**
     * auth tells dispatch to resolve the token into r.user before calling h. Handlers on auth
     * routes rely on r.user being non-null.
     */
    private record Route(boolean auth, Handler h) {}

    /**
     * Keyed by the path relative to /api/v3/, for example "loads/get_loads". Filled once in the
     * constructor and only read afterwards.
     */
    private final Map<String, Route> routes = new HashMap<>();
    /**
     * Swapped only by reset. Every handler reads this field at call time, so after a reset they
     * see the fresh data.
     */
    private Db db;
    /**
     * Prefix that url puts in front of stored upload names.
     */
    private String base;

    /**
     * The first group of routes needs no token. Every route from logout on needs one, so its
     * handler may use r.user.
     */
    Api() {
        // no token needed
        route(false, "users/login", this::login);
        route(false, "users/forgot_password", this::forgotPassword);
        route(false, "users/driver_reg", this::registerDriver);
        route(false, "users/trailers", this::trailers);
        route(false, "loads/get_loads_without_login", this::loadsWithoutLogin);
        // users
        route(true, "users/logout", this::logout);
        // profile_status is "0" when the profile is complete and "1" when it is not (see
        // profileStatus).
        route(true, "users/check_profile", r -> ok("").with("profile_status", profileStatus(r.user)).m);
        route(true, "users/change_pwd", this::changePassword);
        route(true, "users/update_settings", this::updateSettings);
        route(true, "users/update_device_token", this::updateDeviceToken);
        route(true, "users/get_profile", this::getProfile);
        route(true, "users/update_profile", this::updateProfile);
        // A count of the user's notifications not yet marked read, sent as a string.
        route(true, "users/count_push_noti", r -> ok("").with("notification_counter", String.valueOf(unreadNotifications(r.user))).m);
        route(true, "users/unread_noti", this::readNotifications);
        route(true, "users/get_notifications", this::notifications);
        route(true, "users/get_alerts", this::alerts);
        route(true, "users/create_alert", this::createAlert);
        route(true, "users/activate_alert", this::activateAlert);
        route(true, "users/get_thread_list", this::threads);
        route(true, "users/get_thread_messages", this::threadMessages);
        route(true, "users/send_message", this::sendMessage);
        // Lists every employee, who can be picked as the recipient of a new message thread.
        route(true, "users/get_employee_list", r -> ok("").data(db.rows("employee").stream()
                .map(e -> obj("id", e.s("id"), "name", e.s("name"))).collect(Collectors.toList())).m);
        route(true, "users/my_rank", this::myRank);
        route(true, "users/my_report_card", this::reportCard);
        // loads
        route(true, "loads/get_loads", this::getLoads);
        route(true, "loads/load_details", this::loadDetails);
        route(true, "loads/accept_load", this::acceptLoad);
        route(true, "loads/loads_filters", this::filters);
        route(true, "loads/order_status", this::orderStatusList);
        route(true, "loads/order_details", this::orderDetails);
        route(true, "loads/update_order_details", this::updateOrder);
        route(true, "loads/verify_arrival", this::verifyArrival);
        route(true, "loads/delivered_order_history", this::deliveredHistory);
        route(true, "loads/update_rejected_order", this::updateRejectedOrder);
        route(true, "loads/leader_board", this::leaderBoard);
        route(true, "loads/calculate_activity_metric", this::activityMetric);
        route(true, "loads/calculate_load_res_metric", this::loadMetric);
        route(true, "loads/driver_detail", this::driverDetail);
        // contractors
        route(true, "contractors/get_driver", this::drivers);
        route(true, "contractors/create_driver", this::createDriver);
        route(true, "contractors/update_driver", this::updateDriver);
        route(true, "contractors/driver_load", this::driverLoads);
    }

    /**
     * A second registration of the same path replaces the first.
     */
    private void route(boolean auth, String path, Handler h) { routes.put(path, new Route(auth, h)); }

    /**
     * Replaces the data set and base URL together under the dispatch lock, so no request sees the
     * new Db with the old URL or the reverse.
     */
    synchronized void reset(Db fresh, String baseUrl) {
        this.db = fresh;
        this.base = baseUrl;
    }

    /**
     * Looks up a stored upload by name in the current Db, for the server's file serving.
     */
    Db.Upload upload(String name) { return db.upload(name); }

    /**
     * Synchronized so that handlers, which mutate shared rows without locks of their own, run one
     * at a time and never while reset runs.
     */
    synchronized Map<String, Object> dispatch(String path, Req r) {
        Route route = routes.get(path);
        // An unknown path is answered rather than thrown, and carries the NOT_FOUND marker besides
        // status 0.
        if (route == null) return obj("status", 0, "message", "Unknown endpoint " + path, NOT_FOUND, "1");
        try {
            // Authentication failures throw Fail (code 101 or 102) before the handler runs, so
            // they become ordinary status 0 replies below.
            if (route.auth) r.user = authenticate(r.p("token"));
            return route.h.handle(r);
        } catch (Fail f) {
            // Only Fail is caught here. Any other exception from a handler leaves dispatch and is
            // the caller's to handle.
            Map<String, Object> m = obj("status", 0);
            // The code key appears only for 101/102 style failures. Validation failures use code 0
            // and carry the message alone.
            if (f.code != 0) m.put("code", f.code);
            m.put("message", f.getMessage());
            // the app stores this counter whatever the status; "" would show an empty badge
            if (path.equals("users/count_push_noti")) m.put("notification_counter", "0");
            return m;
        }
    }

    /**
     * Check order: an empty token gives 101. An unknown token, or a session whose user row is
     * gone, gives 101 with the expired message. A suspended user gives 102 even with a valid
     * session.
     */
    private Row authenticate(String token) {
        if (token.isEmpty()) throw new Fail(101, "Please sign in to continue.");
        Row s = db.find("session", "token", token);
        Row u = s == null ? null : db.get("user", s.s("user_id"));
        if (u == null) throw new Fail(101, "Your session has expired. Please sign in again.");
        // The status is compared ignoring case, so "suspended" in the data also blocks the user.
        if (u.s("status").equalsIgnoreCase("Suspended"))
            throw new Fail(102, "Your account has been suspended. Please contact your administrator.");
        return u;
    }

    // ---------------------------------------------------------------- reply helpers

    /** A reply under construction. */
    static final class Reply {
        /**
         * Insertion-ordered, so JSON keys come out in the order the reply was built: status,
         * message, then any extras and data.
         */
        final Map<String, Object> m = new LinkedHashMap<>();
        /**
         * Overwrites an existing key, which lets handlers add fields such as total_earning after
         * paged has built the reply.
         */
        Reply with(String k, Object v) { m.put(k, v); return this; }
        Reply data(Object d) { return with("data", d); }
    }

    /**
     * Success reply. Handlers chain further with/data calls and return .m.
     */
    static Reply ok(String message) { return new Reply().with("status", 1).with("message", message); }

    /**
     * Builds an ordered map from alternating key/value arguments. Keys must be Strings. An odd
     * count reads one past the end and throws.
     */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** One page (1-based "page" field) of the items, with total_page. */
    private static <T> Reply paged(Req r, List<T> items, Function<T, Object> map) {
        // A missing, non-numeric, zero or negative page falls back to page 1.
        int page = Math.max(1, parseInt(r.p("page"), 1));
        // Rounds up: 23 items make (23 + 9) / 10 = 3 pages, and 0 items make 0 pages.
        int total = (items.size() + PAGE - 1) / PAGE;
        // For page 3 of 23 items this skips 20 and returns the last 3. A page past the end gives
        // an empty data list with the real total_page.
        List<Object> out = items.stream().skip((long) (page - 1) * PAGE).limit(PAGE).map(map).collect(Collectors.toList());
        return ok("").with("total_page", total).data(out);
    }

    /**
     * Treats an empty value as missing. The Fail message is the readable text the app shows.
     */
    private static String need(Req r, String key, String message) {
        String v = r.p(key);
        if (v.isEmpty()) throw new Fail(message);
        return v;
    }

    /**
     * Trims before parsing, so " 4 " reads as 4. Anything unparseable, including a decimal like
     * "2.5", gives def.
     */
    private static int parseInt(String s, int def) {
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return def; }
    }

    /**
     * Accepts only finite values above zero. "0", "-1", "NaN" (NaN > 0 is false), "1e400" (parses
     * to infinity) and non-numbers all throw Fail with the given message.
     */
    private static double positive(String s, String message) {
        try {
            double d = Double.parseDouble(s);
            if (d > 0 && !Double.isInfinite(d)) return d;
        } catch (NumberFormatException ignored) { }
        throw new Fail(message);
    }

    /**
     * Whole values lose the decimals (12.0 gives "12"). Others keep two places, so 12.345 gives
     * "12.35" in the locale-neutral ROOT format.
     */
    private static String num(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) : String.format(Locale.ROOT, "%.2f", d);
    }

    /**
     * Always two decimals with a dot: 500 gives "500.00".
     */
    private static String money(double d) { return String.format(Locale.ROOT, "%.2f", d); }

    private static String now() { return LocalDateTime.now().format(TS); }

    /**
     * Empty names stay empty, so a user without an avatar gets "". Absolute http(s) URLs pass
     * through. A stored name becomes base + "/uploads/" + name.
     */
    private String url(String file) {
        if (file.isEmpty() || file.startsWith("http://") || file.startsWith("https://")) return file;
        return base + "/uploads/" + file;
    }

    /**
     * Saves the uploaded part in the Db and returns the name under which url can later build its
     * link.
     */
    private String store(Part p) { return db.saveUpload(p.filename(), p.contentType(), p.data()); }

    private static boolean validEmail(String e) { return e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"); }

    // ---------------------------------------------------------------- users and lookups

    private boolean isContractor(Row u) { return u.s("role").equals("contractor"); }

    /**
     * Contractors always get both permissions. A driver's come from the stored comma list, trimmed
     * and with blanks dropped, so " accept_load, ,view_rate" gives [accept_load, view_rate].
     */
    private List<String> permissions(Row u) {
        if (isContractor(u)) return List.of("view_rate", "accept_load");
        return Arrays.stream(u.s("permission").split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }

    /**
     * Matches ignoring case and returns the first hit. Registration and driver forms use this to
     * keep addresses unique.
     */
    private Row userByEmail(String email) {
        for (Row u : db.rows("user")) if (u.s("email").equalsIgnoreCase(email)) return u;
        return null;
    }

    /**
     * A contractor's drivers are driver-role users whose contractor_id is the contractor's id.
     */
    private List<Row> driversOf(Row contractor) {
        return db.where("user", u -> u.s("role").equals("driver") && u.s("contractor_id").equals(contractor.s("id")));
    }

    private List<Row> allDrivers() { return db.where("user", u -> u.s("role").equals("driver")); }

    /** The driver id the request names, which must be the user or one of the contractor's drivers. */
    private Row ownDriver(Row user, String driverId) {
        // A missing row, a non-driver and someone else's driver all give the same "Driver not
        // found.", so the reply does not reveal which ids exist.
        Row d = db.get("user", driverId);
        boolean mine = d != null && d.s("role").equals("driver")
                && (d.s("id").equals(user.s("id")) || (isContractor(user) && d.s("contractor_id").equals(user.s("id"))));
        if (!mine) throw new Fail("Driver not found.");
        return d;
    }

    /**
     * Throws for every non-contractor role, including drivers.
     */
    private void contractorOnly(Row u) {
        if (!isContractor(u)) throw new Fail("This feature is available to contractors only.");
    }

    /**
     * Drivers also need a primary trailer type, contractors do not. Note the inverted flag: "0"
     * means complete and "1" means something is missing.
     */
    private String profileStatus(Row u) {
        boolean complete = !u.s("name").isEmpty() && !u.s("contact_number").isEmpty() && !u.s("address").isEmpty()
                && (isContractor(u) || !u.s("primary_trailer_type").isEmpty());
        return complete ? "0" : "1";
    }

    /**
     * A missing load gives an empty row instead of null, so the list and detail builders can read
     * fields off it without null checks.
     */
    private Row load(Row order) { Row l = db.get("load", order.s("load_id")); return l == null ? new Row() : l; }

    /**
     * Same empty-row fallback for a location id that is unknown or empty.
     */
    private Row loc(String id) { Row l = db.get("location", id); return l == null ? new Row() : l; }

    private Row commodity(Row load) { Row c = db.get("commodity", load.s("commodity_id")); return c == null ? new Row() : c; }

    /**
     * The unit is reached through the load's commodity. Any missing link gives "".
     */
    private String unitTitle(Row load) { Row u = db.get("unit", commodity(load).s("unit_id")); return u == null ? "" : u.s("title"); }

    /**
     * A driver sees the orders assigned to them. A contractor sees the orders of all their
     * drivers, but not orders whose driver_id is the contractor's own id.
     */
    private List<Row> visibleOrders(Row u) {
        if (!isContractor(u)) return db.where("order", o -> o.s("driver_id").equals(u.s("id")));
        Set<String> ids = driversOf(u).stream().map(d -> d.s("id")).collect(Collectors.toSet());
        return db.where("order", o -> ids.contains(o.s("driver_id")));
    }

    /**
     * Looks the id up only among the caller's visible orders, so another account's order gives
     * "Order not found." just like an unknown id.
     */
    private Row ownOrder(Req r) {
        String id = need(r, "order_id", "Order id is missing.");
        return visibleOrders(r.user).stream().filter(o -> o.s("id").equals(id)).findFirst()
                .orElseThrow(() -> new Fail("Order not found."));
    }

    /**
     * A null user is skipped silently, which lets notifyOrder pass a missing contractor. New
     * notifications start unread and count toward count_push_noti.
     */
    private void notify(Row user, String type, String objectId, String text) {
        if (user == null) return;
        db.insert("notification", new Row().with("user_id", user.s("id")).with("object_type", type)
                .with("object_id", objectId).with("text", text).with("date", now()).with("is_read", "0"));
    }

    /** Notifies the order's driver and, if the driver has one, the contractor. */
    private void notifyOrder(Row order, String type, String text) {
        // The contractor is found through the driver's contractor_id, so an order whose driver row
        // is gone notifies nobody.
        Row driver = db.get("user", order.s("driver_id"));
        notify(driver, type, order.s("id"), text);
        if (driver != null) notify(db.get("user", driver.s("contractor_id")), type, order.s("id"), text);
    }

    /**
     * Appends a history entry that deliveredHistory later lists. Statuses here include "Updated",
     * which is not an order status.
     */
    private void event(Row order, String status) {
        db.insert("event", new Row().with("order_id", order.s("id")).with("status", status).with("time", now()));
    }

    /**
     * Counts this user's notifications whose is_read flag is not set.
     */
    private int unreadNotifications(Row u) {
        return (int) db.rows("notification").stream().filter(n -> n.s("user_id").equals(u.s("id")) && !n.is("is_read")).count();
    }

    /**
     * Counts threads, not messages: two unread replies in one thread plus one in another give 2.
     * Only incoming (from_me off) unread messages count.
     */
    private int unreadMessages(Row u) {
        Set<String> threads = db.where("thread", t -> t.s("user_id").equals(u.s("id"))).stream().map(t -> t.s("id")).collect(Collectors.toSet());
        // threads with unread messages: the app lowers its count by one for each thread it opens
        return (int) db.rows("message").stream().filter(m -> threads.contains(m.s("thread_id")) && !m.is("from_me") && !m.is("is_read"))
                .map(m -> m.s("thread_id")).distinct().count();
    }

    // ---------------------------------------------------------------- sign-in, registration, account

    private Map<String, Object> login(Req r) {
        // Check order: e-mail and password present, account exists (e-mail matched ignoring case),
        // exact password, role matches, not suspended. Each failure has its own message.
        String email = need(r, "email", "Please enter your e-mail address.");
        String password = need(r, "password", "Please enter your password.");
        // The role is lowercased before comparing with the stored role, so "Driver" matches. An
        // empty role never matches and gets the "driver or contractor" wording.
        String role = r.p("role").toLowerCase(Locale.ROOT);
        Row u = userByEmail(email);
        if (u == null) throw new Fail("No account is registered with this e-mail address.");
        if (!u.s("password").equals(password)) throw new Fail("The password you entered is incorrect.");
        if (!u.s("role").equals(role))
            throw new Fail("This account is not registered as a " + (role.isEmpty() ? "driver or contractor" : role) + ".");
        if (u.s("status").equalsIgnoreCase("Suspended"))
            throw new Fail(102, "Your account has been suspended. Please contact your administrator.");
        // The token is "tok" followed by 16 random bytes as 32 lowercase hex digits. %02x prints a
        // negative byte as its unsigned value, so each byte gives exactly two digits.
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder token = new StringBuilder("tok");
        for (byte x : b) token.append(String.format("%02x", x));
        // A new session row is added on every login. Earlier tokens of the same user stay valid
        // until logout removes them.
        db.rows("session").add(new Row().with("token", token).with("user_id", u.s("id")));
        // Both the permission list and profile_status go back with the token, so the app knows
        // what to show right after sign-in.
        return ok("Login successful.").with("permission", permissions(u)).data(List.of(obj(
                "token", token.toString(), "name", u.s("name"), "avatar", url(u.s("avatar")), "role", u.s("role"),
                "user_id", u.s("id"), "is_alert_enabled", u.s("is_alert_enabled"), "is_push_enabled", u.s("is_push_enabled"),
                "is_text_enabled", u.s("is_text_enabled"), "is_email_enabled", u.s("is_email_enabled"),
                "profile_status", profileStatus(u)))).m;
    }

    /**
     * Removes every session row carrying the given token. Other sessions of the same user are
     * untouched.
     */
    private Map<String, Object> logout(Req r) {
        db.rows("session").removeIf(s -> s.s("token").equals(r.p("token")));
        return ok("You have been logged out successfully.").m;
    }

    /**
     * The role is optional here. When given, it must match the account's role, and the error names
     * it, e.g. "No driver account is registered with this e-mail address."
     */
    private Map<String, Object> forgotPassword(Req r) {
        String email = need(r, "email", "Please enter your e-mail address.");
        if (!validEmail(email)) throw new Fail("Please enter a valid e-mail address.");
        Row u = userByEmail(email);
        String role = r.p("role").toLowerCase(Locale.ROOT);
        if (u == null || (!role.isEmpty() && !u.s("role").equals(role)))
            throw new Fail("No " + (role.isEmpty() ? "account" : role + " account") + " is registered with this e-mail address.");
        // Only a request time is recorded on the user row. The reply text is all the caller
        // receives.
        u.with("reset_requested", now());
        return ok("Instructions to reset your password have been sent to " + u.s("email") + ".").m;
    }

    /**
     * Validates name, e-mail format and uniqueness, and contact number, in that order, before
     * building the row.
     */
    private Map<String, Object> registerDriver(Req r) {
        String name = need(r, "name", "Please enter your name.");
        String email = need(r, "email", "Please enter your e-mail address.");
        if (!validEmail(email)) throw new Fail("Please enter a valid e-mail address.");
        if (userByEmail(email) != null) throw new Fail("An account with this e-mail address already exists.");
        need(r, "contact_number", "Please enter your contact number.");
        // New drivers get the configured default password, or a built-in fallback when none is
        // configured. The success message repeats it so the user can sign in.
        String password = db.cfg("default_password", "welcome1");
        // Self-registered drivers belong to no contractor and take their permissions from config.
        // Text and e-mail notifications are on only when the form sends exactly "1".
        Row u = new Row().with("role", "driver").with("email", email).with("password", password).with("name", name)
                .with("permission", db.cfg("registered_driver_permission", "accept_load,view_rate"))
                .with("status", "Active").with("contractor_id", "").with("is_alert_enabled", "1").with("is_push_enabled", "1")
                .with("is_text_enabled", r.p("is_text_notification").equals("1") ? "1" : "0")
                .with("is_email_enabled", r.p("is_email_notification").equals("1") ? "1" : "0")
                .with("policy_name", r.p("ins_policyname")).with("policy_no", r.p("ins_policyno"))
                .with("policy_exp_date", r.p("ins_policy_expdate")).with("date_time", now());
        for (String k : List.of("contact_number", "business_name", "hauler_id", "genral_exp_date", "auto_exp_date",
                "cargo_exp_date", "alternate_no", "parking_address")) u.with(k, r.p(k));
        // The trailers are resolved before the avatar is stored and the row inserted, so an
        // unknown trailer type fails without leaving a user or an upload behind.
        u.with("primary_trailer_type", trailerIds(r.p("primary_trailer_type"), true));
        u.with("alternate_trailer_type", trailerIds(r.p("alternate_trailer_type"), false));
        if (r.file("avatar") != null) u.with("avatar", store(r.file("avatar")));
        db.insert("user", u);
        return ok("Registration successful. Sign in with your e-mail address and the password " + password + ".")
                .data(List.of(obj("avatar", url(u.s("avatar")), "blur_img", url(u.s("avatar"))))).m;
    }

    /** Trailer types given by id or by name (comma list); returns ids, unknown values are an error. */
    private String trailerIds(String v, boolean single) {
        // single treats the whole value as one id or name. Otherwise brackets and quotes are
        // stripped first, so both "2,Flatbed" and a JSON-style ["2","Flatbed"] become the parts 2
        // and Flatbed.
        if (v.isEmpty()) return "";
        List<String> ids = new ArrayList<>();
        for (String part : (single ? new String[]{v} : v.replaceAll("[\\[\\]\"]", "").split(","))) {
            String p = part.trim();
            if (p.isEmpty()) continue;
            // Each part is tried as a trailer id, then as a name ignoring case. The first unknown
            // part fails the whole call, and blank parts are skipped.
            Row t = db.get("trailer", p);
            if (t == null) t = db.rows("trailer").stream().filter(x -> x.s("name").equalsIgnoreCase(p)).findFirst().orElse(null);
            if (t == null) throw new Fail("Unknown trailer type: " + p + ".");
            ids.add(t.s("id"));
        }
        return String.join(",", ids);
    }

    /**
     * Public list of all trailer types, as used by the registration form before sign-in.
     */
    private Map<String, Object> trailers(Req r) {
        return ok("").data(db.rows("trailer").stream().map(t -> obj("id", t.s("id"), "name", t.s("name"))).collect(Collectors.toList())).m;
    }

    /**
     * The current password is checked before the length rule, so a wrong current password is
     * reported even when the new one is also too short.
     */
    private Map<String, Object> changePassword(Req r) {
        String current = need(r, "current_pwd", "Please enter your current password.");
        String fresh = need(r, "new_pwd", "Please enter a new password.");
        if (!r.user.s("password").equals(current)) throw new Fail("Your current password is incorrect.");
        if (fresh.length() < 6) throw new Fail("The new password must be at least 6 characters long.");
        r.user.with("password", fresh);
        return ok("Your password has been changed successfully.").m;
    }

    /**
     * Each form key maps to a stored flag. Keys that are absent keep their stored value.
     */
    private Map<String, Object> updateSettings(Req r) {
        String[][] keys = {{"alerts", "is_alert_enabled"}, {"push_notification", "is_push_enabled"},
                {"text", "is_text_enabled"}, {"email", "is_email_enabled"}};
        // Every present key is validated before any is written, so one bad value such as "2"
        // leaves all settings unchanged.
        for (String[] k : keys)
            if (r.has(k[0]) && !r.p(k[0]).matches("[01]")) throw new Fail("Invalid value for " + k[0] + ": use 1 or 0.");
        for (String[] k : keys) if (r.has(k[0])) r.user.with(k[1], r.p(k[0]));
        Row u = r.user;
        return ok("Settings updated successfully.").data(List.of(obj("is_alert_enabled", u.s("is_alert_enabled"),
                "is_push_enabled", u.s("is_push_enabled"), "is_text_enabled", u.s("is_text_enabled"),
                "is_email_enabled", u.s("is_email_enabled")))).m;
    }

    /**
     * device_id is required, while device_os is stored as given, even when empty.
     */
    private Map<String, Object> updateDeviceToken(Req r) {
        r.user.with("device_id", need(r, "device_id", "Device id is missing.")).with("device_os", r.p("device_os"));
        return ok("Device token updated.").m;
    }

    /**
     * With no user_id, or the caller's own id, the caller's own profile is shown. Any other id
     * must be one of the caller's drivers, or "Driver not found." is thrown.
     */
    private Map<String, Object> getProfile(Req r) {
        Row u = r.p("user_id").isEmpty() || r.p("user_id").equals(r.user.s("id")) ? r.user : ownDriver(r.user, r.p("user_id"));
        Row contractor = db.get("user", u.s("contractor_id"));
        Row primary = db.get("trailer", u.s("primary_trailer_type"));
        List<Object> alternates = new ArrayList<>();
        // Unknown or blank alternate trailer ids are skipped rather than failing the profile read.
        for (String id : u.s("alternate_trailer_type").split(",")) {
            Row t = db.get("trailer", id.trim());
            if (t != null) alternates.add(obj("name", t.s("name"), "id", t.s("id")));
        }
        // Password and tokens are always sent as empty strings. mobile_no and primary_no both
        // carry contact_number.
        Map<String, Object> p = obj("id", u.s("id"), "gender", u.s("gender"), "name", u.s("name"), "email_id", u.s("email"),
                "password", "", "contractor_id", u.s("contractor_id"), "date_of_birth", u.s("date_of_birth"),
                "minimum_haul_require", u.s("minimum_haul_require"), "mobile_no", u.s("contact_number"),
                "emergency_contact_number", u.s("emergency_contact_number"), "address", u.s("address"),
                "reset_pwd_token", "", "app_token", "", "device_id", u.s("device_id"), "status", u.s("status"),
                "is_alert_enabled", u.s("is_alert_enabled"), "is_push_enabled", u.s("is_push_enabled"),
                "avatar", url(u.s("avatar")), "date_time", u.s("date_time"),
                "contractor_name", contractor == null ? "" : contractor.s("name"),
                "no_of_driver", isContractor(u) ? String.valueOf(driversOf(u).size()) : "0",
                "blur_img", url(u.s("avatar")), "business_name", u.s("business_name"), "hauler_id", u.s("hauler_id"),
                "genral_exp_date", u.s("genral_exp_date"), "auto_exp_date", u.s("auto_exp_date"),
                "cargo_exp_date", u.s("cargo_exp_date"), "primary_no", u.s("contact_number"),
                "alternate_no", u.s("alternate_no"), "parking_address", u.s("parking_address"),
                "policy_name", u.s("policy_name"), "policy_no", u.s("policy_no"),
                "primary_trailer_type", obj("name", primary == null ? "" : primary.s("name"), "id", primary == null ? "" : primary.s("id")),
                "alternate_trailer_type", alternates, "role", u.s("role"), "profile_status", profileStatus(u));
        return ok("").data(List.of(p)).m;
    }

    /**
     * Fields that are absent are left as they are. name and contact_number may be omitted but not
     * sent blank.
     */
    private Map<String, Object> updateProfile(Req r) {
        Row u = r.user;
        for (String[] k : new String[][]{{"name", "Please enter your name."}, {"contact_number", "Please enter your contact number."}})
            if (r.has(k[0]) && r.p(k[0]).isEmpty()) throw new Fail(k[1]);
        // Trailer values are resolved before anything is written, so an unknown trailer type
        // leaves the whole profile unchanged.
        String primary = r.has("primary_trailer_type") ? trailerIds(r.p("primary_trailer_type"), true) : null;
        String alternate = r.has("alternate_trailer_type") ? trailerIds(r.p("alternate_trailer_type"), false) : null;
        for (String k : List.of("name", "contact_number", "date_of_birth", "gender", "address", "emergency_contact_number",
                "business_name", "hauler_id", "genral_exp_date", "auto_exp_date", "cargo_exp_date", "alternate_no",
                "parking_address", "policy_name", "policy_no")) if (r.has(k)) u.with(k, r.p(k));
        // Runs after the copy loop, so a non-empty primary_no wins over a contact_number sent in
        // the same request.
        if (r.has("primary_no") && !r.p("primary_no").isEmpty()) u.with("contact_number", r.p("primary_no"));
        if (primary != null) u.with("primary_trailer_type", primary);
        if (alternate != null) u.with("alternate_trailer_type", alternate);
        // The avatar is stored last, after every check has passed.
        if (r.file("avatar") != null) u.with("avatar", store(r.file("avatar")));
        return ok("Profile updated successfully.").with("profile_status", profileStatus(u))
                .data(List.of(obj("avatar", url(u.s("avatar")), "blur_img", url(u.s("avatar"))))).m;
    }

    // ---------------------------------------------------------------- notifications and alerts

    private Map<String, Object> readNotifications(Req r) {
        // Marks all of the caller's notifications read, not just one page.
        db.rows("notification").stream().filter(n -> n.s("user_id").equals(r.user.s("id"))).forEach(n -> n.with("is_read", "1"));
        return ok("").with("notification_counter", "0").m;
    }

    private Map<String, Object> notifications(Req r) {
        // filter is a JSON object whose date_from/date_to bound the notification date (see
        // inDates).
        Map<String, String> f = Json.flatObject(r.p("filter"));
        List<Row> list = db.where("notification", n -> n.s("user_id").equals(r.user.s("id")) && inDates(n.s("date"), f));
        // Newest first. Notifications with the same date text come in falling id order, because
        // reversed() applies to the whole comparator.
        list.sort(Comparator.comparing((Row n) -> n.s("date")).thenComparing(n -> n.i("id")).reversed());
        return paged(r, list, n -> obj("date", n.s("date"), "notify_id", n.s("id"), "object_type", n.s("object_type"),
                "object_id", n.s("object_id"), "notify_text", n.s("text"))).m;
    }

    private Map<String, Object> alerts(Req r) {
        List<Row> list = db.where("alert", a -> a.s("user_id").equals(r.user.s("id")));
        list.sort(Comparator.comparing((Row a) -> a.i("id")).reversed());
        // The location name is looked up per alert and is "" when the location no longer exists.
        return paged(r, list, a -> obj("alert_id", a.s("id"), "location_id", a.s("location_id"), "miles", a.s("miles"),
                "location", loc(a.s("location_id")).s("name"), "is_active", a.is("is_active") ? "1" : "0")).m;
    }

    /**
     * Location first, then miles. Miles must be a whole number above zero: "abc" parses to -1 and
     * "0" fails, both with the same message.
     */
    private Map<String, Object> createAlert(Req r) {
        String location = need(r, "location_id", "Please select a location.");
        if (db.get("location", location) == null) throw new Fail("Unknown location.");
        String miles = need(r, "miles", "Please enter the distance in miles.");
        int m = parseInt(miles, -1);
        if (m <= 0) throw new Fail("Please enter a valid distance in miles.");
        db.insert("alert", new Row().with("user_id", r.user.s("id")).with("location_id", location).with("miles", m).with("is_active", "1"));
        return ok("Alert created. You will be notified of new loads within " + m + " miles of " + loc(location).s("name") + ".").m;
    }

    private Map<String, Object> activateAlert(Req r) {
        // An alert owned by another user gives the same "Alert not found." as an unknown id.
        Row a = db.get("alert", r.p("alert_id"));
        if (a == null || !a.s("user_id").equals(r.user.s("id"))) throw new Fail("Alert not found.");
        String v = r.p("activate");
        // Only "1" or "0" are accepted. An empty value is rejected too.
        if (!v.matches("[01]")) throw new Fail("Invalid value for activate: use 1 or 0.");
        a.with("is_active", v);
        return ok(v.equals("1") ? "Alert activated successfully." : "Alert deactivated successfully.").m;
    }

    // ---------------------------------------------------------------- messages

    private Map<String, Object> message(Row m, Row thread, Row user) {
        // Builds one message entry. from_nm/to_nm swap between the user's name and the employee's
        // depending on from_me, and a missing employee gives "".
        Row e = db.get("employee", thread.s("employee_id"));
        String emp = e == null ? "" : e.s("name");
        boolean mine = m.is("from_me");
        return obj("date", m.s("date"), "employee_id", thread.s("employee_id"), "employee_name", emp,
                "from_nm", mine ? user.s("name") : emp, "to_nm", mine ? emp : user.s("name"), "message", m.s("text"),
                "thread_id", thread.s("id"), "msg_id", m.s("id"), "from_me", mine ? "1" : "0");
    }

    /**
     * Oldest first by numeric id, which is the order threadMessages pages from.
     */
    private List<Row> messagesOf(Row thread) {
        List<Row> l = db.where("message", m -> m.s("thread_id").equals(thread.s("id")));
        l.sort(Comparator.comparing(m -> m.i("id")));
        return l;
    }

    private Map<String, Object> threads(Req r) {
        // Threads without any message are left out.
        List<Row> list = db.where("thread", t -> t.s("user_id").equals(r.user.s("id")) && !messagesOf(t).isEmpty());
        // Orders threads by their latest message, newest first, then by that message's id. Every
        // comparison calls messagesOf again, which scans all messages.
        list.sort(Comparator.comparing((Row t) -> last(messagesOf(t)).s("date")).thenComparing(t -> last(messagesOf(t)).i("id")).reversed());
        return paged(r, list, t -> {
            List<Row> msgs = messagesOf(t);
            // A thread row is its latest message's entry without msg_id. is_read is "0" when any
            // incoming message is still unread.
            Map<String, Object> m = message(last(msgs), t, r.user);
            m.remove("msg_id");
            m.put("is_read", msgs.stream().anyMatch(x -> !x.is("from_me") && !x.is("is_read")) ? "0" : "1");
            return m;
        }).m;
    }

    /**
     * Throws on an empty list. Callers use it only on threads already known to have messages.
     */
    private static Row last(List<Row> l) { return l.get(l.size() - 1); }

    /**
     * Another user's thread gives the same "Conversation not found." as an unknown id.
     */
    private Row ownThread(Req r, String id) {
        Row t = db.get("thread", id);
        if (t == null || !t.s("user_id").equals(r.user.s("id"))) throw new Fail("Conversation not found.");
        return t;
    }

    private Map<String, Object> threadMessages(Req r) {
        Row t = ownThread(r, r.p("thread_id"));
        // lst_msg_id pages backwards: only messages with a smaller id are returned, and 0,
        // negative or missing means start from the newest.
        int before = parseInt(r.p("lst_msg_id"), 0);
        List<Row> all = messagesOf(t);
        List<Row> older = all.stream().filter(m -> before <= 0 || m.i("id") < before).collect(Collectors.toList());
        // Takes the newest PAGE of them, still oldest first. With ids 1 to 25 and lst_msg_id 16,
        // older holds 1 to 15 and the page is 6 to 15.
        List<Row> page = older.subList(Math.max(0, older.size() - PAGE), older.size());
        // Marks the incoming messages of the returned page read, which lowers unreadMessages once
        // none of the thread's incoming messages stays unread.
        page.forEach(m -> { if (!m.is("from_me")) m.with("is_read", "1"); });
        // total_page counts all of the thread's messages, not only those older than lst_msg_id: 25
        // messages give 3.
        return ok("").with("total_page", (all.size() + PAGE - 1) / PAGE)
                .data(page.stream().map(m -> message(m, t, r.user)).collect(Collectors.toList())).m;
    }

    private Map<String, Object> sendMessage(Req r) {
        String text = need(r, "message", "Please enter a message.");
        String tid = r.p("thread_id");
        Row t;
        // An empty or "0" thread_id starts a new thread with the chosen employee. Any other value
        // must be one of the caller's threads.
        if (tid.isEmpty() || tid.equals("0")) {
            String emp = need(r, "employee_id", "Please select a recipient.");
            if (db.get("employee", emp) == null) throw new Fail("Unknown recipient.");
            t = db.insert("thread", new Row().with("user_id", r.user.s("id")).with("employee_id", emp));
        } else {
            t = ownThread(r, tid);
        }
        // The user's own message is stored already read, so it never counts toward their unread
        // totals.
        Row m = db.insert("message", new Row().with("thread_id", t.s("id")).with("from_me", "1").with("text", text)
                .with("date", now()).with("is_read", "1"));
        // The reply is built before any auto-reply is added, so data always holds the message just
        // sent.
        Map<String, Object> sent = message(m, t, r.user);
        String reply = db.cfg("auto_reply", "");
        // With an auto_reply configured, an unread incoming reply is added at once, and the sender
        // gets a message notification naming the employee.
        if (!reply.isEmpty()) {
            db.insert("message", new Row().with("thread_id", t.s("id")).with("from_me", "0").with("text", reply)
                    .with("date", now()).with("is_read", "0"));
            Row e = db.get("employee", t.s("employee_id"));
            notify(r.user, "message", t.s("id"), "New message from " + (e == null ? "the office" : e.s("name")) + ".");
        }
        return ok("Message sent successfully.").data(List.of(sent)).m;
    }

    // ---------------------------------------------------------------- loads and orders: shapes

    private static boolean inDates(String date, Map<String, String> f) {
        // Compares only the first ten characters, the day part of a year-first timestamp, as text.
        // The bounds are inclusive, and a missing bound does not limit.
        String d = date.length() >= 10 ? date.substring(0, 10) : date;
        String from = f.getOrDefault("date_from", ""), to = f.getOrDefault("date_to", "");
        return (from.isEmpty() || d.compareTo(from) >= 0) && (to.isEmpty() || d.compareTo(to) <= 0);
    }

    /**
     * Every filter key that is absent or empty matches any load. The date filter applies to the
     * load's pickup.
     */
    private boolean loadMatches(Row load, Map<String, String> f) {
        return inDates(load.s("pickup"), f)
                && (f.getOrDefault("location_id_from", "").isEmpty() || f.get("location_id_from").equals(load.s("from_id")))
                && (f.getOrDefault("location_id_to", "").isEmpty() || f.get("location_id_to").equals(load.s("to_id")))
                && (f.getOrDefault("commodity_id", "").isEmpty() || f.get("commodity_id").equals(load.s("commodity_id")));
    }

    /**
     * Filters on the order's own date. withPickup gives the load check that date too, in place of
     * the load's pickup, without touching the stored load.
     */
    private boolean orderMatches(Row o, Map<String, String> f) {
        Row load = load(o);
        return inDates(o.s("date"), f) && loadMatches(withPickup(load, o.s("date")), f)
                && (f.getOrDefault("driver_id", "").isEmpty() || f.get("driver_id").equals(o.s("driver_id")));
    }

    /**
     * Copies the row into a new map before changing pickup, so the shared load row is never
     * changed.
     */
    private static Row withPickup(Row load, String date) {
        Row copy = new Row();
        copy.putAll(load);
        return copy.with("pickup", date);
    }

    /** Fields shared by load and order list rows. */
    private Map<String, Object> loadRow(Row load) {
        Row from = loc(load.s("from_id")), to = loc(load.s("to_id"));
        return obj("commodity", commodity(load).s("title"), "date", load.s("pickup"), "driver_id", "", "driver_name", "",
                "load_count", load.i("available"), "missed_reason", "", "order_id", "", "price", load.s("rate"),
                "load_id", load.s("id"), "unit", unitTitle(load), "ticket_no", "", "quantity", "", "earning", "",
                "mile", load.s("miles"), "status", "", "order_status", "", "from_location", from.s("name"),
                "to_location", to.s("name"), "from_city", from.s("city"), "to_city", to.s("city"),
                "order_modified", "0", "admin_verified", "0");
    }

    /**
     * quantity is the delivered amount once the order is Delivered, and the ordered qty before
     * that.
     */
    private Map<String, Object> orderRow(Row o) {
        Map<String, Object> m = loadRow(load(o));
        Row d = db.get("user", o.s("driver_id"));
        boolean delivered = o.s("status").equals("Delivered");
        m.putAll(obj("date", o.s("date"), "driver_id", o.s("driver_id"), "driver_name", d == null ? "" : d.s("name"),
                "load_count", o.i("qty"), "missed_reason", o.s("reason"), "order_id", o.s("id"),
                "ticket_no", o.s("ticket_num"), "quantity", delivered ? o.s("delivered_qty") : o.s("qty"),
                "earning", o.s("earning"), "status", o.s("status"), "order_status", o.s("status"),
                "order_modified", o.is("order_modified") ? "1" : "0", "admin_verified", o.is("admin_verified") ? "1" : "0"));
        return m;
    }

    private Map<String, Object> loadDetail(Row load) {
        Row from = loc(load.s("from_id")), to = loc(load.s("to_id"));
        return obj("load_id", load.s("id"), "commodity", commodity(load).s("title"), "from_address", from.s("address"),
                "to_address", to.s("address"), "available_loads", load.i("available"), "miles", load.s("miles"),
                "no_need_ol_number", load.is("no_need_ol_number") ? "1" : "0", "ol_number", load.s("ol_number"),
                "pickup_date_n_time", load.s("pickup"), "pickup_img_required", load.is("pickup_img_required") ? "1" : "0",
                "posted_time", load.s("posted"), "rate", load.s("rate"),
                "ticket_img_required", load.is("ticket_img_required") ? "1" : "0", "time_window", load.s("time_window"),
                "units", unitTitle(load), "from_city", from.s("city"), "to_city", to.s("city"),
                "from_location", from.s("name"), "to_location", to.s("name"));
    }

    /**
     * Overrides the load's available_loads and pickup time with the order's qty and date.
     * commodityObject picks an id/title/factor object or just the title text.
     */
    private Map<String, Object> orderDetail(Row o, boolean commodityObject) {
        Row load = load(o);
        Map<String, Object> m = loadDetail(load);
        Row c = commodity(load);
        m.putAll(obj("order_id", o.s("id"), "available_loads", o.i("qty"), "pickup_date_n_time", o.s("date"),
                "order_status", o.s("status"), "reason", o.s("reason"), "driver_id", o.s("driver_id"),
                "commodity", commodityObject ? obj("id", c.s("id"), "title", c.s("title"), "factor", c.i("factor")) : c.s("title")));
        return m;
    }

    /**
     * Sorts the given list in place and returns that same list, for use inside expressions.
     */
    private static <T> List<T> sorted(List<T> l, Comparator<T> c) { l.sort(c); return l; }

    // ---------------------------------------------------------------- loads and orders: endpoints

    private Map<String, Object> getLoads(Req r) {
        // The type is required. Its value selects either public loads (available, recent) or one
        // bucket of the caller's orders.
        String type = need(r, "type", "Load type is missing.");
        Map<String, String> f = Json.flatObject(r.p("filter"));
        Comparator<Row> byDate = Comparator.comparing((Row o) -> o.s("date")).thenComparing(o -> o.i("id"));
        // Orders are filtered here for every type, including the load types that do not use them.
        List<Row> orders = visibleOrders(r.user).stream().filter(o -> orderMatches(o, f)).collect(Collectors.toList());
        String today = LocalDate.now().toString();
        Reply reply;
        double earning = 0, miles = 0;
        switch (type) {
            case "available", "recent" -> {
                // recent keeps loads posted on or after today minus recent_days. A missing or
                // unparseable config value gives 7 days.
                String since = LocalDate.now().minusDays(parseInt(db.cfg("recent_days", "7"), 7)).toString();
                List<Row> loads = db.where("load", l -> l.i("available") > 0 && loadMatches(l, f)
                        && (type.equals("available") || l.s("posted").compareTo(since) >= 0));
                // available lists by pickup, soonest first. recent lists by posting time, newest
                // first.
                loads.sort(type.equals("available") ? Comparator.comparing((Row l) -> l.s("pickup"))
                        : Comparator.comparing((Row l) -> l.s("posted")).reversed());
                reply = paged(r, loads, this::loadRow);
            }
            case "assigned", "pickup", "today", "delivered", "missed" -> {
                Predicate<Row> p = switch (type) {
                    // assigned means the driver has not yet picked up: Assigned or Arrived. pickup
                    // means on the way: Picked up or Arrived to deliver.
                    case "assigned" -> o -> List.of("Assigned", "Arrived").contains(o.s("status"));
                    case "pickup" -> o -> List.of("Picked up", "Arrived to deliver").contains(o.s("status"));
                    // today keeps active orders whose date text starts with today's ISO date.
                    case "today" -> o -> ACTIVE.contains(o.s("status")) && o.s("date").startsWith(today);
                    case "delivered" -> o -> o.s("status").equals("Delivered");
                    default -> o -> o.s("status").equals("Missed");
                };
                List<Row> l = orders.stream().filter(p).collect(Collectors.toList());
                boolean finished = type.equals("delivered") || type.equals("missed");
                // Finished orders come newest first. Active ones come oldest first, so the next
                // job is on top.
                l.sort(finished ? byDate.reversed() : byDate);
                if (type.equals("delivered"))
                    for (Row o : l) { earning += o.d("earning"); miles += load(o).d("miles") * o.i("qty"); }
                reply = paged(r, l, this::orderRow);
            }
            default -> throw new Fail("Unknown load type: " + type + ".");
        }
        // The totals are cut to whole numbers: 1234.9 miles is sent as 1234. They stay 0 for every
        // type except delivered.
        return reply.with("total_earning", (int) earning).with("total_miles", (int) miles)
                .with("unread_message", unreadMessages(r.user)).with("permission", permissions(r.user)).m;
    }

    /**
     * Needs no sign-in and takes no filter: every load with loads left, soonest pickup first.
     */
    private Map<String, Object> loadsWithoutLogin(Req r) {
        List<Row> loads = sorted(db.where("load", l -> l.i("available") > 0), Comparator.comparing(l -> l.s("pickup")));
        return paged(r, loads, l -> {
            Map<String, Object> m = loadRow(l);
            // Only these public fields remain, so fields such as ticket_no, quantity and earning
            // are dropped before sign-in.
            m.keySet().retainAll(Set.of("commodity", "date", "from_location", "to_location", "load_count",
                    "missed_reason", "order_id", "price", "load_id", "unit", "from_city", "to_city", "mile"));
            return m;
        }).with("total_earning", 0).m;
    }

    private Map<String, Object> loadDetails(Req r) {
        // The load_id is required, and an id that does not exist gives "Load not found.".
        Row load = db.get("load", need(r, "load_id", "Load id is missing."));
        if (load == null) throw new Fail("Load not found.");
        return ok("").with("permission", permissions(r.user)).data(List.of(loadDetail(load))).m;
    }

    private Map<String, Object> acceptLoad(Req r) {
        Row load = db.get("load", need(r, "load_id", "Load id is missing."));
        if (load == null) throw new Fail("Load not found.");
        String qtyText = need(r, "load_qty", "Please enter the number of loads.");
        // MIN_VALUE marks text that is not an integer, so "2.5" and "two" get the whole-number
        // message while "0" and "-3" get the at-least-1 message.
        int qty = parseInt(qtyText, Integer.MIN_VALUE);
        if (qty == Integer.MIN_VALUE) throw new Fail("Please enter a whole number of loads.");
        if (qty < 1) throw new Fail("Please enter at least 1 load.");
        Row driver;
        // A contractor books for one of their drivers, who must not be suspended. A driver books
        // for themselves and needs the accept_load permission.
        if (isContractor(r.user)) {
            driver = ownDriver(r.user, need(r, "driver_id", "Please select a driver."));
            if (driver.s("status").equalsIgnoreCase("Suspended")) throw new Fail(driver.s("name") + " is suspended and cannot take loads.");
        } else {
            driver = r.user;
            if (!permissions(driver).contains("accept_load")) throw new Fail("You are not allowed to accept loads.");
        }
        int available = load.i("available");
        if (available <= 0) throw new Fail("This load has already been fully booked.");
        // With 3 left and 5 asked, this replies "Only 3 loads are available.", and with 1 left,
        // "Only 1 load is available.".
        if (qty > available) throw new Fail("Only " + available + " load" + (available == 1 ? " is" : "s are") + " available.");
        // Availability drops before the order is inserted. updateOrder adds the qty back if the
        // order is later marked Missed.
        load.with("available", available - qty);
        // The new order takes the load's pickup time as its date, starts Assigned, and is unpaid
        // and unverified.
        Row o = db.insert("order", new Row().with("load_id", load.s("id")).with("driver_id", driver.s("id")).with("qty", qty)
                .with("status", "Assigned").with("date", load.s("pickup")).with("accepted", now())
                .with("payment_status", "0").with("admin_verified", "0").with("order_modified", "0"));
        event(o, "Assigned");
        Row from = loc(load.s("from_id")), to = loc(load.s("to_id"));
        notifyOrder(o, "order", qty + " load" + (qty == 1 ? "" : "s") + " of " + commodity(load).s("title") + " from "
                + from.s("name") + " to " + to.s("name") + " assigned to " + driver.s("name") + " (order #" + o.s("id") + ").");
        return ok("Load accepted successfully. Order #" + o.s("id") + " (" + qty + " load" + (qty == 1 ? "" : "s")
                + ") is assigned to " + driver.s("name") + ".").data(List.of(obj("order_id", o.s("id")))).m;
    }

    /**
     * Reason lists are grouped under "Missed" and "Cancelled". A driver gets an empty driver list,
     * and a contractor gets only drivers that are not suspended.
     */
    private Map<String, Object> filters(Req r) {
        Map<String, Object> status = new LinkedHashMap<>();
        for (String s : List.of("Missed", "Cancelled"))
            status.put(s, db.where("reason", x -> x.s("status").equals(s)).stream()
                    .map(x -> obj("reason_id", x.s("id"), "reason", x.s("reason"))).collect(Collectors.toList()));
        List<Row> drivers = isContractor(r.user) ? driversOf(r.user) : List.of();
        return ok("").data(obj("status", status,
                "location", db.rows("location").stream().map(l -> obj("location_id", l.s("id"), "location_name", l.s("name"))).collect(Collectors.toList()),
                "commodity", db.rows("commodity").stream().map(c -> obj("commodity_id", c.s("id"), "commodity_name", c.s("title"))).collect(Collectors.toList()),
                "driver", drivers.stream().filter(d -> !d.s("status").equalsIgnoreCase("Suspended"))
                        .map(d -> obj("driver_id", d.s("id"), "driver_name", d.s("name"))).collect(Collectors.toList()))).m;
    }

    /**
     * Every visible order matching the filter, newest first, whatever its status.
     */
    private Map<String, Object> orderStatusList(Req r) {
        Map<String, String> f = Json.flatObject(r.p("filter"));
        List<Row> l = visibleOrders(r.user).stream().filter(o -> orderMatches(o, f)).collect(Collectors.toList());
        l.sort(Comparator.comparing((Row o) -> o.s("date")).thenComparing(o -> o.i("id")).reversed());
        return paged(r, l, this::orderRow).m;
    }

    private Map<String, Object> orderDetails(Req r) {
        Row o = ownOrder(r);
        return ok("").with("permission", permissions(r.user)).data(List.of(orderDetail(o, true))).m;
    }

    /**
     * Maps the app's labels "Arrived to pick up" and "Pick up" and any case variant to a stored
     * status. Unknown text is returned unchanged and then fails the NEXT check.
     */
    private static String canonicalStatus(String s) {
        if (s.equalsIgnoreCase("Arrived to pick up")) return "Arrived";
        if (s.equalsIgnoreCase("Pick up")) return "Picked up";
        for (String x : STATUSES) if (x.equalsIgnoreCase(s)) return x;
        return s;
    }

    private Map<String, Object> updateOrder(Req r) {
        Row o = ownOrder(r);
        String status = canonicalStatus(need(r, "order_status", "Please select a status."));
        String current = o.s("status");
        // An order that is picked up and sent "delivered" fails here with "An order that is picked
        // up cannot be marked delivered.", since Picked up may go only to Arrived to deliver or
        // Missed.
        if (!NEXT.getOrDefault(current, List.of()).contains(status))
            throw new Fail("An order that is " + current.toLowerCase() + " cannot be marked " + status.toLowerCase() + ".");
        Row load = load(o);
        switch (status) {
            case "Picked up" -> {
                Part img = r.file("pickup_image");
                // The pickup image is required only when the load asks for one. When sent, it is
                // stored either way.
                if (img == null && load.is("pickup_img_required")) throw new Fail("Please attach the pickup image.");
                if (img != null) o.with("pickup_image", store(img));
            }
            case "Delivered" -> {
                // A ticket image is required when the load asks for one. Otherwise a ticket number
                // is required instead. All checks run before the image is stored.
                double qty = positive(need(r, "delivered_qty", "Please enter the delivered quantity."), "Please enter a valid delivered quantity.");
                Part img = r.file("delivered_image");
                if (load.is("ticket_img_required") && img == null) throw new Fail("Please attach the ticket image.");
                if (!load.is("ticket_img_required") && r.p("ticket_num").isEmpty()) throw new Fail("Please enter the ticket number.");
                if (img != null) o.with("delivered_image", store(img));
                // Waiting charges reset to 0 and payment and verification restart, then price
                // fills freight and earning from these values.
                o.with("delivered_qty", num(qty)).with("ticket_num", r.p("ticket_num")).with("waiting_charges", "0")
                        .with("payment_status", "0").with("admin_verified", "0").with("delivered_at", now());
                price(o, load);
            }
            case "Missed" -> {
                // Free text in other_reason wins over reason_id, and reason_id is kept only when
                // the chosen reason was used.
                o.with("reason", reason(r)).with("reason_id", r.p("other_reason").isEmpty() ? r.p("reason_id") : "");
                // Marking an order Missed returns its qty to the load's available count.
                load.with("available", load.i("available") + o.i("qty"));
            }
            default -> { }
        }
        // Coordinates are stored only when latitude is sent. longitude is copied as given.
        if (!r.p("latitude").isEmpty()) o.with("latitude", r.p("latitude")).with("longitude", r.p("longitude"));
        // Status, history event and notifications follow only after every check in the switch has
        // passed.
        o.with("status", status);
        event(o, status);
        // The notification type is "delivered" or "missed" for those outcomes and "order" for the
        // in-between steps.
        notifyOrder(o, status.equals("Delivered") ? "delivered" : status.equals("Missed") ? "missed" : "order",
                "Order #" + o.s("id") + " (" + commodity(load).s("title") + ", " + loc(load.s("from_id")).s("name") + " to "
                        + loc(load.s("to_id")).s("name") + ") is now " + status.toLowerCase() + ".");
        return ok("Order status updated to " + status + ".").m;
    }

    /** freight = delivered quantity x rate; earning = freight + waiting charges. */
    private static void price(Row o, Row load) {
        double freight = o.d("delivered_qty") * load.d("rate");
        o.with("freight", money(freight)).with("earning", money(freight + o.d("waiting_charges")));
    }

    /**
     * Returns the text stored with the order. A reason_id that matches no reason row fails rather
     * than storing an empty reason.
     */
    private String reason(Req r) {
        if (!r.p("other_reason").isEmpty()) return r.p("other_reason");
        String id = need(r, "reason_id", "Please select a reason.");
        Row reason = db.get("reason", id);
        if (reason == null) throw new Fail("Unknown reason.");
        return reason.s("reason");
    }

    private Map<String, Object> verifyArrival(Req r) {
        Row o = ownOrder(r);
        // Only active orders can be checked. Delivered and Missed fail with their status in the
        // message.
        if (!ACTIVE.contains(o.s("status"))) throw new Fail("This order is already " + o.s("status").toLowerCase() + ".");
        if (r.p("latitude").isEmpty() || r.p("longitude").isEmpty()) throw new Fail("Your current location is not available.");
        double lat, lng;
        try { lat = Double.parseDouble(r.p("latitude")); lng = Double.parseDouble(r.p("longitude")); }
        catch (NumberFormatException e) { throw new Fail("Your current location is not valid."); }
        // Before pickup the driver is checked against the load's origin. After pickup, against its
        // destination.
        boolean toPickup = List.of("Assigned", "Arrived").contains(o.s("status"));
        Row target = loc(load(o).s(toPickup ? "from_id" : "to_id"));
        // A location with no stored latitude skips the distance test, so any position passes
        // there.
        if (!target.s("lat").isEmpty()) {
            double miles = distanceMiles(lat, lng, target.d("lat"), target.d("lng"));
            // The allowed distance comes from config, 1 mile when unset. A driver 2.3 miles out
            // gets "You are 2.3 miles from ...".
            double radius = Double.parseDouble(db.cfg("arrival_radius_miles", "1"));
            if (miles > radius)
                throw new Fail(String.format(Locale.ROOT, "You are %.1f miles from %s. Please arrive at the location first.", miles, target.s("name")));
        }
        // Verifying arrival does not change the order's status. The reply only carries the order
        // detail, with commodity as plain text.
        return ok("Arrival verified at " + target.s("name") + ".").data(List.of(orderDetail(o, false))).m;
    }

    /**
     * Haversine great-circle distance on a sphere with the Earth's mean radius, 3958.8 miles.
     */
    private static double distanceMiles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * The history lists every event oldest first, with ties broken by id. The pricing and review
     * fields ride along as extra top-level keys.
     */
    private Map<String, Object> deliveredHistory(Req r) {
        Row o = ownOrder(r);
        Row load = load(o), c = commodity(load);
        List<Row> events = sorted(db.where("event", e -> e.s("order_id").equals(o.s("id"))),
                Comparator.comparing((Row e) -> e.s("time")).thenComparing(e -> e.i("id")));
        return ok("").data(events.stream().map(e -> obj("status_date_time", e.s("time"), "status", e.s("status"))).collect(Collectors.toList()))
                .with("waiting_charges", o.s("waiting_charges").isEmpty() ? "0" : o.s("waiting_charges"))
                .with("freight", o.s("freight").isEmpty() ? "0" : o.s("freight"))
                .with("earning", o.s("earning").isEmpty() ? "0" : o.s("earning"))
                .with("payment_status", o.s("payment_status")).with("is_image_require", load.is("ticket_img_required") ? "1" : "0")
                .with("ticket_number", o.s("ticket_num")).with("quatity", o.s("delivered_qty"))
                .with("image_url", url(o.s("delivered_image"))).with("image_name", o.s("delivered_image"))
                .with("reject_reason", o.s("reject_reason"))
                .with("commodity", obj("id", c.s("id"), "title", c.s("title"), "factor", c.i("factor")))
                .with("unit", obj("title", unitTitle(load))).m;
    }

    private Map<String, Object> updateRejectedOrder(Req r) {
        Row o = ownOrder(r);
        // Only Delivered orders may be corrected, and the quantity must be a positive number.
        if (!o.s("status").equals("Delivered")) throw new Fail("Only delivered orders can be corrected.");
        double qty = positive(need(r, "quantity", "Please enter the delivered quantity."), "Please enter a valid delivered quantity.");
        Row load = load(o);
        // The ticket image comes from a new upload, or from the name of the current image or
        // another known upload. With neither, an existing image is kept, and a required image that
        // was never given fails.
        Part img = r.file("delivered_image");
        if (img != null) o.with("delivered_image", store(img));
        else if (!r.p("image").isEmpty()) {
            if (!r.p("image").equals(o.s("delivered_image")) && db.upload(r.p("image")) == null) throw new Fail("Unknown ticket image.");
            o.with("delivered_image", r.p("image"));
        } else if (load.is("ticket_img_required") && o.s("delivered_image").isEmpty()) throw new Fail("Please attach the ticket image.");
        // Marks the order as changed by the driver and reprices it with the stored waiting
        // charges.
        o.with("delivered_qty", num(qty)).with("order_modified", "1");
        price(o, load);
        // Payment status "2" is cleared back to "0" along with its reject reason, so the corrected
        // order goes back for review.
        if (o.s("payment_status").equals("2")) o.with("payment_status", "0").with("reject_reason", "");
        // "Updated" appears only in the history list. The order's status stays Delivered.
        event(o, "Updated");
        notifyOrder(o, "delivered", "Delivered order #" + o.s("id") + " was updated and sent for review.");
        return ok("Delivered order updated successfully.").m;
    }

    // ---------------------------------------------------------------- contractors and drivers

    private Map<String, Object> drivers(Req r) {
        // Sorted by name. Each rank is the all-time delivered-loads rank among this contractor's
        // drivers only.
        contractorOnly(r.user);
        List<Row> list = sorted(driversOf(r.user), Comparator.comparing(d -> d.s("name")));
        Map<String, Integer> rank = ranks(list, null, s -> s.delivered);
        return paged(r, list, d -> obj("driver_id", d.s("id"), "driver_name", d.s("name"), "driver_image", url(d.s("avatar")),
                "rank", String.valueOf(rank.get(d.s("id"))), "status", d.s("status"))).m;
    }

    /**
     * A value starting with "[" is parsed as a JSON list, and anything else is split on commas.
     * Only accept_load and view_rate are allowed, and duplicates are dropped:
     * "view_rate,view_rate" gives [view_rate].
     */
    private List<String> parsePermissions(String v) {
        List<String> out = new ArrayList<>();
        String t = v.trim();
        Object parsed = null;
        if (t.startsWith("[")) {
            try { parsed = Json.parse(t); } catch (RuntimeException e) { throw new Fail("Invalid permission list."); }
        }
        // A JSON value that is not a list falls back to splitting the raw text on commas.
        List<?> items = parsed instanceof List<?> l ? l : Arrays.asList(t.split(","));
        for (Object o : items) {
            String p = String.valueOf(o).trim();
            if (p.isEmpty()) continue;
            if (!p.equals("accept_load") && !p.equals("view_rate")) throw new Fail("Unknown permission: " + p + ".");
            if (!out.contains(p)) out.add(p);
        }
        return out;
    }

    /** Validates and copies the driver form fields into d; self is the stored driver (null when creating). */
    private void driverFields(Req r, Row d, Row self) {
        String name = need(r, "name", "Please enter the driver's name.");
        String email = need(r, "email", "Please enter the driver's e-mail address.");
        if (!validEmail(email)) throw new Fail("Please enter a valid e-mail address.");
        Row other = userByEmail(email);
        // Compared by identity, so a driver keeping their own e-mail passes, while any other
        // account with that e-mail, matched ignoring case, fails.
        if (other != null && other != self) throw new Fail("An account with this e-mail address already exists.");
        String dob = r.p("date_of_birth");
        if (!dob.isEmpty()) {
            // The date of birth must be ISO yyyy-MM-dd when given, and an empty value is allowed.
            try { LocalDate.parse(dob); } catch (RuntimeException e) { throw new Fail("Please enter the date of birth as yyyy-MM-dd."); }
        }
        List<String> perms = parsePermissions(r.p("permission"));
        d.with("name", name).with("email", email);
        for (String k : List.of("contact_number", "emergency_contact_number", "date_of_birth", "gender", "address"))
            if (r.has(k)) d.with(k, r.p(k));
        // Permissions are replaced only when the field is sent, but are validated above either
        // way.
        if (r.has("permission")) d.with("permission", String.join(",", perms));
    }

    private Map<String, Object> createDriver(Req r) {
        contractorOnly(r.user);
        String password = db.cfg("default_password", "welcome1");
        // A new driver belongs to the calling contractor, starts Active with the default password,
        // alerts and push on, and text and e-mail off.
        Row d = new Row().with("role", "driver").with("contractor_id", r.user.s("id")).with("password", password)
                .with("status", "Active").with("is_alert_enabled", "1").with("is_push_enabled", "1")
                .with("is_text_enabled", "0").with("is_email_enabled", "0").with("date_time", now());
        // Form checks run before the insert, so a failed check stores no row.
        driverFields(r, d, null);
        db.insert("user", d);
        return ok("Driver " + d.s("name") + " created successfully. The driver can sign in with the password " + password + ".")
                .data(List.of(obj("driver_id", d.s("id"), "avatar", url(d.s("avatar")), "blur_img", url(d.s("avatar"))))).m;
    }

    private Map<String, Object> updateDriver(Req r) {
        contractorOnly(r.user);
        // The driver must belong to the calling contractor, and status may only be Active or
        // Suspended, in any case.
        Row d = ownDriver(r.user, need(r, "driver_id", "Driver id is missing."));
        String status = r.p("status");
        if (!status.isEmpty() && !status.equalsIgnoreCase("Active") && !status.equalsIgnoreCase("Suspended"))
            throw new Fail("Status must be Active or Suspended.");
        Row copy = new Row();
        copy.putAll(d);
        // The form is applied to a copy and copied back only after it fully passes, so a failing
        // check leaves the stored driver unchanged.
        driverFields(r, copy, d);   // validate everything before changing anything
        d.putAll(copy);
        // The status is normalized to "Active" or "Suspended" whatever case was sent.
        if (!status.isEmpty()) d.with("status", status.equalsIgnoreCase("Active") ? "Active" : "Suspended");
        return ok("Driver " + d.s("name") + " updated successfully.").data(List.of(obj("avatar", url(d.s("avatar")), "blur_img", url(d.s("avatar"))))).m;
    }

    private Map<String, Object> driverDetail(Req r) {
        Row d = ownDriver(r.user, need(r, "driver_id", "Driver id is missing."));
        String dob = d.s("date_of_birth");
        // A stored ISO date is shown day, short English month, comma, year. A value that does not
        // parse is sent as stored.
        try { dob = dob.isEmpty() ? "" : LocalDate.parse(dob).format(DateTimeFormatter.ofPattern("dd MMM,yyyy", Locale.ENGLISH)); }
        catch (RuntimeException ignored) { }
        return ok("").data(List.of(obj("driver_id", d.s("id"), "driver_name", d.s("name"), "contact_number", d.s("contact_number"),
                "emergency_contact_number", d.s("emergency_contact_number"), "gender", d.s("gender"), "address", d.s("address"),
                "email", d.s("email"), "date_of_birth", dob, "status", d.s("status").isEmpty() ? "Active" : d.s("status"),
                "avatar", url(d.s("avatar")), "permission", permissions(d)))).m;
    }

    private Map<String, Object> driverLoads(Req r) {
        contractorOnly(r.user);
        // An optional driver_id narrows the list to one of the contractor's drivers. An id that is
        // not theirs fails before any orders are read.
        String driver = r.p("driver_id");
        if (!driver.isEmpty()) ownDriver(r.user, driver);
        List<Row> l = visibleOrders(r.user).stream().filter(o -> driver.isEmpty() || o.s("driver_id").equals(driver)).collect(Collectors.toList());
        l.sort(Comparator.comparing((Row o) -> o.s("date")).thenComparing(o -> o.i("id")).reversed());
        return paged(r, l, o -> {
            Map<String, Object> m = orderRow(o);
            // Each row keeps only these list fields from orderRow.
            return obj("date", m.get("date"), "driver_id", m.get("driver_id"), "driver_name", m.get("driver_name"),
                    "from_location", m.get("from_location"), "to_location", m.get("to_location"),
                    "order_id", m.get("order_id"), "order_status", m.get("order_status"), "load_id", m.get("load_id"));
        }).m;
    }

    // ---------------------------------------------------------------- statistics

    /** A driver's figures over delivered/missed/committed orders, optionally for one month (order date). */
    private static final class Stats {
        /**
         * committed counts the qty of every order, including still-active ones. delivered and
         * missed count only orders in those statuses.
         */
        int committed, delivered, missed;
        double miles, earning;
        /**
         * Percentage delivered of committed, rounded: 7 of 9 gives 77.8, sent as 78. With nothing
         * committed it is 0, not a division by zero.
         */
        int commitment() { return committed == 0 ? 0 : (int) Math.round(100.0 * delivered / committed); }
    }

    private Stats stats(Row driver, YearMonth month) {
        Stats s = new Stats();
        for (Row o : db.rows("order")) {
            if (!o.s("driver_id").equals(driver.s("id"))) continue;
            // A month matches orders whose date text starts with its year-month form (yyyy-MM). A
            // null month counts all orders.
            if (month != null && !o.s("date").startsWith(month.toString())) continue;
            int q = o.i("qty");
            s.committed += q;
            if (o.s("status").equals("Delivered")) {
                s.delivered += q;
                // Miles are the load's miles times the qty, counted only for delivered orders.
                s.miles += load(o).d("miles") * q;
                s.earning += o.d("earning");
            } else if (o.s("status").equals("Missed")) {
                s.missed += q;
            }
        }
        return s;
    }

    /** Competition rank (1 = best) of each driver by the given figure. */
    private Map<String, Integer> ranks(List<Row> drivers, YearMonth month, Function<Stats, Number> by) {
        Map<String, Double> v = new HashMap<>();
        for (Row d : drivers) v.put(d.s("id"), by.apply(stats(d, month)).doubleValue());
        Map<String, Integer> out = new HashMap<>();
        for (Row d : drivers) {
            double mine = v.get(d.s("id"));
            out.put(d.s("id"), 1 + (int) v.values().stream().filter(x -> x > mine).count());
        }
        return out;
    }

    /**
     * Tries full or short English month names with a two- or four-digit year, ignoring case, then
     * ISO year-month. The first format that parses wins. Empty means all time, and text matching
     * no format fails.
     */
    private static YearMonth month(String text) {
        if (text.isEmpty()) return null;
        for (String p : List.of("MMMM yy", "MMMM yyyy", "MMM yy", "MMM yyyy", "yyyy-MM")) {
            try {
                return YearMonth.parse(text, new DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern(p).toFormatter(Locale.ENGLISH));
            } catch (RuntimeException ignored) { }
        }
        throw new Fail("Please choose a valid month.");
    }

    /**
     * A null month, meaning all time, is labelled "All time". Any other month is shown as full
     * month name and four-digit year.
     */
    private static String monthLabel(YearMonth m) {
        return m == null ? "All time" : m.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH));
    }

    private Map<String, Object> leaderBoard(Req r) {
        YearMonth month = month(r.p("month_year"));
        // A contractor ranks only their own drivers. A driver sees every driver.
        List<Row> drivers = isContractor(r.user) ? driversOf(r.user) : allDrivers();
        // The criteria text is matched loosely: starting with "mile" ranks by miles, containing
        // "commit" ranks by commitment, and anything else ranks by delivered loads.
        String criteria = r.p("rank_criteria").toLowerCase(Locale.ROOT);
        Function<Stats, Number> by = criteria.startsWith("mile") ? s -> s.miles
                : criteria.contains("commit") ? Stats::commitment : s -> s.delivered;
        Map<String, Integer> rank = ranks(drivers, month, by);
        // Best rank first. Tied drivers are ordered by name.
        List<Row> list = sorted(new ArrayList<>(drivers), Comparator.comparing((Row d) -> rank.get(d.s("id"))).thenComparing(d -> d.s("name")));
        return ok("").data(list.stream().map(d -> {
            Stats s = stats(d, month);
            return obj("rank", String.valueOf(rank.get(d.s("id"))), "driver_id", d.s("id"), "driver_name", d.s("name"),
                    "driver_avatar", url(d.s("avatar")), "commitments", String.valueOf(s.commitment()),
                    "loads_commited", String.valueOf(s.committed), "delivered_loads", String.valueOf(s.delivered),
                    "missed_loads", String.valueOf(s.missed), "miles_clocked", num(s.miles));
        }).collect(Collectors.toList())).m;
    }

    /**
     * Drivers only. A given month gives one entry. Without one, the current month and the two
     * before it give three entries, newest first.
     */
    private Map<String, Object> myRank(Req r) {
        if (isContractor(r.user)) throw new Fail("Ranks are available to drivers only.");
        YearMonth given = month(r.p("month_year"));
        List<YearMonth> months = new ArrayList<>();
        if (given != null) months.add(given);
        else for (int i = 0; i < 3; i++) months.add(YearMonth.now().minusMonths(i));
        List<Row> drivers = allDrivers();
        String me = r.user.s("id");
        // Each rank is against every driver, and each metric recomputes the stats of all drivers.
        return ok("").data(months.stream().map(m -> obj(
                "month_year", monthLabel(m),
                "miles_rank", String.valueOf(ranks(drivers, m, s -> s.miles).get(me)),
                "load_commited_rank", String.valueOf(ranks(drivers, m, s -> s.committed).get(me)),
                "load_hauled_rank", String.valueOf(ranks(drivers, m, s -> s.delivered).get(me)))).collect(Collectors.toList())).m;
    }

    private Map<String, Object> reportCard(Req r) {
        Row d;
        // A named driver must be the caller or one of their drivers. A contractor must name one,
        // and a driver defaults to themselves.
        if (!r.p("driver_id").isEmpty()) d = ownDriver(r.user, r.p("driver_id"));
        else if (isContractor(r.user)) throw new Fail("Please select a driver.");
        else d = r.user;
        YearMonth month = month(r.p("month_year"));
        List<Row> drivers = allDrivers();
        Stats s = stats(d, month);
        String id = d.s("id");
        // The ranks compare the driver with every driver, not only the same contractor's, while
        // the figures are the driver's own for the chosen month.
        return ok("").data(List.of(obj("driver_id", id, "name", d.s("name"), "avatar", url(d.s("avatar")),
                "blur_img", url(d.s("avatar")), "miles_rank", String.valueOf(ranks(drivers, month, x -> x.miles).get(id)),
                "hauled_rank", String.valueOf(ranks(drivers, month, x -> x.delivered).get(id)),
                "delivery_rank", String.valueOf(ranks(drivers, month, Stats::commitment).get(id)),
                "commitment", s.commitment(), "miles_clocked", num(s.miles), "total_earning", money(s.earning),
                "load_commited", String.valueOf(s.committed), "load_delivered", String.valueOf(s.delivered),
                "month_year", monthLabel(month), "total_page", 1))).m;
    }

    /**
     * All-time totals for one named driver, for all of a contractor's drivers, or for the calling
     * driver.
     */
    private Map<String, Object> activityMetric(Req r) {
        List<Row> drivers;
        if (!r.p("driver_id").isEmpty()) drivers = List.of(ownDriver(r.user, r.p("driver_id")));
        else drivers = isContractor(r.user) ? driversOf(r.user) : List.of(r.user);
        Stats total = new Stats();
        for (Row d : drivers) {
            Stats s = stats(d, null);
            // Summing the parts before calling commitment gives the overall rate, not an average
            // of per-driver rates.
            total.committed += s.committed; total.delivered += s.delivered; total.missed += s.missed;
            total.miles += s.miles; total.earning += s.earning;
        }
        return ok("Delivered " + total.delivered + " of " + total.committed + " committed loads (" + total.commitment() + "%).")
                .data(List.of(obj("committed", total.committed, "delivered", total.delivered, "missed", total.missed,
                        "commitment", total.commitment(), "miles_clocked", num(total.miles), "total_earning", money(total.earning)))).m;
    }

    private Map<String, Object> loadMetric(Req r) {
        List<Row> orders = visibleOrders(r.user);
        Map<String, Object> counts = new LinkedHashMap<>();
        // available_loads sums every load in the Db, while the per-status figures count only the
        // caller's visible orders.
        counts.put("available_loads", db.rows("load").stream().mapToInt(l -> l.i("available")).sum());
        for (String s : STATUSES)
            counts.put(s.toLowerCase().replace(' ', '_'), orders.stream().filter(o -> o.s("status").equals(s)).mapToInt(o -> o.i("qty")).sum());
        // The message counts orders, while the status figures count loads.
        return ok(counts.get("available_loads") + " loads available; " + orders.size() + " orders.").data(List.of(counts)).m;
    }
}
