// Part of the replacement server (see StubServer): bill payment and inquiries, from the bill registry in stubs/data.
//
// check_bill.php reads a bill from its two ids by the national rule: the bill id's last digit checks
// the digits before it, its second-to-last digit is the bill type; the payment id's last two digits
// check it (the first over the payment id, the second over bill id and payment id), the three before
// them are year and period, and the rest is the amount in thousands. The inquiries answer from
// stubs/data/bills.json (bills by bill id, participation code or building id; phones by number at
// their operator's endpoint), with payment ids made by the same rule.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import stubserver.StubServer.Reply;

final class BillRoutes {

    private static final String RES = "/1soot/payment/res/";
    /** Registry fields that are not bill parameters. */
    private static final String[] OWN = {"kind", "period", "pcode", "building", "confirm"};

    private BillRoutes() {
    }

    /** The national check digit of a digit string: weights 2..7 from the right, modulo 11. */
    static int check(String digits) {
        int sum = 0;
        for (int i = digits.length() - 1, weight = 2; i >= 0; i--, weight = weight == 7 ? 2 : weight + 1) {
            sum += (digits.charAt(i) - '0') * weight;
        }
        int rest = sum % 11;
        return rest < 2 ? 0 : 11 - rest;
    }

    /** The id without leading zeros (barcodes pad both ids to 13 digits), or null if not all digits. */
    private static String number(String id) {
        return id.matches("[0-9]+") ? id.replaceFirst("^0+", "") : null;
    }

    private static boolean validBill(String billId) {
        int n = billId == null ? 0 : billId.length();
        return n >= 6 && n <= 13 && billId.charAt(n - 1) - '0' == check(billId.substring(0, n - 1));
    }

    private static boolean validPayment(String billId, String paymentId) {
        int n = paymentId == null ? 0 : paymentId.length();
        return n >= 5 && n <= 13 && paymentId.charAt(n - 2) - '0' == check(paymentId.substring(0, n - 2))
                && paymentId.charAt(n - 1) - '0' == check(billId + paymentId.substring(0, n - 1));
    }

    /** The payment id of an amount (in rials) for a bill, year digit and period. */
    static String paymentId(String billId, long amount, int year, int period) {
        String id = amount / 1000 + "" + year + String.format(Locale.ROOT, "%02d", period);
        id += check(id);
        return id + check(billId + id);
    }

    private static Reply status(String code, String description, JSONObject parameters) throws JSONException {
        JSONObject reply = new JSONObject().put("Status", new JSONObject().put("Code", code).put("Description", description));
        return Reply.json(parameters == null ? reply : reply.put("Parameters", parameters));
    }

    private static Reply notFound() throws JSONException {
        return status("GD2001", "No bill was found.", null);
    }

    private static JSONObject find(JSONArray list, String kind, String key, String value) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            JSONObject entry = list.getJSONObject(i);
            if (kind.equals(entry.optString("kind")) && value.equals(entry.optString(key))) {
                return entry;
            }
        }
        return null;
    }

    static void register(StubServer server) {
        Store store = server.store;
        JSONObject registry;
        try {
            registry = new JSONObject(StubServer.data("bills.json"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        int year = registry.optInt("year");
        JSONArray bills = registry.optJSONArray("bills");
        JSONArray phones = registry.optJSONArray("phones");

        // A registered bill: its parameters with the payment id, or the code asking for details first.
        Answer answer = bill -> {
            if (bill == null) {
                return notFound();
            }
            String billId = bill.getString("BillID");
            if (bill.has("confirm") && !store.confirmedBills.contains(billId)) {
                return status(bill.getJSONObject("confirm").getString("code"), "The water company needs more details of this bill.", null);
            }
            JSONObject parameters = new JSONObject();
            for (Iterator<String> keys = bill.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!Arrays.asList(OWN).contains(key)) {
                    parameters.put(key, bill.get(key));
                }
            }
            parameters.put("PaymentID", paymentId(billId, bill.getLong("Amount"), year, bill.getInt("period")));
            return status("G00000", "The bill was found.", parameters);
        };

        // A bill of this kind and type digit, asked for by its bill id.
        ByBillId byBillId = (kind, type, id) -> {
            if (id.isEmpty() || id.equals("0")) {
                return Reply.text("ERROR");
            }
            String billId = number(id);
            if (!validBill(billId)) {
                return Reply.text("Error,The bill ID is not valid.");
            }
            if (billId.charAt(billId.length() - 2) != type) {
                return Reply.text("Error,This bill ID belongs to another kind of bill.");
            }
            return answer.of(find(bills, kind, "BillID", billId));
        };

        server.route(RES + "electricity_bill.php", r -> byBillId.of("el", '2', r.json().optString("billid")));
        server.route(RES + "water_bill_parser.php", r -> byBillId.of("wa", '1', r.json().optString("billid")));
        server.route(RES + "gas_bill.php", r -> {
            String pcode = r.json().optString("pcode");
            return pcode.isEmpty() ? byBillId.of("ga", '3', r.json().optString("billid"))
                    : answer.of(find(bills, "ga", "pcode", pcode));
        });

        String[] wastePaths = {"renovation_bill.php", "renovation_waste_bill.php", "business_bill.php", "business_waste_bill.php"};
        for (int i = 0; i < wastePaths.length; i++) {
            String kind = "wu" + (i + 1);
            server.route(RES + wastePaths[i], r -> {
                String building = r.json().optString("buildingid");
                return building.isEmpty() ? Reply.text("ERROR") : answer.of(find(bills, kind, "building", building));
            });
        }

        String[][] phonePaths = {{"fixedline_bill.php", "fixed"}, {"mtn_bill.php", "mtn"}, {"mcibill.php", "mci"}, {"rtl_bill.php", "rtl"}};
        for (String[] path : phonePaths) {
            server.route(RES + path[0], r -> {
                String number = r.json().optString("number");
                if (number.isEmpty()) {
                    return Reply.text("ERROR");
                }
                if (number.length() != 11) {
                    return Reply.text("Error13");
                }
                JSONObject phone = find(phones, path[1], "number", number);
                if (phone == null) {
                    return notFound();
                }
                String billId = phone.getString("BillID");
                JSONObject parameters = new JSONObject();
                for (String term : new String[]{"final", "mid"}) {
                    JSONObject t = phone.optJSONObject(term);
                    if (t != null) {
                        parameters.put(term.equals("final") ? "FinalTerm" : "MidTerm", new JSONObject()
                                .put("Amount", t.getLong("Amount")).put("BillID", billId)
                                .put("PaymentID", paymentId(billId, t.getLong("Amount"), year, t.getInt("period"))));
                    }
                }
                // A phone with no mid term is answered with the final term's fields flat in Parameters.
                return status("G00000", "The bill was found.", parameters.has("MidTerm") ? parameters : parameters.getJSONObject("FinalTerm"));
            });
        }

        // Water bills that need details: step 1 lists the fields, step 2 checks the values given.
        server.route("/app/payment/res/water_bill.php", r -> {
            JSONObject bill = find(bills, "wa", "BillID", String.valueOf(number(r.json().optString("billid"))));
            if (bill == null || !bill.has("confirm") || store.confirmedBills.contains(bill.getString("BillID"))) {
                return status("GD2002", "No details are needed for this bill.", null);
            }
            JSONArray fields = new JSONArray();
            JSONArray wanted = bill.getJSONObject("confirm").getJSONArray("fields");
            for (int i = 0; i < wanted.length(); i++) {
                fields.put(new JSONObject().put("Name", wanted.getJSONObject(i).getString("Name"))
                        .put("ShowName", wanted.getJSONObject(i).getString("ShowName")));
            }
            return status("G00000", "The details are needed.", new JSONObject()
                    .put("Description", "The water company needs these details to find the bill.")
                    .put("WaterBillFields", fields));
        });

        server.route("/app/payment/res/water_bill_set.php", r -> {
            JSONObject in = r.json();
            JSONObject bill = find(bills, "wa", "BillID", String.valueOf(number(in.optString("billid"))));
            if (bill == null || !bill.has("confirm")) {
                return status("GD2002", "No details are needed for this bill.", null);
            }
            JSONObject given = new JSONObject(in.optString("extra", "{}"));
            JSONArray wanted = bill.getJSONObject("confirm").getJSONArray("fields");
            for (int i = 0; i < wanted.length(); i++) {
                JSONObject field = wanted.getJSONObject(i);
                if (!field.getString("value").equals(given.optString(field.getString("Name")).trim())) {
                    return status("GD2066", "The details do not match this bill.", null);
                }
            }
            store.confirmedBills.add(bill.getString("BillID"));
            return status("G00000", "The details were accepted. Inquire the bill again to see it.", null);
        });

        server.route(RES + "check_bill.php", r -> {
            JSONObject in = r.json();
            if (in.optString("billid").isEmpty() || in.optString("paymentid").isEmpty()) {
                return Reply.text("ERROR");
            }
            String billId = number(in.getString("billid"));
            if (!validBill(billId) || "12345689".indexOf(billId.charAt(billId.length() - 2)) < 0) {
                return Reply.text("Error,The bill ID is not valid.");
            }
            String paymentId = number(in.getString("paymentid"));
            if (!validPayment(billId, paymentId)) {
                return Reply.text("Error,The payment ID is not valid.");
            }
            long amount = Long.parseLong("0" + paymentId.substring(0, paymentId.length() - 5)) * 1000;
            if (amount == 0) {
                return Reply.text("Error12");
            }
            String refid = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            store.billPayments.put(refid, new JSONObject().put("billid", billId).put("paymentid", paymentId)
                    .put("amount", amount).put("cellphone", in.optString("cellphone")).put("email", in.optString("email")));
            return Reply.text("1000," + billId.charAt(billId.length() - 2) + "," + amount + ",Success," + refid);
        });
    }

    private interface Answer {
        Reply of(JSONObject bill) throws JSONException;
    }

    private interface ByBillId {
        Reply of(String kind, char type, String id) throws JSONException;
    }
}
