// Stand-in for the navigator's company server, which can't be had: a small loopback server that
// answers each request type the client sends, in the TxNode wire format, computed from the request
// and from the places data file (stubs/places.txt). Speech recognition can't be done here; a
// purchase always answers unpaid.
package server;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import unnamed.Geometry;
import unnamed.TxNode;

/**
 * Framing (the client's Channel speaks the same): a TCP connection carries request frames, each a
 * 4-byte big-endian length and that many bytes of a serialized TxNode; each request frame gets one
 * reply frame of the same shape, in order.
 *
 * Usage: java [-Dnewest.version=5.3.0] [-Dnewest.build=2] -cp target/classes server.StandInServer [port] [places file]
 */
public class StandInServer {
    static final int OK = 64;
    static final int FAILED = 65;
    static final int NO_MATCH = 74;
    static final int NOT_RECOGNISED = 92;

    final List<Place> places;
    /** Set only by a test's own call: whether a purchase goes through. */
    volatile boolean purchasesPaid;

    final Map<String, String> pins = new HashMap<>();
    /** Numbers whose plan was cancelled; a new account comes with a plan. */
    final java.util.Set<String> withoutPlan = new java.util.HashSet<>();
    final Map<Long, List<Review>> reviews = new HashMap<>();
    final Map<String, Sync> syncs = new HashMap<>();
    long nextId = 1000;

    StandInServer(List<Place> places) {
        this.places = places;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 44003;
        String file = args.length > 1 ? args[1] : "stubs/places.txt";
        StandInServer server = new StandInServer(Place.load(file));
        server.loadReviews(new java.io.File(new java.io.File(file).getAbsoluteFile().getParentFile(), "reviews.txt"));
        ServerSocket socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        server.downloadUrl = "http://127.0.0.1:" + socket.getLocalPort() + "/RouteMate.jar";
        System.out.println("stand-in server on 127.0.0.1:" + socket.getLocalPort() + ", " + server.places.size() + " places");
        server.serve(socket);
    }

    void serve(ServerSocket socket) throws IOException {
        while (!socket.isClosed()) {
            final Socket client = socket.accept();
            Thread t = new Thread(() -> talk(client), "client");
            t.setDaemon(true);
            t.start();
        }
    }

    void talk(Socket client) {
        try (Socket s = client) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (true) {
                int length;
                try {
                    length = in.readInt();
                } catch (EOFException e) {
                    return;
                }
                byte[] request = new byte[length];
                in.readFully(request);
                byte[] reply = TxNode.serialize(answer(TxNode.parse(request, 0)));
                out.writeInt(reply.length);
                out.write(reply);
                out.flush();
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    /** The reply to one request: a root whose first child is the status record. */
    synchronized TxNode answer(TxNode root) {
        TxNode header = root.getChild(0);
        TxNode reply = new TxNode();
        if (header == null || header.getValueCount() == 0) {
            return reply; // keep-alive
        }
        int type = (int) header.getValue(0);
        String user = descriptor(header, 86, 0);
        String name = (descriptor(header, 87, 16) + " " + descriptor(header, 87, 17)).trim();
        if (name.length() > 0) {
            names.put(user, name);
        }
        String[] args = new String[header.getMessageCount()];
        for (int i = 0; i < args.length; i++) {
            args[i] = header.getMessage(i);
        }
        switch (type) {
            case 4:
                reply.addChild(status(4, OK, "Terms of Use. This navigator gives directions for information only. "
                        + "Obey traffic laws and road signs, and do not use it while driving."));
                break;
            case 1:
                login(reply, args, descriptor(header, 86, 1));
                break;
            case 112:
                reply.addChild(status(112, pins.containsKey(user) ? OK : FAILED, pins.containsKey(user)
                        ? "Your PIN has been sent to " + user + " by text message."
                        : user + " has no PIN yet: type a new 4-digit PIN to set one."));
                break;
            case 301:
                if (purchasesPaid) {
                    withoutPlan.remove(user);
                }
                reply.addChild(status(301, purchasesPaid ? OK : FAILED, "Purchase failed. Please try again later."));
                break;
            case 414:
                startupCheck(reply, user, header);
                break;
            case 404:
                areaName(reply, arg(args, 0), arg(args, 1));
                break;
            case 13:
                geocode(reply, Place.fromNode(payload(header)), arg(args, 0));
                break;
            case 15:
                airports(reply, arg(args, 0), toInt(arg(args, 2)), toInt(arg(args, 3)));
                break;
            case 22:
                nearbyCities(reply, toInt(arg(args, 0)), toInt(arg(args, 1)));
                break;
            case 123:
                reverseGeocode(reply, toInt(arg(args, 0)), toInt(arg(args, 1)));
                break;
            case 407:
                search(reply, header, args, user);
                break;
            case 406:
                reviewSummary(reply, toLong(arg(args, 0)), user);
                break;
            case 408:
                reviewPage(reply, toLong(arg(args, 0)), toInt(arg(args, 1)), toInt(arg(args, 2)));
                break;
            case 409:
                oneReview(reply, toLong(arg(args, 0)), toLong(arg(args, 1)));
                break;
            case 410:
                rate(reply, user, toLong(arg(args, 0)), toInt(arg(args, 1)));
                break;
            case 417:
                reply.addChild(status(417, OK, "Text msg will be sent to you with link."));
                break;
            case 413:
                syncFavorites(reply, user, header);
                break;
            case 420:
                recognise(reply, payload(header));
                break;
            case 403:
                tourPages(reply, header.getValueCount() > 1 ? (int) header.getValue(1) : 0);
                break;
            case 111:
                if (!pins.containsKey(user)) {
                    reply.addChild(status(111, FAILED, "No account for " + user + "."));
                    break;
                }
                reply.addChild(status(111, OK));
                reply.addChild(account(user, pins.get(user)));
                break;
            case 2:
                reply.addChild(arg(args, 0).matches("[A-Za-z0-9]{10,}") ? status(2, OK)
                        : status(2, FAILED, "The referral code " + arg(args, 0) + " is not valid."));
                break;
            case 3:
                reply.addChild(feedbackComplete(args) ? status(3, OK) : status(3, FAILED, "The feedback was incomplete."));
                break;
            case 416:
                // no guide tone has been bought on the website: every tone but the free one stays unpaid
                reply.addChild(status(416, OK));
                break;
            case 303:
                cancel(reply, user);
                break;
            case 34:
            case 33:
            case 32:
            case 204:
                route(reply, type, root, header, args, user);
                break;
            case 200:
            case 201:
                traffic(reply, type, toInt(arg(args, 0)), toInt(arg(args, 1)), toInt(arg(args, 3)), toInt(arg(args, 4)), routes.get(user));
                break;
            case 1230:
                tiles(reply, header);
                break;
            default:
                reply.addChild(status(type, FAILED, "Request " + type + " is not served here."));
        }
        if (type == 1 || type == 414) {
            configuration(reply, header);
        }
        return reply;
    }

    // ---- sign-in

    /**
     * No PIN typed and none kept on the phone: asks for one (a new number sets its PIN, a known one
     * types it). A number without a plan gets the plan offer with its sign-in.
     */
    void login(TxNode reply, String[] args, String keptPin) {
        String phone = arg(args, 0);
        String pin = arg(args, 1).length() > 0 ? arg(args, 1) : keptPin;
        if (phone.length() != 10) {
            reply.addChild(status(1, FAILED, "Your phone number is invalid."));
            return;
        }
        if (pin.length() == 0) {
            TxNode ask = new TxNode();
            ask.addValue(212);
            ask.addValue(0);
            reply.addChild(status(1, OK));
            reply.addChild(ask);
            return;
        }
        String known = pins.get(phone);
        if (known != null && !known.equals(pin)) {
            reply.addChild(status(1, FAILED, "The PIN does not match this phone number."));
            return;
        }
        pins.put(phone, pin);
        reply.addChild(status(1, OK));
        reply.addChild(account(phone, pin));
        reply.addChild(categoryTree());
        reply.addChild(profile(phone));
        reply.addChild(turnIcons());
        reply.addChild(advert());
        // a sign-in brings the account's favorites, categories and recent places, shares included
        Sync sync = syncs.computeIfAbsent(phone, k -> new Sync());
        receiveShares(phone, sync);
        long now = System.currentTimeMillis();
        if (!sync.favorites.isEmpty() || !sync.categories.isEmpty()) {
            reply.addChild(favoritesPush(sync, now));
        }
        if (!sync.recents.isEmpty()) {
            reply.addChild(recentsPush(sync, now));
        }
        if (withoutPlan.contains(phone)) {
            reply.addChild(planOffer(phone));
        }
    }

    /** The plans on offer, "name|plan id". */
    static final String[] PLANS = {"Monthly Plan|monthly", "Daily Plan|daily"};

    /** The plan offer: [59, 1 (no plan)] msgs(title, text){ msgs(plans) }. */
    static TxNode planOffer(String phone) {
        TxNode offer = new TxNode();
        offer.addValue(59);
        offer.addValue(1);
        offer.addMessage("Route Guide");
        offer.addMessage(phone + " has no plan. Choose one to go on:");
        TxNode plans = new TxNode();
        for (String plan : PLANS) {
            plans.addMessage(plan);
        }
        offer.addChild(plans);
        return offer;
    }

    static final String CONFIG_VERSION = "1";

    /**
     * The configuration records the client lacks, by the versions it names in its tag-87 record
     * (message 5 the preferences, 6 the destination menu, 8 the airport list).
     */
    void configuration(TxNode reply, TxNode header) {
        if (!CONFIG_VERSION.equals(descriptor(header, 87, 5))) {
            reply.addChild(preferences());
        }
        if (!CONFIG_VERSION.equals(descriptor(header, 87, 6))) {
            reply.addChild(menu());
        }
        if (!CONFIG_VERSION.equals(descriptor(header, 87, 8))) {
            reply.addChild(airportList());
        }
        if (!CONFIG_VERSION.equals(descriptor(header, 87, 7))) {
            reply.addChild(feedbackQuestions());
        }
    }

    /** Feedback questions: question id, the question, then its answers. */
    static final String[][] FEEDBACK = {
        {"1", "Ease of use", "Very easy", "Easy", "Hard"},
        {"2", "Route quality", "Good", "Fair", "Poor"},
        {"3", "Would you recommend it", "Yes", "Maybe", "No"},
    };

    /** The feedback record: [150] msgs(version){ per question [id] msgs(question, answers) }. */
    static TxNode feedbackQuestions() {
        TxNode record = new TxNode();
        record.addValue(150);
        record.addMessage(CONFIG_VERSION);
        for (String[] q : FEEDBACK) {
            TxNode question = new TxNode();
            question.addValue(Integer.parseInt(q[0]));
            for (int i = 1; i < q.length; i++) {
                question.addMessage(q[i]);
            }
            record.addChild(question);
        }
        return record;
    }

    /** Feedback is the question ids, then an answer to each: every id asked, every answer one of its own. */
    static boolean feedbackComplete(String[] args) {
        if (args.length != 2 * FEEDBACK.length) {
            return false;
        }
        for (int i = 0; i < FEEDBACK.length; i++) {
            String[] q = FEEDBACK[i];
            if (!q[0].equals(args[i]) || !java.util.Arrays.asList(q).subList(2, q.length).contains(args[FEEDBACK.length + i])) {
                return false;
            }
        }
        return true;
    }

    /** The airports the client suggests from: [153] msgs(version, codes){ places, named in capitals }. */
    TxNode airportList() {
        TxNode record = new TxNode();
        record.addValue(153);
        record.addMessage(CONFIG_VERSION);
        for (Place p : places) {
            if (p.isAirport()) {
                String name = norm(p.name.replace("(" + p.code() + ")", ""));
                record.addChild(new Place(p.name, p.category, name, p.city, p.state, p.zip, p.phone, p.lat, p.lon).toNode());
                record.addMessage(p.code());
            }
        }
        return record;
    }

    /** Where a destination can come from; the command of entry i is 100 + i (entry 0 is the menu's title). */
    static final String[] MENU = {"Drive To", "Current Location", "Favorites", "Recent Places", "Address",
        "Intersection", "City", "Business", "Airport"};

    /** The menu record: [102] msgs(version){ values(ids) msgs(names) }. */
    static TxNode menu() {
        TxNode entries = new TxNode();
        for (int i = 0; i < MENU.length; i++) {
            entries.addValue(i);
            entries.addMessage(MENU[i]);
        }
        TxNode record = new TxNode();
        record.addValue(102);
        record.addMessage(CONFIG_VERSION);
        record.addChild(entries);
        return record;
    }

    /**
     * The preferences, in the client's key order (route style 0, units 1, guidance view 2, audio 3,
     * guide tone 4, tips 5, 6, 7, speech input 9 with its keys 10 to 12): key, name, then id:label
     * pairs. Route style 0 asks each time; a guide tone marked @1 is free.
     */
    static final String[][] PREFERENCES = {
        {"0", "Route Style", "1:Fastest", "2:Shortest", "3:Traffic Optimized", "4:Avoid Highways", "0:Ask Each Time"},
        {"1", "Distance Units", "1:Miles", "0:Kilometers"},
        {"2", "Guidance View", "0:Turn Icons Only", "1:2D Map", "2:3D Map"},
        {"3", "Audio", "3:Voice and Tones", "1:Tones Only", "0:Off"},
        {"4", "Guide Tone", "0:Standard@1", "1:Chime@2"},
        {"5", "Tips", "0:First Three Times", "1:Always", "2:Never"},
        {"6", "Map Colors", "0:Day", "1:Night"},
        {"7", "Backlight", "0:Phone Setting", "1:Always On"},
        {"9", "Speech Input"},
        {"10", "Speech By", "0:This Phone", "1:Phone Call"},
        {"11", "Address Input", "0:Ask", "1:Speak It", "2:Type It"},
        {"12", "Search Input", "0:Ask", "1:Speak It", "2:Type It"},
    };

    /** The preference record: [101] msgs(version){ per key values(key, ids) msgs(name, labels) }. */
    static TxNode preferences() {
        TxNode record = new TxNode();
        record.addValue(101);
        record.addMessage(CONFIG_VERSION);
        for (String[] pref : PREFERENCES) {
            TxNode key = new TxNode();
            key.addValue(Integer.parseInt(pref[0]));
            key.addMessage(pref[1]);
            for (int i = 2; i < pref.length; i++) {
                key.addValue(Integer.parseInt(pref[i].substring(0, pref[i].indexOf(':'))));
                key.addMessage(pref[i].substring(pref[i].indexOf(':') + 1));
            }
            record.addChild(key);
        }
        return record;
    }

    /** The turn types of the routes drawn here: 0 straight on, 2 left, 3 right. */
    static final int[] TURN_TYPES = {0, 2, 3};

    /**
     * The UI image record (34) with the guidance icons of those turns: image id = the turn type
     * (40 pixels), and 200 + the type for the small one of the turn after (24 pixels).
     */
    static TxNode turnIcons() {
        TxNode record = new TxNode();
        record.addValue(34);
        for (int type : TURN_TYPES) {
            for (int size : new int[] {40, 24}) {
                TxNode image = new TxNode();
                image.addValue(0);
                image.addValue(size == 40 ? type : 200 + type);
                image.binary = turnIcon(type, size);
                record.addChild(image);
            }
        }
        return record;
    }

    /** An arrow up the middle that bends left or right (or goes straight on) at half height. */
    static byte[] turnIcon(int type, int size) {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, size, size);
        g.setColor(new java.awt.Color(0x1f4e79));
        g.setStroke(new java.awt.BasicStroke(size / 8f, java.awt.BasicStroke.CAP_BUTT, java.awt.BasicStroke.JOIN_ROUND));
        int mid = size / 2;
        int head = size / 4;
        int side = type == 2 ? -1 : type == 3 ? 1 : 0;
        int endX = side == 0 ? mid : mid + side * (size / 2 - head / 2 - 2);
        int endY = side == 0 ? head : mid;
        g.drawPolyline(new int[] {mid, mid, endX - side * head / 2}, new int[] {size - 2, endY + (side == 0 ? head / 2 : 0), endY}, 3);
        int[] xs = side == 0 ? new int[] {mid - head, mid + head, mid} : new int[] {endX - side * head / 2, endX - side * head / 2, endX + side * head / 2};
        int[] ys = side == 0 ? new int[] {head + head / 2, head + head / 2, 2} : new int[] {endY - head, endY + head, endY};
        g.fillPolygon(xs, ys, 3);
        g.dispose();
        return png(img);
    }

    /** Latitude units (degrees times 100000) in a metre. */
    static final double UNITS_PER_METRE = 0.9;
    /** A fix farther than this from the route is off it. */
    static final int OFF_ROUTE_METRES = 120;
    /** A fix whose course differs more than this from the road's is not on it. */
    static final int HEADING_DEGREES = 45;
    /** Going back along the route farther than this needs a new route. */
    static final int BACKWARDS_METRES = 250;
    /** The client's allowance for a fix on the class-2 roads drawn here: half width 60 plus accuracy 15 units. */
    static final int ROAD_ALLOWANCE = 75;

    /**
     * The route-matching profile record (46) the client keeps in ConfigStore: values 1-18 and the
     * first child's values 1-24 fill its 42 slots (slot 1 the heading tolerance and slot 2 the
     * distance tolerance as powers of two, slots 3, 4 and 5 the distance, heading and far-point
     * weights, slot 8 the bonus for staying on the same leg, slot 21 the distance allowed
     * backwards, slot 30 the off-route distance in 1024ths of a road's allowance); then the
     * tagged extras: 26 ints (9: the penalty past a segment's end, 10 and 11: the avoid styles),
     * 16 the session key (from the phone number), 20 one key table row.
     */
    static TxNode profile(String phone) {
        int offRoute = (int) (OFF_ROUTE_METRES * UNITS_PER_METRE);
        int[] slots = new int[42];
        slots[1] = 32 - Integer.numberOfLeadingZeros(HEADING_DEGREES - 1);
        slots[2] = 32 - Integer.numberOfLeadingZeros(offRoute - 1);
        slots[3] = 100;
        slots[4] = 100;
        slots[5] = 100;
        slots[8] = 10;
        slots[21] = (int) (BACKWARDS_METRES * UNITS_PER_METRE);
        slots[30] = (offRoute << 10) / (10 * ROAD_ALLOWANCE);
        TxNode record = new TxNode();
        record.addValue(46);
        for (int i = 0; i < 18; i++) {
            record.addValue(slots[i]);
        }
        record.addMessage("1");
        TxNode more = new TxNode();
        more.addValue(0);
        for (int i = 18; i < 42; i++) {
            more.addValue(slots[i]);
        }
        record.addChild(more);
        TxNode extras = new TxNode();
        extras.addValue(26);
        for (int i = 0; i < 12; i++) {
            extras.addValue(i == 9 ? 2 : i == 10 ? 3 : i == 11 ? 2 : 0);
        }
        record.addChild(extras);
        TxNode key = new TxNode();
        key.addValue(16);
        for (int i = 0; i < 8; i++) {
            key.addValue((phone.hashCode() >> (4 * i)) & 0xf);
        }
        record.addChild(key);
        TxNode table = new TxNode();
        table.addValue(20);
        table.binary = new byte[16];
        record.addChild(table);
        return record;
    }

    /** The category tree record: [31] msgs(version){ root [id, flag] msgs(name){ category nodes } }. */
    TxNode categoryTree() {
        TxNode root = new TxNode();
        root.addValue(0);
        root.addValue(0);
        root.addMessage("All");
        Map<Integer, String> names = new java.util.TreeMap<>();
        for (Place p : places) {
            names.put(p.categoryId(), p.category);
        }
        for (Map.Entry<Integer, String> e : names.entrySet()) {
            TxNode c = new TxNode();
            c.addValue(e.getKey());
            // flag 1 would mark a "most popular" list, searched by popularity
            c.addValue(0);
            c.addMessage(e.getValue());
            root.addChild(c);
        }
        TxNode record = new TxNode();
        record.addValue(31);
        record.addMessage(String.valueOf(names.size()));
        record.addChild(root);
        return record;
    }

    /** The account record the client saves as its sign-in. */
    static TxNode account(String phone, String pin) {
        TxNode account = new TxNode();
        account.addValue(37);
        TxNode codes = new TxNode();
        codes.addMessage(phone);
        codes.addMessage(pin);
        account.addChild(codes);
        return account;
    }

    // ---- tools and extras

    static final String[][] TOUR = {
        {"Drive To: pick an address,", "a business, an airport", "or a favorite."},
        {"Search finds businesses", "near you, with ratings", "and reviews."},
        {"Maps & Traffic shows", "the map around you", "and the traffic on it."},
        {"Tools & Extras holds your", "preferences and account."},
    };

    /** Two pages a set; each set but the last names the next one. */
    void tourPages(TxNode reply, int set) {
        int first = Math.max(0, Math.min(set, TOUR.length / 2 - 1)) * 2;
        TxNode st = status(403, OK);
        TxNode list = new TxNode();
        list.addValue(187);
        for (int i = first; i < first + 2; i++) {
            TxNode page = new TxNode();
            page.binary = tourImage(i + 1, TOUR[i]);
            list.addChild(page);
        }
        st.addChild(list);
        reply.addChild(st);
        if (first + 2 < TOUR.length) {
            TxNode next = new TxNode();
            next.addValue(160);
            TxNode depth = new TxNode();
            depth.addValue(0);
            depth.addValue(first / 2 + 1);
            next.addChild(depth);
            reply.addChild(next);
        }
    }

    static byte[] png(java.awt.image.BufferedImage img) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** A page of text as a PNG; number 0 gives an ad banner, with no "Tour" heading. */
    static byte[] tourImage(int number, String[] lines) {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(170, 120, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(new java.awt.Color(0x1f4e79));
        g.fillRect(0, 0, 170, 120);
        g.setColor(java.awt.Color.WHITE);
        if (number > 0) {
            g.drawString("Tour " + number, 8, 20);
        }
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 8, 48 + 18 * i);
        }
        g.dispose();
        return png(img);
    }

    /** Cancels the user's subscription: status 1302 shows the server's message. */
    /**
     * The startup check: the credits for the data served here, the plan offer for a number without a
     * plan, and the upgrade record when the newest version/build is newer than the client's (its
     * tag-82 record: message 2 the version, 4 the build).
     */
    void startupCheck(TxNode reply, String user, TxNode header) {
        TxNode st = status(414, OK);
        TxNode credits = new TxNode();
        credits.addValue(211);
        credits.addMessage("Places: " + places.size() + " from the stand-in's data file. Maps and traffic: drawn by the stand-in.");
        st.addChild(credits);
        if (withoutPlan.contains(user)) {
            st.addChild(planOffer(user));
        }
        String version = System.getProperty("newest.version", DESCRIPTOR.getValue("MIDlet-Version"));
        String build = System.getProperty("newest.build", DESCRIPTOR.getValue("BuildNumber"));
        if (newer(version, build, descriptor(header, 82, 2), descriptor(header, 82, 4))) {
            // the upgrade record: [113]{ msgs(2 = may be put off, "", version, download URL, "", build) }
            TxNode offer = new TxNode();
            for (String m : new String[] {"2", "", version, downloadUrl, "", build}) {
                offer.addMessage(m);
            }
            TxNode upgrade = new TxNode();
            upgrade.addValue(113);
            upgrade.addChild(offer);
            st.addChild(upgrade);
        }
        reply.addChild(st);
    }

    /** The program's descriptor (the manifest beside these classes), whose version and build are the newest by default. */
    static final java.util.jar.Attributes DESCRIPTOR = new java.util.jar.Attributes();

    static {
        try (java.io.InputStream in = new java.net.URL(StandInServer.class.getProtectionDomain().getCodeSource().getLocation(),
                "META-INF/MANIFEST.MF").openStream()) {
            DESCRIPTOR.putAll(new java.util.jar.Manifest(in).getMainAttributes());
        } catch (IOException e) {
            // no descriptor: an upgrade is offered only when the newest version is given
        }
    }

    /** Where the stand-in says the newest program is downloaded from. */
    String downloadUrl = "";

    /** Version a.b.c with build x is newer than the client's: by the first differing number, else by build. */
    static boolean newer(String version, String build, String clientVersion, String clientBuild) {
        if (version == null) {
            return false;
        }
        String[] mine = version.split("\\.");
        String[] theirs = clientVersion.split("\\.");
        for (int i = 0; i < Math.max(mine.length, theirs.length); i++) {
            int a = i < mine.length ? toInt(mine[i]) : 0;
            int b = i < theirs.length ? toInt(theirs[i]) : 0;
            if (a != b) {
                return a > b;
            }
        }
        return build != null && toInt(build) > toInt(clientBuild);
    }

    /** The place the ads are for: the first of the data file. */
    Place advertised() {
        return places.get(0);
    }

    /**
     * The main menu's ad, for the first place of the data file: [189]{ [189, id, category, time, 0,
     * search ad 1, link ad 1, shown from, shown until] msgs(name, address, phone, search words,
     * text, image, link), banner image }, shown from an hour ago to a day ahead.
     */
    TxNode advert() {
        Place p = advertised();
        long now = System.currentTimeMillis();
        TxNode ad = new TxNode();
        long[] values = {189, p.id, p.categoryId(), now, 0, 1, 1, now - 3600000L, now + 86400000L};
        for (long v : values) {
            ad.addValue(v);
        }
        ad.addMessage(p.name);
        ad.addMessage(p.address + ", " + p.city);
        ad.addMessage(p.phone);
        ad.addMessage(p.name);
        ad.addMessage("Visit " + p.name + " on " + p.street() + ".");
        ad.addMessage("");
        ad.addMessage("http://ads.example/" + p.id);
        ad.binary = tourImage(0, new String[] {p.name, p.address, "* to visit, # to find it"});
        TxNode record = new TxNode();
        record.addValue(189);
        record.addChild(ad);
        return record;
    }

    void cancel(TxNode reply, String user) {
        withoutPlan.add(user);
        TxNode st = status(303, OK);
        TxNode result = new TxNode();
        result.addValue(0);
        result.addValue(1302);
        result.addMessage("Your subscription for " + user + " is cancelled.");
        result.addMessage("");
        st.addChild(result);
        reply.addChild(st);
    }

    void areaName(TxNode reply, String lat, String lon) {
        TxNode st = status(404, OK);
        TxNode result = new TxNode();
        result.addValue(0);
        result.addValue(OK);
        Place near = nearest(places, toInt(lat), toInt(lon));
        TxNode record = new TxNode();
        record.addValue(189);
        for (int i = 0; i < 8; i++) {
            record.addValue(i == 0 ? 1 : 0);
        }
        record.addMessage(near == null ? "" : near.city);
        result.addChild(record);
        st.addChild(result);
        reply.addChild(st);
    }

    // ---- places

    void geocode(TxNode reply, Place asked, String saveFlag) {
        List<Place> found = new ArrayList<>();
        if (asked == null) {
            reply.addChild(status(13, FAILED, "Address not found."));
            return;
        }
        String street = norm(asked.address);
        if (street.contains(" AT ")) {
            Place cross = intersection(street.substring(0, street.indexOf(" AT ")), street.substring(street.indexOf(" AT ") + 4), asked);
            if (cross != null) {
                found.add(cross);
            }
        } else if (street.length() == 0) {
            Map<String, Place> cities = new LinkedHashMap<>();
            for (Place p : places) {
                if (p.inArea(asked)) {
                    cities.putIfAbsent(norm(p.city) + "," + norm(p.state), p.cityCentre(places));
                }
            }
            found.addAll(cities.values());
        } else {
            for (Place p : places) {
                if (p.inArea(asked) && p.onStreet(street)) {
                    found.add(p.address());
                }
            }
            // the address typed with its number, where the street has it, is the one meant
            for (Place p : found) {
                if (norm(p.address).equals(street)) {
                    found = new ArrayList<>(Collections.singletonList(p));
                    break;
                }
            }
        }
        if (found.isEmpty()) {
            reply.addChild(status(13, FAILED, "Address not found."));
            return;
        }
        TxNode st = status(13, OK);
        for (Place p : found) {
            st.addChild(p.toNode());
        }
        reply.addChild(st);
    }

    /** The closest pair of places on the two streets, met half way. */
    Place intersection(String first, String second, Place area) {
        Place best = null;
        long bestDistance = Long.MAX_VALUE;
        for (Place a : places) {
            if (!a.inArea(area) || !a.onStreet(first)) {
                continue;
            }
            for (Place b : places) {
                if (!b.inArea(area) || !b.onStreet(second)) {
                    continue;
                }
                long d = a.distanceTo(b.lat, b.lon);
                if (d < bestDistance) {
                    bestDistance = d;
                    best = new Place("", "", first.trim() + " AT " + second.trim(), a.city, a.state, a.zip, "",
                            (a.lat + b.lat) / 2, (a.lon + b.lon) / 2);
                }
            }
        }
        return best;
    }

    void airports(TxNode reply, String text, int lat, int lon) {
        String q = norm(text);
        List<Place> found = new ArrayList<>();
        for (Place p : places) {
            if (p.isAirport() && (norm(p.code()).startsWith(q) || norm(p.name).contains(q))) {
                found.add(p);
            }
        }
        if (found.isEmpty()) {
            reply.addChild(status(15, FAILED, "No airport matches " + text + "."));
            return;
        }
        sortByDistance(found, lat, lon);
        TxNode st = status(15, OK);
        for (Place p : found) {
            // as the client's airport list has it: named by its code, its name (in capitals) as the address
            st.addChild(new Place(p.code(), p.category, norm(p.name.replace("(" + p.code() + ")", "")), p.city, p.state, p.zip, p.phone, p.lat, p.lon).toNode());
        }
        reply.addChild(st);
    }

    /**
     * The cities (named in capitals, by name) whose centre lies within twice the radius, packed as
     * the client's city list; the client asks again once it moves past the radius.
     */
    void nearbyCities(TxNode reply, int lat, int lon) {
        int radius = 100000;
        TxNode st = status(22, OK, String.valueOf(lat), String.valueOf(lon), String.valueOf(radius));
        Map<String, Place> cities = new java.util.TreeMap<>();
        for (Place p : places) {
            Place centre = p.cityCentre(places);
            if (Geometry.distance(lat, lon, centre.lat, centre.lon) <= 2 * radius) {
                cities.putIfAbsent(norm(p.city) + "," + norm(p.state), centre);
                cities.get(norm(p.city) + "," + norm(p.state)).zip = p.zip;
            }
        }
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        for (Place c : cities.values()) {
            byte[] name = norm(c.city).getBytes(StandardCharsets.ISO_8859_1);
            byte[] entry = new byte[2 + 5 + 8 + 1 + name.length];
            System.arraycopy(fixed(c.state, 2), 0, entry, 0, 2);
            System.arraycopy(fixed(c.zip, 5), 0, entry, 2, 5);
            Geometry.writeInt(entry, c.lat, 7);
            Geometry.writeInt(entry, c.lon, 11);
            entry[15] = (byte) name.length;
            System.arraycopy(name, 0, entry, 16, name.length);
            bytes.write(entry, 0, entry.length);
        }
        st.binary = bytes.toByteArray();
        reply.addChild(st);
    }

    void reverseGeocode(TxNode reply, int lat, int lon) {
        Place near = nearest(places, lat, lon);
        if (near == null) {
            reply.addChild(status(123, NO_MATCH));
            return;
        }
        Place here = near.address();
        here.lat = lat;
        here.lon = lon;
        TxNode st = status(123, OK);
        st.addChild(here.toNode());
        reply.addChild(st);
    }

    // ---- business search

    /** The client's search id for "All Categories", and its sort modes (0 popularity, 1 distance, 2 rating). */
    static final int ALL_CATEGORIES = 50000;
    static final int SORT_POPULARITY = 0;
    static final int SORT_RATING = 2;

    /** Latitude units (about 1.1 km) from a route that count as near it. */
    static final int ROUTE_CORRIDOR = 1000;

    /** The place lies within the corridor of one of the route's steps (each along a meridian or a parallel). */
    static boolean nearRoute(Place p, List<Object[]> route) {
        for (Object[] step : route) {
            int[] a = (int[]) step[1];
            int[] b = (int[]) step[2];
            int lat = Math.max(Math.min(a[0], b[0]), Math.min(Math.max(a[0], b[0]), p.lat));
            int lon = Math.max(Math.min(a[1], b[1]), Math.min(Math.max(a[1], b[1]), p.lon));
            if (p.distanceTo(lat, lon) <= (long) ROUTE_CORRIDOR * ROUTE_CORRIDOR) {
                return true;
            }
        }
        return false;
    }

    void search(TxNode reply, TxNode header, String[] args, String user) {
        String query = norm(arg(args, 0));
        int category = toInt(arg(args, 1));
        if (category == -1 && query.length() == 0) {
            // the main menu ad's search: no category, no words; it finds the advertised place
            query = norm(advertised().name);
        }
        int lat;
        int lon;
        int pageSize;
        int offset;
        int sort;
        Place centre = Place.fromNode(payload(header));
        List<Object[]> along = null;
        if (args.length >= 16) {
            // along the route: the places near the user's last route, from the position on it
            pageSize = toInt(args[4]);
            offset = toInt(args[5]);
            lat = toInt(args[11]);
            lon = toInt(args[12]);
            sort = toInt(args[15]);
            along = routes.get(user);
        } else {
            pageSize = toInt(arg(args, 4));
            offset = toInt(arg(args, 5));
            lat = centre == null ? 0 : centre.lat;
            lon = centre == null ? 0 : centre.lon;
            sort = toInt(arg(args, 8));
        }
        List<Place> found = new ArrayList<>();
        for (Place p : places) {
            if ((category <= 0 || category == ALL_CATEGORIES || p.categoryId() == category)
                    && (query.length() == 0 || norm(p.name).contains(query) || norm(p.category).contains(query))
                    && (along == null || nearRoute(p, along))) {
                found.add(p);
            }
        }
        if (found.isEmpty()) {
            reply.addChild(status(407, NO_MATCH, "No matches found."));
            return;
        }
        sortByDistance(found, lat, lon);
        if (sort == SORT_RATING) {
            found.sort(Comparator.comparingInt((Place p) -> -average(p.id)));
        } else if (sort == SORT_POPULARITY) {
            found.sort(Comparator.comparingInt((Place p) -> -reviews.getOrDefault(p.id, Collections.emptyList()).size()));
        }
        if (pageSize <= 0) {
            pageSize = 7;
        }
        TxNode st = status(407, OK);
        TxNode page = new TxNode();
        page.addValue(197);
        page.addValue(OK);
        // the hits after this page: the client offers more pages while there are any
        page.addValue(Math.max(0, found.size() - Math.max(offset, 0) - pageSize));
        page.addValue(1);
        for (int i = Math.max(offset, 0); i < found.size() && i < offset + pageSize; i++) {
            page.addChild(poi(found.get(i), lat, lon));
        }
        st.addChild(page);
        reply.addChild(st);
    }

    /** One result: its rating info and the place, with its distance from the search centre in the client's unit (latitude units, 1e-5 degree). */
    TxNode poi(Place p, int lat, int lon) {
        List<Review> list = reviews.getOrDefault(p.id, Collections.emptyList());
        TxNode info = new TxNode();
        info.addValue(196);
        info.addValue(average(p.id));
        info.addValue(1);
        info.addValue(0);
        info.addValue(p.id);
        info.addValue(list.size());
        TxNode device = new TxNode();
        device.addValue(30);
        device.addValue(p.categoryId());
        device.addValue(Math.round(Math.sqrt(p.distanceTo(lat, lon))));
        device.addValue(1);
        device.addValue(0);
        device.addMessage(String.valueOf(p.id));
        device.addMessage(p.name);
        device.addMessage(p.phone);
        device.addChild(p.toNode());
        info.addChild(device);
        return info;
    }

    // ---- ratings and reviews

    static final class Review {
        long id;
        String user;
        int rating;
        String time;
        String text;
    }

    /** Reviews others wrote, if the file is there: lines of place name|stars|reviewer|date|text; '#' starts a comment. */
    void loadReviews(java.io.File file) throws IOException {
        if (!file.exists()) {
            return;
        }
        for (String line : java.nio.file.Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|", -1);
            if (line.startsWith("#") || f.length < 5) {
                continue;
            }
            for (Place p : places) {
                if (p.name.equals(f[0])) {
                    Review r = new Review();
                    r.id = ++nextId;
                    r.rating = Integer.parseInt(f[1].trim()) * 10;
                    r.user = f[2];
                    r.time = f[3];
                    r.text = f[4];
                    reviews.computeIfAbsent(p.id, k -> new ArrayList<>()).add(r);
                }
            }
        }
    }

    /** Average rating in tenths of a star, as every rating here (0 when none). */
    int average(long poiId) {
        List<Review> list = reviews.getOrDefault(poiId, Collections.emptyList());
        if (list.isEmpty()) {
            return 0;
        }
        int sum = 0;
        for (Review r : list) {
            sum += r.rating;
        }
        return sum / list.size();
    }

    /** Values [poi id, average, rating enabled, rated by this user, update time, ratings, reviews, this user's rating]. */
    TxNode summary(long poiId, String user) {
        List<Review> list = reviews.getOrDefault(poiId, Collections.emptyList());
        int mine = 0;
        for (Review r : list) {
            if (r.user.equals(user)) {
                mine = r.rating;
            }
        }
        TxNode n = new TxNode();
        n.addValue(poiId);
        n.addValue(average(poiId));
        n.addValue(1);
        n.addValue(mine > 0 ? 1 : 0);
        n.addValue(poiId);
        n.addValue(list.size());
        n.addValue(list.size());
        n.addValue(mine);
        return n;
    }

    void reviewSummary(TxNode reply, long poiId, String user) {
        TxNode st = status(406, OK);
        st.addChild(summary(poiId, user));
        reply.addChild(st);
    }

    void reviewPage(TxNode reply, long poiId, int from, int to) {
        List<Review> list = reviews.getOrDefault(poiId, Collections.emptyList());
        TxNode st = status(408, OK);
        for (int i = Math.max(from, 0); i < list.size() && i < to; i++) {
            Review r = list.get(i);
            TxNode entry = new TxNode();
            entry.addValue(r.id);
            entry.addValue(r.rating);
            entry.addMessage(r.text);
            st.addChild(entry);
        }
        reply.addChild(st);
    }

    void oneReview(TxNode reply, long poiId, long reviewId) {
        for (Review r : reviews.getOrDefault(poiId, Collections.emptyList())) {
            if (r.id == reviewId) {
                TxNode st = status(409, OK);
                TxNode n = new TxNode();
                n.addValue(193);
                n.addValue(poiId);
                n.addValue(r.id);
                n.addValue(0);
                n.addValue(r.rating);
                n.addMessage(r.user.matches("[0-9]{5,}") ? "..." + r.user.substring(r.user.length() - 4) : r.user);
                n.addMessage(r.time);
                n.addMessage(r.text);
                st.addChild(n);
                reply.addChild(st);
                return;
            }
        }
        reply.addChild(status(409, FAILED, "Review not found."));
    }

    /** A user's rating (in tenths of a star, 10 to 50) replaces the one the user gave before. */
    void rate(TxNode reply, String user, long poiId, int rating) {
        if (rating < 10 || rating > 50) {
            reply.addChild(status(410, FAILED, "A rating is 1 to 5 stars."));
            return;
        }
        List<Review> list = reviews.computeIfAbsent(poiId, k -> new ArrayList<>());
        list.removeIf(old -> old.user.equals(user));
        Review r = new Review();
        r.id = ++nextId;
        r.user = user;
        r.rating = rating;
        r.time = new java.text.SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new java.util.Date());
        r.text = (rating / 10) + " star(s) from " + (user.length() > 4 ? "..." + user.substring(user.length() - 4) : "a user");
        list.add(r);
        TxNode st = status(410, OK);
        TxNode avg = new TxNode();
        avg.addValue(average(poiId));
        st.addChild(avg);
        reply.addChild(st);
    }

    // ---- favorites, recent places and categories

    /** What the server holds for one user: entries by id, and the ids deleted since. */
    static final class Sync {
        final Map<Long, TxNode> recents = new LinkedHashMap<>();
        final Map<Long, TxNode> favorites = new LinkedHashMap<>();
        final Map<Long, TxNode> categories = new LinkedHashMap<>();
        final Map<Long, TxNode> deletedRecents = new LinkedHashMap<>();
        final Map<Long, TxNode> deletedFavorites = new LinkedHashMap<>();
        final Map<Long, TxNode> deletedCategories = new LinkedHashMap<>();
        /** The other accounts' favorites already shared into this one, "phone:id". */
        final java.util.Set<String> sharedIn = new java.util.HashSet<>();
    }

    /**
     * Applies the client's new (flag 1), changed and deleted entries, then answers with every entry
     * the user holds as additions and the deleted ones as removals, each group with the new sync
     * time.
     */
    void syncFavorites(TxNode reply, String user, TxNode header) {
        Sync sync = syncs.computeIfAbsent(user, k -> new Sync());
        for (int i = 0; i < header.getChildCount(); i++) {
            TxNode record = header.getChild(i);
            int tag = (int) record.getValue(0);
            for (int j = 0; j < record.getChildCount(); j++) {
                TxNode group = record.getChild(j);
                int code = (int) group.getValue(0);
                for (int k = 0; k < group.getChildCount(); k++) {
                    TxNode entry = group.getChild(k);
                    if (tag == 112) {
                        apply(sync.recents, sync.deletedRecents, entry, code == 107, 3);
                    } else if (tag == 111) {
                        apply(sync.favorites, sync.deletedFavorites, filed(entry), code == 109, 3);
                    } else if (tag == 164) {
                        apply(sync.categories, sync.deletedCategories, entry, code == 166, 2);
                    }
                }
            }
        }
        long now = System.currentTimeMillis();
        if (receiveShares(user, sync) > 0) {
            reply.addChild(favoritesPush(sync, now));
        }
        TxNode st = status(413, OK);
        st.addChild(syncRecord(112, now, 108, sync.recents, 107, sync.deletedRecents));
        st.addChild(syncRecord(111, now, 110, sync.favorites, 109, sync.deletedFavorites));
        st.addChild(syncRecord(164, now, 165, sync.categories, 166, sync.deletedCategories));
        reply.addChild(st);
    }

    /** Entry ids are value 3 of a place record, value 2 (the stamp) of a category. */
    void apply(Map<Long, TxNode> held, Map<Long, TxNode> deleted, TxNode entry, boolean delete, int idSlot) {
        long id = entry.getValue(idSlot);
        if (delete) {
            TxNode gone = held.remove(id);
            deleted.put(id, gone != null ? gone : entry);
            return;
        }
        if (id < 0) {
            id = ++nextId;
        }
        held.put(id, withValue(entry, idSlot, id));
    }

    static final String ALL_FAVORITES = "All Favorites";
    static final String UNCATEGORIZED = "Uncategorized";

    /** A favorite's categories: messages 3 on, as many as value 4 says. */
    static List<String> tags(TxNode favorite) {
        List<String> tags = new ArrayList<>();
        for (int i = 0; i < favorite.getValue(4); i++) {
            tags.add(favorite.getMessage(3 + i));
        }
        return tags;
    }

    /** A favorite filed in no category of its own is held as uncategorized. */
    static TxNode filed(TxNode n) {
        List<String> tags = tags(n);
        tags.remove(UNCATEGORIZED);
        if (!tags.contains(ALL_FAVORITES)) {
            tags.add(0, ALL_FAVORITES);
        }
        if (tags.size() == 1) {
            tags.add(UNCATEGORIZED);
        }
        return favorite(n, n.getValue(3), n.getMessage(1), n.getMessage(2), tags);
    }

    /** The favorite record with this id, sender and categories, flags cleared. */
    static TxNode favorite(TxNode n, long id, String fromUser, String fromPhone, List<String> tags) {
        TxNode out = new TxNode();
        out.addValue(199);
        out.addValue(n.getValue(1));
        out.addValue(0);
        out.addValue(id);
        out.addValue(tags.size());
        out.addMessage(n.getMessage(0));
        out.addMessage(fromUser);
        out.addMessage(fromPhone);
        for (String tag : tags) {
            out.addMessage(tag);
        }
        for (int i = 0; i < n.getChildCount(); i++) {
            out.addChild(n.getChild(i));
        }
        return out;
    }

    /** Names the users gave their phones (tag 87, messages 16 and 17), for the "From" line of a share. */
    final Map<String, String> names = new HashMap<>();

    /**
     * Shares: another account's favorite filed under a category named with this user's phone
     * number is shared with this user. Each is added once to the user's favorites, uncategorized,
     * with who shared it; returns how many were added.
     */
    int receiveShares(String user, Sync sync) {
        int added = 0;
        for (Map.Entry<String, Sync> other : syncs.entrySet()) {
            if (other.getKey().equals(user)) {
                continue;
            }
            for (Map.Entry<Long, TxNode> fav : other.getValue().favorites.entrySet()) {
                if (!tags(fav.getValue()).contains(user) || !sync.sharedIn.add(other.getKey() + ":" + fav.getKey())) {
                    continue;
                }
                long id = ++nextId;
                String from = names.containsKey(other.getKey()) ? names.get(other.getKey()) : "Friend";
                sync.favorites.put(id, favorite(fav.getValue(), id, from, other.getKey(), java.util.Arrays.asList(ALL_FAVORITES, UNCATEGORIZED)));
                added++;
            }
        }
        return added;
    }

    /** Everything the user holds pushed to the phone: [52, time]{ favorites (199), categories (195) }. */
    static TxNode favoritesPush(Sync sync, long time) {
        TxNode record = new TxNode();
        record.addValue(52);
        record.addValue(time);
        for (TxNode n : sync.favorites.values()) {
            record.addChild(n);
        }
        for (TxNode n : sync.categories.values()) {
            record.addChild(n);
        }
        return record;
    }

    /** The user's recent places pushed to the phone: [27, time]{ places (199) }. */
    static TxNode recentsPush(Sync sync, long time) {
        TxNode record = new TxNode();
        record.addValue(27);
        record.addValue(time);
        for (TxNode n : sync.recents.values()) {
            record.addChild(n);
        }
        return record;
    }

    static TxNode syncRecord(int tag, long time, int addTag, Map<Long, TxNode> held, int removeTag, Map<Long, TxNode> deleted) {
        TxNode record = new TxNode();
        record.addValue(tag);
        record.addValue(time);
        TxNode additions = new TxNode();
        additions.addValue(addTag);
        for (TxNode n : held.values()) {
            additions.addChild(n);
        }
        TxNode removals = new TxNode();
        removals.addValue(removeTag);
        for (TxNode n : deleted.values()) {
            removals.addChild(n);
        }
        record.addChild(additions);
        record.addChild(removals);
        return record;
    }

    /** A copy of the node with value slot set to v and the flags (value 2 of a place, 3 of a category) cleared. */
    static TxNode withValue(TxNode n, int slot, long v) {
        TxNode copy = TxNode.parse(TxNode.serialize(n), 0);
        TxNode out = new TxNode();
        for (int i = 0; i < copy.getValueCount(); i++) {
            out.addValue(i == slot ? v : copy.getValue(i));
        }
        for (int i = 0; i < copy.getMessageCount(); i++) {
            out.addMessage(copy.getMessage(i));
        }
        for (int i = 0; i < copy.getChildCount(); i++) {
            out.addChild(copy.getChild(i));
        }
        out.binary = copy.binary;
        return out;
    }

    // ---- speech

    /**
     * No speech recognition here: a recording whose content type (message 0 of the operation
     * node) is text/plain holds the words said as text, as the phone's capture stand-in records
     * them; they are matched as a typed entry would be. Any other recording is "not recognised".
     */
    void recognise(TxNode reply, TxNode op) {
        String words = op == null || op.binary == null || !"text/plain".equals(op.getMessage(0)) ? ""
                : norm(new String(op.binary, StandardCharsets.UTF_8).trim());
        int kind = op == null ? 0 : (int) op.getValue(0);
        if (words.length() == 0) {
            reply.addChild(status(420, NOT_RECOGNISED));
            return;
        }
        // the city (or, for a second street, the first street) said before
        Place said = op.getChildCount() > 0 ? Place.fromNode(op.getChild(0)) : null;
        Place area = said == null ? null : new Place("", "", "", said.city, said.state, "", "", said.lat, said.lon);
        Map<String, Place> found = new LinkedHashMap<>();
        if (kind == 402) {
            String second = words;
            for (Place p : places) {
                if (area != null && p.inArea(area) && p.onStreet(words)) {
                    second = p.street();
                }
            }
            Place cross = said == null ? null : intersection(said.name, second, area);
            if (cross != null) {
                found.put(cross.address, cross);
            }
        }
        List<Place> near = new ArrayList<>(places);
        if (area != null && (area.lat != 0 || area.lon != 0)) {
            sortByDistance(near, area.lat, area.lon);
        }
        for (Place p : kind == 402 ? Collections.<Place>emptyList() : near) {
            if (kind == 101 && norm(p.city).contains(words)) {
                Place city = p.cityCentre(places);
                city.name = p.city;
                found.putIfAbsent(norm(p.city) + "," + norm(p.state), city);
            } else if (kind == 201 && p.isAirport() && (norm(p.code()).equals(words) || norm(p.name).contains(words))) {
                found.put(p.name, p);
            } else if ((kind == 301 || kind == 401) && (area == null || p.inArea(area)) && p.onStreet(words)) {
                Place at = p.address();
                if (kind == 401) {
                    at.name = p.street();
                    at.address = p.street();
                }
                found.putIfAbsent(norm(at.address) + "," + norm(p.city), at);
            } else if (kind == 501 && (area == null || p.inArea(area)) && (norm(p.name).contains(words) || norm(p.category).contains(words))) {
                found.put(p.name, p);
            }
        }
        // an address said with its number is that address alone
        if (kind == 301 && found.values().stream().anyMatch(p -> norm(p.address).equals(words))) {
            found.values().removeIf(p -> !norm(p.address).equals(words));
        }
        if (found.isEmpty()) {
            reply.addChild(status(420, NO_MATCH));
            return;
        }
        TxNode response = new TxNode();
        for (Place p : found.values()) {
            TxNode item = new TxNode();
            item.addMessage(kind == 101 ? p.city : kind == 501 || kind == 201 ? p.name : p.address);
            item.addChild(p.toNode());
            response.addChild(item);
        }
        TxNode st = status(420, OK);
        st.addChild(response);
        reply.addChild(st);
    }

    // ---- routes

    /** The destination of each user's last route, for a reroute that names none. */
    final Map<String, int[]> destinations = new HashMap<>();
    /** The steps (name, from, to) of each user's last route, for its traffic summary. */
    final Map<String, List<Object[]>> routes = new HashMap<>();

    static final String[] HEADINGS = {"north", "east", "south", "west"};

    /** The heading from a to b along a meridian or a parallel: 0 north, 1 east, 2 south, 3 west. */
    static int heading(int[] a, int[] b) {
        if (Math.abs(b[0] - a[0]) >= Math.abs(b[1] - a[1])) {
            return b[0] >= a[0] ? 0 : 2;
        }
        return b[1] >= a[1] ? 1 : 3;
    }

    /**
     * A route from the origin (the Location sent, or the newest GPS fix) to the destination: along
     * the origin's meridian to the destination's latitude, then along that parallel to the
     * destination. Each leg is one step with its polyline.
     */
    void route(TxNode reply, int op, TxNode root, TxNode header, String[] args, String user) {
        List<Place> sent = new ArrayList<>();
        for (int i = 0; i < header.getChildCount(); i++) {
            Place p = Place.fromNode(header.getChild(i));
            if (p != null) {
                sent.add(p);
            }
        }
        int[] fix = newestFix(root);
        int[] from = op == 34 && sent.size() > 1 ? new int[] {sent.get(0).lat, sent.get(0).lon} : fix;
        int[] to = op == 34 && sent.size() > 1 ? new int[] {sent.get(1).lat, sent.get(1).lon}
                : op == 33 && !sent.isEmpty() ? new int[] {sent.get(0).lat, sent.get(0).lon}
                : op == 204 ? new int[] {toInt(arg(args, 4)), toInt(arg(args, 5))}
                : destinations.get(user);
        if (op == 204 && args.length > 9) {
            from = new int[] {toInt(args[8]), toInt(args[9])};
        }
        if (from == null || to == null) {
            reply.addChild(status(op, 69, from == null ? "No GPS position came with the request." : "No destination is known."));
            return;
        }
        destinations.put(user, to);
        // the route style sent (34: argument 0; 33, 204: argument 1): Shortest (2) and Avoid
        // Highways (4) go the other way round, along the origin's parallel first, then along the
        // destination's meridian; a new route that avoids a road of the last one turns it again
        int style = op == 32 ? 0 : toInt(arg(args, op == 34 ? 0 : 1));
        String avoided = arg(args, 7);
        boolean around = (op == 204 && avoided.length() > 0 && !avoided.equals("null")) != (style == 2 || style == 4);
        int[] corner = around ? new int[] {from[0], to[1]} : new int[] {to[0], from[1]};
        String firstStreet = around ? streetNear((from[0] + corner[0]) / 2, (from[1] + corner[1]) / 2) : streetNear(from[0], from[1]);
        String secondStreet = around ? streetNear((corner[0] + to[0]) / 2, (corner[1] + to[1]) / 2) : streetNear(to[0], to[1]);
        TxNode leg = new TxNode();
        leg.addValue(2);
        leg.addValue(0);
        leg.addValue(++nextId);
        leg.addValue(0);
        leg.addValue(0);
        List<Object[]> driven = new ArrayList<>();
        int first = heading(from, corner);
        if (Math.abs(corner[0] - from[0]) + Math.abs(corner[1] - from[1]) > 20) {
            leg.addChild(step(0, firstStreet, "Head " + HEADINGS[first] + " on " + firstStreet, from, corner));
            driven.add(new Object[] {firstStreet, from, corner});
        }
        if (Math.abs(to[0] - corner[0]) + Math.abs(to[1] - corner[1]) > 20 || leg.getChildCount() == 0) {
            int second = heading(corner, to);
            // a quarter turn clockwise is a right turn
            boolean right = second == (first + 1) % 4;
            int turn = leg.getChildCount() == 0 ? 0 : right ? 3 : 2;
            String what = turn == 0 ? "Head " + HEADINGS[second] + " on " : (right ? "Turn right onto " : "Turn left onto ");
            leg.addChild(step(turn, secondStreet, what + secondStreet, corner, to));
            driven.add(new Object[] {secondStreet, corner, to});
        }
        routes.put(user, driven);
        TxNode legs = new TxNode();
        legs.addValue(15);
        legs.addValue(0);
        legs.addChild(leg);
        TxNode st = status(op, OK);
        TxNode mode = new TxNode();
        mode.addValue(8);
        mode.addValue(0);
        st.addChild(mode);
        st.addChild(legs);
        reply.addChild(st);
    }

    /** One step: values [type, category, count, plural, clip], messages (name, instruction), one polyline. */
    static TxNode step(int type, String name, String instruction, int[] from, int[] to) {
        TxNode step = new TxNode();
        step.addValue(type);
        step.addValue(0);
        step.addValue(0);
        step.addValue(0);
        step.addValue(1);
        step.addMessage(name);
        step.addMessage(instruction);
        TxNode line = new TxNode();
        line.addValue(2);
        line.addValue(Math.abs(name.hashCode()) % 100000);
        line.addMessage(name);
        line.addMessage("");
        int n = Math.max(1, Math.max(Math.abs(to[0] - from[0]), Math.abs(to[1] - from[1])) / 100);
        line.binary = new byte[(n + 1) * 8];
        for (int i = 0; i <= n; i++) {
            Geometry.writeInt(line.binary, from[0] + (int) ((long) (to[0] - from[0]) * i / n), i * 8);
            Geometry.writeInt(line.binary, from[1] + (int) ((long) (to[1] - from[1]) * i / n), i * 8 + 4);
        }
        step.addChild(line);
        return step;
    }

    /** The newest fix [lat, lon] of the request's tag-51 record, or null. */
    static int[] newestFix(TxNode root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            TxNode c = root.getChild(i);
            if (c.getValueCount() > 0 && c.getValue(0) == 51 && c.getChildCount() > 0) {
                TxNode newest = c.getChild(0);
                for (int j = 1; j < c.getChildCount(); j++) {
                    if (c.getChild(j).getValue(0) > newest.getValue(0)) {
                        newest = c.getChild(j);
                    }
                }
                return new int[] {(int) newest.getValue(1), (int) newest.getValue(2)};
            }
        }
        return null;
    }

    String streetNear(int lat, int lon) {
        Place near = nearest(places, lat, lon);
        return near == null ? "the road" : near.street();
    }

    // ---- traffic

    /**
     * Traffic computed from the places: a street with three or more places on it is congested,
     * with one incident at its middle place.
     */
    List<TxNode> incidents(int minLat, int minLon, int maxLat, int maxLon) {
        Map<String, List<Place>> streets = streets();
        List<TxNode> found = new ArrayList<>();
        for (Map.Entry<String, List<Place>> e : streets.entrySet()) {
            List<Place> on = e.getValue();
            if (on.size() < 3) {
                continue;
            }
            Place mid = on.get(on.size() / 2);
            if (mid.lat < minLat || mid.lat > maxLat || mid.lon < minLon || mid.lon > maxLon) {
                continue;
            }
            TxNode inc = new TxNode();
            inc.addValue(Math.abs(e.getKey().hashCode()) % 100000);
            inc.addValue(mid.lat);
            inc.addValue(mid.lon);
            inc.addValue(on.size() > 3 ? 1 : 2);
            inc.addMessage("Congestion");
            inc.addMessage(mid.street() + ", " + mid.city);
            inc.addMessage("Slow traffic on " + mid.street() + " near " + mid.name + ".");
            found.add(inc);
        }
        return found;
    }

    /**
     * The incidents on the way to the destination (201), or the traffic summary (200): one segment
     * a step of the user's last route, with the incidents near it and their delay.
     */
    void traffic(TxNode reply, int op, int lat, int lon, int destLat, int destLon, List<Object[]> route) {
        if (op == 200 && route != null) {
            TxNode group = new TxNode();
            group.addValue(0);
            group.addValue(0);
            group.addValue(0);
            for (int i = 0; i < route.size(); i++) {
                int[] a = (int[]) route.get(i)[1];
                int[] b = (int[]) route.get(i)[2];
                List<TxNode> near = incidents(Math.min(a[0], b[0]) - 300, Math.min(a[1], b[1]) - 300,
                        Math.max(a[0], b[0]) + 300, Math.max(a[1], b[1]) + 300);
                int worst = 0;
                int delay = 0;
                for (TxNode inc : near) {
                    worst = worst == 0 ? (int) inc.getValue(3) : Math.min(worst, (int) inc.getValue(3));
                    delay += inc.getValue(3) == 1 ? 600 : 240;
                }
                TxNode segment = new TxNode();
                segment.addValue(55);
                segment.addValue(worst);
                segment.addValue(1);
                segment.addValue(0);
                segment.addValue(0);
                segment.addValue(i);
                segment.addValue(1);
                segment.addValue(delay);
                segment.addValue(System.currentTimeMillis() / 1000);
                segment.addMessage((String) route.get(i)[0]);
                for (TxNode inc : near) {
                    segment.addChild(inc);
                }
                group.addChild(segment);
            }
            TxNode st = status(op, OK);
            st.addChild(group);
            reply.addChild(st);
            return;
        }
        int minLat = Math.min(lat, destLat) - 2000;
        int maxLat = Math.max(lat, destLat) + 2000;
        int minLon = Math.min(lon, destLon) - 2000;
        int maxLon = Math.max(lon, destLon) + 2000;
        if (destLat == 0 && destLon == 0) {
            minLat = lat - 5000;
            maxLat = lat + 5000;
            minLon = lon - 5000;
            maxLon = lon + 5000;
        }
        List<TxNode> found = incidents(minLat, minLon, maxLat, maxLon);
        TxNode st = status(op, OK);
        if (op == 201) {
            TxNode group = new TxNode();
            group.addValue(0);
            for (TxNode inc : found) {
                group.addChild(inc);
            }
            st.addChild(group);
        } else {
            TxNode group = new TxNode();
            group.addValue(0);
            group.addValue(0);
            group.addValue(0);
            int step = 0;
            for (TxNode inc : found) {
                TxNode segment = new TxNode();
                segment.addValue(55);
                segment.addValue(inc.getValue(3));
                segment.addValue(1);
                segment.addValue(0);
                segment.addValue(0);
                segment.addValue(step);
                segment.addValue(1);
                segment.addValue(inc.getValue(3) == 1 ? 600 : 240);
                segment.addValue(System.currentTimeMillis() / 1000);
                segment.addMessage(inc.getMessage(1));
                segment.addChild(inc);
                group.addChild(segment);
                step++;
            }
            st.addChild(group);
        }
        reply.addChild(st);
    }

    // ---- map tiles

    static final int[] TILE_SIZES = {256, 512, 1024, 2048};
    static final int[] TRAFFIC_SIZES = {100, 200, 400, 800, 1600, 3200, 6400, 12800, 25600};

    /** Requested tiles: [type, key, level, tile size] each; map tiles and map images carry the streets near them, traffic tiles the incidents. */
    void tiles(TxNode reply, TxNode header) {
        reply.addChild(status(1230, OK));
        for (int i = 0; i < header.getChildCount(); i++) {
            TxNode asked = header.getChild(i);
            if (asked.getValueCount() < 4) {
                continue;
            }
            int type = (int) asked.getValue(0);
            long key = asked.getValue(1);
            int level = (int) asked.getValue(2);
            int size = (int) asked.getValue(3);
            if (size <= 0) {
                continue;
            }
            int originLat = (int) (key % (18000000 / size)) * size - 9000000;
            int originLon = (int) (key / (18000000 / size)) * size - 18000000;
            TxNode tile = new TxNode();
            if (type == 1234 || type == 1235) {
                tile.addValue(type);
                tile.addValue(key);
                tile.addValue(level);
                tile.binary = mapTile(originLat, originLon, size);
            } else if (type == 1239) {
                tile.addValue(1239);
                tile.addValue(key);
                tile.addValue(level);
                tile.binary = tileImage(originLat, originLon, size, false);
            } else if (type == 1242) {
                tile.addValue(1242);
                tile.addValue(originLat + size / 2);
                tile.addValue(originLon + size / 2);
                tile.addValue(level);
                // no incident: no traffic image, which the client reads as no traffic here
                for (TxNode inc : incidents(originLat, originLon, originLat + size, originLon + size)) {
                    tile.addChild(inc);
                }
                if (tile.getChildCount() > 0) {
                    tile.binary = tileImage(originLat, originLon, size, true);
                }
            } else {
                continue;
            }
            reply.addChild(tile);
        }
    }

    /**
     * A map image tile (1239) as the client draws it unscaled: 100 pixels a tile size north to
     * south, 100 times cos(latitude) west to east, the roads of the streets on it; or the
     * traffic image (1242) over it: transparent, with the congested streets (three places or more,
     * as the incidents) in the colour of their delay.
     */
    byte[] tileImage(int originLat, int originLon, int size, boolean traffic) {
        int height = 100;
        int width = Math.max(1, (int) Math.round(100 * Math.cos(Math.toRadians((originLat + size / 2) / 100000.0))));
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = img.createGraphics();
        if (!traffic) {
            g.setColor(new java.awt.Color(0xf2f2c7));
            g.fillRect(0, 0, width, height);
        }
        g.setStroke(new java.awt.BasicStroke(3f, java.awt.BasicStroke.CAP_ROUND, java.awt.BasicStroke.JOIN_ROUND));
        for (List<Place> on : streets().values()) {
            if (traffic && on.size() < 3) {
                continue;
            }
            // as the incidents: more than three places stop and go (red), three slow (yellow)
            g.setColor(!traffic ? new java.awt.Color(0x909090) : on.size() > 3 ? new java.awt.Color(0xe02020) : new java.awt.Color(0xf0c000));
            List<int[]> road = road(on);
            for (int i = 0; i + 1 < road.size(); i++) {
                int[] a = road.get(i);
                int[] b = road.get(i + 1);
                g.drawLine((int) ((long) (a[1] - originLon) * width / size), (int) ((long) (originLat + size - a[0]) * height / size),
                        (int) ((long) (b[1] - originLon) * width / size), (int) ((long) (originLat + size - b[0]) * height / size));
            }
        }
        g.dispose();
        return png(img);
    }

    /** Places on each street, ordered along it. */
    Map<String, List<Place>> streets() {
        Map<String, List<Place>> streets = new LinkedHashMap<>();
        for (Place p : places) {
            // one street runs on across cities and its N/S/E/W parts
            streets.computeIfAbsent(norm(p.street()).replaceFirst("^[NSEW] ", ""), k -> new ArrayList<>()).add(p);
        }
        for (List<Place> on : streets.values()) {
            int latSpan = 0;
            int lonSpan = 0;
            for (Place p : on) {
                latSpan = Math.max(latSpan, Math.abs(p.lat - on.get(0).lat));
                lonSpan = Math.max(lonSpan, Math.abs(p.lon - on.get(0).lon));
            }
            boolean alongLat = latSpan >= lonSpan;
            on.sort(Comparator.comparingInt((Place p) -> alongLat ? p.lat : p.lon));
        }
        // a street of the same name far away (more than 0.1 degree on) is another street
        Map<String, List<Place>> runs = new LinkedHashMap<>();
        for (Map.Entry<String, List<Place>> e : streets.entrySet()) {
            List<Place> run = null;
            for (Place p : e.getValue()) {
                if (run == null || Math.abs(p.lat - run.get(run.size() - 1).lat) + Math.abs(p.lon - run.get(run.size() - 1).lon) > 10000) {
                    run = new ArrayList<>();
                    runs.put(e.getKey() + "|" + runs.size(), run);
                }
                run.add(p);
            }
        }
        return runs;
    }

    /** How far a road runs on beyond the last place on it. */
    static final int ROAD_RUN = 2000;

    /**
     * A street's road, as the routes go: along its axis (a meridian when its places spread north to
     * south or its name starts with N or S, else a parallel) from ROAD_RUN before its first place to
     * ROAD_RUN past its last, and from place to place along the axis, then across it.
     */
    static List<int[]> road(List<Place> on) {
        Place first = on.get(0);
        Place last = on.get(on.size() - 1);
        boolean alongLat = on.size() > 1 ? Math.abs(last.lat - first.lat) >= Math.abs(last.lon - first.lon) : first.street().matches("[NS] .*");
        List<int[]> points = new ArrayList<>();
        points.add(alongLat ? new int[] {first.lat - ROAD_RUN, first.lon} : new int[] {first.lat, first.lon - ROAD_RUN});
        for (int i = 0; i < on.size(); i++) {
            Place p = on.get(i);
            if (i > 0) {
                Place before = on.get(i - 1);
                points.add(alongLat ? new int[] {p.lat, before.lon} : new int[] {before.lat, p.lon});
            }
            points.add(new int[] {p.lat, p.lon});
        }
        points.add(alongLat ? new int[] {last.lat + ROAD_RUN, last.lon} : new int[] {last.lat, last.lon + ROAD_RUN});
        return points;
    }

    /**
     * The client's map tile: [point width 2][section count]{type, 3 unused, name index, point
     * count, points as big-endian short offsets from the tile origin}, the name table, no labels
     * ([point width][count 0]).
     * One section a street whose road passes near the tile.
     */
    byte[] mapTile(int originLat, int originLon, int size) {
        java.io.ByteArrayOutputStream sections = new java.io.ByteArrayOutputStream();
        List<String> names = new ArrayList<>();
        int count = 0;
        for (List<Place> on : streets().values()) {
            if (count == 127) {
                continue;
            }
            List<int[]> road = road(on);
            boolean near = false;
            for (int i = 0; i + 1 < road.size(); i++) {
                int[] a = road.get(i);
                int[] b = road.get(i + 1);
                near |= Math.max(a[0], b[0]) >= originLat - size && Math.min(a[0], b[0]) <= originLat + 2 * size
                        && Math.max(a[1], b[1]) >= originLon - size && Math.min(a[1], b[1]) <= originLon + 2 * size;
            }
            if (!near) {
                continue;
            }
            List<int[]> points = new ArrayList<>();
            for (int[] p : road) {
                int dLat = p[0] - originLat;
                int dLon = p[1] - originLon;
                if (Math.abs(dLat) < 32000 && Math.abs(dLon) < 32000 && points.size() < 127) {
                    points.add(new int[] {dLat, dLon});
                }
            }
            if (points.size() < 2) {
                continue;
            }
            names.add(on.get(0).street());
            sections.write(2);
            sections.write(0);
            sections.write(0);
            sections.write(0);
            sections.write(names.size() - 1);
            sections.write(points.size());
            for (int[] pt : points) {
                sections.write(pt[0] >> 8);
                sections.write(pt[0]);
                sections.write(pt[1] >> 8);
                sections.write(pt[1]);
            }
            count++;
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(2);
        out.write(count);
        byte[] body = sections.toByteArray();
        out.write(body, 0, body.length);
        out.write(names.size());
        for (String name : names) {
            byte[] b = name.getBytes(StandardCharsets.ISO_8859_1);
            out.write(Math.min(b.length, 127));
            out.write(b, 0, Math.min(b.length, 127));
        }
        // an empty label list: the client reads a tile of 3 bytes or less as broken
        out.write(2);
        out.write(0);
        return out.toByteArray();
    }

    // ---- helpers

    static TxNode status(int type, int code, String... messages) {
        TxNode n = new TxNode();
        n.addValue(0);
        n.addValue(type);
        n.addValue(code);
        for (String m : messages) {
            n.addMessage(m);
        }
        return n;
    }

    /** Message slot of the client descriptor node with this tag ("" when absent). */
    static String descriptor(TxNode header, int tag, int slot) {
        for (int i = 0; i < header.getChildCount(); i++) {
            TxNode c = header.getChild(i);
            if (c.getValueCount() == 1 && c.getValue(0) == tag && c.getMessage(slot) != null) {
                return c.getMessage(slot);
            }
        }
        return "";
    }

    /** The first payload child of the request header. */
    static TxNode payload(TxNode header) {
        return header.getChild(0);
    }

    static String arg(String[] args, int i) {
        return i < args.length && args[i] != null ? args[i] : "";
    }

    static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static long toLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String norm(String s) {
        return s == null ? "" : s.trim().toUpperCase(Locale.US).replaceAll("\\s+", " ");
    }

    static byte[] fixed(String s, int n) {
        byte[] out = new byte[n];
        java.util.Arrays.fill(out, (byte) ' ');
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(b, 0, out, 0, Math.min(n, b.length));
        return out;
    }

    static Place nearest(List<Place> list, int lat, int lon) {
        Place best = null;
        for (Place p : list) {
            if (best == null || p.distanceTo(lat, lon) < best.distanceTo(lat, lon)) {
                best = p;
            }
        }
        return best;
    }

    static void sortByDistance(List<Place> list, int lat, int lon) {
        list.sort(Comparator.comparingLong((Place p) -> p.distanceTo(lat, lon)));
    }

    /** One place of the data file. Positions are degrees times 100000. */
    static final Map<String, Integer> categoryIds = new LinkedHashMap<>();

    static final class Place {
        long id;
        String name;
        String category;
        String address;
        String city;
        String state;
        String zip;
        String phone;
        int lat;
        int lon;

        Place(String name, String category, String address, String city, String state, String zip, String phone, int lat, int lon) {
            this.name = name;
            this.category = category;
            this.address = address;
            this.city = city;
            this.state = state;
            this.zip = zip;
            this.phone = phone;
            this.lat = lat;
            this.lon = lon;
        }

        /** Lines of name|category|address|city|state|zip|phone|latitude|longitude; '#' starts a comment. */
        static List<Place> load(String file) throws IOException {
            List<Place> list = new ArrayList<>();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.trim().isEmpty() || line.startsWith("#")) {
                        continue;
                    }
                    String[] f = line.split("\\|", -1);
                    Place p = new Place(f[0], f[1], f[2], f[3], f[4], f[5], f[6],
                            (int) Math.round(Double.parseDouble(f[7]) * 100000), (int) Math.round(Double.parseDouble(f[8]) * 100000));
                    p.id = list.size() + 1;
                    list.add(p);
                }
            }
            return list;
        }

        /** The client's Location record: values [28, lat, lon, type, ...], messages [label, name, street, city, notes, state, extra, zip]. */
        TxNode toNode() {
            TxNode n = new TxNode();
            n.addValue(28);
            n.addValue(lat);
            n.addValue(lon);
            n.addValue(isAirport() ? 3 : 0);
            n.addValue(0);
            n.addValue(0);
            n.addValue(0);
            n.addValue(0);
            n.addMessage(name);
            n.addMessage(name);
            n.addMessage(address);
            n.addMessage(city);
            n.addMessage("");
            n.addMessage(state);
            n.addMessage(phone);
            n.addMessage(zip);
            return n;
        }

        static Place fromNode(TxNode n) {
            if (n == null || n.getValue(0) != 28) {
                return null;
            }
            return new Place(msg(n, 1), "", msg(n, 2), msg(n, 3), msg(n, 5), msg(n, 7), "", (int) n.getValue(1), (int) n.getValue(2));
        }

        static String msg(TxNode n, int i) {
            return n.getMessage(i) == null ? "" : n.getMessage(i);
        }

        /** The street name, without the house number. */
        String street() {
            return address.replaceFirst("^[0-9]+ ", "");
        }

        /** The street address of this place, without the business name. */
        Place address() {
            return new Place("", "", address, city, state, zip, "", lat, lon);
        }

        Place cityCentre(List<Place> all) {
            long sumLat = 0;
            long sumLon = 0;
            int n = 0;
            for (Place p : all) {
                if (norm(p.city).equals(norm(city)) && norm(p.state).equals(norm(state))) {
                    sumLat += p.lat;
                    sumLon += p.lon;
                    n++;
                }
            }
            return new Place("", "", "", city, state, "", "", (int) (sumLat / n), (int) (sumLon / n));
        }

        boolean isAirport() {
            return category.equalsIgnoreCase("airport");
        }

        /** An airport's 3-letter code, written in brackets at the end of its name. */
        String code() {
            int open = name.lastIndexOf('(');
            return open >= 0 && name.endsWith(")") ? name.substring(open + 1, name.length() - 1) : "";
        }

        /** Categories are numbered from 1 in the order the data file first names them. */
        int categoryId() {
            return categoryIds.computeIfAbsent(norm(category), k -> categoryIds.size() + 1);
        }

        /** The asked city, state and zip, where given, all fit this place. */
        boolean inArea(Place asked) {
            return (norm(asked.city).length() == 0 || norm(city).equals(norm(asked.city)))
                    && (norm(asked.state).length() == 0 || norm(state).equals(norm(asked.state)))
                    && (norm(asked.zip).length() == 0 || norm(zip).equals(norm(asked.zip)));
        }

        /** The street typed (with or without its number) is this place's street. */
        boolean onStreet(String typed) {
            String mine = norm(address);
            String t = norm(typed);
            return t.length() > 0 && (mine.equals(t) || mine.endsWith(" " + t) || mine.replaceFirst("^[0-9]+ ", "").startsWith(t.replaceFirst("^[0-9]+ ", "")));
        }

        /** Squared distance with the longitude scaled by cos(latitude). */
        long distanceTo(int otherLat, int otherLon) {
            double dLat = lat - otherLat;
            double dLon = (lon - otherLon) * Math.cos(Math.toRadians(lat / 100000.0));
            return (long) (dLat * dLat + dLon * dLon);
        }
    }
}
