// Part of the replacement server (see StubServer): the state shared by its routes, kept in
// memory and seeded from the data files in stubs/data.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class Store {

    public static final class User {
        public String fullname;
        public String password;
        public String phone;
        public String email;
        public int question;
        public String answer;
        public long orbital;
    }

    /** One transaction, as get_tran.php lists it. */
    public static final class Tran {
        public String title;
        public String reqid;
        public String type;
        public String description;
        public long price;
        public String amount;
        public String kind;
        public String status;
        public String date;
        public String favorite = "0";
        public String user;
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final List<Tran> transactions = new ArrayList<>();
    /** Support chat messages per user, in order. */
    public final Map<String, List<String>> chats = new HashMap<>();
    /** Each package's releases, as latest_release_note.php reads them (stubs/data/releases.json). */
    public JSONObject releases;
    /** Users who have solved the daily puzzle (ProductRoutes). */
    public final Set<String> puzzleSolvers = new HashSet<>();
    /** How many PINs of each prize (by pro_id) have been sold (ProductRoutes). */
    public final Map<String, Integer> prizesSold = new HashMap<>();
    /** While set, buy_product.php answers a plain error text, as when the provider is out of reach (ProductRoutes). */
    public boolean providerDown;
    /**
     * The provider's result code for a top-up or internet pack paid with orbital or at the bank (TopupRoutes):
     * "90" (done) after a reset; tests may set "100" (done) or "1000" (accepted), or another code.
     */
    public String providerResult;

    public User user(String fullname) {
        return fullname == null ? null : users.get(fullname);
    }

    /** The user with this name and password, or null. */
    public User signedIn(String fullname, String password) {
        User user = user(fullname);
        return user != null && user.password.equals(password) ? user : null;
    }

    /** Records a transaction of a user and returns it. */
    public Tran record(String user, String title, String reqid, String type, String description,
                       long price, String amount, String kind, String status) {
        Tran tran = new Tran();
        tran.user = user;
        tran.title = title;
        tran.reqid = reqid;
        tran.type = type;
        tran.description = description;
        tran.price = price;
        tran.amount = amount;
        tran.kind = kind;
        tran.status = status;
        tran.date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        transactions.add(tran);
        return tran;
    }

    synchronized void reset() {
        users.clear();
        transactions.clear();
        chats.clear();
        billPayments.clear();
        confirmedBills.clear();
        puzzleSolvers.clear();
        prizesSold.clear();
        providerDown = false;
        providerResult = "90";
        try {
            releases = new JSONObject(StubServer.data("releases.json"));
            JSONArray seed = new JSONArray(StubServer.data("users.json"));
            for (int i = 0; i < seed.length(); i++) {
                JSONObject o = seed.getJSONObject(i);
                User user = new User();
                user.fullname = o.getString("fullname");
                user.password = o.getString("password");
                user.phone = o.getString("phone_number");
                user.email = o.getString("email_address");
                user.question = o.getInt("security_question");
                user.answer = o.getString("security_answer");
                user.orbital = o.getLong("orbital");
                users.put(user.fullname, user);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Bill payments check_bill.php has accepted, by refid: bill id, payment id, amount, phone, email. */
    public final Map<String, JSONObject> billPayments = new LinkedHashMap<>();
    /** Water bills whose extra details (water_bill_set.php) were accepted. */
    public final Set<String> confirmedBills = new HashSet<>();
}
