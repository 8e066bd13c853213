// Part of the replacement server (see StubServer): sign in, sign up, recovery, profile,
// password changes and deactivation, on the users of the Store.
package stubserver;

import org.json.JSONObject;

import stubserver.StubServer.Reply;

final class AccountRoutes {

    /** Failed verifications after which check_verify.php blocks the user ("303"). */
    static final int VERIFY_TRIES = 3;

    private AccountRoutes() {
    }

    private static Reply status(String code, Object response) throws Exception {
        JSONObject reply = new JSONObject().put("status_code", code);
        if (response != null) {
            reply.put("response", response);
        }
        return Reply.json(reply);
    }

    static void register(StubServer server) {
        Store store = server.store;

        server.route("/1soot/app/login.php", r -> {
            JSONObject in = r.json();
            Store.User user = store.user(in.optString("fullname"));
            if (user == null) {
                return Reply.text("302");
            }
            if (!user.password.equals(in.optString("password"))) {
                return Reply.text("301");
            }
            return Reply.text("300," + user.fullname + "," + user.phone + "," + user.email);
        });

        server.route("/1soot/app/signup.php", r -> {
            JSONObject in = r.json();
            String name = in.optString("fullname");
            Store.User same = store.user(name);
            if (same != null && same.password.equals(in.optString("password"))
                    && same.phone.equals(in.optString("phone_number"))
                    && same.email.equals(in.optString("email_address"))) {
                return Reply.text("300");
            }
            if (same != null) {
                return Reply.text("201");
            }
            for (Store.User other : store.users.values()) {
                if (other.phone.equals(in.optString("phone_number"))) {
                    return Reply.text("202");
                }
                if (other.email.equalsIgnoreCase(in.optString("email_address"))) {
                    return Reply.text("203");
                }
            }
            Store.User user = new Store.User();
            user.fullname = name;
            user.password = in.getString("password");
            user.phone = in.getString("phone_number");
            user.email = in.getString("email_address");
            user.question = Integer.parseInt(in.getString("security_question"));
            user.answer = in.getString("security_answer");
            store.users.put(name, user);
            return Reply.text("200");
        });

        server.route("/app/verify.php", r -> {
            Store.User user = store.user(r.json().optString("fullname").trim());
            return Reply.text(user == null ? "302"
                    : "300," + user.phone + "," + user.email + "," + user.question);
        });

        server.route("/1soot/app/check_verify.php", r -> {
            JSONObject in = r.json();
            if (Integer.parseInt(in.optString("state", "1")) > VERIFY_TRIES) {
                return Reply.text("303");
            }
            Store.User user = store.user(in.optString("fullname"));
            if (user == null) {
                return Reply.text("301");
            }
            boolean match = user.phone.equals(in.optString("phone_number"))
                    && user.email.equalsIgnoreCase(in.optString("email_address"))
                    && user.answer.equalsIgnoreCase(in.optString("security_answer").trim());
            return Reply.text(match ? "300" : "302");
        });

        server.route("/yesoot/app/user/app/change_user_password.php", r -> {
            JSONObject in = r.json();
            Store.User user = store.user(in.optString("username"));
            if (user == null) {
                return status("201", null);
            }
            user.password = in.getString("new_password");
            return status("200", null);
        });

        server.route("/yesoot/app/user/app/get_user_profile_info.php", r -> {
            JSONObject in = r.json();
            Store.User user = store.user(in.optString("fullname"));
            if (user == null) {
                return status("201", null);
            }
            if (!user.password.equals(in.optString("password"))) {
                return status("202", null);
            }
            return status("200", new JSONObject().put("username", user.fullname)
                    .put("phone_number", user.phone).put("email_address", user.email)
                    .put("orbital", user.orbital));
        });

        server.route("/1soot/app/change_password.php", r -> {
            JSONObject in = r.json();
            Store.User user = store.user(in.optString("fullname"));
            if (user == null) {
                return Reply.text("1202");
            }
            if (!user.password.equals(in.optString("oldpassword"))) {
                return Reply.text("1201");
            }
            user.password = in.getString("newpassword");
            return Reply.text("1200");
        });

        server.route("/yesoot/app/user/app/user_auth_password.php", r -> {
            JSONObject in = r.json();
            Store.User user = store.user(in.optString("fullname"));
            if (user == null) {
                return status("201", null);
            }
            return status(user.password.equals(in.optString("password")) ? "200" : "202", null);
        });

        server.route("/yesoot/app/user/app/deactivate_user_account.php", r -> {
            JSONObject in = r.json();
            Store.User user = store.user(in.optString("username"));
            if (user == null) {
                return status("201", null);
            }
            if (!user.password.equals(in.optString("password"))) {
                return status("202", null);
            }
            store.users.remove(user.fullname);
            return status("200", null);
        });
    }
}
