package ir.evbezo.yesoot;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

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
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the inquiry form for one bill type, sends the bill id to the matching server endpoint,
 * and forwards the reply to Inquiry_Activity or Inquiry_Parser.
 */
public class El_Inquiry extends AppCompatActivity {

    private CoordinatorLayout coordinatorLayout; //! Main View (layout) of the activity.
    private SnackbarHelper notifier = new SnackbarHelper(); //! SnackbarHelper initializing.
    /**
     * Keys handled: "el", "wa", "ga", "te" (rewritten to "te1"/"te2"), and "wu1" to "wu4".
     */
    private String billType; //! Bill type flag to handle the situation.
    private String billId; //! Handle to hold customer Bill-ID.
    /**
     * Set only by the done button, and only for telephone bills.
     */
    private String operatorType; //! Handle to hold SIM card Operator type. (Only for Mobile number)
    // It isn't used for other bills.

    //! A private method to handle inquiry request to the bill server.
    private void sendInquiry() {
        // Proceed only when a network connection is available.
        if (isNetworkConnected()) {
            // Create and configure a Progress Dialog and show it.
            final ProgressDialog progressDialog = new ProgressDialog(El_Inquiry.this, R.style.AppCompat_AlertDialog);
            progressDialog.setTitle(getResources().getString(R.string.connecting_to_server));
            progressDialog.setMessage(getResources().getString(R.string.loading_data));
            // The dialog can't be dismissed by the user. Only the response, error and
            // JSONException paths close it.
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress));
            progressDialog.show();
            try {
                // A new request queue is created for each inquiry.
                RequestQueue requestQueue = Volley.newRequestQueue(this);
                requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
                JSONObject jsonObject = new JSONObject();
                String server = null;
                // Generate request ID from actual epoch time.
                final String reqid = String.valueOf(System.currentTimeMillis());
                // Electricity bill.
                if (billType.equals("el")) {
                    server = "https://www.payments.example/1soot/payment/res/electricity_bill.php";
                    jsonObject.put("billid", billId);
                    // Water bill.
                } else if (billType.equals("wa")) {
                    server = "https://www.payments.example/1soot/payment/res/water_bill_parser.php";
                    jsonObject.put("billid", billId);
                    // Gas bill (Based on radio group's status).
                } else if (billType.equals("ga")) {
                    server = "https://www.payments.example/1soot/payment/res/gas_bill.php";
                    RadioGroup radioGroup = findViewById(R.id.inquiry_RadioGroup);
                    // When one radio is checked, the other field keeps its default ("0" or ""). If
                    // neither is checked, both defaults are sent.
                    String id = "0";
                    String pcode = "";
                    // Check if the user uses BillId or ParticipateCode for request.
                    switch (radioGroup.getCheckedRadioButtonId()) {
                        case R.id.gas_inquiry_Radio1:
                            // BillId request.
                            id = billId;
                            break;
                        case R.id.gas_inquiry_Radio2:
                            // ParticipateCode request.
                            pcode = billId;
                            break;
                    }
                    jsonObject.put("billid", id);
                    jsonObject.put("pcode", pcode);
                    // Mobile number or Fixed-line telephone bill.
                } else if (billType.equals("te") || billType.equals("te1") || billType.equals("te2")) {
                    // The done button only calls sendInquiry for "fixed", "tdlte", "irancell",
                    // "hamrahe_aval" and "rightel", so one of these cases always sets server.
                    switch (operatorType) {
                        case "fixed":
                            // Fixed-line Telephone bill.
                            server = "https://www.payments.example/1soot/payment/res/fixedline_bill.php";
                            // Overwriting billType here changes three later uses: the "key" extra,
                            // the type stored in BILLDATA, and the contains("te") branch in the
                            // response listener. The outer check accepts "te1" and "te2" so that a
                            // second tap still reaches this branch after the key was rewritten.
                            billType = "te1";
                            break;
                        // "tdlte" falls through and uses the same endpoint and key as "irancell".
                        case "tdlte":
                            // TDLTE bill.
                        case "irancell":
                            // Irancell bill.
                            server = "https://www.payments.example/1soot/payment/res/mtn_bill.php";
                            billType = "te2";
                            break;
                        case "hamrahe_aval":
                            // Hamrahe Aval bill.
                            server = "https://www.payments.example/1soot/payment/res/mcibill.php";
                            billType = "te2";
                            break;
                        case "rightel":
                            // Rightel bill.
                            server = "https://www.payments.example/1soot/payment/res/rtl_bill.php";
                            billType = "te2";
                            break;
                    }
                    jsonObject.put("number", billId);
                    // Renovation bill.
                } else if (billType.equals("wu1")) {
                    server = "https://www.payments.example/1soot/payment/res/renovation_bill.php";
                    jsonObject.put("buildingid", billId);
                    // Renovation waste bill.
                } else if (billType.equals("wu2")) {
                    server = "https://www.payments.example/1soot/payment/res/renovation_waste_bill.php";
                    jsonObject.put("buildingid", billId);
                    // Business bill.
                } else if (billType.equals("wu3")) {
                    server = "https://www.payments.example/1soot/payment/res/business_bill.php";
                    jsonObject.put("buildingid", billId);
                    // Business waste bill.
                } else if (billType.equals("wu4")) {
                    server = "https://www.payments.example/1soot/payment/res/business_waste_bill.php";
                    jsonObject.put("buildingid", billId);
                }
                // Request id is always sent.
                jsonObject.put("reqid", reqid);
                // Defining main request handler.
                final String requestBody = jsonObject.toString();
                final StringRequest stringRequest = new StringRequest(Request.Method.POST, server,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // Log raw response.
                                Log.i("VOLLEY", response);
                                // Dismiss the Progress Dialog.
                                progressDialog.dismiss();
                                try {
                                    // Server responds with "ERROR" when the request failed.
                                    if (response.equals("ERROR")) {
                                        notifier.showResourceMessage(R.string.payment_error1, coordinatorLayout, El_Inquiry.this);
                                        // "Error," is followed by a message text from the server.
                                    } else if (response.startsWith("Error,")) {
                                        // substring(6) drops the six characters of "Error,", e.g.
                                        // "Error,Not found" shows "Not found".
                                        notifier.showTextMessage(response.substring(6), coordinatorLayout, El_Inquiry.this);
                                        // "Error" is followed by a status code which is resolved to a message.
                                    } else if (response.startsWith("Error")) {
                                        // substring(5) drops the five characters of "Error", so
                                        // "ErrorXYZ" passes "XYZ" to the resolver.
                                        notifier.showTextMessage(new ServiceInfoHelper().getStatusMessage(response.substring(5), El_Inquiry.this), coordinatorLayout, El_Inquiry.this);
                                    } else {
                                        JSONObject jsonResponse = new JSONObject(response);
                                        // Extract Status Code from server's reply using "Status" section.
                                        final String Code = jsonResponse.getJSONObject("Status").getString("Code");
                                        // Water bill status codes GD2063-GD2065 are handled by the parser activity.
                                        if ((Code.equals("GD2063") || Code.equals("GD2064") || Code.equals("GD2065")) && billType.equals("wa")) {
                                            startActivity(new Intent(El_Inquiry.this, Inquiry_Parser.class).putExtra("billid", billId).putExtra("reqid", reqid));
                                            finish();
                                            return;
                                        }
                                        // Preparing intent to invoke Inquiry Activity and pass data.
                                        Intent intent = new Intent(El_Inquiry.this, Inquiry_Activity.class);
                                        intent.putExtra("Status", jsonResponse.getJSONObject("Status").getString("Description"));
                                        intent.putExtra("code", Code);
                                        intent.putExtra("key", billType);
                                        // Status code G00000 means the bill parameters are present.
                                        if (Code.equals("G00000")) {
                                            JSONObject jsonParameters = jsonResponse.getJSONObject("Parameters");
                                            String distinctKey = "";
                                            // Telephone bills: "FinalTerm" and "MidTerm" sections are parsed.
                                            if (billType.contains("te")) {
                                                // Extracting "FinalTerm" and "MidTerm" sections in order to fill intent items.
                                                // Without a "MidTerm" section, the "Parameters" section itself fills the intent items.
                                                String[] termParams = {"Amount", "PaymentID", "BillID"};
                                                if (jsonParameters.has("FinalTerm") && !jsonParameters.isNull("FinalTerm")) {
                                                    JSONObject jsonFinalTerm = jsonParameters.getJSONObject("FinalTerm");
                                                    for (String param : termParams) {
                                                        if (jsonFinalTerm.has(param)) {
                                                            intent.putExtra(param, jsonFinalTerm.getString(param));
                                                        }
                                                    }
                                                }
                                                if (jsonParameters.has("MidTerm") && !jsonParameters.isNull("MidTerm")) {
                                                    JSONObject jsonMidTerm = jsonParameters.getJSONObject("MidTerm");
                                                    for (String param : termParams) {
                                                        if (jsonMidTerm.has(param)) {
                                                            intent.putExtra(param + "2", jsonMidTerm.getString(param));
                                                        }
                                                    }
                                                } else {
                                                    if (!jsonResponse.isNull("Parameters")) {
                                                        for (String param : termParams) {
                                                            if (jsonParameters.has(param)) {
                                                                intent.putExtra(param, jsonParameters.getString(param));
                                                            }
                                                        }
                                                    }
                                                }
                                                // Otherwise, "Parameter" section data will simply fill intent items.
                                            } else {
                                                // Electricity bills use a different JSON key for the tax amount.
                                                String distinctTax = "Tax";
                                                switch (billType) {
                                                    case "el":
                                                        distinctTax = "TaxAmount";
                                                        break;
                                                    case "ga":
                                                        break;
                                                }
                                                // Waste bills use a different JSON key for the customer name.
                                                String distinctFullname = "FullName";
                                                // contains("wu") covers wu1 to wu4.
                                                if (billType.contains("wu")) {
                                                    distinctFullname = "OwnerName";
                                                }
                                                String Parameters[] = {distinctFullname, "Address", "Amount", "PreviousDate",
                                                        "CurrentDate", "PaymentDate", distinctTax, "PaytollAmount", "PowerPaytollAmount",
                                                        "TotalDays", "PaymentID", "BillID"};
                                                for (String param : Parameters) {
                                                    if (jsonParameters.has(param)) {
                                                        intent.putExtra(param, jsonParameters.getString(param));
                                                        // Collecting customer name and customer address for SQLite database.
                                                        if (param.contains(distinctFullname)) {
                                                            distinctKey = jsonParameters.getString(param);
                                                        }
                                                        if (param.contains("Address")) {
                                                            distinctKey = MessageFormat.format("{0}\n{1}", distinctKey.trim(), jsonParameters.getString(param));
                                                        }
                                                    }
                                                }
                                            }
                                            // Saving inquiry parameters into a local SQLite database.
                                            // This database contains a regular "BILLDATA" table with 4 columns: id, billid, type and keyword .
                                            try {
                                                // A database failure only shows a Snackbar.
                                                // Inquiry_Activity is still started, and finish()
                                                // follows.
                                                SQLiteDatabase database = openOrCreateDatabase("APP.db", Context.MODE_PRIVATE, null);
                                                // The table is created on demand because this may be
                                                // the first write to APP.db. PHONEDATA is kept in
                                                // the same file.
                                                database.execSQL("CREATE TABLE IF NOT EXISTS BILLDATA (id INTEGER PRIMARY KEY AUTOINCREMENT, billid TEXT, type TEXT, keyword TEXT);");
                                                database.execSQL("INSERT INTO BILLDATA (billid" + ", " + "type" + ", " + "keyword" + ") VALUES (?, ?, ?);",
                                                        new Object[]{billId, billType, distinctKey});
                                                // Close database connection.
                                                database.close();
                                            } catch (Exception e) {
                                                notifier.showResourceMessage(R.string.cant_create_database, coordinatorLayout, El_Inquiry.this);
                                            }
                                        }
                                        // Every JSON reply that is not redirected opens
                                        // Inquiry_Activity. Codes other than G00000 carry only
                                        // Status, code and key, and nothing is saved to BILLDATA.
                                        startActivity(intent);
                                        finish();
                                    }
                                } catch (Exception jsonErr) {
                                    notifier.showResourceMessage(R.string.server_error, coordinatorLayout, El_Inquiry.this);
                                    jsonErr.printStackTrace();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Log error.
                                Log.e("VOLLEY", error.toString());
                                // Dismiss the Progress Dialog.
                                progressDialog.dismiss();
                                // Show a server error message in a Snackbar.
                                notifier.showResourceMessage(R.string.server_error, coordinatorLayout, El_Inquiry.this);
                            }
                        }
                ) {
                    // Decode the response body as UTF-8.
                    @Override
                    protected Response<String> parseNetworkResponse(NetworkResponse response) {
                        // The body is always decoded as UTF-8, whatever charset the server
                        // declares. A null response becomes "".
                        String parsed = response != null ? new String(response.data, StandardCharsets.UTF_8) : "";
                        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
                    }

                    @Override
                    public byte[] getBody() {
                        // The JSON body is encoded as UTF-8 to match the charset in
                        // getBodyContentType.
                        return requestBody.getBytes(StandardCharsets.UTF_8);
                    }

                    @Override
                    public String getBodyContentType() {
                        return "application/json; charset=utf-8";
                    }
                };

                // Add the request to the RequestQueue.
                requestQueue.add(stringRequest);
            } catch (JSONException e) {
                // A JSONException here means the request was never queued, so the dialog must be
                // closed here.
                progressDialog.dismiss();
                notifier.showResourceMessage(R.string.check_connection_error, coordinatorLayout, this);
                e.printStackTrace();
            }
        } else {
            notifier.showResourceMessage(R.string.retry_message, coordinatorLayout, this);
        }
    }

    //! Checks whether an active network connection exists.
    private boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        @SuppressLint("MissingPermission") NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when an active network reports connected. The server may still be unreachable,
        // which the error listener handles.
        return networkInfo != null && networkInfo.isConnected();
    }

    // Catching Up intent and data back from contact selector activity.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the startActivityForResult calls of the contact button.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // The picked URI is a Contacts row, so the _ID read below is the contact id, which the
            // inner query uses as CONTACT_ID.
            Cursor cursor = managedQuery(data.getData(), null, null, null, null);
            if (cursor.moveToFirst()) {
                String id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone._ID));
                String hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER));
                if (hasPhone.equalsIgnoreCase("1")) {
                    // Only the first phone row of the contact is used.
                    Cursor inner = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
                    Objects.requireNonNull(inner).moveToFirst();
                    String number = inner.getString(inner.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    inner.close();
                    // Remove Spaces from Number.
                    EditText editText = findViewById(R.id.inquiry_BillIdEditText);
                    // All non-digits are stripped, not only spaces, e.g. "+1 (555) 010-0199"
                    // becomes "15550100199".
                    editText.setText(number.replaceAll("[^0-9]", ""));
                }
            }
        }
    }

    //! Sets up the views for the selected bill type.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The locale is applied before super.onCreate and setContentView so the layout inflates
        // with the saved language, "fa" by default. Any failure keeps the system locale.
        SharedPreferences sharedPreferences = getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        try {
            // Load lang attribute from preferences file and set to the system locale and resources.
            Locale locale = new Locale(Objects.requireNonNull(sharedPreferences.getString("language", "fa")));
            Locale.setDefault(locale);
            Resources resources = getResources();
            Configuration config = resources.getConfiguration();
            config.locale = locale;
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        } catch (Exception e) {
            // Nothing.
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gas_inquiry);
        // Layout direction follows the locale, so "fa" lays out right to left.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
        // CoordinatorLayout.
        coordinatorLayout = findViewById(R.id.inquiry_layoutLinearLayout);
        // EditText & TextInputLayout & RadioGroup.
        final EditText billIdEditText = findViewById(R.id.inquiry_BillIdEditText);
        final TextInputLayout billId_TIL = findViewById(R.id.inquiry_BillId_TIL);
        final RadioGroup radioGroup = findViewById(R.id.inquiry_RadioGroup);
        // Get the received bill data.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            billType = extras.getString("key");
            final String act = extras.getString("action");
            // Action = repeat, simply put the received Bill-ID in EditText.
            if (Objects.requireNonNull(act).equals("repeat")) {
                billIdEditText.setText(extras.getString("billid"));
            }
            // Different bills can have special view e.g. EditText Hint or different length, setup them.
            if (Objects.requireNonNull(billType).equals("el")) {
                // Electricity bill.
                billIdEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(13)});
                radioGroup.setVisibility(View.GONE);
            } else if (Objects.requireNonNull(billType).equals("wa")) {
                // Water bill.
                radioGroup.setVisibility(View.GONE);
                billIdEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(13)});
            } else if (Objects.requireNonNull(billType).contains("wu")) {
                // Profile and Non-profile Waste bill.
                billIdEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
                radioGroup.setVisibility(View.GONE);
            } else if (billType.equals("ga")) {
                // Gas bill.
                billIdEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(13)});
                radioGroup.setVisibility(View.VISIBLE);
                // Gas Bill has a RadioGroup which include BillId and ParticipateCode.
                // Its request content is based on selected radio button.
                radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        switch (checkedId) {
                            case R.id.gas_inquiry_Radio1:
                                // First radio is selected.
                                billId_TIL.setHint(getResources().getString(R.string.bill_id));
                                break;
                            case R.id.gas_inquiry_Radio2:
                                // Second radio is selected.
                                billId_TIL.setHint(getResources().getString(R.string.participatecode));
                                break;
                        }
                    }
                });
            } else if (billType.contains("te")) {
                // Mobile number bills (All mobile mobile including Fixed-line Telephone).
                billIdEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
                radioGroup.setVisibility(View.GONE);
                billId_TIL.setHint(getResources().getString(R.string.inquiry_Tnumber));
                ImageButton imageButton = findViewById(R.id.gas_inquiry_ContactButton);
                imageButton.setVisibility(View.VISIBLE);
                /*
                If the current Android platform version is 6.x or later,
                its required to request user manually to let app access contact list.
                 */
                imageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // requestPermissions is asynchronous, so the check right after it only
                        // passes if permission was already granted. Otherwise the first tap just
                        // shows the prompt and the picker opens on a later tap.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            ActivityCompat.requestPermissions(El_Inquiry.this, new String[]{Manifest.permission.READ_CONTACTS}, 1);
                            if (ContextCompat.checkSelfPermission(El_Inquiry.this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }
                            startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 1);
                        } else {
                            // Open the app settings so the user can grant "READ_CONTACTS" permission.
                            if (ContextCompat.checkSelfPermission(El_Inquiry.this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                                try {
                                    Intent i = new Intent();
                                    i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    i.setData(Uri.fromParts("package", getPackageName(), null));
                                    startActivity(i);
                                } catch (Exception err) {
                                    err.printStackTrace();
                                }
                                return;
                            }
                            startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 1);
                        }
                    }
                });
                // Display last mobile numbers in a spinner.
                // Defining spinner id in Java code.
                final Spinner lpn_spinner = findViewById(R.id.gas_inquiry_Lpn_Spinner);
                lpn_spinner.setVisibility(View.VISIBLE);
                // Data for the spinner.
                List<String> items = new ArrayList<>();
                // Default spinner item.
                items.add(getResources().getString(R.string.latest_phone_number));
                // Reading database and filling last 5 mobile numbers in range.
                SQLiteDatabase database = null;
                try {
                    database = openOrCreateDatabase("APP.db", Context.MODE_PRIVATE, null);
                    // PHONEDATA is created only when the first valid number is saved. Until then
                    // this query throws and the spinner keeps only the default item.
                    Cursor c = database.rawQuery("SELECT DISTINCT phone_number FROM PHONEDATA ORDER BY id DESC LIMIT 5", null);
                    if (c.moveToFirst()) {
                        do {
                            items.add(c.getString(c.getColumnIndex("phone_number")));
                        } while (c.moveToNext());
                    }
                    c.close();
                    database.close();
                } catch (Exception ex) {
                    if (database != null) database.close();
                    ex.printStackTrace();
                }
                // Creating adapter for spinner.
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items);
                // Drop down layout style.
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // Attaching data adapter to spinner.
                lpn_spinner.setAdapter(dataAdapter);
                // Fill EditText from spinner data excluding default item.
                lpn_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Position 0 is the placeholder. Skipping it also keeps the Spinner's
                        // initial selection callback from overwriting the EditText, for example a
                        // "repeat" bill id.
                        if (position >= 1) {
                            billIdEditText.setText(lpn_spinner.getSelectedItem().toString());
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
        }
        // Done button.
        findViewById(R.id.inquiry_doneButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // billId is read at tap time. The response listener reads this field later, when
                // the reply arrives.
                billId = billIdEditText.getText().toString();
                if (!billId.isEmpty()) {
                    // Mobile number bills only.
                    if (billType.contains("te")) {
                        operatorType = new ServiceInfoHelper().getOperatorType(billId);
                        // A number passes only if the operator is "fixed", at any length, or one
                        // of the four mobile operators with exactly 11 characters. For example, a
                        // 10-character mobile number is rejected, and "invalid" is always
                        // rejected.
                        if (operatorType.equals("invalid") || !(((operatorType.equals("tdlte") || operatorType.equals("rightel") || operatorType.equals("hamrahe_aval") || operatorType.equals("irancell")) && billId.length() == 11) || operatorType.equals("fixed"))) {
                            billId_TIL.setError(getResources().getString(R.string.invalid_phone_number));
                            return;
                        }
                        billId_TIL.setError(null);
                        try {
                            // Mobile or Telephone number are valid.
                            // Saving it into a local SQLite database for futrue access by the spinner.
                            // This database contains a regular "PHONEDATA" table with 2 columns: id and phone_number .
                            SQLiteDatabase database = openOrCreateDatabase("APP.db", Context.MODE_PRIVATE, null);
                            database.execSQL("CREATE TABLE IF NOT EXISTS PHONEDATA (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, phone_number TEXT);");
                            // Every valid number is inserted, even repeats, and it is saved before
                            // the inquiry is sent, so it is kept even if the request fails. The
                            // spinner query's DISTINCT hides the repeats.
                            database.execSQL("INSERT INTO PHONEDATA (phone_number) VALUES (?);", new Object[]{billId});
                            // Close database connection.
                            database.close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // Send inquiry request to server.
                        sendInquiry();
                        // Otherwise, send inquiry request to server.
                    } else {
                        sendInquiry();
                    }
                    // EditText is empty, defines error.
                } else {
                    billId_TIL.setError(getResources().getString(R.string.et_empty_error));
                }
            }
        });
    }
}
