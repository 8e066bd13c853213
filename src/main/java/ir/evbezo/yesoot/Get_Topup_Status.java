/*
 * Loads the pending transaction and the user's name and email from the local SQLite database, then
 * posts them as JSON to a status endpoint chosen by the transaction's keyword. The comma-separated
 * reply decides which payment buttons appear. The listed operator types get only a bank button,
 * which is clicked automatically after a countdown; all other types also get a discounted button
 * that can open PBO_Activity. Every non-error reply also passes the launching intent's data Uri to
 * h, and a successful result from it opens Topup_Activity and closes this screen. Network, server
 * and parse failures end in a dialog whose retry button calls requestStatus again, so onCreate
 * must fill the fields before the first request.
 */
package ir.evbezo.yesoot;

import androidx.core.content.res.ResourcesCompat;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import b.e.a.a.h;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Get_Topup_Status extends androidx.appcompat.app.AppCompatActivity {
    /**
     * Filled from TRANDATA and USERDATA in onCreate and read by the request body, the button
     * handlers and every intent built here. fullName and emailAddress keep their initial values
     * when the user row is missing, and emailAddress also keeps its value when the name is
     * "guest".
     */
    protected String keyword, price, account, typeNameFa, topupType, requestId, statusUrl, emailAddress = "contact@mail.example", fullName = "guest";
    /**
     * Parent view for every snackbar message and countdown tick. It is set in onCreate before any
     * request is made.
     */
    private LinearLayout layoutContainer;
    private SnackbarHelper notifier = new SnackbarHelper();

    /**
     * Reads the "language" preference (default "fa") and writes it into both the default Locale
     * and the resource configuration, so strings loaded afterwards come from that language. Any
     * failure is swallowed and the current locale stays.
     */
    private void applyLocale() {
        SharedPreferences preferences = getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        try {
            Locale locale = new Locale(Objects.requireNonNull(preferences.getString("language", "fa")));
            Locale.setDefault(locale);
            Resources resources = getResources();
            Configuration configuration = resources.getConfiguration();
            configuration.locale = locale;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds the request body from the fields, shows a non-cancelable progress dialog and posts
     * through a fresh Volley queue. The dialog is dismissed on a response, on a Volley error, or
     * when building the JSON fails. Without a connection nothing is sent, and both the retry
     * dialog and a snackbar are shown.
     */
    private void requestStatus() {
        if (isNetworkAvailable()) {
            ProgressDialog progressDialog = new ProgressDialog(this, R.style.AppCompat_AlertDialog);
            progressDialog.setTitle(getResources().getString(R.string.connecting_to_server));
            progressDialog.setMessage(getResources().getString(R.string.loading_data));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminateDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.progress, null));
            progressDialog.show();

            try {
                RequestQueue queue = Volley.newRequestQueue(this);
                final JSONObject jsonBody = new JSONObject();
                jsonBody.put("username", fullName);
                jsonBody.put("email_address", emailAddress);
                jsonBody.put("account", account);
                // Both amounts carry the undiscounted price; the discount only appears later, in
                // the amount extra given to PBO_Activity.
                jsonBody.put("actual_amount", price);
                jsonBody.put("amount", price);
                jsonBody.put("type", topupType);
                jsonBody.put("type_fa", typeNameFa);
                jsonBody.put("reqid", requestId);
                final String requestBody = jsonBody.toString();
                Response.Listener<String> responseListener = new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        Log.i("VOLLEY", response);
                        progressDialog.dismiss();
                        try {
                            // The literal reply "ERROR" counts as a server failure. Any other
                            // reply is split on commas: field 0 is the status word, and field 1 is
                            // either the payment path suffix or a message to show.
                            if (response.equals("ERROR")) {
                                showErrorDialog(R.string.server_error);
                            } else {
                                TextView statusTV = findViewById(R.id.get_status_layoutStatus);
                                TextView descriptionTV = findViewById(R.id.get_status_layoutDescription);
                                Button topupBT = findViewById(R.id.get_status_layoutButton1), bankBT = findViewById(R.id.get_status_layoutButton2);
                                final String[] ENCRYPTED = response.split(",");
                                // These types get only the bank route, and the orbital button is
                                // hidden whatever the outcome. contains matches the IN- names with
                                // any suffix, while the other names must match exactly.
                                if (topupType.contains("IN-MCI") || topupType.contains("IN-RTL") || topupType.contains("IN-MTN-TDLTE") || topupType.equals("MTN#") || topupType.equals("MTN!") || topupType.equals("WiMax") || topupType.equals("RTL!") || topupType.equals("MCI")) {
                                    if (ENCRYPTED[0].trim().equals("Success")) {
                                        // Integer.parseInt throws on a non-numeric price, and the
                                        // surrounding catch turns that into the server error
                                        // dialog. "%,d" with Locale.ENGLISH renders 20000 as
                                        // "20,000".
                                        bankBT.setText(MessageFormat.format("{0} {1}", getResources().getString(R.string.bank_pay), String.format(Locale.ENGLISH, "%,d", Integer.parseInt(price))));
                                        statusTV.setText(getResources().getString(R.string.ready_to_pay));
                                        statusTV.setTextColor(getResources().getColor(R.color.green));
                                        descriptionTV.setText(MessageFormat.format("{0}\n{1}", getResources().getString(R.string.ready_to_pay2), getResources().getString(R.string.attention1)));
                                        bankBT.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Appends the token from field 1 to the payment page
                                                // path and hands it to whichever app handles the
                                                // view intent.
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://chr724.ir/pay/" + ENCRYPTED[1])));
                                            }
                                        });
                                        // opens the bank page automatically after a short countdown
                                        new CountDownTimer(3000, 1000) {
                                            // Integer division truncates, so the snackbar shows
                                            // whole seconds left; for example, 2999 ms shows "2".
                                            public void onTick(long millisUntilFinished) {
                                                notifier.showTextMessage(String.valueOf(millisUntilFinished / 1000), layoutContainer, Get_Topup_Status.this);
                                            }

                                            public void onFinish() {
                                                // Runs the bank listener set just above, so the
                                                // payment page opens without a tap.
                                                bankBT.performClick();
                                            }
                                        }.start();
                                    } else {
                                        statusTV.setText(R.string.paymentrequest_failed);
                                        // On failure, field 1 holds the reason text and is shown
                                        // unchanged. A reply with no comma makes this index throw,
                                        // and the catch then shows the server error dialog.
                                        descriptionTV.setText(ENCRYPTED[1]);
                                        statusTV.setTextColor(getResources().getColor(R.color.red));
                                        bankBT.setVisibility(View.GONE);
                                    }
                                    topupBT.setVisibility(View.GONE);
                                } else {

                                    // Reached by types outside the list, including IN-MTN types
                                    // other than TDLTE; a non-numeric price throws into the catch
                                    // below.
                                    int amount = Integer.parseInt(price);
                                    // orbital payment is 0.5% cheaper than the bank price
                                    final long amountP = Math.round(amount - (((double) amount / 1000) * 5));
                                    topupBT.setText(MessageFormat.format("{0} {1}", getResources().getString(R.string.orbital_pay), String.format(Locale.ENGLISH, "%,d", amountP)));
                                    bankBT.setText(MessageFormat.format("{0} {1}", getResources().getString(R.string.bank_pay), String.format(Locale.ENGLISH, "%,d", amount)));
                                    descriptionTV.setText(R.string.orbital_pay_description);
                                    statusTV.setTextColor(getResources().getColor(R.color.green));
                                    // Both buttons are enabled whatever the status; the branch
                                    // below only decides what the bank button does.
                                    topupBT.setEnabled(true);
                                    bankBT.setEnabled(true);
                                    // Same success handling as the bank-only path but without the
                                    // automatic countdown, so the user chooses between the two
                                    // buttons.
                                    if (ENCRYPTED[0].trim().equals("Success")) {
                                        bankBT.setText(MessageFormat.format("{0} {1}", getResources().getString(R.string.bank_pay), String.format(Locale.ENGLISH, "%,d", Integer.parseInt(price))));
                                        statusTV.setText(getResources().getString(R.string.ready_to_pay));
                                        statusTV.setTextColor(getResources().getColor(R.color.green));
                                        descriptionTV.setText(MessageFormat.format("{0}\n{1}", getResources().getString(R.string.ready_to_pay2), getResources().getString(R.string.attention1)));
                                        bankBT.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://chr724.ir/pay/" + ENCRYPTED[1])));
                                            }
                                        });
                                    } else {
                                        // When the status is not "Success", the bank button only
                                        // shows field 1 as a message instead of opening a page.
                                        // The orbital button below is still wired.
                                        statusTV.setText(getResources().getString(R.string.ready_to_pay));
                                        statusTV.setTextColor(getResources().getColor(R.color.blue));
                                        descriptionTV.setText(MessageFormat.format("{0}\n{1}", getResources().getString(R.string.ready_to_pay2), getResources().getString(R.string.attention1)));
                                        descriptionTV.setText(getResources().getString(R.string.choose_pay_methode));
                                        bankBT.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                notifier.showTextMessage(ENCRYPTED[1], layoutContainer, Get_Topup_Status.this);
                                            }
                                        });
                                    }
                                    // Availability codes in fields 2 to 4 are checked when the
                                    // button is tapped, not when the reply arrives. PBO_Activity
                                    // receives the discounted amount as "amount" and the full
                                    // price as "actual_amount".
                                    topupBT.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Types containing "IN-MTN", except the TDLTE ones,
                                            // depend on a single flag in field 2. All other types
                                            // need field 2 to be "1000", then field 3 "1", then
                                            // field 4 "1".
                                            if (!topupType.contains("IN-MTN") || topupType.contains("IN-MTN-TDLTE")) {
                                                Intent intent;
                                                ServiceInfoHelper serviceInfoHelper = new ServiceInfoHelper();
                                                // If field 2 is not "1000", or field 3 is not "1",
                                                // that code goes to
                                                // ServiceInfoHelper.getStatusMessage for the text
                                                // shown. Only a field 4 other than "1" gives the
                                                // fixed unavailable message.
                                                if (ENCRYPTED[2].equals("1000")) {
                                                    if (ENCRYPTED[3].equals("1")) {
                                                        if (ENCRYPTED[4].equals("1")) {
                                                            intent = new Intent(Get_Topup_Status.this, PBO_Activity.class);
                                                            intent.putExtra("account", account);
                                                            intent.putExtra("amount", String.valueOf(amountP));
                                                            intent.putExtra("actual_amount", price);
                                                            intent.putExtra("type_fa", typeNameFa);
                                                            intent.putExtra("type", topupType);
                                                            intent.putExtra("reqid", requestId);
                                                            // The "key" extra separates the two launches:
                                                            // "topup" here, "internetrecharge" in the IN-MTN
                                                            // branch below.
                                                            intent.putExtra("key", "topup");
                                                            startActivity(intent);
                                                        } else
                                                            notifier.showResourceMessage(R.string.orbital_pay_unavailable, layoutContainer, Get_Topup_Status.this);
                                                    } else
                                                        notifier.showTextMessage(serviceInfoHelper.getStatusMessage(ENCRYPTED[3], Get_Topup_Status.this), layoutContainer, Get_Topup_Status.this);
                                                } else
                                                    notifier.showTextMessage(serviceInfoHelper.getStatusMessage(ENCRYPTED[2], Get_Topup_Status.this), layoutContainer, Get_Topup_Status.this);
                                            } else {
                                                if (ENCRYPTED[2].equals("1")) {
                                                    Intent intent = new Intent(Get_Topup_Status.this, PBO_Activity.class);
                                                    intent.putExtra("account", account);
                                                    intent.putExtra("amount", String.valueOf(amountP));
                                                    intent.putExtra("actual_amount", price);
                                                    intent.putExtra("type_fa", typeNameFa);
                                                    intent.putExtra("type", topupType);
                                                    intent.putExtra("reqid", requestId);
                                                    intent.putExtra("key", "internetrecharge");
                                                    startActivity(intent);
                                                } else
                                                    notifier.showResourceMessage(R.string.orbital_pay_unavailable, layoutContainer, Get_Topup_Status.this);
                                            }
                                        }
                                    });
                                }
                                // result of the bank payment when the activity is opened from the payment callback
                                Intent intent = getIntent();
                                // getData is null when the activity was not started with a Uri.
                                // Either way, the value goes to h together with the callback.
                                Uri data = intent.getData();
                                h.c(Get_Topup_Status.this).e(data, new b.e.a.a.e() {
                                    @Override
                                    public void a(boolean is_successful, String RefId, b.e.a.a.f paymentData) {
                                        // A successful bank result passes the full price as both
                                        // amounts, with pay_type "bank" and the RefId. finish then
                                        // removes this screen so the user does not return to it.
                                        if (is_successful) {
                                            notifier.showResourceMessage(R.string.payment_success, layoutContainer, Get_Topup_Status.this);
                                            Intent intent = new Intent(Get_Topup_Status.this, Topup_Activity.class);
                                            intent.putExtra("account", account);
                                            intent.putExtra("amount", price);
                                            intent.putExtra("actual_amount", price);
                                            intent.putExtra("type_fa", typeNameFa);
                                            intent.putExtra("type", topupType);
                                            intent.putExtra("pay_type", "bank");
                                            intent.putExtra("reqid", requestId);
                                            intent.putExtra("refid", RefId);
                                            startActivity(intent);
                                            finish();
                                        } else
                                            notifier.showResourceMessage(R.string.payment_failed, layoutContainer, Get_Topup_Status.this);

                                    }
                                });
                            }
                        } catch (Exception e) {
                            // Any runtime failure while reading the reply, such as a missing field
                            // or a non-numeric price, lands here and offers a retry.
                            e.printStackTrace();
                            showErrorDialog(R.string.server_error);
                        }
                    }
                };
                // Timeouts, HTTP error codes and connection failures reported by Volley all show
                // the same server error dialog.
                Response.ErrorListener errorListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        showErrorDialog(R.string.server_error);
                    }
                };

                // The anonymous subclass sends the prepared JSON as a UTF-8 body. It decodes the
                // reply as UTF-8 regardless of the response's charset header, so the listener
                // always receives a string.
                StringRequest stringRequest = new StringRequest(Request.Method.POST, statusUrl, responseListener, errorListener) {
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
                        // parseCacheHeaders lets Volley apply the response's cache headers to the
                        // result.
                        return Response.success(response != null ? new String(response.data, StandardCharsets.UTF_8) : "", HttpHeaderParser.parseCacheHeaders(Objects.requireNonNull(response)));
                    }
                };
                queue.add(stringRequest);
            } catch (JSONException e) {
                // No request was queued, so the dialog is dismissed here rather than by a
                // listener.
                progressDialog.dismiss();
                showErrorDialog(R.string.retry_message);
                e.printStackTrace();
            }
        } else {
            showErrorDialog(R.string.retry_message);
            notifier.showResourceMessage(R.string.retry_message, layoutContainer, this);
        }
    }

    /**
     * Returns false when no network is active, since getActiveNetworkInfo then returns null, and
     * also when the active network is not connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Reapplies the stored locale so the dialog texts use the chosen language. The dialog cannot
     * be dismissed without a choice: retry runs requestStatus again with a new progress dialog and
     * queue, and exit finishes the activity.
     */
    public void showErrorDialog(int message) {
        applyLocale();
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AppCompat_AlertDialog);
        builder.setTitle(R.string.check_connection_error)
                .setMessage(message)
                .setIcon(R.drawable.cmd_alert_outline)
                .setCancelable(false)
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        requestStatus();
                    }
                }).setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                finish();
            }
        }).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The locale is applied before setContentView so the layout inflates with the chosen
        // language's resources; the layout direction then follows that locale.
        applyLocale();
        setContentView(R.layout.get_status_layout);
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
        // Must be set before requestStatus runs, since snackbars and the countdown attach to it.
        layoutContainer = findViewById(R.id.get_status_layout_LinearLayout);
        SQLiteDatabase myDatabase = null;
        Cursor resultSet0 = null, resultSet = null;
        try {
            myDatabase = openOrCreateDatabase("APP.db", Context.MODE_PRIVATE, null);
            // Only row id 1 is read, and if several rows came back the last one would win. The
            // email is read only for a name other than "guest"; otherwise the initial value stays.
            resultSet0 = myDatabase.rawQuery("SELECT fullname, email_address FROM USERDATA WHERE id = 1", null);
            if (resultSet0.moveToFirst()) {
                do {
                    fullName = resultSet0.getString(resultSet0.getColumnIndex("fullname"));
                    if (!Objects.requireNonNull(fullName).equals("guest"))
                        emailAddress = resultSet0.getString(resultSet0.getColumnIndex("email_address"));
                } while (resultSet0.moveToNext());
            }
            resultSet0.close();
            // The same last-row rule applies here. This transaction row supplies everything the
            // request body and the intents carry.
            resultSet = myDatabase.rawQuery("SELECT * FROM TRANDATA WHERE id = 1", null);
            if (resultSet.moveToFirst()) {
                String used;
                do {
                    used = resultSet.getString(resultSet.getColumnIndex("used"));
                    keyword = resultSet.getString(resultSet.getColumnIndex("keyword"));
                    price = resultSet.getString(resultSet.getColumnIndex("price"));
                    account = resultSet.getString(resultSet.getColumnIndex("phone_number"));
                    requestId = resultSet.getString(resultSet.getColumnIndex("reqid"));
                    typeNameFa = resultSet.getString(resultSet.getColumnIndex("name"));
                    topupType = resultSet.getString(resultSet.getColumnIndex("type"));
                } while (resultSet.moveToNext());
                // Only "false" or "repeat" lets the status request run; any other value shows
                // reqid_used. A null in the used column throws and ends in the database error
                // message.
                if (used.equals("false") || used.equals("repeat")) {
                    if (keyword.equals("topup"))
                        statusUrl = "https://api.example/payment/res/topup_operator_status.php";
                    else
                        statusUrl = "https://api.example/payment/res/internet_recharge_status.php";
                    // "repeat" is rewritten to "false" before the request. If the update fails, a
                    // toast shows and finish is called, and the isFinishing check below then keeps
                    // requestStatus from running.
                    if (used.equals("repeat"))
                        try {
                            myDatabase.execSQL("UPDATE TRANDATA SET used = 'false' WHERE id = 1");
                        } catch (Exception e) {
                            Toast.makeText(this, R.string.cant_create_database, Toast.LENGTH_LONG).show();
                            finish();
                        }
                    if (!isFinishing())
                        requestStatus();
                } else
                    notifier.showResourceMessage(R.string.reqid_used, layoutContainer, this);
            } else
                notifier.showResourceMessage(R.string.not_allowed_data, layoutContainer, this);
            resultSet.close();
            myDatabase.close();
        } catch (Exception e) {
            // Any failure closes the cursors and the database if they were opened, then shows the
            // database error in a snackbar.
            e.printStackTrace();
            if (resultSet0 != null) resultSet0.close();
            if (resultSet != null) resultSet.close();
            if (myDatabase != null) myDatabase.close();
            notifier.showResourceMessage(R.string.cant_create_database, layoutContainer, this);
        }
    }
}
