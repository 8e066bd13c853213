// Part of the replacement server (see StubServer): top-ups, internet packs, orbital credit, receipts, bookmarks and support chat.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import stubserver.StubServer.Reply;

final class TopupRoutes {

    /** Top-up types that may be paid with orbital credit; the others are paid at the bank only. */
    static final List<String> ORBITAL_TOPUPS = Arrays.asList("MTN", "RTL");
    static final List<String> BANK_TOPUPS = Arrays.asList("MTN#", "MTN!", "WiMax", "RTL!", "MCI");
    /** The provider's results (Store.providerResult) for which a purchase is recorded (and one paid with orbital charged). */
    static final List<String> CHARGED_RESULTS = Arrays.asList("90", "100", "1000");
    /** The smallest direct top-up, in toman. */
    static final long MIN_TOPUP = 1000;
    /** Toman paid at the bank for each orbital point that receipts.php credits. */
    static final long TOMAN_PER_POINT = 1000;
    /** The provider's catalogue (its initializeData reply). */
    static final String CATALOGUE = "initializeData.json";

    private TopupRoutes() {
    }

    /** The orbital price of a bank price: 0.5% less, rounded, as Get_Topup_Status offers it. */
    static long orbitalPrice(long price) {
        return Math.round(price - ((double) price / 1000) * 5);
    }

    /** The text as a positive whole number, or -1. */
    static long positive(String text) {
        try {
            long value = Long.parseLong(text.trim());
            return value > 0 ? value : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    static boolean mobile(String account) {
        return account != null && account.matches("09[0-9]{9}");
    }

    /** "302" for an unknown user, "301" for a wrong password, null when both are right. */
    static String refusal(Store store, String name, String password) {
        Store.User user = store.user(name);
        if (user == null) {
            return "302";
        }
        return user.password.equals(password) ? null : "301";
    }

    /** The catalogue's package with this id, or null. */
    static JSONObject pack(String id) throws Exception {
        JSONObject operators = new JSONObject(StubServer.data(CATALOGUE))
                .getJSONObject("products").getJSONObject("internetPackage");
        for (Iterator<String> o = operators.keys(); o.hasNext(); ) {
            JSONObject periods = operators.getJSONObject(o.next());
            for (Iterator<String> p = periods.keys(); p.hasNext(); ) {
                JSONArray list = periods.getJSONArray(p.next());
                for (int i = 0; i < list.length(); i++) {
                    if (list.getJSONObject(i).getString("id").equals(id)) {
                        return list.getJSONObject(i);
                    }
                }
            }
        }
        return null;
    }

    /** Irancell packs, TD-LTE aside, may be paid with orbital credit; the others at the bank only. */
    static boolean orbitalPack(String id) {
        return id.startsWith("IN-MTN") && !id.startsWith("IN-MTN-TDLTE");
    }

    static Store.Tran tran(Store store, String user, String reqid) {
        for (Store.Tran tran : store.transactions) {
            if (tran.user.equals(user) && tran.reqid.equals(reqid)) {
                return tran;
            }
        }
        return null;
    }

    /** A field of get_tran.php's records or of support's chat answers: no "," or "/" inside. */
    static String field(Object value) {
        return String.valueOf(value).replace(',', ' ').replace('/', ' ');
    }

    static String payToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** A new transaction id for the top-up and internet pack replies. */
    static String tranId(Store store) {
        return String.valueOf(700000 + store.transactions.size() + 1);
    }

    static void register(StubServer server) {
        Store store = server.store;

        server.route("/services/v3/EasyCharge/initializeData", r -> Reply.json(new JSONObject(StubServer.data(CATALOGUE))));

        // Can this top-up be paid, and how? A pay token for the bank; for MTN and RTL also the
        // account check, the operator's availability and whether orbital credit may pay.
        server.route("/payment/res/topup_operator_status.php", r -> {
            JSONObject in = r.json();
            String type = in.optString("type");
            long amount = positive(in.optString("amount"));
            boolean orbital = ORBITAL_TOPUPS.contains(type);
            String code = !orbital && !BANK_TOPUPS.contains(type) ? "11"
                    : !mobile(in.optString("account")) ? "13"
                    : amount < MIN_TOPUP ? "12" : "1000";
            String head = code.equals("1000") ? "Success," + payToken()
                    : "Failed," + (code.equals("11") ? "Unknown service" : code.equals("13") ? "Invalid phone number"
                    : "The smallest top-up is " + MIN_TOPUP + " toman");
            if (!orbital) {
                return Reply.text(head);
            }
            boolean registered = store.user(in.optString("username")) != null;
            return Reply.text(head + "," + code + ",1," + (registered ? "1" : "0"));
        });

        // The same for an internet pack of the catalogue, at its catalogue price.
        server.route("/payment/res/internet_recharge_status.php", r -> {
            JSONObject in = r.json();
            String type = in.optString("type");
            JSONObject pack = pack(type);
            String refused = pack == null ? "Unknown package"
                    : !pack.getString("price").equals(in.optString("amount")) ? "Wrong price"
                    : !mobile(in.optString("account")) ? "Invalid phone number" : null;
            String head = refused == null ? "Success," + payToken() : "Failed," + refused;
            if (!orbitalPack(type)) {
                return Reply.text(head);
            }
            boolean registered = store.user(in.optString("username")) != null;
            return Reply.text(head + "," + (refused == null && registered ? "1" : "0"));
        });

        // Is the balance enough for this amount?
        server.route("/1soot/app/pbo.php", r -> {
            JSONObject in = r.json();
            String refused = refusal(store, in.optString("fullname"), in.optString("password"));
            if (refused != null) {
                return Reply.text(refused);
            }
            long amount = positive(in.optString("amount"));
            return Reply.text(amount > 0 && store.user(in.optString("fullname")).orbital >= amount ? "300,500" : "300,501");
        });

        // A top-up paid with orbital (charged at the orbital price) or, for pay_type "bank", already
        // paid at the bank (any top-up type or internet pack the status routes offer for the bank;
        // nothing charged, recorded at the bank price). Recorded with the provider's result
        // (Store.providerResult) when that is one of CHARGED_RESULTS; any other result is replied
        // alone, charging and recording nothing.
        server.route("/1soot/payment/res/topup.php", r -> {
            JSONObject in = r.json();
            String refused = refusal(store, in.optString("username"), in.optString("password"));
            if (refused != null) {
                return Reply.text(refused);
            }
            Store.User user = store.user(in.optString("username"));
            String type = in.optString("type");
            boolean bank = in.optString("pay_type").equals("bank");
            long price = positive(in.optString("actual_amount"));
            String code = !ORBITAL_TOPUPS.contains(type) && !(bank && (BANK_TOPUPS.contains(type) || pack(type) != null)) ? "11"
                    : !mobile(in.optString("account")) ? "13"
                    : price < MIN_TOPUP ? "12"
                    : tran(store, user.fullname, in.optString("reqid")) != null ? "16" : null;
            if (code != null) {
                return Reply.text(code + ",0," + code + "," + code + ",0");
            }
            if (!CHARGED_RESULTS.contains(store.providerResult)) {
                return Reply.text(store.providerResult);
            }
            long cost = bank ? price : orbitalPrice(price);
            if (!bank) {
                if (user.orbital < cost) {
                    return Reply.text("501");
                }
                user.orbital -= cost;
            }
            String id = tranId(store);
            store.record(user.fullname, in.optString("account"), in.optString("reqid"), type,
                    in.optString("type_fa"), cost, String.valueOf(price), bank ? "bank" : "orbital", store.providerResult);
            return Reply.text("1000,0,1000," + store.providerResult + "," + id);
        });

        // The same for an internet pack of the catalogue.
        server.route("/1soot/payment/res/internet_recharge.php", r -> {
            JSONObject in = r.json();
            String refused = refusal(store, in.optString("username"), in.optString("password"));
            if (refused != null) {
                return Reply.text(refused);
            }
            Store.User user = store.user(in.optString("username"));
            JSONObject pack = pack(in.optString("PackageId"));
            String code = pack == null || !orbitalPack(pack.getString("id")) ? "11"
                    : !mobile(in.optString("Cellphone")) ? "13"
                    : tran(store, user.fullname, in.optString("reqid")) != null ? "16" : null;
            if (code != null) {
                return Reply.text(code + ",0," + code + "," + code + ",0");
            }
            if (!CHARGED_RESULTS.contains(store.providerResult)) {
                return Reply.text(store.providerResult);
            }
            long price = Long.parseLong(pack.getString("price"));
            long cost = orbitalPrice(price);
            if (user.orbital < cost) {
                return Reply.text("501");
            }
            user.orbital -= cost;
            String id = tranId(store);
            store.record(user.fullname, in.optString("Cellphone"), in.optString("reqid"), pack.getString("id"),
                    pack.getString("name"), cost, String.valueOf(price), "orbital", store.providerResult);
            return Reply.text("1000,0,1000," + store.providerResult + "," + id);
        });

        // After a bank payment: credits the recipient once per payment (the gateway's refid).
        server.route("/1soot/app/direct_orbital_recharge.php", r -> {
            JSONObject in = r.json();
            Store.User payer = store.user(in.optString("fullname1"));
            Store.User recipient = store.user(in.optString("fullname2"));
            long amount = positive(in.optString("amount"));
            String refid = in.optString("refid");
            if (recipient == null) {
                return Reply.text("702");
            }
            if (payer == null || amount < 0 || refid.isEmpty() || tran(store, payer.fullname, refid) != null) {
                return Reply.text("701");
            }
            recipient.orbital += amount;
            store.record(payer.fullname, recipient.fullname, refid, "DOR", "Orbital recharge", amount,
                    String.valueOf(amount), "bank", "90");
            return Reply.text("700");
        });

        server.route("/1soot/app/transfer_orbital.php", r -> {
            JSONObject in = r.json();
            Store.User sender = store.user(in.optString("fullname1"));
            Store.User recipient = store.user(in.optString("fullname2"));
            long amount = positive(in.optString("amount"));
            if (sender == null) {
                return Reply.text("601");
            }
            if (recipient == null || recipient == sender) {
                return Reply.text("603");
            }
            if (amount < 0) {
                return Reply.text("604");
            }
            if (sender.orbital < amount) {
                return Reply.text("602");
            }
            sender.orbital -= amount;
            recipient.orbital += amount;
            store.record(sender.fullname, recipient.fullname, in.optString("reqid"), "TO", "Orbital transfer",
                    amount, String.valueOf(amount), "orbital", "90");
            return Reply.text("600");
        });

        // The user's transactions, newest first (only bookmarked ones for favorite "1").
        server.route("/app/get_tran.php", r -> {
            JSONObject in = r.json();
            Store.User user = store.user(in.optString("fullname", null));
            if (user == null) {
                return Reply.text("703");
            }
            StringBuilder out = new StringBuilder();
            for (int i = store.transactions.size() - 1; i >= 0; i--) {
                Store.Tran t = store.transactions.get(i);
                if (t.user.equals(user.fullname) && (!in.optString("favorite").equals("1") || t.favorite.equals("1"))) {
                    for (Object value : new Object[]{t.title, t.reqid, t.type, t.description, t.price, t.amount, t.kind, t.status, t.date}) {
                        out.append(field(value)).append(',');
                    }
                    out.append(t.favorite).append('/');
                }
            }
            return Reply.text(out.length() == 0 ? "702" : out.toString());
        });

        server.route("/app/add_favorite.php", r -> {
            JSONObject in = r.json();
            String favorite = in.optString("favorite");
            Store.Tran t = tran(store, in.optString("fullname"), in.optString("reqid"));
            if (t == null || !(favorite.equals("0") || favorite.equals("1"))) {
                return Reply.text("ERROR");
            }
            t.favorite = favorite;
            return Reply.text("success");
        });

        // Support chat: the user's lines are kept as sent, as "@<fullname><text>", support's as they are.
        // A "CHECK REQID:<reqid>" message asks about a transaction; support answers from the record.
        server.route("/1soot/app/new_chat.php", r -> {
            JSONObject in = r.json();
            Store.User user = store.user(in.optString("fullname"));
            String message = in.optString("message");
            if (user == null || message.trim().isEmpty()) {
                return Reply.text("1401");
            }
            List<String> chat = store.chats.computeIfAbsent(user.fullname, k -> new ArrayList<>());
            if (message.startsWith("CHECK REQID:")) {
                String line = "@" + user.fullname + message.substring("CHECK REQID:".length()).trim();
                if (!chat.contains(line)) {
                    String reqid = message.substring("CHECK REQID:".length()).split("\n")[0].trim();
                    Store.Tran t = tran(store, user.fullname, reqid);
                    chat.add(line);
                    chat.add(t == null ? "Support: no transaction " + field(reqid) + " was found; we will look into it."
                            : "Support: transaction " + field(reqid) + " (" + field(t.description) + ") is " + (t.status.equals("90") ? "completed" : field(t.status)) + ".");
                }
            } else if (!message.equals("REFRESH")) {
                chat.add("@" + user.fullname + message);
            }
            return Reply.text(chat.isEmpty() ? "1402" : "1400," + String.join(",", chat));
        });

        // The bank's return, as SaveTran reports it: records the transaction once and credits the
        // registered payer one orbital point per TOMAN_PER_POINT toman of a successful payment.
        server.route("/1soot/payment/res/receipts.php", r -> {
            JSONObject in = r.json();
            String name = in.optString("username", "guest");
            String reqid = in.optString("reqid");
            long amount = positive(in.optString("amount"));
            if (reqid.isEmpty() || amount < 0) {
                return Reply.text("ERROR");
            }
            if (tran(store, name, reqid) != null) {
                return Reply.text("0");
            }
            boolean paid = !in.optString("tranid", "0").equals("0");
            store.record(name, in.optString("account"), reqid, in.optString("type"), in.optString("type_fa"),
                    amount, in.optString("actual_amount"), "bank", in.optString("state"));
            Store.User user = store.user(name);
            long points = paid && user != null ? amount / TOMAN_PER_POINT : 0;
            if (user != null) {
                user.orbital += points;
            }
            return Reply.text(String.valueOf(points));
        });
    }
}
