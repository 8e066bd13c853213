// Part of the replacement server (see StubServer): gift cards, antivirus keys, charge codes, the daily puzzle and prizes.
// The catalogue is the provider's (stubs/data/initializeData.json), the shop's settings come from
// stubs/data/products.json, the puzzle and the prizes (with their PINs) from stubs/data/gifts.json.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.StubServer.Reply;

final class ProductRoutes {

    private ProductRoutes() {
    }

    /** The provider's catalogue (TopupRoutes serves it as initializeData): {"giftCard": {...}, ...}. */
    static JSONObject catalogue() {
        return data(TopupRoutes.CATALOGUE).optJSONObject("products");
    }

    private static JSONObject data(String name) {
        try {
            return new JSONObject(StubServer.data(name));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static void register(StubServer server) {
        Store store = server.store;
        JSONObject shop = data("products.json").optJSONObject("store");
        JSONObject gifts = data("gifts.json");
        JSONObject puzzle = gifts.optJSONObject("puzzle");
        JSONArray prizes = gifts.optJSONArray("prizes");

        // The store hands out its provider parameters and the catalogue; the purchase itself is
        // the form BuyProductWeb posts to the provider's postUrl. A bad cellphone or email, or
        // store.providerDown, gets the plain text "ERROR".
        server.route("/app/payment/res/buy_product.php", r -> {
            JSONObject in = r.json();
            String cellphone = in.optString("cellphone");
            if (!cellphone.matches("09[0-9]{9}") || in.optString("email").isEmpty() || store.providerDown) {
                return Reply.text("ERROR");
            }
            return Reply.text(String.join("/,", shop.getString("webserviceId"), cellphone,
                    in.getString("email"), shop.getString("redirectUrl"), shop.getString("postUrl"),
                    new JSONObject().put("products", catalogue()).toString()));
        });

        server.route("/1soot/app/puzzle.php", r -> {
            JSONObject in = r.json();
            Store.User user = store.signedIn(in.optString("fullname", null), in.optString("password"));
            if (puzzle == null || user != null && store.puzzleSolvers.contains(user.fullname)) {
                return Reply.text("No rows");
            }
            return Reply.json(new JSONObject().put("image", puzzle.getString("image"))
                    .put("prize", String.valueOf(puzzle.getLong("prize")))
                    .put("question", puzzle.getString("question")));
        });

        server.route("/1soot/app/puzzle_answer.php", r -> {
            JSONObject in = r.json();
            Store.User user = store.signedIn(in.optString("fullname", null), in.optString("password"));
            if (user == null) {
                return Reply.text("301");
            }
            if (puzzle == null || store.puzzleSolvers.contains(user.fullname)) {
                return Reply.text("No rows");
            }
            if (!puzzle.getString("answer").equalsIgnoreCase(in.optString("answer").trim())) {
                return Reply.text("1301");
            }
            store.puzzleSolvers.add(user.fullname);
            user.orbital += puzzle.getLong("prize");
            return Reply.text("1300");
        });

        // Prizes still in stock, named in the asked language (fa when it is not known).
        server.route("/payment/res/get_self_products.php", r -> {
            String lan = r.json().optString("lan");
            JSONArray out = new JSONArray();
            for (int i = 0; i < prizes.length(); i++) {
                JSONObject prize = prizes.getJSONObject(i);
                if (left(store, prize) > 0) {
                    JSONObject names = prize.getJSONObject("name");
                    out.put(new JSONObject().put("name", names.optString(lan, names.getString("fa")))
                            .put("price", String.valueOf(prize.getLong("price")))
                            .put("pro_id", prize.getString("pro_id")));
                }
            }
            return out.length() == 0 ? Reply.text("1401") : Reply.json(out);
        });

        // Takes the prize's own price (not the posted amount) from the user's orbital and hands
        // out its next PIN.
        server.route("/1soot/payment/res/buy_self_products.php", r -> {
            JSONObject in = r.json();
            Store.User user = store.user(in.optString("username", null));
            if (user == null) {
                return Reply.text("302");
            }
            if (!user.password.equals(in.optString("password"))) {
                return Reply.text("301");
            }
            JSONObject prize = null;
            for (int i = 0; i < prizes.length(); i++) {
                if (prizes.getJSONObject(i).getString("pro_id").equals(in.optString("pro_id"))) {
                    prize = prizes.getJSONObject(i);
                }
            }
            if (prize == null || left(store, prize) <= 0) {
                return Reply.text("1402");
            }
            if (user.orbital < prize.getLong("price")) {
                return Reply.text("501");
            }
            int sold = store.prizesSold.getOrDefault(prize.getString("pro_id"), 0);
            store.prizesSold.put(prize.getString("pro_id"), sold + 1);
            user.orbital -= prize.getLong("price");
            return Reply.text(prize.getJSONArray("pins").getString(sold));
        });
    }

    private static int left(Store store, JSONObject prize) throws JSONException {
        return prize.getJSONArray("pins").length() - store.prizesSold.getOrDefault(prize.getString("pro_id"), 0);
    }
}
