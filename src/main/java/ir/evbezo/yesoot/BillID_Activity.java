/*
 * Looks up a bill by its bill id and payment id, typed in or read from a scanned barcode, and
 * moves on to payment when the server confirms it. onCreate applies the saved language, prefills
 * phone and email from the stored user row, and wires the scan and check buttons. A successful
 * scan fills both id fields and clicks the check button, whose handler validates the inputs before
 * checkBill posts them as JSON. A confirmed bill is written as the single pending row of TRANDATA,
 * then Pay is started and this activity finishes.
 */
package ir.evbezo.yesoot;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.google.android.material.textfield.TextInputLayout;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class BillID_Activity extends androidx.appcompat.app.AppCompatActivity
{
    EditText billIdEditText, paymentIdEditText, phoneEditText;
    private CoordinatorLayout coordinatorLayout;
    private SnackbarHelper snackbarHelper = new SnackbarHelper();
    /**
     * Set in onCreate from the stored user row unless the user is a guest. When it is null,
     * checkBill sends a fixed fallback address instead.
     */
    private String email;

    /**
     * Receives the scanner result. Null contents are reported as a barcode failure, and contents
     * that are not 26 digits as a parse error.
     */
    androidx.activity.result.ActivityResultLauncher<ScanOptions> barcodeLauncher = registerForActivityResult(new ScanContract(), result ->
    {
        if (result.getContents() != null)
        {
            snackbarHelper.showResourceMessage(R.string.barcode_success, coordinatorLayout, this);
            String scannedStr = result.getContents();
            // A 26-digit bill barcode holds the 13-digit bill id followed by the 13-digit payment id
            if (scannedStr.length() == 26 && Pattern.matches("[0-9]+", scannedStr))
            {
                // For a 26-digit string, length - 13 is 13, so the first 13 digits go to the bill
                // id and the last 13 to the payment id.
                billIdEditText.setText(Objects.requireNonNull(scannedStr).substring(0, scannedStr.length() - 13));
                paymentIdEditText.setText(scannedStr.substring(13));
                // Clicking the check button reuses its validation. A scan with an empty or invalid
                // phone number therefore shows field errors instead of reaching the server.
                findViewById(R.id.bill_checkButton).performClick();
            }
            else
            {
                snackbarHelper.showResourceMessage(R.string.parse_data_error, coordinatorLayout, this);
            }
            Log.d("barcode", scannedStr);
        }
        else
        {
            snackbarHelper.showTextMessage(getString(R.string.barcode_failure), coordinatorLayout, this);
        }
    });

    /**
     * Maps the server's bill type code to a localized label. Code 7 and any unlisted code give
     * null, which the caller stores as the text "null" through String.valueOf.
     */
    private String getBillTypeName(String billType)
    {
        switch (billType)
        {
            case "1":
                return getResources().getString(R.string.type1);
            case "2":
                return getResources().getString(R.string.type2);
            case "3":
                return getResources().getString(R.string.type3);
            case "4":
                return getResources().getString(R.string.type4);
            case "5":
                return getResources().getString(R.string.type5);
            case "6":
                return getResources().getString(R.string.type6);
            case "8":
                return getResources().getString(R.string.type8);
            case "9":
                return getResources().getString(R.string.type9);
            default:
                return null;
        }
    }

    /**
     * Posts the bill id, payment id, phone and email to the bill-check endpoint and handles the
     * comma-separated reply. A non-cancelable progress dialog is shown first. It is dismissed on
     * every path that ends the attempt: a response, a network error, or a failure to build the
     * JSON.
     */
    private void checkBill()
    {
        if (isNetworkAvailable())
        {
            final ProgressDialog progressDialog = new ProgressDialog(BillID_Activity.this, R.style.AppCompat_AlertDialog);
            progressDialog.setTitle(getResources().getString(R.string.connecting_to_server));
            progressDialog.setMessage(getResources().getString(R.string.loading_data));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress));
            progressDialog.show();

            try
            {
                final RequestQueue requestQueue = Volley.newRequestQueue(BillID_Activity.this);
                // Each call creates its own queue. Stopping it once its single request finishes
                // keeps its threads from outliving the check.
                requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
                JSONObject postData = new JSONObject();
                postData.put("billid", billIdEditText.getText().toString());
                postData.put("paymentid", paymentIdEditText.getText().toString());
                postData.put("cellphone", phoneEditText.getText().toString());
                // Guests and users without a stored email get a fixed fallback address, so this
                // field is never null.
                postData.put("email", email != null ? email : "support@example.com");

                final String requestBody = postData.toString();

                Response.Listener<String> responseListener = new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        Log.i("VOLLEY", response);
                        progressDialog.dismiss();
                        try
                        {
                            // Replies are tested in order. Exactly "ERROR" shows a generic payment
                            // error, and "Error," plus text shows that text. Any other "Error"
                            // prefix is treated as a status code (e.g. "Error23" gives "23") for
                            // ServiceInfoHelper. Everything else is data. The "Error," test must
                            // come first, because the plain "Error" test also matches it.
                            if (!response.equals("ERROR"))
                            {
                                if (response.startsWith("Error,"))
                                {
                                    snackbarHelper.showTextMessage(response.substring(6), coordinatorLayout, BillID_Activity.this);
                                }
                                else if (response.startsWith("Error"))
                                {
                                    ServiceInfoHelper resolver = new ServiceInfoHelper();
                                    String status = resolver.getStatusMessage(response.substring(5), BillID_Activity.this);
                                    snackbarHelper.showTextMessage(status, coordinatorLayout, BillID_Activity.this);
                                }
                                else
                                {
                                    // Expected fields: code, bill type, price, status, reference id
                                    final String[] fields = response.split(",");

                                    // Example: "1000,2,150000,Success,R123" passes both checks and
                                    // stores price 150000, type 2, its label and reference R123. A
                                    // reply with fewer than five fields throws at fields[3] or
                                    // fields[4]. The outer catch only logs that, so the dialog
                                    // closes with no message.
                                    if (!fields[0].equals("1000"))
                                    {
                                        snackbarHelper.showResourceMessage(R.string.server_error, coordinatorLayout, BillID_Activity.this);
                                    }
                                    else
                                    {
                                        if (fields[3].equals("Success"))
                                        {
                                            try
                                            {
                                                SQLiteDatabase data_database = openOrCreateDatabase("APP.db", MODE_PRIVATE, null);
                                                // The table is created on demand so the insert works
                                                // even if nothing earlier created it.
                                                data_database.execSQL("CREATE TABLE IF NOT EXISTS TRANDATA (id INTEGER PRIMARY KEY, used TEXT, keyword TEXT, price TEXT, phone_number TEXT, reqid TEXT, type TEXT, name TEXT, refid TEXT);");
                                                // INSERT OR REPLACE with id 1 keeps exactly one
                                                // pending transaction: each confirmed bill
                                                // overwrites the previous row and resets used to
                                                // false. The current time in milliseconds is stored
                                                // as the request id.
                                                data_database.execSQL("INSERT OR REPLACE INTO TRANDATA (id, used, keyword, price, phone_number, reqid, type, name, refid) VALUES (1,'false','bill',?,?,?,?,?,?);",
                                                        new Object[]{fields[2], phoneEditText.getText().toString(), String.valueOf(System.currentTimeMillis()), fields[1], String.valueOf(getBillTypeName(fields[1])), fields[4]});
                                                data_database.close();

                                                startActivity(new Intent(BillID_Activity.this, Pay.class));
                                                // finish removes this form from the back stack once
                                                // the payment screen has been started.
                                                finish();
                                            }
                                            catch (Exception e)
                                            {
                                                snackbarHelper.showResourceMessage(R.string.cant_create_database, coordinatorLayout, BillID_Activity.this);
                                            }
                                        }
                                        else
                                        {
                                            snackbarHelper.showResourceMessage(R.string.server_error, coordinatorLayout, BillID_Activity.this);
                                        }
                                    }
                                }
                            }
                            else
                            {
                                snackbarHelper.showResourceMessage(R.string.payment_error1, coordinatorLayout, BillID_Activity.this);
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                };

                // Volley routes network failures, timeouts and HTTP error statuses here, and all
                // of them show the same server error.
                Response.ErrorListener errorListener = new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        Log.e("VOLLEY", error.toString());
                        progressDialog.dismiss();
                        snackbarHelper.showResourceMessage(R.string.server_error, coordinatorLayout, BillID_Activity.this);
                    }
                };

                final StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://www.payments.example/1soot/payment/res/check_bill.php", responseListener, errorListener)
                {
                    @Override
                    protected Response<String> parseNetworkResponse(NetworkResponse response)
                    {
                        // The body is decoded as UTF-8 whatever charset the headers declare. The
                        // empty string is used only when Volley passes no response.
                        String responseString = "";
                        if (response != null)
                        {
                            responseString = new String(response.data, StandardCharsets.UTF_8);
                        }
                        return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response));
                    }

                    @Override
                    public byte[] getBody()
                    {
                        // The JSON is sent as UTF-8 to match the charset declared in getBodyContentType().
                        return requestBody.getBytes(StandardCharsets.UTF_8);
                    }

                    @Override
                    public String getBodyContentType()
                    {
                        return "application/json; charset=utf-8";
                    }
                };

                requestQueue.add(stringRequest);
            }
            catch (JSONException e)
            {
                progressDialog.dismiss();
                snackbarHelper.showResourceMessage(R.string.check_connection_error, coordinatorLayout, BillID_Activity.this);
                e.printStackTrace();
            }
        }
        else
        {
            // No request is made without a connection, and the user is asked to retry.
            snackbarHelper.showResourceMessage(R.string.retry_message, coordinatorLayout, BillID_Activity.this);
        }
    }

    private boolean isNetworkAvailable()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when an active network exists and reports itself connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Accepts exactly 11 digits starting with 09, i.e. 09 followed by nine digits. On failure it
     * also sets the error text on the given layout, so each call changes the UI.
     */
    private boolean validatePhoneNumber(String phoneNumberText, TextInputLayout phoneNumber_TIL)
    {
        if (Pattern.matches("[0-9]+", phoneNumberText))
        {
            if (phoneNumberText.length() == 11 && phoneNumberText.startsWith("09"))
            {
                return true;
            }
            else
            {
                phoneNumber_TIL.setError(getResources().getString(R.string.not_valid_phone_number));
                return false;
            }
        }
        else
        {
            phoneNumber_TIL.setError(getResources().getString(R.string.not_valid_phone_number));
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Apply the saved app language before the layout is inflated
        SharedPreferences prefs = getSharedPreferences("Prefs", MODE_PRIVATE);
        try {
            Locale locale = new Locale(Objects.requireNonNull(prefs.getString("language", "fa")));
            Locale.setDefault(locale);
            Resources resources = this.getResources();
            Configuration configuration = resources.getConfiguration();
            configuration.locale = locale;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }catch (Exception ex){}

        super.onCreate(savedInstanceState);
        setContentView(R.layout.bill);
        // Lays views out in the direction of the applied locale, which is right-to-left for fa.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
        coordinatorLayout = findViewById(R.id.bill_layoutLinearLayout);
        billIdEditText = findViewById(R.id.bill_BillIdEditText);
        paymentIdEditText = findViewById(R.id.bill_PaymentIdEditText);
        phoneEditText = findViewById(R.id.bill_phoneEditText);

        SQLiteDatabase userdata_database = null;
        try
        {
            userdata_database = openOrCreateDatabase("APP.db", MODE_PRIVATE, null);

            Cursor c = userdata_database.rawQuery("SELECT fullname, phone_number, email_address FROM USERDATA WHERE id = 1", null);
            if (c.moveToFirst())
            {
                do {
                    // Phone and email are copied only for a user whose fullname is not guest.
                    // Guests therefore type their number and send the fallback email.
                    if (!Objects.equals(c.getString(c.getColumnIndex("fullname")), "guest"))
                    {
                        phoneEditText.setText(c.getString(c.getColumnIndex("phone_number")));
                        email = c.getString(c.getColumnIndex("email_address"));
                    }
                }
                while(c.moveToNext());
            }

            c.close();
            userdata_database.close();
        }
        catch (Exception ex)
        {
            // A missing USERDATA table also lands here. The form still works, with empty fields
            // and a message.
            if (userdata_database != null) userdata_database.close();
            snackbarHelper.showResourceMessage(R.string.cant_create_database, coordinatorLayout, BillID_Activity.this);
        }

        Bundle extras = getIntent().getExtras();
        // When extras are present they must include payid, because requireNonNull throws
        // otherwise. The value is trimmed into the payment id field.
        if (extras != null)
        {
            paymentIdEditText.setText(Objects.requireNonNull(extras.getString("payid")).trim());
        }

        // Starts the scanner with CaptureAct as the capture screen, a beep on success and a locked
        // orientation. The result arrives in barcodeLauncher.
        findViewById(R.id.scancode).setOnClickListener(v ->
        {
            ScanOptions options = new ScanOptions();
            options.setBeepEnabled(true);
            options.setOrientationLocked(true);
            options.setCaptureActivity(CaptureAct.class);
            options.setPrompt(getString(R.string.volume_key_for_torch));
            barcodeLauncher.launch(options);
        });

        findViewById(R.id.bill_checkButton).setOnClickListener(v ->
        {
            TextInputLayout billIdEditText_TIL = findViewById(R.id.bill_BillId_TIL);
            TextInputLayout paymentIdEditText_TIL = findViewById(R.id.bill_paymentId_TIL);
            TextInputLayout phoneEditText_TIL = findViewById(R.id.bill_phoneEditText_TIL);

            String billIdText = billIdEditText.getText().toString();
            String paymentIdText = paymentIdEditText.getText().toString();
            String phoneNumberText = phoneEditText.getText().toString();

            // On any missing or invalid input, each field's error is set or cleared in one pass so
            // stale errors disappear. Only valid input reaches checkBill.
            if (billIdText.isEmpty() || paymentIdText.isEmpty() || phoneNumberText.isEmpty() || !validatePhoneNumber(phoneNumberText, phoneEditText_TIL))
            {
                if (billIdText.isEmpty())
                {
                    billIdEditText_TIL.setError(getResources().getString(R.string.et_empty_error));
                }
                else
                {
                    billIdEditText_TIL.setError(null);
                }

                if (paymentIdText.isEmpty())
                {
                    paymentIdEditText_TIL.setError(getResources().getString(R.string.et_empty_error));
                }
                else
                {
                    paymentIdEditText_TIL.setError(null);
                }

                if (phoneNumberText.isEmpty())
                {
                    phoneEditText_TIL.setError(getResources().getString(R.string.et_empty_error));
                }
                else
                {
                    phoneEditText_TIL.setError(null);
                }

                // This runs after the empty check, so an empty phone number ends up showing the
                // invalid-number error rather than the empty-field one.
                if (!validatePhoneNumber(phoneNumberText, phoneEditText_TIL))
                {
                    phoneEditText_TIL.setError(getResources().getString(R.string.not_valid_phone_number));
                }
                else
                {
                    phoneEditText_TIL.setError(null);
                }
            }
            else
            {
                checkBill();
            }
        });
    }
}
