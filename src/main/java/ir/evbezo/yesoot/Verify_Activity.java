/*
 * Collects a user's identity details and checks them against a remote verification service before
 * passing them on to Check_Verify. onCreate applies the saved language, binds the views and reads
 * the "key" extra. For keys with one of four recognised prefixes, it fills a locked full-name
 * field from the key and posts it at once. Otherwise it hides the detail fields and waits for the
 * button. sendVerifyRequest posts the full name as JSON. A reply starting with "300" reveals the
 * phone, e-mail and security-answer fields and rebinds the button to validate them and forward
 * everything, including the original key, to Check_Verify.
 */
package ir.evbezo.yesoot;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.google.android.material.textfield.TextInputLayout;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Verify_Activity extends AppCompatActivity {
    /**
     * Input fields read by the validating click handler; their matching TextInputLayouts carry the
     * error messages.
     */
    private EditText phoneEditText, emailEditText, securityAnswerEditText, fullNameEditText;
    /**
     * Shows resource-string messages anchored on layout; used for every server, network and status
     * notice on this screen.
     */
    private final SnackbarHelper messageHelper = new SnackbarHelper();
    Bundle extras;
    /**
     * Comma-separated value from the launching intent; element 1 becomes the full name, and the
     * whole string is forwarded unchanged to Check_Verify.
     */
    protected String requestKey;
    private LinearLayout layout;
    TextInputLayout fullNameLayout, phoneLayout, emailLayout, securityAnswerLayout;
    Button verifyButton;
    TextView titleTextView, questionTextView;

    /* Checking Email Validation */
    public static boolean isValidEmail(String email) {
        String regEx = "^[\\w.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        Pattern pattern = Pattern.compile(regEx, Pattern.CASE_INSENSITIVE);
        // matches() requires the whole string to fit the pattern, not just a substring.
        return pattern.matcher(email).matches();
    }

    /* check network connection */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo returns null and this yields false, so
        // callers show the retry message instead of sending.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /* Checking Phone Validation */
    private boolean isValidPhone(String phone) {
        // Every failing check also sets the same error on phoneLayout, so calling this changes the
        // UI as a side effect. "09123456789" passes: only digits, 11 characters, starts with "09".
        // "9123456789" fails the length check.
        if (!Pattern.matches("[0-9]+", phone)) {
            phoneLayout.setError(getResources().getString(R.string.not_valid_phone_number));
            return false;
        }
        if (phone.length() != 11) {
            phoneLayout.setError(getResources().getString(R.string.not_valid_phone_number));
            return false;
        }
        if (!phone.startsWith("09")) {
            phoneLayout.setError(getResources().getString(R.string.not_valid_phone_number));
            return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The language is applied before super.onCreate and setContentView so that the inflated
        // layout and strings use it; "fa" is the default when nothing is saved.
        SharedPreferences shared = getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        try {
            Locale locale = new Locale(shared.getString("language", "fa"));
            Locale.setDefault(locale);
            Resources resources = getResources();
            Configuration configuration = resources.getConfiguration();
            configuration.locale = locale;
            // Any failure here is swallowed, leaving the device's own locale in effect.
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        } catch (Exception ignored) {

        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verify_layout);
        // FLAG_SECURE blocks screenshots and screen recording of this window, since it shows
        // personal details.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        // Follows the locale's direction, so the layout is right-to-left when the language is
        // "fa".
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);

        fullNameLayout = findViewById(R.id.verify_fullnameEditText_TIL);
        phoneLayout = findViewById(R.id.verify_phoneEditText_TIL);
        emailLayout = findViewById(R.id.verify_email_addressEditText_TIL);
        securityAnswerLayout = findViewById(R.id.verify_security_answerEditText_TIL);

        fullNameEditText = findViewById(R.id.verify_fullnameEditText);
        phoneEditText = findViewById(R.id.verify_phoneEditText);
        emailEditText = findViewById(R.id.verify_email_addressEditText);
        securityAnswerEditText = findViewById(R.id.verify_security_answerEditText);
        layout = findViewById(R.id.verify_layoutLinearLayout);

        verifyButton = findViewById(R.id.verify_doneButton);
        titleTextView = findViewById(R.id.verify_layoutTextView1);
        questionTextView = findViewById(R.id.verify_layoutTextView2);
        titleTextView.setText(R.string.complete_your_info);

        extras = getIntent().getExtras();
        if (extras != null) {
            requestKey = extras.getString("key");
            // Only these four prefixes trigger an immediate request. For a key such as
            // "enter_check,NAME", keyParts[1] is "NAME".
            if (requestKey != null && (requestKey.startsWith("enter_check") || requestKey.startsWith("login_failed") || requestKey.startsWith("change_password") || requestKey.startsWith("delete_account"))) {
                String[] keyParts = requestKey.split(",");
                fullNameEditText.setText(keyParts[1]);
                fullNameEditText.setEnabled(false);
                // The button has no listener yet; it only gets one when a "300" reply arrives.
                runOnUiThread(this::sendVerifyRequest);
            } else {
                /* otherwise hide the details that must be verified */
                phoneLayout.setVisibility(View.GONE);
                emailLayout.setVisibility(View.GONE);
                securityAnswerLayout.setVisibility(View.GONE);
                questionTextView.setVisibility(View.GONE);
                verifyButton.setOnClickListener(v -> runOnUiThread(this::sendVerifyRequest));
            }
        } else {
            // Without extras no listener is set, so the button does nothing.
            messageHelper.showResourceMessage(R.string.not_allowed_data, layout, this);
        }
    }

    /**
     * Posts the full name and reacts to the server's text reply. The "300" branch installs the
     * validation listener that finally launches Check_Verify.
     */
    private void sendVerifyRequest() {
        if (isNetworkAvailable()) {
            // The dialog cannot be cancelled by the user, so each path (success, error listener,
            // JSON failure) must dismiss it.
            final ProgressDialog connectingDialog = new ProgressDialog(this, R.style.AppCompat_AlertDialog);
            connectingDialog.setTitle(getResources().getString(R.string.connecting_to_server));
            connectingDialog.setMessage(getResources().getString(R.string.loading_data));
            connectingDialog.setCancelable(false);
            connectingDialog.setIndeterminateDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.progress, null));
            connectingDialog.show();
            String url = "https://www.verify-host.example/app/verify.php";
            try {
                // A new queue is created on every call, including each tap of the button.
                RequestQueue requestQueue = Volley.newRequestQueue(this);
                JSONObject jsonBody = new JSONObject();
                // The request body carries only the full name; the other fields are checked after
                // the reply.
                jsonBody.put("fullname", fullNameEditText.getText().toString());
                final String requestBody = jsonBody.toString();
                StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                        response -> {
                            Log.i("VOLLEY", response);
                            connectingDialog.dismiss();
                            try {
                                // An exact "ERROR" is a server error. Replies matching none of the
                                // branches only close the dialog and change nothing else.
                                if (response.equals("ERROR")) {
                                    messageHelper.showResourceMessage(R.string.server_error, layout, Verify_Activity.this);

                                }/* the response holds the phone number, e-mail address and security question index */
                                else if (response.startsWith("300")) {
                                    // fields[3] indexes the security-question array. For example,
                                    // a reply "300,x,y,2" shows questions[2].
                                    String[] fields = response.split(",");
                                    String[] questions = getResources().getStringArray(R.array.seurity_questions);

                                    phoneLayout.setVisibility(View.VISIBLE);
                                    emailLayout.setVisibility(View.VISIBLE);
                                    securityAnswerLayout.setVisibility(View.VISIBLE);
                                    questionTextView.setVisibility(View.VISIBLE);

                                    questionTextView.setText(questions[Integer.parseInt(fields[3])]);

                                    // These errors act as prompts shown before anything is typed;
                                    // the click handler later replaces or clears them.
                                    emailLayout.setError(getResources().getString(R.string.check_data2));
                                    securityAnswerLayout.setError(getResources().getString(R.string.check_data2));
                                    phoneLayout.setError(getResources().getString(R.string.check_data2));
                                    /* Validation of information */
                                    verifyButton.setOnClickListener(v -> {
                                        String fullName = fullNameEditText.getEditableText().toString();
                                        String phone = phoneEditText.getEditableText().toString();
                                        String email = emailEditText.getEditableText().toString();
                                        String securityAnswer = securityAnswerEditText.getEditableText().toString();
                                        // If any check fails, every field gets its own error
                                        // below. For phone and e-mail, the format check runs after
                                        // the empty check and overwrites it, so an empty phone
                                        // ends up showing the invalid-number message, because ""
                                        // fails the digits pattern.
                                        if (fullName.isEmpty() || phone.isEmpty() || email.isEmpty() || securityAnswer.isEmpty() || !isValidPhone(phone) || !isValidEmail(email)) {
                                            if (fullName.isEmpty())
                                                fullNameLayout.setError(getResources().getString(R.string.et_empty_error));
                                            else fullNameLayout.setError(null);
                                            if (phone.isEmpty())
                                                phoneLayout.setError(getResources().getString(R.string.et_empty_error));
                                            else phoneLayout.setError(null);
                                            if (email.isEmpty())
                                                emailLayout.setError(getResources().getString(R.string.et_empty_error));
                                            else emailLayout.setError(null);
                                            if (!isValidPhone(phone))
                                                phoneLayout.setError(getResources().getString(R.string.not_valid_phone_number));
                                            else phoneLayout.setError(null);
                                            if (!isValidEmail(email))
                                                emailLayout.setError(getResources().getString(R.string.not_valid_email_address));
                                            else emailLayout.setError(null);
                                            if (securityAnswer.isEmpty())
                                                securityAnswerLayout.setError(getResources().getString(R.string.et_empty_error));
                                            else securityAnswerLayout.setError(null);
                                        } else {
                                            // Only the full name is trimmed; the other values are
                                            // forwarded exactly as typed. finish() keeps Back from
                                            // returning to this form.
                                            Intent intent = new Intent(Verify_Activity.this, Check_Verify.class);
                                            intent.putExtra("key", requestKey);
                                            intent.putExtra("fullname", fullNameEditText.getText().toString().trim());
                                            intent.putExtra("phone_number", phone);
                                            intent.putExtra("email_address", email);
                                            intent.putExtra("security_answer", securityAnswer);
                                            startActivity(intent);
                                            finish();
                                        }
                                    });
                                    // Shown after the fields are revealed, to tell the user the
                                    // name was accepted.
                                    messageHelper.showResourceMessage(R.string.login_successfully, layout, Verify_Activity.this);
                                }/* user is not registered */
                                else if (response.startsWith("302")) {
                                    // Unregistered users get the message and the screen closes.
                                    messageHelper.showResourceMessage(R.string.not_registered, layout, this);
                                    finish();
                                }
                            } catch (Exception e) {
                                // Failures such as a non-numeric or missing fields[3] are only
                                // logged; the dialog is already dismissed.
                                e.printStackTrace();
                            }
                        }, error -> {
                    // Network and HTTP errors close the dialog and show a generic server error;
                    // nothing is retried automatically.
                    Log.e("VOLLEY", error.toString());
                    connectingDialog.dismiss();
                    messageHelper.showResourceMessage(R.string.server_error, layout, Verify_Activity.this);
                }) {
                    @Override
                    protected Response<String> parseNetworkResponse(NetworkResponse response) {
                        // Always decodes the body as UTF-8, whatever charset the response headers
                        // declare.
                        return Response.success(
                                response != null ? new String(response.data, StandardCharsets.UTF_8) : "",
                                HttpHeaderParser.parseCacheHeaders(Objects.requireNonNull(response)));
                    }

                    @Override
                    public byte[] getBody() {
                        // Sends the JSON built above as UTF-8 bytes, matching the content type
                        // declared below.
                        return requestBody.getBytes(StandardCharsets.UTF_8);
                    }

                    @Override
                    public String getBodyContentType() {
                        return "application/json; charset=utf-8";
                    }
                };
                requestQueue.add(stringRequest);
            } catch (JSONException e) {
                connectingDialog.dismiss();
                messageHelper.showResourceMessage(R.string.check_connection_error, layout, Verify_Activity.this);
                e.printStackTrace();
            }
        } else
            messageHelper.showResourceMessage(R.string.retry_message, layout, Verify_Activity.this);
    }
}
