/*
 * Runs a two-step water bill inquiry against a remote server and shows the result in the
 * activity's layout. onCreate applies the saved language, inflates the layout and starts step one
 * through requestBill. That request POSTs the bill and request ids taken from the launching intent
 * as JSON. A successful step-one reply lists fields, and requestBill builds one text input per
 * field plus a done button; the button gathers the typed values, switches requestStep to 2 and
 * calls requestBill again, which sends the values and shows the server's final status description.
 * Server, network and JSON errors are reported through the snackbar helper on messageLayout.
 */
package ir.evbezo.yesoot;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Inquiry_Parser extends AppCompatActivity {
    /**
     * Container passed to every error message so the snackbars anchor to it; it stays null until
     * onCreate looks it up.
     */
    private LinearLayout messageLayout;
    /**
     * 1 means the initial inquiry and any other value means submitting the field values. It only
     * changes in the done button handler, from 1 to 2, and is read both when building the request
     * and when handling its reply.
     */
    private int requestStep = 1;
    /**
     * JSON text mapping field names to typed values, filled by the done button just before step
     * two and sent under the "extra" key.
     */
    private String extraData;
    private final SnackbarHelper errorHandler = new SnackbarHelper();

    /**
     * Builds and queues one POST whose URL and body depend on requestStep, under a modal progress
     * dialog that every completion path dismisses. Volley delivers replies on the main thread, so
     * the view work in the listeners runs on the UI thread. Without a network connection nothing
     * is sent and a retry message is shown.
     */
    private void requestBill() {
        if (isNetworkAvailable()) {
            final ProgressDialog progressDialog = new ProgressDialog(this,R.style.AppCompat_AlertDialog);
            progressDialog.setTitle(getResources().getString(R.string.connecting_to_server));
            progressDialog.setMessage(getResources().getString(R.string.loading_data));
            // Not cancelable, so the user can't act on the screen while a request is in flight.
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress));
            progressDialog.show();
            try {
                // A new queue is created on each call, so each step uses its own.
                RequestQueue queue = Volley.newRequestQueue(this);
                JSONObject jsonObject = new JSONObject();
                String URL;
                if (Build.VERSION.SDK_INT < 23)
                    URL = "https://www.bill-server.example/app/payment/res/water_bill.php";
                else URL = "https://www.bill-server.example/app/payment/res/water_bill.php";
                // Step two targets a different endpoint and adds the collected values. Both steps
                // send billid and reqid from the intent extras; if the activity was started
                // without extras, the body is an empty JSON object.
                if (requestStep != 1) {
                    if (Build.VERSION.SDK_INT < 23)
                    URL = "https://www.bill-server.example/app/payment/res/water_bill_set.php";
                    else URL = "https://www.bill-server.example/app/payment/res/water_bill_set.php";
                    Bundle b = getIntent().getExtras();
                    if (b != null) {
                        jsonObject.put("billid", b.getString("billid"));
                        jsonObject.put("extra", extraData);
                        jsonObject.put("reqid", b.getString("reqid"));
                        Log.i("3", extraData);
                    }
                } else {
                    Bundle b = getIntent().getExtras();
                    if (b != null) {
                        jsonObject.put("billid", b.getString("billid"));
                        jsonObject.put("reqid", b.getString("reqid"));
                    }
                }
                // Captured as final so the anonymous request's getBody can return it when Volley
                // sends the request.
                final String requestBody = jsonObject.toString();
                StringRequest billRequest = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("VOLLEY", response);
                        progressDialog.dismiss();
                        try {
                            // Order matters: "Error," is tested before plain "Error" because it
                            // also starts with that prefix. For "Error,Invalid id" the text after
                            // the comma, "Invalid id", is shown as is, and for "Error12" the code
                            // "12" is looked up through ServiceInfoHelper. The exact text "ERROR"
                            // maps to a fixed payment message, and any other reply is parsed as
                            // JSON.
                            if (response.equals("ERROR")) {
                                errorHandler.showResourceMessage(R.string.payment_error1, messageLayout, Inquiry_Parser.this);
                            } else if (response.startsWith("Error,")) {
                                errorHandler.showTextMessage(response.substring(6), messageLayout, Inquiry_Parser.this);
                            } else if (response.startsWith("Error")) {
                                errorHandler.showTextMessage(new ServiceInfoHelper().getStatusMessage(response.substring(5), Inquiry_Parser.this), messageLayout, Inquiry_Parser.this);
                            } else {
                                TextView messageTV = findViewById(R.id.showmessageTextView1);
                                try {
                                    JSONObject resJs = new JSONObject(response);
                                    LinearLayout resultsLayout = findViewById(R.id.show_messageLinearLayout2);
                                    // A step-two reply carries only a status, whose description
                                    // replaces the step-one inputs; a reply without Status or
                                    // Description ends in the JSONException handler.
                                    if (requestStep != 1) {
                                        // Removes the generated inputs and done button so only the
                                        // final message remains.
                                        resultsLayout.removeAllViews();
                                        messageTV.setText(resJs.getJSONObject("Status").getString("Description"));
                                        resultsLayout.addView(messageTV);
                                    } else {
                                        // Step one counts as a success only when Status is present
                                        // and its Code is "G00000"; otherwise the status
                                        // description is shown and no inputs are built.
                                        if (!resJs.isNull("Status") && resJs.getJSONObject("Status").getString("Code").equals("G00000")) {
                                            JSONObject parameters = resJs.getJSONObject("Parameters");
                                            messageTV.setText(MessageFormat.format("{0}\n{1}", parameters.getString("Description"), getResources().getString(R.string.bill_help1)));
                                            final JSONArray fields = parameters.getJSONArray("WaterBillFields");
                                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                            // Shared by every generated input and by the button,
                                            // giving each a 10 pixel top margin.
                                            layoutParams.setMargins(0, 10, 0, 0);
                                            final int length = fields.length();
                                            // Each field's edit text gets id index + 1, its layout id index + 100
                                            for (int i = 0; i <= length; i++) {
                                                // The loop runs one pass past the last field so the
                                                // done button lands after all inputs: with 3 fields,
                                                // i = 0..2 builds inputs and i = 3 adds the button.
                                                if (i == length) {
                                                    final Button okButton = new Button(new androidx.appcompat.view.ContextThemeWrapper(Inquiry_Parser.this, R.style.button_style));
                                                    okButton.setText(getResources().getString(R.string.done));
                                                    okButton.setLayoutParams(layoutParams);
                                                    resultsLayout.addView(okButton);
                                                    okButton.setBackgroundResource(R.drawable.button_selector);
                                                    okButton.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            try {
                                                                JSONObject valuesJSObject = new JSONObject();
                                                                boolean missing = false;
                                                                // Walks the same indices used when building, finding
                                                                // each input by index + 1 and its layout by index +
                                                                // 100, so these ids must match what the building
                                                                // loop assigned. Every empty input is flagged, not
                                                                // just the first, so the user sees all missing
                                                                // fields at once.
                                                                for (int index = 0, editTextId = 1; index < length; index = index + 1, editTextId = editTextId + 1) {
                                                                    TextInputLayout editLayout = findViewById(index + 100);
                                                                    String editVal = Objects.requireNonNull(((TextInputEditText) findViewById(editTextId)).getText()).toString();
                                                                    if (!editVal.isEmpty()) {
                                                                        editLayout.setError(null);
                                                                        // A null entry in the field array must still be
                                                                        // filled, but it adds no key to the submitted
                                                                        // values.
                                                                        if (!fields.isNull(index))
                                                                            valuesJSObject.put(fields.getJSONObject(index).getString("Name"), editVal);
                                                                    } else {
                                                                        editLayout.setError(getResources().getString(R.string.et_empty_error));
                                                                        missing = true;
                                                                    }
                                                                }
                                                                // Nothing is sent while any field is empty, and the
                                                                // step stays at 1.
                                                                if (missing) return;
                                                                requestStep = 2;
                                                                extraData = valuesJSObject.toString();
                                                                // Calling requestBill again now takes the step-two
                                                                // branch; the inputs stay on screen until that reply
                                                                // clears them.
                                                                requestBill();
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });
                                                } else {
                                                    // A failure while building one input is logged and
                                                    // that input is skipped, while the later inputs and
                                                    // the button are still added.
                                                    try {
                                                        TextInputLayout fieldLayout = new TextInputLayout(new androidx.appcompat.view.ContextThemeWrapper(Inquiry_Parser.this, R.style.TextLabel));
                                                        EditText fieldEditText = new TextInputEditText(Inquiry_Parser.this);
                                                        fieldEditText.setTextColor(getResources().getColor(R.color.black));
                                                        fieldLayout.setLayoutParams(layoutParams);
                                                        fieldEditText.setLayoutParams(layoutParams);
                                                        fieldEditText.setMinEms(6);
                                                        fieldEditText.setId(i + 1);
                                                        fieldLayout.setId(i + 100);
                                                        // A null field entry still gets an input, just
                                                        // without a hint.
                                                        if (!fields.isNull(i))
                                                            fieldLayout.setHint(fields.getJSONObject(i).getString("ShowName"));
                                                        fieldLayout.addView(fieldEditText);
                                                        resultsLayout.addView(fieldLayout);
                                                    } catch (Exception ex) {
                                                        ex.printStackTrace();
                                                    }
                                                }
                                            }
                                        } else {
                                            messageTV.setText(resJs.getJSONObject("Status").getString("Description"));
                                        }
                                    }
                                } catch (JSONException e) {
                                    // Any malformed or unexpected JSON reply, including one with
                                    // missing keys, is reported as a generic server error.
                                    errorHandler.showResourceMessage(R.string.server_error, messageLayout, Inquiry_Parser.this);
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            // Catches anything else thrown while handling the reply so it is
                            // logged instead of crashing the activity; the progress dialog was
                            // already dismissed.
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Covers timeouts, connection failures and error HTTP statuses reported by
                        // Volley.
                        Log.e("VOLLEY", error.toString());
                        progressDialog.dismiss();
                        errorHandler.showResourceMessage(R.string.server_error,messageLayout,Inquiry_Parser.this);
                    }
                }) {
                    @Override
                    protected Response<String> parseNetworkResponse(NetworkResponse response) {
                        // Always decodes the body as UTF-8, ignoring any charset in the response
                        // headers.
                        String parsed = response != null ? new String(response.data, StandardCharsets.UTF_8) : "";
                        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
                    }

                    @Override
                    public byte[] getBody() {
                        // Sends the JSON built above encoded as UTF-8, which matches the declared
                        // content type.
                        return requestBody.getBytes(StandardCharsets.UTF_8);
                    }

                    @Override
                    public String getBodyContentType() {
                        return "application/json; charset=utf-8";
                    }

                };
                queue.add(billRequest);
            } catch (JSONException e) {
                // Only building the JSON body can throw here, so no request was queued and the
                // dialog must be closed by hand.
                progressDialog.dismiss();
                errorHandler.showResourceMessage(R.string.check_connection_error,messageLayout,Inquiry_Parser.this);
                e.printStackTrace();
            }
        } else {
            errorHandler.showResourceMessage(R.string.retry_message, messageLayout, this);
        }
    }


    /**
     * Returns true only when there is an active network that reports itself as connected; it does
     * not check that the server is reachable.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences pref = getSharedPreferences("Prefs", MODE_PRIVATE);
        try {
            // Falls back to "fa" when no language has been saved.
            String lang = Objects.requireNonNull(pref.getString("language", "fa"));
            Locale locale = new Locale(lang);
            Locale.setDefault(locale);
            Resources res = getResources();
            Configuration conf = res.getConfiguration();
            conf.locale = locale;
            // Applied before super.onCreate and setContentView so the layout and strings load in
            // the chosen language; any failure is ignored and the device locale is kept.
            res.updateConfiguration(conf, res.getDisplayMetrics());
        } catch (Exception ignored) {
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_message);
        // Lets the layout follow the direction of the chosen locale, right to left for one such as
        // fa.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
        messageLayout = findViewById(R.id.show_messageLinearLayout);
        // Starts step one as soon as the screen is built, with requestStep still at 1.
        requestBill();
    }
}
