/*
 * Lets a signed-in user change their password from a three-field form. onCreate wires the Done
 * button only when the intent carries a "fullname" extra; the button's listener checks the fields
 * in a fixed order and calls sendChangePassword only when all checks pass. sendChangePassword
 * posts the full name with the old and new passwords as JSON, and on success code "1200" writes
 * the new password into local USERDATA row 1. All messages to the user go through dialogHelper
 * with the layout as the target view.
 */
package ir.evbezo.yesoot;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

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

public class UUD extends AppCompatActivity {

    Bundle extras;
    EditText oldPasswordEditText, newPasswordEditText, repeatPasswordEditText;
    TextInputLayout oldPasswordLayout, newPasswordLayout, repeatPasswordLayout;
    Button doneButton;
    String fullName;
    /**
     * Used for every message in this activity, including server replies, validation paths that
     * fail before the request, and database errors.
     */
    private SnackbarHelper dialogHelper = new SnackbarHelper();
    /**
     * Passed to every dialogHelper call; set in onCreate before any message can be shown.
     */
    private LinearLayout layout;

    /**
     * Reached only from the Done listener, so extras and its "fullname" are known to be non-null
     * here. It reads the form fields again when building the body rather than taking the checked
     * values.
     */
    private void sendChangePassword() {
        if (isNetworkConnected()) {
            final ProgressDialog progressDialog = new ProgressDialog(this, R.style.AppCompat_AlertDialog);
            progressDialog.setTitle(getResources().getString(R.string.connecting_to_server));
            progressDialog.setMessage(getResources().getString(R.string.loading_data));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress));
            progressDialog.show();
            try {
                RequestQueue requestQueue = Volley.newRequestQueue(this);
                // Each call owns a fresh queue and stops it after its one request, so pressing
                // Done again starts an independent request.
                requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
                JSONObject jsonBody = new JSONObject();
                jsonBody.put("fullname", extras.getString("fullname"));
                // Both passwords are trimmed before sending, while the checks in onCreate use the
                // raw text. For example, "abc " passes the four-character check but is sent as
                // "abc".
                jsonBody.put("oldpassword", oldPasswordEditText.getText().toString().trim());
                jsonBody.put("newpassword", newPasswordEditText.getText().toString().trim());
                final String requestBody = jsonBody.toString();
                StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://www.fuge-dvp.ir/1soot/app/change_password.php", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("VOLLEY", response);
                        progressDialog.dismiss();
                        try {
                            // Only these four exact replies give feedback. Any other body just
                            // closes the progress dialog, because the switch has no default.
                            switch (response) {
                                case "ERROR":
                                    dialogHelper.showResourceMessage(R.string.server_error, layout, UUD.this);
                                    break;
                                case "1201":
                                    dialogHelper.showResourceMessage(R.string.login_failed, layout, UUD.this);
                                    break;
                                // The new password is stored locally only after the server
                                // confirms the change. The value is read from the edit text again
                                // at this point, so an edit made during the request is what gets
                                // stored.
                                case "1200":
                                    dialogHelper.showResourceMessage(R.string.password_changed, layout, UUD.this);
                                    try {
                                        SQLiteDatabase database = openOrCreateDatabase("APP.db", Context.MODE_PRIVATE, null);
                                        // Creates the table if absent so the UPDATE has a target;
                                        // the UPDATE touches only row id 1, the same row other
                                        // screens read the password from.
                                        database.execSQL("CREATE TABLE IF NOT EXISTS USERDATA (id INTEGER PRIMARY KEY, fullname TEXT, phone_number TEXT, email_address TEXT, password TEXT);");
                                        // The value is bound as a parameter, so quotes in the
                                        // password do not break the SQL.
                                        database.execSQL("UPDATE USERDATA SET password = ? WHERE id = 1", new Object[]{newPasswordEditText.getText().toString().trim()});
                                        database.close();
                                    } catch (Exception e) {
                                        // Here the server change has already succeeded, but the
                                        // local copy was not updated.
                                        dialogHelper.showResourceMessage(R.string.cant_create_database, layout, UUD.this);
                                    }
                                    break;
                                case "1202":
                                    dialogHelper.showResourceMessage(R.string.not_registered, layout, UUD.this);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("VOLLEY", error.toString());
                        // The progress dialog is not cancelable, so both listeners must dismiss
                        // it.
                        progressDialog.dismiss();
                        dialogHelper.showResourceMessage(R.string.server_error, layout, UUD.this);
                    }
                }) {
                    @Override
                    public byte[] getBody() {
                        return requestBody.getBytes(StandardCharsets.UTF_8);
                    }

                    @Override
                    public String getBodyContentType() {
                        return "application/json; charset=utf-8";
                    }

                    @Override
                    protected Response<String> parseNetworkResponse(NetworkResponse response) {
                        // Decodes the body as UTF-8 regardless of the declared charset, so the
                        // switch compares exact text.
                        String parsed;
                        if (response != null) {
                            parsed = new String(response.data, StandardCharsets.UTF_8);
                        } else {
                            parsed = "";
                        }
                        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(Objects.requireNonNull(response)));
                    }
                };

                requestQueue.add(stringRequest);
            } catch (JSONException e) {
                // Only a JSON building failure lands here; no request was queued.
                progressDialog.dismiss();
                dialogHelper.showResourceMessage(R.string.check_connection_error, layout, UUD.this);
                e.printStackTrace();
            }
        } else {
            // When offline, no progress dialog is shown; the user just gets a retry message and
            // can press Done again.
            dialogHelper.showResourceMessage(R.string.retry_message, layout, UUD.this);
        }
    }

    /**
     * True when an active network reports itself connected; server reachability is not checked.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences sharedPref = getSharedPreferences("Prefs", MODE_PRIVATE);
        try {
            // Applies the saved "language" pref (default "fa") before inflating, so the layout and
            // error strings use it; any failure keeps the device locale.
            Locale locale = new Locale(Objects.requireNonNull(sharedPref.getString("language", "fa")));
            Locale.setDefault(locale);
            Resources resources = getResources();
            Configuration config = resources.getConfiguration();
            config.locale = locale;
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        } catch (Exception e) {
        }
        setContentView(R.layout.update_data);
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
        layout = findViewById(R.id.update_dataLinearLayout);
        oldPasswordEditText = findViewById(R.id.update_dataOldpasswordEditText);
        newPasswordEditText = findViewById(R.id.update_dataNewpasswordEditText);
        repeatPasswordEditText = findViewById(R.id.update_dataNewrepeat_passwordEditText);
        oldPasswordLayout = findViewById(R.id.update_dataOldpasswordEditText_TIL);
        newPasswordLayout = findViewById(R.id.update_dataNewpasswordEditText_TIL);
        repeatPasswordLayout = findViewById(R.id.update_dataNewrepeat_passwordEditText_TIL);
        doneButton = findViewById(R.id.update_dataDoneButton);
        // The button is wired only when extras exist and contain "fullname". Otherwise one message
        // is shown and Done stays inert.
        extras = getIntent().getExtras();
        if (extras != null) {
            fullName = extras.getString("fullname");
            if (fullName != null) {
                doneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Raw texts, untrimmed, so spaces count toward the emptiness and length
                        // checks.
                        String oldPassword = oldPasswordEditText.getText().toString();
                        String newPassword = newPasswordEditText.getText().toString();
                        String repeatPassword = repeatPasswordEditText.getText().toString();
                        // The checks run in order: each field non-empty, then each longer than 3
                        // characters, then repeat equals new, then new differs from old. Only the
                        // first failing check shows its error, and the other two layouts are
                        // cleared so stale errors do not remain.
                        if (!oldPassword.isEmpty()) {
                            if (!newPassword.isEmpty()) {
                                if (!repeatPassword.isEmpty()) {
                                    // A length above 3 means at least four characters; for
                                    // example, "abc" fails and "abcd" passes.
                                    if (oldPassword.length() > 3) {
                                        if (newPassword.length() > 3) {
                                            if (repeatPassword.length() > 3) {
                                                // An exact, case-sensitive comparison of the
                                                // untrimmed texts.
                                                if (repeatPassword.equals(newPassword)) {
                                                    // Rejects a change to the same password before any
                                                    // network call is made.
                                                    if (!oldPassword.equals(newPassword)) {
                                                        sendChangePassword();
                                                    } else {
                                                        newPasswordLayout.setError(getResources().getString(R.string.password_already_used));
                                                        oldPasswordLayout.setError(null);
                                                        repeatPasswordLayout.setError(null);
                                                    }
                                                } else {
                                                    repeatPasswordLayout.setError(getResources().getString(R.string.not_valid_repeatpassword));
                                                    oldPasswordLayout.setError(null);
                                                    newPasswordLayout.setError(null);
                                                }
                                            } else {
                                                repeatPasswordLayout.setError(getResources().getString(R.string.not_valid_password));
                                                oldPasswordLayout.setError(null);
                                                newPasswordLayout.setError(null);
                                            }
                                        } else {
                                            newPasswordLayout.setError(getResources().getString(R.string.not_valid_password));
                                            oldPasswordLayout.setError(null);
                                            repeatPasswordLayout.setError(null);
                                        }
                                    } else {
                                        oldPasswordLayout.setError(getResources().getString(R.string.not_valid_password));
                                        newPasswordLayout.setError(null);
                                        repeatPasswordLayout.setError(null);
                                    }
                                } else {
                                    repeatPasswordLayout.setError(getResources().getString(R.string.et_empty_error));
                                    oldPasswordLayout.setError(null);
                                    newPasswordLayout.setError(null);
                                }
                            } else {
                                newPasswordLayout.setError(getResources().getString(R.string.et_empty_error));
                                oldPasswordLayout.setError(null);
                                repeatPasswordLayout.setError(null);
                            }
                        } else {
                            oldPasswordLayout.setError(getResources().getString(R.string.et_empty_error));
                            newPasswordLayout.setError(null);
                            repeatPasswordLayout.setError(null);
                        }
                    }
                });
            } else {
                // Extras exist but carry no "fullname"; the form stays visible but cannot submit.
                dialogHelper.showResourceMessage(R.string.data_transfer_failed, layout, this);
            }
        } else {
            // Opened without any extras at all; same inert form, with a different message.
            dialogHelper.showResourceMessage(R.string.not_allowed_data, layout, this);
        }
    }
}
