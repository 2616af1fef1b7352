// Stand-in for the SIM data-card service and its billing (plain: nothing is ever charged). It holds
// data cards (by ICCID, with their device's serial and IMEI), the packages on sale and the orders
// created, in memory, and answers:
//   http://carcloud.example/api/getdata?strData=<json>   GetCardInfo, GetGoods
//   http://carcloud.example/api/postdata  (json body)    freeGoodsOrder
//   http://server.example/api/postdata    (json body)    GoodsOrder: an unpaid order and its pay string
//   https://api.service.example/datacard/query?device_id=<serial>  usage alert {ret, notify_usage_limit}
//   https://api.service.example/datacard/device?sn=<serial>        {ret, imei, datacard}
//   http://iov.carbox.example/anon/carbox/select_detail_by_devicename.dev?deviceName=<ICCID>  car-box lookup
//   http://iot.simcard.example|iot.cardservice.example/cardhz/cardDetails?card_no=&imei=  card page (HTML)
// A created order stays unpaid unless a test calls markPaid; a paid order or a free claim puts the
// package on the card.
package com.car.stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class DataCardServer {

    public static final String CARD_HOST = "carcloud.example";
    public static final String ORDER_HOST = "server.example";
    public static final String USAGE_HOST = "api.service.example";
    public static final String BOX_HOST = "iov.carbox.example";
    public static final String[] PAGE_HOSTS = {"iot.simcard.example", "iot.cardservice.example"};

    /** The answer msg of freeGoodsOrder when the card has claimed that free package before. */
    public static final String MSG_CLAIMED = "999";

    /** Period units of a package: goodsValidPeriodUnit. */
    public static final int UNIT_DAY = 1;
    public static final int UNIT_MONTH = 2;
    public static final int UNIT_YEAR = 3;

    /** A data card. status 0 not activated, 1 in use; endUseTime in ms (0: no package yet). */
    public static final class Card {
        public final String iccid;
        public final String imei;
        public final String sn;
        public volatile int status;
        public volatile long endUseTime;
        public volatile String currentGoods = "";
        /** Data of the current package and used of it, in MB. */
        public volatile long limitMb;
        public volatile long usedMb;

        Card(String iccid, String imei, String sn) {
            this.iccid = iccid;
            this.imei = imei;
            this.sn = sn;
        }

        /** 0 fine, 1 the data will soon run out (90 % used), 2 it ran out, 3 the package expired. */
        public int usageLimit() {
            if (endUseTime > 0 && endUseTime < System.currentTimeMillis()) {
                return 3;
            }
            if (limitMb > 0 && usedMb >= limitMb) {
                return 2;
            }
            if (limitMb > 0 && usedMb * 10 >= limitMb * 9) {
                return 1;
            }
            return 0;
        }
    }

    /** A package on sale. goodsBagType 1 is free. */
    public static final class Goods {
        public final String id;
        public final String name;
        public final double price;
        public final int bagType;
        public final int period;
        public final int periodUnit;
        public final long dataMb;
        public volatile boolean deleted;

        public Goods(String id, String name, double price, int bagType, int period, int periodUnit, long dataMb) {
            this.id = id;
            this.name = name;
            this.price = price;
            this.bagType = bagType;
            this.period = period;
            this.periodUnit = periodUnit;
            this.dataMb = dataMb;
        }
    }

    /** An order: created unpaid by GoodsOrder (or paid at once for a free claim). */
    public static final class Order {
        public final String orderId;
        public final String iccid;
        public final String goodsId;
        public final String trader;
        public final String paymentWay;
        public final String subject;
        public final double totalAmount;
        public final String payString;
        public volatile boolean paid;

        Order(String orderId, String iccid, String goodsId, String trader, String paymentWay, String subject,
              double totalAmount, String payString) {
            this.orderId = orderId;
            this.iccid = iccid;
            this.goodsId = goodsId;
            this.trader = trader;
            this.paymentWay = paymentWay;
            this.subject = subject;
            this.totalAmount = totalAmount;
            this.payString = payString;
        }
    }

    private final Map<String, Card> cards = new LinkedHashMap<>();
    private final Map<String, Goods> goods = new LinkedHashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Set<String> claims = new LinkedHashSet<>();
    private final Map<String, String[]> boxes = new HashMap<>();
    private int nextOrder = 1;

    public DataCardServer() {
        reset();
    }

    void register(StubServers servers) {
        HttpStub http = servers.http();
        http.handle(CARD_HOST, "/api/getdata", this::getData);
        http.handle(CARD_HOST, "/api/postdata", this::postData);
        http.handle(ORDER_HOST, "/api/postdata", this::postData);
        http.handle(BOX_HOST, "/anon/carbox/", this::box);
        for (String host : PAGE_HOSTS) {
            http.handle(host, "/cardhz/cardDetails", this::cardPage);
        }
        servers.http(StubServers.HTTPS_PORT).handle(USAGE_HOST, "/datacard/", this::datacard);
    }

    // =============================== public API for tests ===============================

    /** No cards, orders or claims; the three packages on sale: a free one, a monthly one and a 3-year one. */
    public synchronized void reset() {
        cards.clear();
        goods.clear();
        orders.clear();
        claims.clear();
        boxes.clear();
        nextOrder = 1;
        addGoods(new Goods("g1", "Free trial 1 GB", 0, 1, 1, UNIT_MONTH, 1024));
        addGoods(new Goods("g2", "Monthly 5 GB", 30.0, 2, 1, UNIT_MONTH, 5 * 1024));
        addGoods(new Goods("g3", "Three years 100 GB", 199.0, 3, 3, UNIT_YEAR, 100 * 1024));
    }

    public synchronized Card addCard(String iccid, String imei, String sn) {
        Card c = new Card(iccid, imei, sn);
        cards.put(iccid, c);
        return c;
    }

    public synchronized Card card(String iccid) {
        return cards.get(iccid);
    }

    public synchronized void addGoods(Goods g) {
        goods.put(g.id, g);
    }

    /** A car box registered under deviceName (the lookup answers its IMEI and ICCID). */
    public synchronized void addBox(String deviceName, String boxImei, String boxIccid) {
        boxes.put(deviceName, new String[] {boxImei, boxIccid});
    }

    /** Every order created, oldest first. */
    public synchronized List<Order> orders() {
        return new ArrayList<>(orders.values());
    }

    /** The order is paid (as the payment provider would report it): its package goes on the card. */
    public synchronized boolean markPaid(String orderId) {
        Order o = orders.get(orderId);
        if (o == null || o.paid) {
            return false;
        }
        o.paid = true;
        apply(cards.get(o.iccid), goods.get(o.goodsId));
        return true;
    }

    // =============================== HTTP ===============================

    private void getData(HttpExchange ex) throws IOException {
        JSONObject reply;
        try {
            String strData = query(ex).get("strData");
            JSONObject req = new JSONObject(strData == null ? "{}" : strData);
            String type = req.optString("DetailApiType");
            if ("GetCardInfo".equals(type)) {
                reply = cardInfo(req.optString("Condition"));
            } else if ("GetGoods".equals(type)) {
                reply = goodsPage(req);
            } else {
                reply = answer(false, "unknown DetailApiType " + type, "");
            }
        } catch (JSONException e) {
            reply = answer(false, "bad strData", "");
        }
        HttpStub.sendJson(ex, reply.toString());
    }

    private void postData(HttpExchange ex) throws IOException {
        JSONObject reply;
        if (!"POST".equals(ex.getRequestMethod())) {
            HttpStub.send(ex, 405, "text/plain", new byte[0]);
            return;
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        try {
            JSONObject req = new JSONObject(new String(HttpStub.readBody(ex), StandardCharsets.UTF_8));
            String type = req.optString("DetailApiType");
            JSONObject data = req.optJSONObject("Data");
            if (data == null) {
                reply = answer(false, "no Data", "");
            } else if ("freeGoodsOrder".equals(type)) {
                reply = freeOrder(data);
            } else if ("GoodsOrder".equals(type) && host != null && host.startsWith(ORDER_HOST)) {
                reply = goodsOrder(data);
            } else {
                reply = answer(false, "unknown DetailApiType " + type, "");
            }
        } catch (JSONException e) {
            reply = answer(false, "bad request body", "");
        }
        HttpStub.sendJson(ex, reply.toString());
    }

    private synchronized JSONObject cardInfo(String iccid) throws JSONException {
        Card c = cards.get(iccid);
        if (c == null) {
            return answer(false, "no such card", "");
        }
        JSONObject info = new JSONObject();
        info.put("endUseTime", c.endUseTime);
        info.put("currentGoods", c.currentGoods);
        info.put("status", c.status);
        return answer(true, "", info.toString());
    }

    private synchronized JSONObject goodsPage(JSONObject req) throws JSONException {
        JSONObject cond = req.optJSONObject("Condition");
        Card c = cond == null ? null : cards.get(cond.optString("imei"));
        JSONArray rows = new JSONArray();
        int total = 0;
        if (c != null) {
            Set<String> types = new LinkedHashSet<>();
            for (String t : cond.optString("goodsBagTypeStr", "1,2,3").split(",")) {
                types.add(t.trim());
            }
            int pageIndex = Math.max(1, req.optInt("pageIndex", 1));
            int pageSize = Math.max(1, req.optInt("pageSize", 10));
            int skip = (pageIndex - 1) * pageSize;
            for (Goods g : goods.values()) {
                if (g.deleted || !types.contains(String.valueOf(g.bagType))) {
                    continue;
                }
                if (total++ < skip || rows.length() >= pageSize) {
                    continue;
                }
                JSONObject row = new JSONObject();
                row.put("id", g.id);
                row.put("goodsName", g.name);
                row.put("goodsPrice", g.price);
                row.put("goodsBagType", g.bagType);
                row.put("goodsValidPeriod", g.period);
                row.put("goodsValidPeriodUnit", g.periodUnit);
                rows.put(row);
            }
        }
        JSONObject reply = answer(c != null, c != null ? "" : "no such card", rows.toString());
        reply.put("total", total);
        return reply;
    }

    private synchronized JSONObject freeOrder(JSONObject data) throws JSONException {
        Card c = cards.get(data.optString("cardIccid"));
        Goods g = goods.get(data.optString("goodsId"));
        if (c == null || g == null || g.deleted) {
            return answer(false, c == null ? "no such card" : "no such package", "");
        }
        if (g.bagType != 1) {
            return answer(false, "not a free package", "");
        }
        if (!claims.add(c.iccid + "|" + g.id)) {
            return answer(false, MSG_CLAIMED, "");
        }
        Order o = newOrder(c, g, data.optString("orderTrader"), "free", g.name, 0, "");
        o.paid = true;
        apply(c, g);
        return answer(true, "", "");
    }

    private synchronized JSONObject goodsOrder(JSONObject data) throws JSONException {
        Card c = cards.get(data.optString("cardIccid"));
        Goods g = goods.get(data.optString("goodsId"));
        String way = data.optString("orderPaymentWay");
        if (c == null || g == null || g.deleted) {
            return answer(false, c == null ? "no such card" : "no such package", "");
        }
        if (!"zfb".equals(way) && !"wx".equals(way)) {
            return answer(false, "unknown payment way " + way, "");
        }
        int count = Math.max(1, data.optInt("orderCount", 1));
        String subject = data.optString("orderSubject");
        if (subject.isEmpty()) {
            subject = g.name;
        }
        String orderId = String.format(Locale.US, "HZ%08d", nextOrder);
        double amount = g.price * count;
        String pay = "zfb".equals(way) ? alipayString(orderId, amount, subject) : wechatString(orderId);
        Order o = newOrder(c, g, data.optString("orderTrader"), way, subject, amount, pay);
        JSONObject order = new JSONObject();
        order.put("orderId", o.orderId);
        order.put("orderSubject", o.subject);
        order.put("orderTotalAmount", o.totalAmount);
        return answer(true, pay, order.toString());
    }

    private void datacard(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        String path = ex.getRequestURI().getPath();
        JSONObject reply = new JSONObject();
        try {
            Card c = path.endsWith("/query") ? bySerial(q.get("device_id"))
                    : path.endsWith("/device") ? bySerial(q.get("sn")) : null;
            if (c == null) {
                reply.put("ret", 1);
                reply.put("err", path.endsWith("/query") || path.endsWith("/device") ? "no data card for this device"
                        : "unknown request");
            } else if (path.endsWith("/query")) {
                reply.put("ret", 0);
                reply.put("notify_usage_limit", c.usageLimit());
            } else {
                reply.put("ret", 0);
                reply.put("imei", c.imei);
                reply.put("datacard", c.iccid);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        HttpStub.sendJson(ex, reply.toString());
    }

    private void box(HttpExchange ex) throws IOException {
        String[] box;
        synchronized (this) {
            box = boxes.get(query(ex).get("deviceName"));
        }
        JSONObject reply = new JSONObject();
        try {
            reply.put("code", 0);
            reply.put("msg", "");
            if (box != null) {
                reply.put("data", new JSONObject().put("boxImei", box[0]).put("boxIccid", box[1]));
            } else {
                reply.put("data", JSONObject.NULL);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        HttpStub.sendJson(ex, reply.toString());
    }

    private void cardPage(HttpExchange ex) throws IOException {
        Card c;
        synchronized (this) {
            c = cards.get(query(ex).get("card_no"));
        }
        String body = c == null ? "<html><body><p>No such data card</p></body></html>"
                : "<html><body><h3>Data card " + c.iccid + "</h3><p>Device " + c.sn + ", IMEI " + c.imei
                + "</p><p>Package: " + (c.currentGoods.isEmpty() ? "none" : c.currentGoods) + "</p><p>Used "
                + c.usedMb + " of " + c.limitMb + " MB</p></body></html>";
        HttpStub.send(ex, c == null ? 404 : 200, "text/html; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    // =============================== helpers ===============================

    private synchronized Card bySerial(String sn) {
        for (Card c : cards.values()) {
            if (c.sn.equals(sn)) {
                return c;
            }
        }
        return null;
    }

    private Order newOrder(Card c, Goods g, String trader, String way, String subject, double amount, String pay) {
        Order o = new Order(String.format(Locale.US, "HZ%08d", nextOrder++), c.iccid, g.id, trader, way, subject,
                amount, pay);
        orders.put(o.orderId, o);
        return o;
    }

    /** The package goes on the card: its name, its data from now, and its period added to the validity. */
    private static void apply(Card c, Goods g) {
        if (c == null || g == null) {
            return;
        }
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(Math.max(System.currentTimeMillis(), c.endUseTime));
        end.add(g.periodUnit == UNIT_YEAR ? Calendar.YEAR : g.periodUnit == UNIT_MONTH ? Calendar.MONTH
                : Calendar.DAY_OF_MONTH, g.period);
        c.endUseTime = end.getTimeInMillis();
        c.currentGoods = g.name;
        c.limitMb = g.dataMb;
        c.usedMb = 0;
        c.status = 1;
    }

    private static JSONObject answer(boolean result, String msg, String data) {
        try {
            JSONObject o = new JSONObject();
            o.put("result", result);
            o.put("msg", msg);
            o.put("data", data);
            return o;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An Alipay app-pay order string for the order (signed here with a digest, not a real key). */
    private static String alipayString(String orderId, double amount, String subject) {
        // Unlike the order string of Alipay's real app pay, which puts out_trade_no, total_amount
        // and subject as JSON inside a biz_content parameter and also carries charset, sign_type,
        // timestamp and version, this one sends only these flat parameters next to app_id and
        // method.
        String content = "app_id=stand-in&method=alipay.trade.app.pay&out_trade_no=" + orderId + "&total_amount="
                + String.format(Locale.US, "%.2f", amount) + "&subject=" + enc(subject);
        return content + "&sign=" + digest(content);
    }

    /** The WeChat pay parameters the app reads into a PayReq. */
    private static String wechatString(String orderId) throws JSONException {
        long now = System.currentTimeMillis();
        JSONObject o = new JSONObject();
        o.put("appid", "YOUR_WX_APP_ID");
        o.put("partnerid", "stand-in");
        o.put("prepayid", "wx" + orderId);
        o.put("package", "Sign=WXPay");
        o.put("noncestr", Long.toHexString(now));
        o.put("timestamp", (int) (now / 1000));
        // Unlike WeChat Pay, where the app pay sign is worked out over the sorted pay parameters
        // together with the merchant key, this sign is only the hex SHA-256 of the order id
        // followed by the current time in milliseconds.
        o.put("sign", digest(orderId + now));
        return o.toString();
    }

    private static String digest(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format(Locale.US, "%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }
}
