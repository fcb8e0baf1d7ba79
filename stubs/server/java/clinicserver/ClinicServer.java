/*
 * Stand-in for the clinic's server (index.php?view=...), which can't be had here.
 * A small in-memory replacement, reached as an HTTP proxy (http.proxyHost/http.proxyPort):
 * it answers /mapp/index.php on every host the app names, computing each answer from its
 * state and the request, and serves the images and uploaded photos whose URLs it hands out.
 */
package clinicserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All state is held in public mutable fields. handle runs every view and every image, upload and
 * video lookup while holding this instance's lock, so views never interleave. failing, dropping
 * and latestVersion are concurrent or volatile and can be changed from another thread without that
 * lock.
 */
public class ClinicServer {

    public static final String BASE = "http://www.clinic-portal.example/mapp/";
    /**
     * Page n, read from the pagecode parameter, holds items n*size up to n*size+size-1. With the
     * 12 seeded doctors and DOCTOR_PAGE 5, pages 0, 1 and 2 hold 5, 5 and 2 doctors, and page 3
     * fails with "No more doctors."
     */
    public static final int DOCTOR_PAGE = 5, BOOKING_PAGE = 10, MESSAGE_PAGE = 10, TRACKER_PAGE = 20, PACKAGE_PAGE = 5;
    /**
     * Each tracker item gets this many daily entries, starting on its booking's creation day. With
     * TRACKER_PAGE 20, page 0 lists 20 entries and page 1 lists the last 10.
     */
    public static final int TRACKER_DAYS = 30;
    /**
     * These strings go to the app verbatim as booking status text. A booking counts as active,
     * holds its slot and can be canceled only while its status is not CANCELED.
     */
    public static final String CONFIRMED = "Confirmed", PENDING = "Payment Pending", CANCELED = "Canceled";
    /**
     * Used both to format and to parse consult_date. taken and trackerUpdate compare formatted
     * strings, so every place that produces or checks a date must use this same pattern.
     */
    public static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy", Locale.US);
    /**
     * Message timestamps use a 12-hour clock with an AM/PM marker; Locale.US keeps that marker in
     * English.
     */
    public static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("dd-MM-yyyy hh:mm a", Locale.US);

    // ---------------------------------------------------------------- state classes

    public static class User {
        /**
         * Every string defaults to "", so row() and the equals checks in the lookups never meet
         * null. type stays "Normal" and is only echoed by the dashboard view.
         */
        public String id = "", name = "", phone = "", email = "", city = "", pincode = "", pass = "", age = "";
        public String gender = "", address = "", bdate = "", image = "", type = "Normal", token = "", deviceID = "";
    }

    public static class Doctor {
        public String id = "", name = "", speciality = "", qualification = "", experience = "", phone = "", image = "";
        /**
         * Fees are whole rupees. appointment copies the fee into the booking's amount when the
         * booking is made.
         */
        public int fee;
        /**
         * A day with no key here has no slots at all. The seeded doctors have no Sunday key, and
         * some also have no Wednesday key.
         */
        public final Map<DayOfWeek, List<String>> slots = new EnumMap<>(DayOfWeek.class);
    }

    public static class Booking {
        public String id = "", userID = "", doctorID = "", name = "", phone = "", age = "", address = "", gender = "";
        public String notes = "", refer = "", type1 = "", type2 = "", consultDate = "", consultTime = "", status = "";
        /**
         * appointment sets this again when the booking is made. seedCare dates the tracker entries
         * from it, and prescription counts medicine days from it.
         */
        public LocalDate created = LocalDate.now();
        public int amount;
        /**
         * Stays null until the appointment_feedback view runs. userBookings offers the feedback
         * button only while this is null and the booking is active.
         */
        public Feedback feedback;
        public final List<Medicine> medicines = new ArrayList<>();
        public final List<TrackerItem> tracker = new ArrayList<>();
    }

    public static class Feedback {
        public String bookID = "", rate = "", message = "", date = "";
    }

    public static class Medicine {
        /**
         * day is display text only; days is the count prescription uses to decide whether the
         * medicine is still being taken.
         */
        public String title = "", day = "";
        public int days;
    }

    public static class TrackerItem {
        public String id = "", bookID = "", title = "", image = "";
        public final List<TrackerEntry> entries = new ArrayList<>();
    }

    public static class TrackerEntry {
        public LocalDate date;
        /**
         * Set only by trackerUpdate, and never reset to false by any view.
         */
        public boolean done;
    }

    public static class Message {
        /**
         * sendMessage always writes "right"; the app receives the value as it is.
         */
        public String userID = "", name = "", msg = "", date = "", position = "right";
    }

    public static class Offer {
        public String id = "", title = "", image = "", video = "", desc = "", date = "";
    }

    public static class TreatmentPackage {
        public String id = "", name = "", desc = "";
        /**
         * Prices are whole rupees. taxPercent is only shown as text; package orders add up price
         * alone.
         */
        public int price, mrp, taxPercent;
    }

    public static class PackageOrder {
        public String id = "", userID = "", userName = "", userPhone = "", status = PENDING, date = "";
        public final List<String> packageIDs = new ArrayList<>();
        public int amount;
    }

    public static class Subscription {
        public String name = "", email = "", phone = "", city = "", date = "";
    }

    public static class HelpRequest {
        public String name = "", email = "", contactNo = "", message = "", date = "";
    }

    public static class Tile {
        public String keyword = "", name = "", image = "", link = "";
    }

    public static class Clinic {
        public String name = "", addressLine1 = "", addressLine2 = "", addressLine3 = "", website = "", phone = "", email = "";
        public String call = "", aboutImage = "", facebook = "", google = "", instagram = "", twitter = "", linkedin = "";
        public String appLink = "";
    }

    // ---------------------------------------------------------------- state

    public final Map<String, User> users = new LinkedHashMap<>();
    /**
     * Insertion order is kept, so doctorList pages through doctors in seed order, "1" to "12".
     */
    public final Map<String, Doctor> doctors = new LinkedHashMap<>();
    /**
     * Insertion order matters. current() takes the last active booking as the newest one, and
     * userBookings reverses this order to list the newest first.
     */
    public final Map<String, Booking> bookings = new LinkedHashMap<>();
    /**
     * All users' messages share one list; userMessages filters it by userID on each request.
     */
    public final List<Message> messages = new ArrayList<>();
    public final Map<String, Offer> offers = new LinkedHashMap<>();
    public final Map<String, TreatmentPackage> packages = new LinkedHashMap<>();
    public final Map<String, PackageOrder> packageOrders = new LinkedHashMap<>();
    public final List<Subscription> subscriptions = new ArrayList<>();
    public final List<HelpRequest> helpRequests = new ArrayList<>();
    public final List<Tile> tiles = new ArrayList<>();
    public final Clinic clinic = new Clinic();
    /** Generated images served at BASE + "images/" + name + ".png": name to RGB colour. */
    public final Map<String, Integer> images = new LinkedHashMap<>();
    /** Uploaded photos served at BASE + "uploads/" + name. */
    public final Map<String, byte[]> uploads = new LinkedHashMap<>();
    /**
     * Sent as "version" by the dashboard. A test can raise it between requests to make the app see
     * that a newer version is available.
     */
    public volatile String latestVersion = "1.0";
    /** Views answered with an HTTP error, and views whose connection drops unanswered, as a failing server does. */
    public final Set<String> failing = ConcurrentHashMap.newKeySet(), dropping = ConcurrentHashMap.newKeySet();
    /**
     * Set by seed to an image URL and a link; dashboard sends both unchanged.
     */
    public String bannerImage = "", bannerLink = "";
    /**
     * Every counter advances only after a request has passed its checks, so rejected requests use
     * up no id. Booking ids must stay numeric, because seedCare parses them with Integer.parseInt.
     */
    public int nextUserId = 1, nextBookingId = 1001, nextTrackerId = 1, nextOrderId = 5001, nextUpload = 1;

    private final HttpServer server;
    private final ExecutorService pool;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * seed runs before the server starts, so the first request already sees the full data. The
     * socket is bound to the loopback address only, and a port of 0 lets the system pick a free
     * port, which port() then reports. A backlog of 0 means the system default.
     */
    private ClinicServer(int port) throws IOException {
        seed();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Daemon threads keep a server that is never stopped from holding the JVM open when a test
        // ends.
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "clinic-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        // One context at "/" receives every path; handle itself sends each path to its branch by
        // prefix and returns 404 for anything else.
        server.createContext("/", this::handle);
        server.start();
    }

    public static ClinicServer start(int port) throws IOException {
        return new ClinicServer(port);
    }

    /**
     * Reports the port actually bound, which is the only way to learn it after start(0).
     */
    public int port() {
        return server.getAddress().getPort();
    }

    /**
     * stop(0) closes at once without waiting for open exchanges; shutdownNow then interrupts any
     * worker threads still running.
     */
    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    // ---------------------------------------------------------------- seed data

    private String img(String name, int rgb) {
        // The returned URL is served by handle's /mapp/images/ branch as a PNG of this colour. A
        // name that was never registered here answers 404.
        images.put(name, rgb);
        return BASE + "images/" + name + ".png";
    }

    private void seed() {
        // Each row holds name, speciality, qualification, years of experience and fee. The years
        // get " years experience" appended, and the fee is parsed to an int.
        String[][] docs = {
                {"Dr. Asha Mehta", "Cardiologist", "MBBS, MD (Cardiology)", "15", "800"},
                {"Dr. Rahul Verma", "Dermatologist", "MBBS, DDVL", "9", "500"},
                {"Dr. Priya Nair", "Paediatrician", "MBBS, DCH", "11", "600"},
                {"Dr. Vikram Singh", "Orthopaedic Surgeon", "MBBS, MS (Ortho)", "18", "900"},
                {"Dr. Neha Kapoor", "Gynaecologist", "MBBS, MS (OBG)", "12", "700"},
                {"Dr. Arjun Rao", "Neurologist", "MBBS, DM (Neurology)", "14", "1000"},
                {"Dr. Meera Iyer", "ENT Specialist", "MBBS, MS (ENT)", "8", "450"},
                {"Dr. Karan Malhotra", "General Physician", "MBBS", "6", "300"},
                {"Dr. Sunita Joshi", "Endocrinologist", "MBBS, DM (Endocrinology)", "16", "850"},
                {"Dr. Imran Khan", "Psychiatrist", "MBBS, MD (Psychiatry)", "10", "750"},
                {"Dr. Lata Desai", "Ophthalmologist", "MBBS, MS (Ophthalmology)", "13", "550"},
                {"Dr. Rohan Gupta", "Dentist", "BDS, MDS", "7", "400"}};
        List<String> morning = Arrays.asList("09:00 AM", "09:30 AM", "10:00 AM", "10:30 AM", "11:00 AM", "11:30 AM");
        List<String> evening = Arrays.asList("04:00 PM", "04:30 PM", "05:00 PM", "05:30 PM", "06:00 PM");
        // The ids are the position plus one, so "1" to "12" in this order, and the image colour is
        // spread evenly across the rows.
        for (int i = 0; i < docs.length; i++) {
            Doctor d = new Doctor();
            d.id = String.valueOf(i + 1);
            d.name = docs[i][0];
            d.speciality = docs[i][1];
            d.qualification = docs[i][2];
            d.experience = docs[i][3] + " years experience";
            d.fee = Integer.parseInt(docs[i][4]);
            // The phone number ends with the doctor's index padded to four digits, so every seeded
            // doctor has a distinct number.
            d.phone = "+91 98200 1" + String.format(Locale.US, "%04d", i + 1);
            d.image = img("doctor_" + d.id, Color.HSBtoRGB(i / 12f, 0.5f, 0.85f) & 0xFFFFFF);
            for (DayOfWeek day : DayOfWeek.values()) {
                // Every doctor is off on Sunday. Rows with i % 4 == 3 (ids 4, 8 and 12) are also
                // off on Wednesday.
                if (day == DayOfWeek.SUNDAY || (i % 4 == 3 && day == DayOfWeek.WEDNESDAY)) continue;
                List<String> times = new ArrayList<>();
                // i % 3 == 0 gives morning slots only (ids 1, 4, 7, 10), 1 gives evening only (ids
                // 2, 5, 8, 11), and 2 gives both (ids 3, 6, 9, 12). Each day gets its own list.
                if (i % 3 != 1) times.addAll(morning);
                if (i % 3 != 0) times.addAll(evening);
                d.slots.put(day, times);
            }
            doctors.put(d.id, d);
        }

        // Each row holds title, video flag and description. A non-empty flag gives the offer a
        // video page, served by handle's /mapp/videos/ branch.
        String[][] offs = {
                {"Free Health Camp this Sunday", "yes", "Free blood pressure, sugar and eye checks for the whole family at our clinic, 9 AM to 1 PM."},
                {"20% off on Full Body Checkup", "", "Book the Full Body Checkup package this month and save 20%. Reports within 24 hours."},
                {"Monsoon Care: Stay Healthy", "yes", "Our doctors explain how to avoid seasonal infections: clean water, fresh food and timely vaccination."},
                {"New Dental Wing Opens", "", "Our new dental wing offers cleaning, fillings and braces. Book an appointment with our dentists."}};
        for (int i = 0; i < offs.length; i++) {
            Offer o = new Offer();
            o.id = String.valueOf(i + 1);
            o.title = offs[i][0];
            o.desc = offs[i][2];
            o.image = img("offer_" + o.id, Color.HSBtoRGB(0.1f + i / 5f, 0.6f, 0.9f) & 0xFFFFFF);
            o.video = offs[i][1].isEmpty() ? "" : BASE + "videos/offer" + o.id + ".html";
            // Offer i is dated 3*(4-i) days back: offer 1 twelve days ago, offer 4 three days ago.
            // Higher ids are therefore newer, and offerList lists them in reverse.
            o.date = LocalDate.now().minusDays(3L * (offs.length - i)).format(DATE);
            offers.put(o.id, o);
        }

        // Each row holds name, price, MRP and description. The numbers are Integer objects in an
        // Object[][], hence the casts below.
        Object[][] packs = {
                {"Full Body Checkup", 1999, 2999, "70 tests: blood count, liver, kidney, lipid and thyroid profile."},
                {"Diabetes Care", 1499, 1999, "HbA1c, fasting and post-meal sugar, kidney function and a diet consultation."},
                {"Heart Health", 2499, 3499, "ECG, lipid profile, echo screening and a cardiologist consultation."},
                {"Thyroid Profile", 799, 1199, "T3, T4 and TSH with a physician review of the report."},
                {"Women's Wellness", 2199, 2999, "Hormone panel, iron studies, vitamin D and a gynaecologist consultation."},
                {"Senior Citizen Care", 2799, 3999, "Complete checkup for 60+: heart, bones, eyes, sugar and kidney."},
                {"Bone and Joint Care", 1299, 1799, "Calcium, vitamin D, uric acid and an orthopaedic consultation."},
                {"Skin and Hair Care", 999, 1499, "Dermatologist consultation with a scalp and skin analysis."}};
        for (int i = 0; i < packs.length; i++) {
            TreatmentPackage p = new TreatmentPackage();
            p.id = String.valueOf(i + 1);
            p.name = (String) packs[i][0];
            p.price = (Integer) packs[i][1];
            p.mrp = (Integer) packs[i][2];
            p.desc = (String) packs[i][3];
            p.taxPercent = 18;
            packages.put(p.id, p);
        }

        // Each tile holds a keyword and a label. The link stays "", and dashboard sends it that
        // way.
        String[][] tileData = {{"treatment", "Treatment Packages"}, {"appointment", "Book Appointment"},
                {"newsletter", "Newsletter"}, {"prescription", "Prescription"}, {"health", "Health Tracker"}};
        for (int i = 0; i < tileData.length; i++) {
            Tile t = new Tile();
            t.keyword = tileData[i][0];
            t.name = tileData[i][1];
            t.image = img("tile_" + t.keyword, Color.HSBtoRGB(0.55f + i / 10f, 0.7f, 0.8f) & 0xFFFFFF);
            tiles.add(t);
        }

        clinic.name = "Clinic App";
        clinic.addressLine1 = "12 Park Street, First Floor";
        clinic.addressLine2 = "Andheri West";
        clinic.addressLine3 = "Mumbai 400058";
        clinic.website = "www.clinic-portal.example";
        clinic.phone = "+91 22 4000 1234";
        clinic.call = "+912240001234";
        clinic.email = "care@clinic-portal.example";
        clinic.aboutImage = img("about", 0x2E7D32);
        clinic.facebook = "https://facebook.example/clinicapp";
        clinic.google = "https://google.example/clinicapp";
        clinic.instagram = "https://instagram.example/clinicapp";
        clinic.twitter = "https://twitter.example/clinicapp";
        clinic.linkedin = "https://linkedin.example/clinicapp";
        clinic.appLink = "http://www.clinic-portal.example/app";
        bannerImage = img("banner", 0x1565C0);
        bannerLink = "http://www.clinic-portal.example/offers/";
        // These are registered without storing the URL. Other views rebuild it by hand as BASE +
        // "images/" + name + ".png", so the names here must match those views exactly.
        img("doctors_bg", 0xE3F2FD);
        img("online_consult", 0x00897B);
        img("tracker_walk", 0x43A047);
        img("tracker_water", 0x039BE5);
        img("tracker_medicine", 0xE53935);
    }

    // ---------------------------------------------------------------- HTTP

    static class Part {
        /**
         * A null filename marks a plain form field. parseMultipart puts parts that have a filename
         * into files and all others into params as UTF-8 text.
         */
        String name = "", filename;
        byte[] data = new byte[0];
    }

    static class Req {
        /**
         * Query parameters are parsed first and the body second, so a body field replaces a query
         * field with the same key.
         */
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, Part> files = new LinkedHashMap<>();

        /**
         * A missing key and an empty or all-space value both give "", so has() is the only way to
         * tell them apart. The password views read params directly so that spaces stay part of the
         * password.
         */
        String p(String key) {
            String v = params.get(key);
            return v == null ? "" : v.trim();
        }

        boolean has(String key) {
            return params.containsKey(key);
        }

        /**
         * Bad or negative input gives page 0: "abc" gives 0, "-2" gives 0 and " 3 " gives 3, since
         * p() trims. A number too large for an int also gives 0.
         */
        int page() {
            try {
                return Math.max(0, Integer.parseInt(p("pagecode")));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    /**
     * Only /mapp/index.php answers JSON, and only to GET and POST. The image, upload and video
     * branches accept any method, and send leaves out the body for HEAD.
     */
    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            // The request body is read in full before any branch runs, including for requests that
            // end up as 404.
            byte[] body = readAll(ex.getRequestBody());
            // getPath can be null for a URI without a path, and an empty path then falls through
            // to 404.
            if (path == null) path = "";
            if (path.equals("/mapp/index.php")) {
                if (!method.equals("GET") && !method.equals("POST")) {
                    send(ex, 405, "text/plain", "method not allowed".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                Req r = new Req();
                parseUrlEncoded(ex.getRequestURI().getRawQuery(), r.params);
                String ct = ex.getRequestHeaders().getFirst("Content-Type");
                // A POST with any other content type, or with none, has its body ignored, so only
                // query parameters count.
                if (method.equals("POST") && ct != null) {
                    if (ct.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
                        parseMultipart(body, ct, r);
                    } else if (ct.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
                        parseUrlEncoded(new String(body, StandardCharsets.UTF_8), r.params);
                    }
                }
                // These checks run after the body has been parsed, so a view named only in a POST
                // body is also dropped or failed. A dropped request gets no reply at all; finally
                // closes the exchange, and the client sees the connection end without a response.
                if (dropping.contains(r.p("view"))) return;
                if (failing.contains(r.p("view"))) {
                    send(ex, 500, "text/plain", "server error".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                Map<String, Object> answer;
                // All views share this one lock, so each view reads and changes state as one step.
                synchronized (this) {
                    answer = answer(r);
                }
                send(ex, 200, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/mapp/images/") && path.endsWith(".png")) {
                // Strips the prefix and ".png": "/mapp/images/doctor_3.png" gives the key
                // "doctor_3".
                String name = path.substring("/mapp/images/".length(), path.length() - 4);
                Integer rgb;
                synchronized (this) {
                    rgb = images.get(name);
                }
                if (rgb == null) notFound(ex);
                else send(ex, 200, "image/png", png(rgb));
            } else if (path.startsWith("/mapp/uploads/")) {
                byte[] data;
                synchronized (this) {
                    data = uploads.get(path.substring("/mapp/uploads/".length()));
                }
                if (data == null) notFound(ex);
                else send(ex, 200, imageType(data), data);
            } else if (path.startsWith("/mapp/videos/offer") && path.endsWith(".html")) {
                Offer o;
                synchronized (this) {
                    // "/mapp/videos/offer2.html" gives the offer key "2".
                    o = offers.get(path.substring("/mapp/videos/offer".length(), path.length() - 5));
                }
                // An offer that exists but has no video also answers 404.
                if (o == null || o.video.isEmpty()) notFound(ex);
                else send(ex, 200, "text/html; charset=utf-8", ("<html><body><h3>" + escape(o.title)
                        + "</h3><p>" + escape(o.desc) + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
            } else {
                notFound(ex);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                // the response was already under way
            }
        } finally {
            // Runs on every path, including a dropped request, so no exchange is left open.
            ex.close();
        }
    }

    /**
     * Reads until read returns -1. A return of 0 can only happen with an empty buffer, which this
     * 8 KB buffer never is.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
        // For HEAD, -1 tells HttpServer that no body follows. Otherwise the exact body length is
        // declared before the body is written.
        ex.sendResponseHeaders(code, head ? -1 : data.length);
        if (!head) {
            OutputStream os = ex.getResponseBody();
            os.write(data);
            os.close();
        }
    }

    private static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A pair without '=' becomes a key with "" as its value, and empty pairs are skipped.
     * "a=1&b&&c=%20x" gives a="1", b="" and c=" x". A key repeated later replaces the earlier
     * value.
     */
    private static void parseUrlEncoded(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        try {
            // URLDecoder turns '+' into a space. A malformed escape such as "%zz" throws
            // IllegalArgumentException, and the raw text is then kept as it is.
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static void parseMultipart(byte[] body, String contentType, Req r) {
        // The boundary parameter may be quoted or not. Without one, the body is ignored and only
        // query parameters remain.
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!bm.find()) return;
        byte[] delim = ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        // A CRLF is put in front so that the first delimiter has the same "\r\n--boundary" form as
        // the later ones, which lets one search find them all. The CRLF before each delimiter is
        // then left out of the previous part's data.
        byte[] all = new byte[body.length + 2];
        all[0] = '\r';
        all[1] = '\n';
        System.arraycopy(body, 0, all, 2, body.length);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        // The match is anchored at the start or after ';', so the "name=" inside "filename=" is
        // never taken as the field name.
        Pattern namePat = Pattern.compile("(?i)(?:^|;)\\s*name=\"([^\"]*)\"");
        Pattern filePat = Pattern.compile("(?i)filename=\"([^\"]*)\"");
        int pos = indexOf(all, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            // "--" straight after a delimiter marks the closing boundary, and parsing stops there.
            if (start + 1 < all.length && all[start] == '-' && all[start + 1] == '-') break;
            int next = indexOf(all, delim, start);
            // A part with no delimiter after it is cut off and is dropped.
            if (next < 0) break;
            int headerEnd = indexOf(all, blank, start);
            // A header block must end with a blank line before the next delimiter; a part whose
            // blank line comes later is skipped.
            if (headerEnd >= 0 && headerEnd < next) {
                String headers = new String(all, start, headerEnd - start, StandardCharsets.UTF_8);
                // Only the Content-Disposition line is used; any other header in the part, such as
                // Content-Type, is ignored.
                for (String line : headers.split("\r\n")) {
                    if (!line.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) continue;
                    String value = line.substring(line.indexOf(':') + 1);
                    Part part = new Part();
                    Matcher nm = namePat.matcher(value);
                    if (nm.find()) part.name = nm.group(1);
                    Matcher fm = filePat.matcher(value);
                    if (fm.find()) part.filename = fm.group(1);
                    // Bytes are copied untouched from just after the blank line up to the next
                    // delimiter, so binary uploads stay intact. ISO-8859-1 maps the delimiter
                    // characters to single bytes one to one.
                    part.data = Arrays.copyOfRange(all, headerEnd + blank.length, next);
                    // A repeated field name keeps only the last part with that name.
                    if (part.filename != null) r.files.put(part.name, part);
                    else r.params.put(part.name, new String(part.data, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    /**
     * Plain byte-by-byte search from the index from, with a negative from treated as 0. It gives
     * -1 when the needle is not found or is longer than the rest of the data.
     */
    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] png(int rgb) throws IOException {
        // Every generated image is a solid 64x64 square, so images differ only in colour.
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * Picks the type from the file's leading signature bytes. WEBP is recognised by the bytes at
     * offsets 8 to 11. Anything unknown is served as application/octet-stream, and updateProfile
     * saves it with a .jpg name.
     */
    private static String imageType(byte[] d) {
        if (d.length > 3 && (d[0] & 0xFF) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') return "image/png";
        if (d.length > 2 && (d[0] & 0xFF) == 0xFF && (d[1] & 0xFF) == 0xD8) return "image/jpeg";
        if (d.length > 5 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') return "image/gif";
        if (d.length > 11 && d[8] == 'W' && d[9] == 'E' && d[10] == 'B' && d[11] == 'P') return "image/webp";
        return "application/octet-stream";
    }

    private static String escape(String s) {
        // '&' is replaced first, so the entities added for '<' and '>' are not escaped a second
        // time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---------------------------------------------------------------- answers

    private static Map<String, Object> answer(String code, String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        // msgcode is "0" for success and "1" for failure. appointment also uses "2" for a booking
        // that still waits for payment.
        m.put("msgcode", code);
        m.put("message", message);
        return m;
    }

    private static Map<String, Object> ok(String message) {
        return answer("0", message);
    }

    private static Map<String, Object> fail(String message) {
        return answer("1", message);
    }

    /**
     * Arguments alternate key, value. null becomes "", a List is kept as a nested JSON array, and
     * anything else becomes a string, so row("amount", 800) gives {"amount":"800"}. An odd number
     * of arguments throws ArrayIndexOutOfBoundsException.
     */
    private static Map<String, Object> row(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            m.put((String) kv[i], v == null ? "" : v instanceof List ? v : String.valueOf(v));
        }
        return m;
    }

    /**
     * 12 items with size 5: page 2 starts at 10 and gives items 10 and 11, while page 3 starts at
     * 15 and gives an empty list. The slice is copied rather than returned as a view.
     */
    private static <T> List<T> page(List<T> all, int page, int size) {
        int from = page * size;
        if (from >= all.size()) return new ArrayList<>();
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    /**
     * The view parameter picks the handler. change_profile and health_tracker_detail also look at
     * the page parameter to choose between reading and updating.
     */
    private Map<String, Object> answer(Req r) {
        switch (r.p("view")) {
            case "login": return login(r);
            case "register": return register(r);
            case "forgot_password": return forgotPassword(r);
            case "change_password": return changePassword(r);
            case "change_profile": return "update_info".equals(r.p("page")) ? updateProfile(r) : profile(r);
            case "dashboard": return dashboard(r);
            case "doctor": return doctorList(r);
            case "time_slot_latest": return doctorDetails(r);
            case "appointment_online": return onlineOptions(r);
            case "appointment_offline": return offlineOptions(r);
            case "appointment": return appointment(r);
            case "user_booking": return userBookings(r);
            case "booking_detail": return bookingDetail(r);
            case "cancel_booking": return cancelBooking(r);
            case "appointment_feedback": return feedback(r);
            case "prescription": return prescription(r);
            case "health_tracker": return healthTracker(r);
            case "health_tracker_detail": return "update".equals(r.p("page")) ? trackerUpdate(r) : trackerEntries(r);
            case "offer_list": return offerList();
            case "offer_detail": return offerDetail(r);
            case "user_message": return userMessages(r);
            case "send_message": return sendMessage(r);
            case "about": return about();
            case "contact": return contact();
            case "subscribe": return subscribe(r);
            case "help": return help(r);
            case "invite": return invite();
            case "package": return packageList(r);
            case "package_order": return packageOrder(r);
            default: return fail("Unknown request.");
        }
    }

    // ---- accounts

    private User byPhone(String phone) {
        // The stored phone is trimmed and then compared exactly. byEmail below ignores case.
        for (User u : users.values()) if (u.phone.trim().equals(phone)) return u;
        return null;
    }

    private User byEmail(String email) {
        for (User u : users.values()) if (u.email.trim().equalsIgnoreCase(email)) return u;
        return null;
    }

    private User byLogin(String login) {
        // The phone match is tried first, so a login string that equals one user's phone and
        // another user's email signs in the first user.
        User u = byPhone(login);
        return u != null ? u : byEmail(login);
    }

    private static Map<String, Object> signedIn(Map<String, Object> m, User u) {
        // The fields are added at the top level of the answer m, next to msgcode and message.
        m.putAll(row("userID", u.id, "name", u.name, "email", u.email, "phone", u.phone,
                "image", u.image, "city", u.city, "gender", u.gender));
        return m;
    }

    private Map<String, Object> login(Req r) {
        String login = r.p("name");
        // The password is read untrimmed, so spaces count. register stores it the same way, so
        // passwords with spaces still match.
        String pass = r.params.containsKey("pass") ? r.params.get("pass") : "";
        if (login.isEmpty() || pass.isEmpty()) return fail("Enter your phone or email and your password.");
        User u = byLogin(login);
        if (u == null) return fail("No account is registered with " + login + ".");
        if (!u.pass.equals(pass)) return fail("Wrong password. Please try again.");
        return signedIn(ok("Welcome back, " + u.name + "!"), u);
    }

    private Map<String, Object> register(Req r) {
        String name = r.p("name"), phone = r.p("phone"), email = r.p("email");
        String pass = r.params.containsKey("pass") ? r.params.get("pass") : "";
        if (name.isEmpty() || phone.isEmpty() || email.isEmpty() || pass.isEmpty())
            return fail("Name, phone, email and password are required.");
        if (byPhone(phone) != null) return fail("The phone number " + phone + " is already registered.");
        if (byEmail(email) != null) return fail("The email " + email + " is already registered.");
        // The view has already rejected duplicates, so the public method's own check never throws
        // here. city, pincode and age are set after it returns.
        User u = register(name, phone, email, pass);
        u.city = r.p("city");
        u.pincode = r.p("pincode");
        u.age = r.p("age");
        return signedIn(ok("Welcome, " + name + "! Your account has been created."), u);
    }

    /** Registers a user as the register view does; tests may call it directly. */
    public synchronized User register(String name, String phone, String email, String pass) {
        // This method takes the same lock as handle's views. Unlike the view, it throws on a
        // duplicate instead of returning a failure message.
        if (byPhone(phone.trim()) != null || byEmail(email.trim()) != null)
            throw new IllegalArgumentException("phone or email already registered");
        User u = new User();
        u.id = String.valueOf(nextUserId++);
        u.name = name.trim();
        u.phone = phone.trim();
        u.email = email.trim();
        u.pass = pass;
        users.put(u.id, u);
        return u;
    }

    private Map<String, Object> forgotPassword(Req r) {
        String login = r.p("name");
        if (login.isEmpty()) return fail("Enter your email or mobile number.");
        User u = byLogin(login);
        if (u == null) return fail("No account is registered with " + login + ".");
        // Nothing is sent anywhere; the answer only names the account's email address.
        return ok("Instructions to reset your password have been sent to " + u.email + ".");
    }

    private Map<String, Object> changePassword(Req r) {
        User u = users.get(r.p("userID"));
        if (u == null) return fail("Your session has expired. Please sign in again.");
        String current = r.params.containsKey("current_pass") ? r.params.get("current_pass") : "";
        String fresh = r.params.containsKey("new_pass") ? r.params.get("new_pass") : "";
        // The current password is checked before the new one's length, so a wrong current password
        // is reported first. The length is counted on the untrimmed text.
        if (!u.pass.equals(current)) return fail("Your current password is not correct.");
        if (fresh.length() < 6) return fail("The new password must have at least 6 characters.");
        u.pass = fresh;
        return ok("Your password has been changed. Please sign in with your new password.");
    }

    private Map<String, Object> profile(Req r) {
        // Looks the user up by the userID1 parameter, not userID as the other views do.
        User u = users.get(r.p("userID1"));
        if (u == null) return fail("Your session has expired. Please sign in again.");
        Map<String, Object> m = ok("Profile details");
        m.put("userData", Collections.singletonList(row("userID", u.id, "name", u.name, "phone", u.phone,
                "email", u.email, "image", u.image, "city", u.city, "gender", u.gender, "address", u.address,
                "age", u.age, "pincode", u.pincode, "bdate", u.bdate)));
        return m;
    }

    private Map<String, Object> updateProfile(Req r) {
        User u = users.get(r.p("userID"));
        if (u == null) return fail("Your session has expired. Please sign in again.");
        // A name that is present but empty is rejected before any field changes. Other fields can
        // be cleared by sending them with an empty value, and keys that are absent stay as they
        // were.
        if (r.has("name") && r.p("name").isEmpty()) return fail("Enter your name.");
        if (r.has("name")) u.name = r.p("name");
        if (r.has("city")) u.city = r.p("city");
        if (r.has("gender")) u.gender = r.p("gender");
        if (r.has("age")) u.age = r.p("age");
        if (r.has("pincode")) u.pincode = r.p("pincode");
        if (r.has("bdate")) u.bdate = r.p("bdate");
        if (r.has("address")) u.address = r.p("address");
        // The photo must be a file part named "file". An empty file leaves the image unchanged.
        Part photo = r.files.get("file");
        if (photo != null && photo.data.length > 0) {
            String ext = imageType(photo.data).equals("image/png") ? ".png" : ".jpg";
            // The counter is shared by all users, so names never repeat: a user 3 uploading a JPEG
            // first gives "user3_1.jpg". Each new photo gets a new URL, and earlier uploads stay
            // in uploads.
            String name = "user" + u.id + "_" + (nextUpload++) + ext;
            uploads.put(name, photo.data);
            u.image = BASE + "uploads/" + name;
        }
        Map<String, Object> m = ok("Your profile has been updated.");
        m.put("userData", Collections.singletonList(row("userID", u.id, "name", u.name, "phone", u.phone,
                "email", u.email, "image", u.image)));
        return m;
    }

    // ---- dashboard

    private Booking current(User u) {
        // Bookings are kept in insertion order, so the last active one found is the newest. The
        // result is null when the user has none or when all are canceled.
        Booking latest = null;
        for (Booking b : bookings.values())
            if (b.userID.equals(u.id) && !CANCELED.equals(b.status)) latest = b;
        return latest;
    }

    private Map<String, Object> dashboard(Req r) {
        User u = users.get(r.p("userID"));
        if (u == null) return fail("Your session has expired. Please sign in again.");
        // token and deviceID are stored only when sent, so a dashboard request without them keeps
        // the earlier values.
        if (r.has("token")) u.token = r.p("token");
        if (r.has("deviceID")) u.deviceID = r.p("deviceID");
        // With gender and address empty, popup_text ends "please complete your profile: add your
        // gender, address."
        List<String> missing = new ArrayList<>();
        if (u.gender.isEmpty()) missing.add("gender");
        if (u.bdate.isEmpty()) missing.add("birth date");
        if (u.address.isEmpty()) missing.add("address");
        // bookID is "" when there is no active booking.
        Booking b = current(u);
        List<Object> icons = new ArrayList<>();
        for (Tile t : tiles) icons.add(row("link", t.link, "keyword", t.keyword, "name", t.name, "image", t.image));
        Map<String, Object> m = ok("Welcome, " + u.name);
        m.putAll(row("version", latestVersion,
                "versionMsg", "Version " + latestVersion + " of " + clinic.name + " is available. Please update the app to continue.",
                "popup", missing.isEmpty() ? "No" : "Yes",
                "popup_text", missing.isEmpty() ? "" : "Hi " + u.name + ", please complete your profile: add your " + String.join(", ", missing) + ".",
                "banner_image", bannerImage, "banner_link", bannerLink, "type", u.type,
                "bookID", b == null ? "" : b.id, "iconList", icons));
        return m;
    }

    // ---- doctors and slots

    private Map<String, Object> doctorList(Req r) {
        List<Doctor> list = page(new ArrayList<>(doctors.values()), r.page(), DOCTOR_PAGE);
        // An empty first page means no doctors at all; an empty later page means the list has
        // ended.
        if (list.isEmpty()) return fail(r.page() == 0 ? "No doctors found." : "No more doctors.");
        List<Object> rows = new ArrayList<>();
        for (Doctor d : list)
            rows.add(row("doctorID", d.id, "name", d.name, "specialist", d.speciality, "qualification", d.qualification, "image", d.image));
        Map<String, Object> m = ok(doctors.size() + " doctors");
        m.putAll(row("header", "Our Doctors", "background", BASE + "images/doctors_bg.png", "doctorList", rows));
        return m;
    }

    private boolean taken(String doctorID, String date, String time) {
        // Only active bookings hold a slot, so canceling a booking frees its time for others.
        for (Booking b : bookings.values())
            if (b.doctorID.equals(doctorID) && b.consultDate.equals(date) && b.consultTime.equals(time) && !CANCELED.equals(b.status))
                return true;
        return false;
    }

    private Map<String, Object> doctorDetails(Req r) {
        Doctor d = doctors.get(r.p("doctorID"));
        if (d == null) return fail("Doctor not found.");
        List<Object> days = new ArrayList<>();
        LocalDate today = LocalDate.now();
        // Always returns seven days starting today. A day without slots, such as Sunday, still
        // appears, with an empty timeList.
        for (int i = 0; i < 7; i++) {
            LocalDate day = today.plusDays(i);
            String date = day.format(DATE);
            List<Object> times = new ArrayList<>();
            List<String> slots = d.slots.get(day.getDayOfWeek());
            if (slots != null)
                for (String t : slots) times.add(row("time", t, "available", taken(d.id, date, t) ? "no" : "yes"));
            days.add(row("day", day.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US), "date", date, "timeList", times));
        }
        Map<String, Object> m = ok(d.name);
        // consultingFees joins its pieces with underscores: a fee of 800 gives "Rs
        // 800_Consultation fee_per visit".
        m.put("drDetail", Collections.singletonList(row("doctorID", d.id, "name", d.name, "qualification", d.qualification,
                "experience", d.experience, "consultingFees", "Rs " + d.fee + "_Consultation fee_per visit",
                "specialist", d.speciality, "btn1", "Online Consult", "btn2", "Book Appointment", "image", d.image,
                "share_msg", "Consult " + d.name + " (" + d.speciality + ") at " + clinic.name + ": " + clinic.appLink)));
        m.put("timeSlotList", days);
        return m;
    }

    /**
     * Each pair is a label and a value. The value is what appointment expects in booking_type2 for
     * online bookings.
     */
    private static final String[][] ONLINE = {{"Video call", "video"}, {"Audio call", "audio"}, {"Chat", "chat"}};
    /**
     * Values that offlineOptions offers and that appointment expects in booking_type2 for clinic
     * visits.
     */
    private static final String PAY_ONLINE = "pay_online", PAY_AT_CLINIC = "pay_at_clinic";

    private Map<String, Object> onlineOptions(Req r) {
        Doctor d = doctors.get(r.p("doctorID"));
        if (d == null) return fail("Doctor not found.");
        // The doctor is checked first, so an unknown doctor is reported even when the user is
        // unknown too.
        if (!users.containsKey(r.p("userID"))) return fail("Your session has expired. Please sign in again.");
        List<Object> tabs = new ArrayList<>();
        for (String[] o : ONLINE) tabs.add(row("title", o[0], "value", o[1]));
        Map<String, Object> m = ok("Online consultation");
        m.putAll(row("image", BASE + "images/online_consult.png",
                "title", "Consult " + d.name + " online for Rs " + d.fee, "tab", tabs));
        return m;
    }

    private Map<String, Object> offlineOptions(Req r) {
        Doctor d = doctors.get(r.p("doctorID"));
        if (d == null) return fail("Doctor not found.");
        if (!users.containsKey(r.p("userID"))) return fail("Your session has expired. Please sign in again.");
        Map<String, Object> m = ok("Payment options");
        m.put("tab", Arrays.asList(
                row("title", "Pay Online", "value", PAY_ONLINE, "subtitle", "Pay the fee of Rs " + d.fee + " now"),
                row("title", "Pay at Clinic", "value", PAY_AT_CLINIC, "subtitle", "Pay Rs " + d.fee + " at the clinic on your visit")));
        return m;
    }

    private Map<String, Object> appointment(Req r) {
        User u = users.get(r.p("userID"));
        if (u == null) return fail("Your session has expired. Please sign in again.");
        Doctor d = doctors.get(r.p("doctorID"));
        if (d == null) return fail("Doctor not found.");
        String type1 = r.p("booking_type1"), type2 = r.p("booking_type2");
        Booking b = new Booking();
        // Online bookings are dated today, take no slot, get a time such as "Online - Video call"
        // and always start as PENDING.
        if (type1.equalsIgnoreCase("online")) {
            String title = null;
            for (String[] o : ONLINE) if (o[1].equals(type2)) title = o[0];
            if (title == null) return fail("Please choose a consultation type.");
            b.consultDate = LocalDate.now().format(DATE);
            b.consultTime = "Online - " + title;
            b.status = PENDING;
        } else if (type1.equalsIgnoreCase("offline")) {
            // The checks run in order: payment method, date format, a slot on that weekday that is
            // not in the past, and then whether the slot is free.
            if (!type2.equals(PAY_ONLINE) && !type2.equals(PAY_AT_CLINIC)) return fail("Please choose a payment method.");
            String date = r.p("consult_date"), time = r.p("Time");
            LocalDate day;
            try {
                day = LocalDate.parse(date, DATE);
            } catch (Exception e) {
                return fail("Please choose a date.");
            }
            List<String> slots = d.slots.get(day.getDayOfWeek());
            // Only a day before today is refused, so a slot earlier today can still be booked.
            if (day.isBefore(LocalDate.now()) || slots == null || !slots.contains(time))
                return fail(d.name + " has no slot at " + time + " on " + date + ".");
            if (taken(d.id, date, time)) return fail("The slot at " + time + " on " + date + " is already booked. Please choose another.");
            b.consultDate = date;
            b.consultTime = time;
            // Paying at the clinic confirms the booking at once; paying online leaves it pending.
            b.status = type2.equals(PAY_AT_CLINIC) ? CONFIRMED : PENDING;
        } else {
            return fail("Unknown booking type.");
        }
        // The id is given only after every check has passed. Rejected bookings are never stored.
        b.id = String.valueOf(nextBookingId++);
        b.userID = u.id;
        b.doctorID = d.id;
        b.name = r.p("name").isEmpty() ? u.name : r.p("name");
        b.phone = r.p("phone").isEmpty() ? u.phone : r.p("phone");
        b.age = r.p("age");
        b.address = r.p("address");
        b.gender = r.p("gender");
        b.notes = r.p("notes");
        b.refer = r.p("refer");
        b.type1 = type1.toLowerCase(Locale.ROOT);
        b.type2 = type2;
        // The fee in force at booking time is stored, so later fee changes do not alter existing
        // bookings.
        b.amount = d.fee;
        b.created = LocalDate.now();
        // seedCare needs b.id and b.created to be set: it parses the id and dates the tracker
        // entries from created.
        seedCare(b);
        bookings.put(b.id, b);
        // A confirmed booking answers msgcode "0". A pending one answers "2", with the amount to
        // pay, for both online bookings and pay_online visits.
        Map<String, Object> m = CONFIRMED.equals(b.status)
                ? ok("Your appointment #" + b.id + " with " + d.name + " on " + b.consultDate + " at " + b.consultTime
                + " is confirmed. Please pay Rs " + b.amount + " at the clinic.")
                : answer("2", "Please pay Rs " + b.amount + " to confirm your appointment #" + b.id + " with " + d.name + ".");
        m.putAll(row("appointmentID", b.id, "amount", b.amount));
        return m;
    }

    private static final String[][] MEDICINES = {
            {"Paracetamol 500 mg", "1-0-1 after food, 5 days", "5"},
            {"Vitamin D3 60000 IU", "Once a week, 8 weeks", "56"},
            {"Pantoprazole 40 mg", "1-0-0 before breakfast, 14 days", "14"},
            {"Cetirizine 10 mg", "0-0-1 at bedtime, 7 days", "7"},
            {"Calcium 500 mg", "0-1-0 after lunch, 30 days", "30"},
            {"Multivitamin", "1-0-0 after breakfast, 30 days", "30"}};
    private static final String[][] TRACKERS = {
            {"Morning walk (30 minutes)", "tracker_walk"}, {"Drink 8 glasses of water", "tracker_water"},
            {"Take your medicines", "tracker_medicine"}};

    /** Every booking gets a prescription and health-tracker items when it is made. */
    private void seedCare(Booking b) {
        // Three consecutive medicines are taken from the list, wrapping around. Booking 1001 gives
        // 1001 % 6 = 5, so indexes 5, 0 and 1.
        int n = Integer.parseInt(b.id);
        for (int i = 0; i < 3; i++) {
            String[] med = MEDICINES[(n + i) % MEDICINES.length];
            Medicine m = new Medicine();
            m.title = med[0];
            m.day = med[1];
            m.days = Integer.parseInt(med[2]);
            b.medicines.add(m);
        }
        // Gives one item per TRACKERS row, each with 30 entries. Item ids come from a global
        // counter, so they are unique across bookings.
        for (String[] t : TRACKERS) {
            TrackerItem item = new TrackerItem();
            item.id = String.valueOf(nextTrackerId++);
            item.bookID = b.id;
            item.title = t[0];
            item.image = BASE + "images/" + t[1] + ".png";
            for (int i = 0; i < TRACKER_DAYS; i++) {
                TrackerEntry e = new TrackerEntry();
                e.date = b.created.plusDays(i);
                item.entries.add(e);
            }
            b.tracker.add(item);
        }
    }

    // ---- bookings

    private Booking bookingOf(User u, String bookID) {
        // An empty bookID means the user's newest active booking. Otherwise the booking must
        // belong to this user; another user's booking looks not found. A canceled booking can
        // still be reached by its id.
        if (bookID.isEmpty()) return current(u);
        Booking b = bookings.get(bookID);
        return b != null && b.userID.equals(u.id) ? b : null;
    }

    private Doctor doctorOf(Booking b) {
        // A booking whose doctor is unknown gets an empty Doctor, so its rows show "" rather than
        // failing.
        Doctor d = doctors.get(b.doctorID);
        return d != null ? d : new Doctor();
    }

    private Map<String, Object> userBookings(Req r) {
        User u = users.get(r.p("userID"));
        if (u == null) return fail("Your session has expired. Please sign in again.");
        List<Booking> mine = new ArrayList<>();
        // Adding each booking at index 0 reverses insertion order, so the list shows the newest
        // first.
        for (Booking b : bookings.values()) if (b.userID.equals(u.id)) mine.add(0, b);
        List<Booking> list = page(mine, r.page(), BOOKING_PAGE);
        if (list.isEmpty()) return fail(r.page() == 0 ? "You have no appointments yet." : "No more appointments.");
        List<Object> rows = new ArrayList<>();
        for (Booking b : list) {
            Doctor d = doctorOf(b);
            // The button flags are "Yes" or "no", written exactly as here.
            boolean active = !CANCELED.equals(b.status);
            rows.add(row("bookID", b.id, "appointmentID", b.id, "doctorID", b.doctorID, "doctorName", d.name,
                    "doctorImage", d.image, "doctor_speci", d.speciality, "consultDate", b.consultDate,
                    "consultTime", b.consultTime, "status", b.status, "cancel_button", active ? "Yes" : "no",
                    "re_schedule", active ? "Yes" : "no", "feedback_button", active && b.feedback == null ? "Yes" : "no"));
        }
        Map<String, Object> m = ok(mine.size() + " appointments");
        m.put("bookingList", rows);
        return m;
    }

    private Map<String, Object> bookingDetail(Req r) {
        User u = users.get(r.p("userID"));
        if (u == null) return fail("Your session has expired. Please sign in again.");
        Booking b = bookingOf(u, r.p("bookID"));
        if (b == null) return fail("Appointment not found.");
        Doctor d = doctorOf(b);
        String kind = b.type1.equals("online") ? "Online consultation"
                : b.type2.equals(PAY_AT_CLINIC) ? "Clinic visit, pay at the clinic" : "Clinic visit, paid online";
        Map<String, Object> m = ok("Appointment #" + b.id);
        m.put("bookingData", Collections.singletonList(row("appointmentID", b.id, "bookID", b.id, "doctorID", b.doctorID,
                "doctorName", d.name, "doctorImage", d.image, "doctor_speci", d.speciality, "doctor_phone", d.phone,
                "consultDate", b.consultDate, "consultTime", b.consultTime,
                "status", CANCELED.equals(b.status) ? CANCELED : "Cancel",
                "address", b.address, "remark", b.notes, "pline1", "Booking: " + kind, "pline2", "Fee: Rs " + b.amount,
                "pline3", "Status: " + b.status, "pline4", "Booked on: " + b.created.format(DATE))));
        return m;
    }

    private Map<String, Object> cancelBooking(Req r) {
        User u = users.get(r.p("userID"));
        if (u == null) return fail("Your session has expired. Please sign in again.");
        String id = r.p("bookID");
        // An explicit bookID is required here, unlike bookingOf, which falls back to the newest
        // active booking.
        Booking b = id.isEmpty() ? null : bookingOf(u, id);
        if (b == null) return fail("Appointment not found.");
        if (CANCELED.equals(b.status)) return fail("Appointment #" + b.id + " is already canceled.");
        b.status = CANCELED;
        return ok("Your appointment #" + b.id + " with " + doctorOf(b).name + " has been canceled.");
    }

    private Map<String, Object> feedback(Req r) {
        // The booking is looked up by bookID alone. A new rating replaces any earlier feedback.
        Booking b = bookings.get(r.p("bookID"));
        if (b == null) return fail("Appointment not found.");
        int rate;
        try {
            rate = Integer.parseInt(r.p("rate"));
        } catch (NumberFormatException e) {
            rate = 0;
        }
        // "4" is accepted, while "0", "6" and "x" all fail, because anything that does not parse
        // becomes 0.
        if (rate < 1 || rate > 5) return fail("Please rate from 1 to 5 stars.");
        Feedback f = new Feedback();
        f.bookID = b.id;
        f.rate = String.valueOf(rate);
        f.message = r.p("message");
        f.date = LocalDate.now().format(DATE);
        b.feedback = f;
        return ok("Thank you for rating your visit to " + doctorOf(b).name + " " + rate + " out of 5.");
    }

    private Map<String, Object> prescription(Req r) {
        User u = users.get(r.p("userID"));
        if (u == null) return fail("Your session has expired. Please sign in again.");
        Booking b = bookingOf(u, r.p("bookID"));
        if (b == null) return fail("No prescription found.");
        if (CANCELED.equals(b.status)) return fail("Appointment #" + b.id + " was canceled.");
        LocalDate today = LocalDate.now();
        List<Object> rows = new ArrayList<>();
        for (Medicine med : b.medicines)
            rows.add(row("status", today.isBefore(b.created.plusDays(med.days)) ? "yes" : "no", "title", med.title, "day", med.day));
        Map<String, Object> m = ok("Prescription by " + doctorOf(b).name);
        m.putAll(row("bookID", b.id, "bookNo", b.id, "preList", rows));
        return m;
    }

    // ---- health tracker

    private Map<String, Object> healthTracker(Req r) {
        User u = users.get(r.p("userID"));
        if (u == null) return fail("Your session has expired. Please sign in again.");
        Booking b = bookingOf(u, r.p("bookID"));
        if (b == null) return fail("No health tracker found.");
        if (CANCELED.equals(b.status)) return fail("Appointment #" + b.id + " was canceled.");
        List<Object> rows = new ArrayList<>();
        for (TrackerItem item : b.tracker) {
            int done = 0;
            for (TrackerEntry e : item.entries) if (e.done) done++;
            // For example, a remark reads "3 of 30 days done".
            rows.add(row("HID", item.id, "title", item.title, "image", item.image,
                    "remark", done + " of " + item.entries.size() + " days done"));
        }
        Map<String, Object> m = ok("Health tracker");
        m.putAll(row("bookNo", b.id, "bookID", b.id, "healthList", rows));
        return m;
    }

    private TrackerItem trackerItem(User u, String bookID, String hID) {
        for (Booking b : bookings.values()) {
            // Searches only this user's bookings, limited to one booking when bookID is given.
            // Items of canceled bookings are still found here.
            if (!b.userID.equals(u.id) || (!bookID.isEmpty() && !b.id.equals(bookID))) continue;
            for (TrackerItem item : b.tracker) if (item.id.equals(hID)) return item;
        }
        return null;
    }

    private Map<String, Object> trackerEntries(Req r) {
        User u = users.get(r.p("userID"));
        if (u == null) return fail("Your session has expired. Please sign in again.");
        TrackerItem item = trackerItem(u, r.p("bookID"), r.p("h_ID"));
        if (item == null) return fail("Health tracker not found.");
        List<TrackerEntry> list = page(item.entries, r.page(), TRACKER_PAGE);
        if (list.isEmpty()) return fail(r.page() == 0 ? "No entries yet." : "No more entries.");
        LocalDate today = LocalDate.now();
        List<Object> rows = new ArrayList<>();
        for (TrackerEntry e : list)
            rows.add(row("HID", item.id, "date", e.date.format(DATE), "display", e.date.isAfter(today) ? "No" : "Yes",
                    "status", e.done ? "Yes" : "No"));
        Map<String, Object> m = ok(item.title);
        m.putAll(row("bookID", item.bookID, "dateList", rows));
        return m;
    }

    private Map<String, Object> trackerUpdate(Req r) {
        User u = users.get(r.p("userID"));
        if (u == null) return fail("Your session has expired. Please sign in again.");
        TrackerItem item = trackerItem(u, r.p("bookID"), r.p("h_ID"));
        if (item == null) return fail("Health tracker not found.");
        // Only status "yes" does anything; no view marks an entry as not done again.
        if (!r.p("status").equalsIgnoreCase("yes")) return fail("Nothing to update.");
        String date = r.p("date");
        for (TrackerEntry e : item.entries) {
            // The match is on the formatted date text, so the date must use the dd-MM-yyyy
            // pattern.
            if (!e.date.format(DATE).equals(date)) continue;
            if (e.date.isAfter(LocalDate.now())) return fail("You can mark this on " + date + ".");
            // Marking a day twice succeeds without changing anything.
            if (e.done) return ok(item.title + " is already marked as done for " + date + ".");
            e.done = true;
            return ok(item.title + " marked as done for " + date + ".");
        }
        // A date outside the item's 30 entries fails.
        return fail("No entry for " + date + ".");
    }

    // ---- announcements

    private Map<String, Object> offerList() {
        List<Object> rows = new ArrayList<>();
        for (Offer o : offers.values())
            rows.add(0, row("offerID", o.id, "title", o.title, "image", o.image, "addedOn", o.date));
        if (rows.isEmpty()) return fail("No announcements yet.");
        Map<String, Object> m = ok(rows.size() + " announcements");
        m.put("offerList", rows);
        return m;
    }

    private Map<String, Object> offerDetail(Req r) {
        // The offer key is read from the id parameter, not offerID.
        Offer o = offers.get(r.p("id"));
        if (o == null) return fail("This announcement is no longer available.");
        Map<String, Object> m = ok(o.title);
        m.putAll(row("image", o.image, "title", o.title, "youtube_link", o.video, "date", o.date, "desc", o.desc,
                "share", o.title + " - " + o.desc + " Read more in " + clinic.name + ": " + clinic.appLink));
        return m;
    }

    // ---- chat

    private Map<String, Object> userMessages(Req r) {
        User u = users.get(r.p("userID"));
        if (u == null) return fail("Your session has expired. Please sign in again.");
        List<Message> mine = new ArrayList<>();
        // Messages are listed newest first. Unlike the other lists, an empty page still answers
        // msgcode "0", with an empty msgList.
        for (Message msg : messages) if (msg.userID.equals(u.id)) mine.add(0, msg);
        List<Message> list = page(mine, r.page(), MESSAGE_PAGE);
        Map<String, Object> m = ok(list.isEmpty() ? (r.page() == 0 ? "No messages yet. Send us your question." : "No older messages.")
                : mine.size() + " messages");
        List<Object> rows = new ArrayList<>();
        for (Message msg : list)
            rows.add(row("name", msg.name, "msg", msg.msg, "date", msg.date, "position", msg.position));
        m.put("msgList", rows);
        return m;
    }

    private Map<String, Object> sendMessage(Req r) {
        User u = users.get(r.p("userID"));
        if (u == null) return fail("Your session has expired. Please sign in again.");
        if (r.p("message").isEmpty()) return fail("Type a message first.");
        Message msg = new Message();
        msg.userID = u.id;
        msg.name = u.name;
        msg.msg = r.p("message");
        msg.date = LocalDateTime.now().format(STAMP);
        msg.position = "right";
        messages.add(msg);
        return ok("Message sent.");
    }

    // ---- pages

    private Map<String, Object> about() {
        // The TreeSet sorts and removes duplicates. The 12 seeded doctors have 12 distinct
        // specialities.
        Set<String> specialities = new TreeSet<>();
        for (Doctor d : doctors.values()) specialities.add(d.speciality);
        String text = "<p><b>" + clinic.name + "</b> brings " + doctors.size() + " doctors in " + specialities.size()
                + " specialities to your phone: " + String.join(", ", specialities) + ".</p><p>Book a visit or consult online, keep your"
                + " prescriptions and follow your health tracker. " + packages.size() + " treatment packages are on offer.</p>";
        Map<String, Object> m = ok("About us");
        m.put("about", Collections.singletonList(row("text", text, "image", clinic.aboutImage,
                "facebookLink", clinic.facebook, "googleLink", clinic.google, "instaLink", clinic.instagram,
                "twitterLink", clinic.twitter, "linkdinLink", clinic.linkedin)));
        return m;
    }

    private Map<String, Object> contact() {
        Map<String, Object> m = ok("Contact us");
        m.put("contact", Collections.singletonList(row("addressLine1", clinic.addressLine1, "addressLine2", clinic.addressLine2,
                "addressLine3", clinic.addressLine3, "website", clinic.website, "phone", clinic.phone,
                "email", clinic.email, "call", clinic.call)));
        return m;
    }

    private Map<String, Object> subscribe(Req r) {
        String email = r.p("email");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail("Enter a valid email.");
        for (Subscription s : subscriptions)
            if (s.email.equalsIgnoreCase(email)) return fail(email + " is already subscribed.");
        Subscription s = new Subscription();
        s.name = r.p("name");
        s.email = email;
        s.phone = r.p("phone");
        s.city = r.p("city");
        s.date = LocalDate.now().format(DATE);
        subscriptions.add(s);
        return ok("Thank you" + (s.name.isEmpty() ? "" : ", " + s.name) + "! Updates from " + clinic.name + " will be sent to " + email + ".");
    }

    private Map<String, Object> help(Req r) {
        if (r.p("message").isEmpty()) return fail("Please write your message.");
        HelpRequest h = new HelpRequest();
        h.name = r.p("name");
        h.email = r.p("email");
        h.contactNo = r.p("contact_no");
        h.message = r.p("message");
        h.date = LocalDate.now().format(DATE);
        helpRequests.add(h);
        // The reply goes to the email if given, otherwise to contact_no, otherwise to "you". The
        // request number is the list size after adding this request.
        String reach = !h.email.isEmpty() ? h.email : !h.contactNo.isEmpty() ? h.contactNo : "you";
        return ok("Thank you" + (h.name.isEmpty() ? "" : ", " + h.name) + ". Your request #" + helpRequests.size()
                + " has been received; our team will reply to " + reach + " soon.");
    }

    private Map<String, Object> invite() {
        return ok("I book my doctor appointments with " + clinic.name + ": " + doctors.size()
                + " doctors, online consultations and health packages. Get the app: " + clinic.appLink);
    }

    // ---- treatment packages

    private Map<String, Object> packageList(Req r) {
        // The 8 seeded packages come in pages of 5 and 3.
        List<TreatmentPackage> list = page(new ArrayList<>(packages.values()), r.page(), PACKAGE_PAGE);
        if (list.isEmpty()) return fail(r.page() == 0 ? "No packages available." : "No more packages.");
        List<Object> rows = new ArrayList<>();
        for (TreatmentPackage p : list)
            rows.add(row("packageID", p.id, "name", p.name, "package_price", p.price, "package_mrp", p.mrp,
                    "package_desc", p.desc, "package_tax", p.taxPercent + "% GST included", "display_price", "Rs " + p.price));
        Map<String, Object> m = ok(packages.size() + " packages");
        m.put("package_list", rows);
        return m;
    }

    private Map<String, Object> packageOrder(Req r) {
        User u = users.get(r.p("userID"));
        if (u == null) return fail("Your session has expired. Please sign in again.");
        Set<String> ids = new LinkedHashSet<>();
        // The ids are split on commas, trimmed and stripped of blanks and duplicates, with
        // first-seen order kept: "2, 3,2,," gives 2 and 3.
        for (String id : r.p("p_ids").split(",")) if (!id.trim().isEmpty()) ids.add(id.trim());
        if (ids.isEmpty()) return fail("Please select at least one package.");
        PackageOrder o = new PackageOrder();
        for (String id : ids) {
            TreatmentPackage p = packages.get(id);
            // One unknown id fails the whole order; since nextOrderId advances only later, no
            // order id is used up.
            if (p == null) return fail("Package " + id + " is not available.");
            o.packageIDs.add(id);
            // The amount is the sum of prices; ids 1 and 4 give 1999 + 799 = 2798.
            o.amount += p.price;
        }
        o.id = String.valueOf(nextOrderId++);
        o.userID = u.id;
        o.userName = r.p("user_name").isEmpty() ? u.name : r.p("user_name");
        o.userPhone = r.p("user_phone").isEmpty() ? u.phone : r.p("user_phone");
        o.date = LocalDate.now().format(DATE);
        packageOrders.put(o.id, o);
        Map<String, Object> m = ok("Your order #" + o.id + " for " + ids.size() + " package(s) is placed. Please pay Rs " + o.amount + ".");
        m.putAll(row("package_orderID", o.id, "amount", o.amount));
        return m;
    }
}
