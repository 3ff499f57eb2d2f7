/*
 * Dispatch-server replacement: a stand-in for the taxi dispatch server, which can't be had here.
 * It speaks the protocol of ../shared/PROTOCOL.md over TLS (key stubs/server.p12) and works on the
 * small data set in stubs/data.xml. SMS codes are printed instead of sent, and a support
 * operator's reply comes from the console ("reply <ticketId> <text>") or from reply().
 *
 * Start on its own: mvn -q test-compile && java -cp target/test-classes dispatch.DispatchServer 7443
 */
package dispatch;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DispatchServer {

    /** The order statuses in the order they follow each other; each lasts tickMillis. */
    static final int[] LIFE_CYCLE = {0, 3, 5, 4, 6, 1};

    /** How long each order status lasts; the data file gives it, a test may shorten it. */
    public volatile long tickMillis;
    /** How far the server's clock runs ahead of the machine's; advance() moves it. */
    private volatile long clockShift;

    private final Element data;
    private final SecureRandom random = new SecureRandom();
    private SSLServerSocket serverSocket;

    private final Set<Integer> sessions = new HashSet<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final List<Order> orders = new ArrayList<>();
    private final Map<Integer, Ticket> tickets = new HashMap<>();
    private int lastId;

    static class Device {
        String phone;
        String name;
    }

    static class Order {
        int id;
        String device;
        long created;
        long reqAutoTime;
        /** When the life cycle starts: when the order was taken, or the later time it asks for. */
        long starts;
        String tariffId;
        String tariffName;
        long price;
        String comment;
        String route;
        String services;
        double[] pickup;
        Element driver;
        boolean cancelled;
        boolean carOnSiteRead;
    }

    static class Ticket {
        int id;
        String device;
        long createTime;
        long updateTime;
        List<String[]> messages = new ArrayList<>(); // id, createTime, messageType, readStatus, text
    }

    static class Failure extends Exception {
        Failure(String text) {
            super(text);
        }
    }

    public DispatchServer(File dataFile) throws Exception {
        data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFile).getDocumentElement();
        tickMillis = Long.parseLong(data.getAttribute("tickMillis"));
    }

    /** Listens on 127.0.0.1 at the given port (0 picks a free one) and returns the port. */
    public int start(File keyStore, char[] password, int port) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        serverSocket = (SSLServerSocket) context.getServerSocketFactory()
                .createServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    Thread t = new Thread(() -> serve(socket));
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    /** Frames: byte 104, type, 4-byte little-endian length, body. Type 6 bodies start with the request id. */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                byte[] header = new byte[6];
                in.readFully(header);
                if (header[0] != 104 || header[1] != 6)
                    return;
                byte[] body = new byte[littleEndian(header, 2)];
                in.readFully(body);
                String xml = new String(body, 4, body.length - 4, StandardCharsets.UTF_8);
                byte[] reply = handle(xml).getBytes(StandardCharsets.UTF_8);
                byte[] frame = new byte[10 + reply.length];
                frame[0] = 104;
                frame[1] = 6;
                putLittleEndian(frame, 2, reply.length + 4);
                System.arraycopy(body, 0, frame, 6, 4);
                System.arraycopy(reply, 0, frame, 10, reply.length);
                out.write(frame);
                out.flush();
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    static int littleEndian(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
    }

    static void putLittleEndian(byte[] b, int at, int value) {
        for (int i = 0; i < 4; i++)
            b[at + i] = (byte) (value >>> (8 * i));
    }

    synchronized String handle(String xml) {
        String command = "";
        int sessionId = 0;
        try {
            Element request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
            command = request.getAttribute("command");
            sessionId = Integer.parseInt(request.getAttribute("sessionId"));
            if (command.equals("sessionInit")) {
                sessionId = ++lastId;
                sessions.add(sessionId);
            } else if (!sessions.contains(sessionId)) {
                return response(command, sessionId, "Invalid Session", "");
            }
            Element child = null;
            for (Node n = request.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element) child = (Element) n;
            return response(command, sessionId, "OK", answer(command, request.getAttribute("deviceUid"), child));
        } catch (Failure f) {
            return response(command, sessionId, "Error", "<error>" + escape(f.getMessage()) + "</error>");
        } catch (Exception e) {
            return response(command, sessionId, "Error", "<error>" + escape(String.valueOf(e)) + "</error>");
        }
    }

    private static String response(String command, int sessionId, String status, String body) {
        return "<response" + a("command", command) + a("sessionId", sessionId) + a("status", status) + ">" + body + "</response>";
    }

    /** Moves the server's clock forward, as if that much time had passed. */
    public void advance(long millis) {
        clockShift += millis;
    }

    private String answer(String command, String uid, Element req) throws Failure {
        long now = System.currentTimeMillis() + clockShift;
        switch (command) {
            case "sessionInit":
                return "<settings" + a("dispPhone", data.getAttribute("dispPhone")) + a("mapTileSrc", data.getAttribute("mapTileSrc")) + "/>";
            case "getBestCities":
                return "<cities>" + findCities(point(req.getAttribute("coords")), req.getAttribute("partOfCityName"), req.getAttribute("fromCity")) + "</cities>";
            case "getBestAddresses":
                return "<objects>" + findAddresses(req) + "</objects>";
            case "getPrice":
                checkServed(req);
                StringBuilder prices = new StringBuilder("<prices>");
                for (Element t : children(data, "tariff"))
                    prices.append("<price").append(a("tariffId", t.getAttribute("id"))).append(a("tariffName", t.getAttribute("name")))
                            .append(a("tariffDesc", t.getAttribute("desc"))).append(a("price", price(t, req))).append("/>");
                return prices.append("</prices>").toString();
            case "sendOrder":
                return sendOrder(device(uid), uid, req, now);
            case "update":
                return update(uid, now);
            case "cancelOrder":
                order(uid, req, now).cancelled = true;
                return message("Заказ отменён");
            case "callToDriver":
                if (order(uid, req, now).driver == null)
                    throw new Failure("Водитель ещё не назначен");
                return message("Водитель получил ваш вызов");
            case "beginCallToDisp":
                return message("Соединяем с диспетчером");
            case "carOnSiteMessageRead":
                order(uid, req, now).carOnSiteRead = true;
                return "";
            case "smsForRegisterDevice":
                String code = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
                smsCodes.put(req.getAttribute("phone"), code);
                System.out.println("SMS to " + req.getAttribute("phone") + ": " + code);
                return "";
            case "registerDevice":
                String phone = req.getAttribute("phone");
                if (!req.getAttribute("smsCode").equals(smsCodes.get(phone)))
                    throw new Failure("Неверный код подтверждения");
                smsCodes.remove(phone);
                Device device = new Device();
                device.phone = phone;
                device.name = data.getAttribute("clientName");
                String newUid = UUID.randomUUID().toString();
                devices.put(newUid, device);
                return "<registerDevice" + a("uid", newUid) + "/>";
            case "getProfile":
                Device profile = device(uid);
                return "<profile" + a("phone", profile.phone) + a("name", profile.name) + "/>";
            case "getHistory":
                StringBuilder history = new StringBuilder("<orders>");
                for (int i = orders.size() - 1; i >= 0; i--)
                    if (orders.get(i).device.equals(uid) && finished(orders.get(i), now))
                        history.append(orderXml(orders.get(i), now));
                return history.append("</orders>").toString();
            case "getAdditionalServices":
                StringBuilder services = new StringBuilder("<additionalServices>");
                for (Element s : children(data, "service"))
                    services.append("<additionalService").append(a("id", s.getAttribute("id"))).append(a("cost", s.getAttribute("cost")))
                            .append(a("maxAmount", s.getAttribute("maxAmount"))).append(a("name", s.getAttribute("name"))).append("/>");
                return services.append("</additionalServices>").toString();
            case "supportTicket":
                device(uid);
                Ticket ticket = new Ticket();
                ticket.id = ++lastId;
                ticket.device = uid;
                ticket.createTime = now;
                tickets.put(ticket.id, ticket);
                addMessage(ticket, 1, true, req.getAttribute("message"), now);
                return "<ticket" + a("ticketId", ticket.id) + "/>";
            case "supportMessage":
                addMessage(ticket(uid, req), 1, true, req.getAttribute("message"), now);
                return "";
            case "supportMessageRead":
                for (String[] m : ticket(uid, req).messages)
                    if (m[0].equals(req.getAttribute("messageId")))
                        m[3] = "true";
                return "";
            default:
                throw new Failure("Неизвестная команда " + command);
        }
    }

    /** The support operator's reply: an unread message of type 2 in the ticket. */
    public synchronized void reply(int ticketId, String text) {
        Ticket ticket = tickets.get(ticketId);
        if (ticket != null)
            addMessage(ticket, 2, false, text, System.currentTimeMillis() + clockShift);
    }

    private void addMessage(Ticket ticket, int type, boolean read, String text, long now) {
        ticket.messages.add(new String[]{String.valueOf(++lastId), String.valueOf(now), String.valueOf(type), String.valueOf(read), text});
        ticket.updateTime = now;
    }

    private Device device(String uid) throws Failure {
        Device device = devices.get(uid);
        if (device == null)
            throw new Failure("Устройство не зарегистрировано");
        return device;
    }

    private Order order(String uid, Element req, long now) throws Failure {
        for (Order o : orders)
            if (o.device.equals(uid) && String.valueOf(o.id).equals(req.getAttribute("orderId")) && !finished(o, now))
                return o;
        throw new Failure("Заказ не найден");
    }

    private Ticket ticket(String uid, Element req) throws Failure {
        Ticket ticket = tickets.get(Integer.parseInt(req.getAttribute("ticketId")));
        if (ticket == null || !ticket.device.equals(uid))
            throw new Failure("Обращение не найдено");
        return ticket;
    }

    private String message(String value) {
        return "<message" + a("value", value) + "/>";
    }

    // ---- orders

    private String sendOrder(Device device, String uid, Element req, long now) throws Failure {
        checkServed(req);
        String[] wanted = (req.hasAttribute("taxiFilter") ? req.getAttribute("taxiFilter") : req.getAttribute("tariffId")).split(";");
        Element tariff = null;
        for (Element t : children(data, "tariff"))
            if (tariff == null && (wanted[0].isEmpty() || List.of(wanted).contains(t.getAttribute("id"))))
                tariff = t;
        if (tariff == null)
            throw new Failure("Тариф не найден");
        List<Element> route = children(child(req, "route"), "location");
        if (route.isEmpty())
            throw new Failure("Не указан адрес подачи");
        Order order = new Order();
        order.id = ++lastId;
        order.device = uid;
        order.created = now;
        // 0 asks for a car as soon as possible.
        order.reqAutoTime = Long.parseLong(req.getAttribute("reqAutoTime"));
        if (order.reqAutoTime == 0)
            order.reqAutoTime = now;
        order.starts = Math.max(now, order.reqAutoTime);
        order.tariffId = tariff.getAttribute("id");
        order.tariffName = tariff.getAttribute("name");
        order.price = req.hasAttribute("price") ? Long.parseLong(req.getAttribute("price")) : price(tariff, req);
        order.comment = req.getAttribute("comment");
        order.pickup = position(route.get(0));
        StringBuilder locations = new StringBuilder();
        for (Element l : route) {
            // Each location carries its city's attributes, as the search replies do.
            String cityXml = a("cityId", l.getAttribute("cityId"));
            for (Element city : children(data, "city"))
                if (city.getAttribute("cityId").equals(l.getAttribute("cityId")))
                    cityXml = cityAttributes(city);
            locations.append("<location").append(cityXml);
            for (String name : new String[]{"streetName", "house", "houseLetter", "entrance", "objectName", "position"})
                if (l.hasAttribute(name)) locations.append(a(name, l.getAttribute(name)));
            double[] p = position(l);
            if (!l.hasAttribute("position") && p != null) locations.append(a("position", coords(p)));
            locations.append("/>");
        }
        order.route = locations.toString();
        StringBuilder services = new StringBuilder();
        for (Element s : children(child(req, "additionalServices"), "additionalService"))
            for (Element known : children(data, "service"))
                if (known.getAttribute("id").equals(s.getAttribute("id")))
                    services.append("<additionalService").append(a("id", s.getAttribute("id"))).append(a("count", s.getAttribute("count")))
                            .append(a("name", known.getAttribute("name"))).append("/>");
        order.services = services.toString();
        orders.add(order);
        return message("Заказ принят");
    }

    /** Orders are taken only for cities with service. */
    private void checkServed(Element order) throws Failure {
        for (Element l : children(child(order, "route"), "location"))
            for (Element city : children(data, "city"))
                if (city.getAttribute("cityId").equals(l.getAttribute("cityId")) && city.getAttribute("supported").equals("false"))
                    throw new Failure("Город " + cityName(city) + " не обслуживается");
    }

    private int status(Order order, long now) {
        if (order.cancelled)
            return 2;
        if (now < order.starts)
            return 0;
        return LIFE_CYCLE[(int) Math.min(LIFE_CYCLE.length - 1, (now - order.starts) / tickMillis)];
    }

    private boolean finished(Order order, long now) {
        int status = status(order, now);
        return status == 1 || status == 2;
    }

    private String update(String uid, long now) {
        StringBuilder xml = new StringBuilder("<orders>");
        for (Order o : orders)
            if (o.device.equals(uid) && !finished(o, now))
                xml.append(orderXml(o, now));
        xml.append("</orders>");
        StringBuilder ticketXml = new StringBuilder();
        for (Ticket t : tickets.values()) {
            if (!t.device.equals(uid))
                continue;
            ticketXml.append("<ticket").append(a("ticketId", t.id)).append(a("state", 0)).append(a("createTime", t.createTime))
                    .append(a("updateTime", t.updateTime)).append(">");
            for (String[] m : t.messages)
                ticketXml.append("<message").append(a("messageId", m[0])).append(a("createTime", m[1])).append(a("messageType", m[2]))
                        .append(a("readStatus", m[3])).append(a("message", m[4])).append("/>");
            ticketXml.append("</ticket>");
        }
        if (ticketXml.length() > 0)
            xml.append("<supportTickets>").append(ticketXml).append("</supportTickets>");
        return xml.toString();
    }

    private String orderXml(Order o, long now) {
        int status = status(o, now);
        long inStep = (now - o.starts) % tickMillis;
        if (status != 0 && status != 2 && status != 3 && o.driver == null) {
            List<Element> drivers = children(data, "driver");
            o.driver = drivers.get(o.id % drivers.size());
        }
        StringBuilder xml = new StringBuilder("<order").append(a("id", o.id)).append(a("status", status))
                .append(a("reqAutoTime", o.reqAutoTime)).append(a("filingTime", o.created));
        if (status == 5)
            xml.append(a("carOnSiteLeftTime", tickMillis - inStep));
        xml.append(a("tariffId", o.tariffId)).append(a("tariffName", o.tariffName)).append(a("price", o.price))
                .append(a("comment", o.comment)).append(a("preorder", o.reqAutoTime > o.created + 30 * 60000L));
        if (status == 4 && !o.carOnSiteRead)
            xml.append(a("confirmCarOnSiteMessage", true));
        xml.append("><additionalServices>").append(o.services).append("</additionalServices><route>").append(o.route).append("</route>");
        if (o.driver != null) {
            xml.append("<driver").append(a("name", o.driver.getAttribute("name"))).append(a("licencePlate", o.driver.getAttribute("licencePlate")))
                    .append(a("color", o.driver.getAttribute("color"))).append(a("model", o.driver.getAttribute("model")));
            if (o.pickup != null) {
                // On its way (5) the car comes from 2 km east toward the pickup; later it stands there.
                double left = status == 5 ? 1 - (double) inStep / tickMillis : 0;
                xml.append(a("position", coords(new double[]{o.pickup[0] + 0.03 * left, o.pickup[1]})));
            }
            xml.append("/>");
        }
        return xml.append("</order>").toString();
    }

    /** The route runs from the pickup through the stops; the price is the tariff's base, its rate per km and the services. */
    private long price(Element tariff, Element order) {
        double km = 0;
        double[] last = null;
        for (Element l : children(child(order, "route"), "location")) {
            double[] p = position(l);
            if (p == null) continue;
            if (last != null) km += distanceKm(last, p);
            last = p;
        }
        long price = Long.parseLong(tariff.getAttribute("base")) + Math.round(km * Long.parseLong(tariff.getAttribute("perKm")));
        for (Element s : children(child(order, "additionalServices"), "additionalService"))
            for (Element known : children(data, "service"))
                if (known.getAttribute("id").equals(s.getAttribute("id")))
                    price += Long.parseLong(known.getAttribute("cost")) * Long.parseLong(s.getAttribute("count"));
        return price;
    }

    /** A location's own position, else the position of its house or object in the data. */
    private double[] position(Element location) {
        double[] p = point(location.getAttribute("position"));
        if (p != null) return p;
        for (Element city : children(data, "city")) {
            if (!city.getAttribute("cityId").equals(location.getAttribute("cityId"))) continue;
            for (Element[] place : places(city))
                if (place[0].getAttribute("name").equalsIgnoreCase(location.getAttribute("streetName"))
                        && place[1].getAttribute("number").equalsIgnoreCase(location.getAttribute("house")))
                    return point(place[1].getAttribute("position"));
        }
        return null;
    }

    // ---- searches

    private String findCities(double[] near, String text, String fromCity) {
        List<Element> found = new ArrayList<>();
        for (Element city : children(data, "city")) {
            String name = cityName(city);
            if ((fromCity.isEmpty() || city.getAttribute("cityId").equals(fromCity))
                    && name.toLowerCase(Locale.ROOT).startsWith(text.trim().toLowerCase(Locale.ROOT)))
                found.add(city);
        }
        if (near != null)
            found.sort((x, y) -> Double.compare(distanceKm(near, cityCenter(x)), distanceKm(near, cityCenter(y))));
        StringBuilder xml = new StringBuilder();
        for (Element city : found)
            xml.append("<city").append(cityAttributes(city)).append("/>");
        return xml.toString();
    }

    private String findAddresses(Element req) {
        int max = Integer.parseInt(req.getAttribute("maxResults"));
        String cityId = req.getAttribute("cityId").isEmpty() ? req.getAttribute("fromCity") : req.getAttribute("cityId");
        List<String> found = new ArrayList<>();
        if (req.getAttribute("searchType").equals("2")) {
            // The nearest house or object within 1 km of the point.
            double[] near = point(req.getAttribute("coords"));
            String best = null;
            double bestKm = 1;
            for (Element city : children(data, "city"))
                if (near != null && (cityId.isEmpty() || city.getAttribute("cityId").equals(cityId)))
                    for (Element[] place : places(city)) {
                        double km = distanceKm(near, point(place[1].getAttribute("position")));
                        if (km < bestKm) {
                            bestKm = km;
                            best = object(city, place[0], place[1]);
                        }
                    }
            if (best != null) found.add(best);
        } else {
            // "Ленина 3" or "Ленина, 3": the street name first, then the house number.
            String text = req.getAttribute("partOfAddress").toLowerCase(Locale.ROOT).replace(",", " ").trim();
            for (Element city : children(data, "city")) {
                if (!city.getAttribute("cityId").equals(cityId)) continue;
                for (Element object : children(city, "object"))
                    if (!text.isEmpty() && object.getAttribute("name").toLowerCase(Locale.ROOT).startsWith(text))
                        found.add(object(city, object, object));
                for (Element street : children(city, "street")) {
                    String name = street.getAttribute("name").toLowerCase(Locale.ROOT);
                    if (name.startsWith(text)) {
                        found.add(object(city, street, null));
                    } else if (text.startsWith(name + " ")) {
                        String house = text.substring(name.length()).trim();
                        for (Element h : children(street, "house"))
                            if ((h.getAttribute("number") + h.getAttribute("letter")).toLowerCase(Locale.ROOT).startsWith(house))
                                found.add(object(city, street, h));
                    }
                }
            }
        }
        StringBuilder xml = new StringBuilder();
        for (int i = 0; i < Math.min(max, found.size()); i++)
            xml.append(found.get(i));
        return xml.toString();
    }

    /** Every house of a city as {street, house}, objects as {object, object}. */
    private List<Element[]> places(Element city) {
        List<Element[]> places = new ArrayList<>();
        for (Element street : children(city, "street"))
            for (Element house : children(street, "house"))
                places.add(new Element[]{street, house});
        for (Element object : children(city, "object"))
            places.add(new Element[]{object, object});
        return places;
    }

    /** An address for getBestAddresses: a street (house null), a house, or a named object (place == house). */
    private String object(Element city, Element place, Element house) {
        boolean named = place == house;
        Element first = house != null ? house : children(place, "house").get(0);
        return "<object" + a("objectName", named ? place.getAttribute("name") : "")
                + a("streetName", named ? place.getAttribute("street") : place.getAttribute("name"))
                + a("house", named ? place.getAttribute("house") : house == null ? "" : house.getAttribute("number"))
                + a("houseLetter", house == null || named ? "" : house.getAttribute("letter"))
                + a("position", first.getAttribute("position")) + a("entrance", "")
                + a("supportedCity", !city.getAttribute("supported").equals("false")) + cityAttributes(city) + "/>";
    }

    private static String cityAttributes(Element city) {
        return a("cityId", city.getAttribute("cityId")) + a("fullName", city.getAttribute("cityId")) + a("timeZone", city.getAttribute("timeZone"));
    }

    private static String cityName(Element city) {
        String id = city.getAttribute("cityId");
        return id.substring(id.lastIndexOf(',') + 1).trim();
    }

    private double[] cityCenter(Element city) {
        return point(places(city).get(0)[1].getAttribute("position"));
    }

    // ---- helpers

    static double[] point(String lonLat) {
        String[] parts = lonLat.trim().split("\\s+");
        if (parts.length != 2) return null;
        double lon = Double.parseDouble(parts[0]), lat = Double.parseDouble(parts[1]);
        return lon == 0 && lat == 0 ? null : new double[]{lon, lat};
    }

    static String coords(double[] p) {
        return String.format(Locale.ROOT, "%.5f %.5f", p[0], p[1]);
    }

    static double distanceKm(double[] a, double[] b) {
        double dLat = Math.toRadians(b[1] - a[1]), dLon = Math.toRadians(b[0] - a[0]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[1])) * Math.cos(Math.toRadians(b[1])) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    static Element child(Element parent, String name) {
        List<Element> list = children(parent, name);
        return list.isEmpty() ? null : list.get(0);
    }

    static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        if (parent == null) return list;
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++)
            if (nodes.item(i) instanceof Element && nodes.item(i).getNodeName().equals(name))
                list.add((Element) nodes.item(i));
        return list;
    }

    static String a(String name, Object value) {
        return " " + name + "=\"" + escape(String.valueOf(value)) + "\"";
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static void main(String[] args) throws Exception {
        DispatchServer server = new DispatchServer(new File("stubs/data.xml"));
        int port = server.start(new File("stubs/server.p12"), "dispatch".toCharArray(), args.length > 0 ? Integer.parseInt(args[0]) : 7443);
        System.out.println("Dispatch server on 127.0.0.1:" + port + ". Console: reply <ticketId> <text>");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null) {
            String[] words = line.trim().split("\\s+", 3);
            if (words.length == 3 && words[0].equals("reply"))
                server.reply(Integer.parseInt(words[1]), words[2]);
        }
        Thread.currentThread().join();
    }
}
