/*
 * Login screen: onCreateView applies the saved language before inflating the layout, onViewCreated
 * wires input limits, validation and two buttons, and sendLoginRequest posts the credentials as
 * JSON and acts on the server's reply. The login button's listener copies the trimmed name and
 * password into the fullname and password fields before calling sendLoginRequest, which reads them
 * from there, so that order must hold. A reply starting with 300 stores the returned profile in a
 * local SQLite table and hands over to MainActivity. Repeated 301 replies are counted and, at ten,
 * lead to Verify_Activity. All user feedback goes through a SnackbarHelper anchored on the
 * activity's container layout.
 */
package ir.evbezo.yesoot;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import androidx.core.content.res.ResourcesCompat;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.google.android.material.textfield.TextInputLayout;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment {
    /**
     * Set by the button listeners in onViewCreated; the response callback reads them when the
     * reply arrives, not when the request was built.
     */
    String fullname, password;
    /**
     * Looked up in onViewCreated from the activity's view tree, not the fragment's, and used only
     * as the anchor for messages; it is null until onViewCreated runs.
     */
    private LinearLayout container;
    private final SnackbarHelper messageDisplayer = new SnackbarHelper();
    /**
     * Counts 301 replies for this fragment instance only; nothing shown resets or saves it, so a
     * recreated fragment starts again from zero.
     */
    int failCount = 0;

    /**
     * Sends the stored credentials and handles the reply asynchronously; when no connected network
     * is found it only shows retry_message and sends nothing.
     */
    private void sendLoginRequest() {
        if (isNetworkAvailable()) {

            // Not cancelable, so it stays up until the success listener, the error listener or the
            // JSON failure path dismisses it.
            final ProgressDialog progress = new ProgressDialog(getActivity(), R.style.AppCompat_AlertDialog);
            progress.setTitle(getResources().getString(R.string.connecting_to_server));
            progress.setMessage(getResources().getString(R.string.loading_data));
            progress.setCancelable(false);
            progress.setIndeterminateDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.progress, null));
            progress.show();

            try {
                // A new queue is built on every call; requireNonNull throws if the fragment is no
                // longer attached.
                RequestQueue requestQueue = Volley.newRequestQueue(Objects.requireNonNull(getActivity()));
                final String URL = "https://www.app-host.example/1soot/app/login.php";
                // Post params to be sent to the server
                JSONObject params = new JSONObject();
                params.put("fullname", fullname);
                params.put("password", password);

                // Serialized once here and returned as UTF-8 bytes by getBody below, e.g.
                // {"fullname":"x","password":"yyyy"}.
                final String requestBody = params.toString();
                StringRequest request = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("VOLLEY", response);
                        progress.dismiss();

                        try {
                            // Reply codes are matched by prefix in this order; a reply that
                            // matches none of them, including an empty body, shows no message and
                            // is only logged above.
                            if (response.equals("ERROR")) {
                                messageDisplayer.showResourceMessage(R.string.server_error, container, getActivity());
                            } else if (response.startsWith("300")) {
                                // Expected shape is 300,<fullname>,<phone>,<email>; a reply with
                                // fewer than four fields throws on splits[3] inside this try and
                                // shows cant_create_database.
                                final String[] splits = response.split(",");
                                try {
                                    SQLiteDatabase database = Objects.requireNonNull(getActivity()).openOrCreateDatabase("APP.db", Context.MODE_PRIVATE, null);
                                    database.execSQL("CREATE TABLE IF NOT EXISTS USERDATA (id INTEGER PRIMARY KEY, fullname TEXT, phone_number TEXT, email_address TEXT, password TEXT);");
                                    // The fixed id 1 with INSERT OR REPLACE keeps a single
                                    // USERDATA row, so each successful login overwrites the
                                    // previous one. The password stored is the one typed here, not
                                    // a value from the reply.
                                    database.execSQL("INSERT OR REPLACE INTO USERDATA (id, fullname, phone_number, email_address, password) VALUES (1,?,?,?,?);",
                                            new Object[]{splits[1], splits[2], splits[3], password});
                                    database.close();
                                    messageDisplayer.showResourceMessage(R.string.login_successfully, container, getActivity());
                                    // Reached only if the database write succeeded; on failure the
                                    // user stays on this screen.
                                    startActivity(new Intent(getActivity(), MainActivity.class));
                                    getActivity().finish();
                                } catch (Exception e) {
                                    messageDisplayer.showResourceMessage(R.string.cant_create_database, container, getActivity());
                                }
                                // Runs after the inner try whether or not the database step
                                // succeeded, so any 300 reply writes 1 to false_count.
                                Objects.requireNonNull(getActivity()).getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putInt("false_count", 1).apply();
                            } else if (response.startsWith("301")) {
                                messageDisplayer.showResourceMessage(R.string.not_registered, container, getActivity());
                                // On the tenth 301 reply for this instance (failCount goes from 9
                                // to 10), any name except guest is sent to Verify_Activity with
                                // key login_failed,<fullname>. For guest the count keeps growing
                                // and each later 301 only shows the message.
                                failCount++;
                                if (failCount >= 10) {
                                    if (!fullname.equals("guest")) {
                                        startActivity(new Intent(getActivity(), Verify_Activity.class).putExtra("key", "login_failed," + fullname));
                                        Objects.requireNonNull(getActivity()).finish();
                                    }
                                }
                            } else if (response.startsWith("302") || response.startsWith("303")) {
                                // 302 and 303 show the same message as 301 but do not add to
                                // failCount.
                                messageDisplayer.showResourceMessage(R.string.not_registered, container, getActivity());
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("VOLLEY", error.toString());
                        progress.dismiss();
                        // Volley reports transport failures and non-2xx statuses here; the dialog
                        // must be dismissed on this path too because it cannot be cancelled.
                        messageDisplayer.showResourceMessage(R.string.server_error, container, getActivity());
                    }
                }) {
                    @Override
                    public String getBodyContentType() {
                        return "application/json; charset=utf-8";
                    }

                    @Override
                    public byte[] getBody() {
                        return requestBody.getBytes(StandardCharsets.UTF_8);
                    }

                    @Override
                    protected Response<String> parseNetworkResponse(NetworkResponse response) {
                        // Decodes the body as UTF-8 whatever charset the headers declare, so the
                        // reply can be compared directly with ERROR and the numeric prefixes.
                        String parsed = response != null ? new String(response.data, StandardCharsets.UTF_8) : "";
                        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(Objects.requireNonNull(response)));
                    }
                };
                requestQueue.add(request);

            } catch (JSONException e) {
                progress.dismiss();
                messageDisplayer.showResourceMessage(R.string.check_connection_error, container, getActivity());
                e.printStackTrace();
            }

        } else {
            messageDisplayer.showResourceMessage(R.string.retry_message, container, getActivity());
        }

    }

    // Tests for an internet Connection
    private boolean isNetworkAvailable() {
        // Checks only the active network; requireNonNull throws if the fragment has no activity.
        ConnectivityManager connectivityManager = (ConnectivityManager) Objects.requireNonNull(getActivity()).getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Makes the window follow the locale's direction, so right-to-left locales such as the fa
        // default set in onCreateView are mirrored.
        Objects.requireNonNull(getActivity()).getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);

        final EditText fullnameEditText = view.findViewById(R.id.login_fullnameEditText);
        final EditText passwordEditText = view.findViewById(R.id.login_passwordEditText);
        Button loginButton = view.findViewById(R.id.login_loginButton);
        final TextInputLayout fullname_TIL = view.findViewById(R.id.login_fullnameEditText_TIL);
        final TextInputLayout password_TIL = view.findViewById(R.id.login_passwordEditText_TIL);
        container = getActivity().findViewById(R.id.login_layoutLinearLayout);

        // Caps the name at 42 characters and the password at 24; the login button separately
        // requires at least 4 password characters.
        fullnameEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(42)});
        passwordEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(24)});

        // Recovery needs only the name. An empty name shows the error and clears any password
        // error; otherwise change_password,<fullname> is passed to Verify_Activity and this
        // activity finishes.
        view.findViewById(R.id.login_password_recovery).setOnClickListener(v -> {
            fullname = fullnameEditText.getText().toString().trim();

            if (fullname.isEmpty()) {
                fullname_TIL.setError(getResources().getString(R.string.et_empty_error));
                password_TIL.setError(null);

            } else {
                startActivity(new Intent(getActivity(), Verify_Activity.class).putExtra("key", "change_password," + fullname));
                Objects.requireNonNull(getActivity()).finish();
            }
        });

        loginButton.setOnClickListener(v -> {
            fullname = fullnameEditText.getText().toString().trim();
            password = passwordEditText.getText().toString().trim();

            // Checks run in order and stop at the first failure, so at most one new error is set
            // per click; e.g. password abc passes the empty check and fails the length check with
            // not_valid_password.
            if (fullname.isEmpty()) {
                fullname_TIL.setError(getResources().getString(R.string.et_empty_error));
            } else if (password.isEmpty()) {
                password_TIL.setError(getResources().getString(R.string.et_empty_error));
            } else if (password.length() < 4) {
                password_TIL.setError(getResources().getString(R.string.not_valid_password));
            } else {
                sendLoginRequest();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reads the saved language code, defaulting to fa, and writes it into the activity's
        // resources before inflation so the layout's strings resolve in that locale; any failure
        // is ignored and the current locale stays.
        SharedPreferences prefs = Objects.requireNonNull(getActivity()).getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        try {
            Locale locale = new Locale(Objects.requireNonNull(prefs.getString("language", "fa")));
            Locale.setDefault(locale);
            Resources res = getActivity().getResources();
            Configuration conf = res.getConfiguration();
            conf.locale = locale;
            res.updateConfiguration(conf, res.getDisplayMetrics());
        } catch (Exception ignored) {
        }
        return inflater.inflate(R.layout.login_layout, container, false);
    }
}
