/*
 * Finishes a payment round trip. When the activity is opened with a data URI, it reads the pending
 * transaction stored in row 1 of TRANDATA and decodes the Base64 JSON result carried in the URI.
 * It then shows the outcome and posts a receipt to the server. onCreate fills the shared fields
 * before sendReceipt turns them into the JSON body, so the receipt reflects the values of the last
 * row read. The server's reply leads to a rating prompt on success, to Chatroom for other
 * failures, or to showRetryDialog, whose retry button calls sendReceipt again.
 */
package ir.evbezo.yesoot;

import androidx.core.content.res.ResourcesCompat;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess", "SpellCheckingInspection"})
public class SaveTran extends AppCompatActivity {

    // Static, so these values live across SaveTran instances in the same process and are
    // overwritten by each onCreate; sendReceipt reads them when it builds the receipt.
    protected static String amount, account, type, typeName, reqId;
    // extra must start empty because each product result is appended to it; tranId, refId and
    // state are reset for each row read and then replaced from the decoded result.
    protected String tranId, refId, state, extra = "", keyword, username, used;
    // Assigned only in applyLanguage, so applyLanguage must run before showRatingDialog reads the
    // rate counter from it.
    private SharedPreferences prefs;

    //set App Language Method
    private void applyLanguage() {
        prefs = getSharedPreferences("Prefs", MODE_PRIVATE);
        try {
            // Forces the saved language code, which defaults to fa, onto the default locale and
            // the resource configuration, so every string looked up afterwards uses that language;
            // any failure leaves the current locale in place.
            Locale localeToSwitchTo = new Locale(Objects.requireNonNull(prefs.getString("language", "fa")));
            Locale.setDefault(localeToSwitchTo);
            Resources resources = getResources();
            Configuration config = resources.getConfiguration();
            config.locale = localeToSwitchTo;
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        } catch (Exception ignored) {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before the layout is inflated, so the views and strings resolved afterwards come
        // from the chosen locale.
        applyLanguage();
        setContentView(R.layout.show_message);
        super.onCreate(savedInstanceState);
        // Mirrors the layout for right-to-left locales such as the default fa.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);

        //show message TextView
        final TextView t = findViewById(R.id.showmessageTextView1);

        SQLiteDatabase DB = null;
        Cursor read = null;
        try {
            // Any failure from here down, including a missing table or column, skips the rest and
            // falls into the catch that shows cant_create_database.
            DB = openOrCreateDatabase("APP.db", MODE_PRIVATE, null);
            //get username from DB
            Cursor read1c = DB.rawQuery("SELECT fullname FROM USERDATA WHERE id = 1", null);
            if (read1c.moveToFirst()) {
                do {
                    // Only id 1 is queried, so this keeps the last fullname returned; username
                    // stays null if no row exists.
                    username = read1c.getString(read1c.getColumnIndex("fullname"));
                } while (read1c.moveToNext());
            }
            read1c.close();
            //get information from DB
            read = DB.rawQuery("SELECT * FROM TRANDATA WHERE id = 1", null);
            // The row goes on to read a payment result only when its used column is the text false
            // and its type is one of the listed operator codes, contains IN-, or its keyword is
            // bill or buyproduct; otherwise a fixed message is shown.
            if (read.moveToFirst()) {
                do {
                    used = read.getString(read.getColumnIndex("used"));
                    keyword = read.getString(read.getColumnIndex("keyword"));
                    amount = read.getString(read.getColumnIndex("price"));
                    account = read.getString(read.getColumnIndex("phone_number"));
                    reqId = read.getString(read.getColumnIndex("reqid"));
                    typeName = read.getString(read.getColumnIndex("name"));
                    type = read.getString(read.getColumnIndex("type"));
                    // Only bill payments and product purchases carry a stored refid; every other
                    // keyword reports 0.
                    if (keyword.equals("bill") || keyword.equals("buyproduct")) {
                        refId = read.getString(read.getColumnIndex("refid"));
                    } else {
                        refId = "0";
                    }
                    // Defaults kept when no payment result arrives in the intent, so the receipt
                    // then carries transaction id 0 and state -.
                    tranId = "0";
                    state = "-";
                } while (read.moveToNext());
                //check reqid used
                if (Objects.requireNonNull(used).equals("false")) {
                    //check reqid is valid
                    if (type.contains("IN-") || type.equals("MTN") || type.equals("RTL") || type.equals("MTN#") ||
                            type.equals("MTN!") || type.equals("WiMax") || type.equals("RTL!") ||
                            type.equals("MCI") || keyword.equals("bill") || keyword.equals("buyproduct")) {
                        //region CODE
                        Uri uri = getIntent().getData();
                        // Without a data query parameter, no receipt is sent and only the request
                        // id line is appended below.
                        if (uri != null && uri.isHierarchical()) {
                            String param = uri.getQueryParameter("data");
                            if (param != null) {
                                // The parameter holds Base64 of a UTF-8 JSON object with a status
                                // field, plus refId on success or errorMessage otherwise.
                                byte[] data = Base64.decode(param, Base64.DEFAULT);
                                String text = new String(data, StandardCharsets.UTF_8);

                                try {
                                    JSONObject jsonObject = new JSONObject(text);
                                    String s;
                                    // Status is matched after trimming, so " Success " counts but
                                    // "success" does not; any other value shows errorMessage and
                                    // reports it as the state.
                                    if (jsonObject.getString("status").trim().equals("Success")) {
                                        String des = "";
                                        state = getResources().getString(R.string.tran_state3);
                                        // The gateway's refId becomes the transaction id. For
                                        // keywords other than buyproduct, paymentRefId replaces
                                        // the stored refid.
                                        tranId = jsonObject.getString("refId");
                                        if (keyword.equals("buyproduct")) {
                                            try {
                                                // Each element of products.details adds a pin line
                                                // and a serial line, so two cards give four lines;
                                                // extra keeps them for the receipt and des keeps
                                                // them for the screen.
                                                JSONObject jsonObject1 = jsonObject.getJSONObject("products");
                                                JSONArray jsonArray1 = jsonObject1.getJSONArray("details");
                                                for (int i = 0; i < jsonArray1.length(); i++) {
                                                    JSONObject jsonObject2 = jsonArray1.getJSONObject(i);
                                                    extra = MessageFormat.format("{0}{1} {2}\n{3} {4}\n", Objects.requireNonNull(extra), getResources().getString(R.string.pin), jsonObject2.getString("pin"), getResources().getString(R.string.serial), jsonObject2.getString("serial"));
                                                    des = MessageFormat.format("{0}{1} {2}\n{3} {4}\n", des, getResources().getString(R.string.pin), jsonObject2.getString("pin"), getResources().getString(R.string.serial), jsonObject2.getString("serial"));
                                                }
                                            } catch (JSONException e) {
                                                Log.i("eop", "error on parse product response");
                                                // A malformed product list replaces the shown
                                                // details with wrong_result, but state stays
                                                // successful and extra keeps any lines added before
                                                // the failure.
                                                des = getResources().getString(R.string.wrong_result);
                                                e.printStackTrace();
                                            }

                                        } else {
                                            refId = jsonObject.getString("paymentRefId");
                                        }
                                        if (des != null) {
                                            // The success label goes on the first line and the pin
                                            // and serial lines below it, with trailing newlines
                                            // trimmed.
                                            s = MessageFormat.format("{0}\n{1}", state, des.trim());
                                        } else {
                                            s = state;
                                        }
                                    } else {
                                        s = jsonObject.getString("errorMessage").trim();
                                        state = s;
                                    }
                                    t.setText(s);
                                    // The receipt is sent only after the shown text and state are
                                    // final, so both carry the same outcome.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            sendReceipt();
                                        }
                                    });

                                } catch (Exception e) {
                                    Log.i("eopj", "error on parse json");
                                    // Any failure reading the JSON, such as a missing status or
                                    // refId, reports wrong_result as the state and still sends a
                                    // receipt.
                                    state = getResources().getString(R.string.wrong_result);
                                    t.setText(state);
                                    sendReceipt();
                                }
                            }
                        }
                        // Runs for every accepted row, whether or not a result was decoded, and
                        // appends the tranid label and the request id under the current text.
                        String s = t.getText().toString();
                        s = MessageFormat.format("{0}\n{1}{2}", s, getResources().getString(R.string.tranid), reqId);
                        t.setText(s);
                        //endregion
                    } else {
                        t.setText(R.string.not_allowed_data);
                    }
                } else {
                    t.setText(R.string.reqid_used);
                }
            } else {
                t.setText(R.string.not_allowed_data);
            }
            // Marks the row used on every path that reaches this point, including rejected types
            // and missing results, so reopening for the same row shows reqid_used.
            DB.execSQL("UPDATE TRANDATA SET used = 'true' WHERE id = 1");
            read.close();
            DB.close();

        } catch (Exception e) {
            t.setText(R.string.cant_create_database);
            // Needed because the normal close calls are skipped once an exception is thrown.
            if (read != null) read.close();
            if (DB != null) DB.close();
        }

    }

    //send tran method
    private void sendReceipt() {
        // Without a connection nothing is sent, and the retry dialog offers to call this method
        // again or to leave.
        if (isNetworkAvailable()) {
            //create progress dialog
            final ProgressDialog progressDialog = new ProgressDialog(this, R.style.AppCompat_AlertDialog);
            progressDialog.setTitle(getResources().getString(R.string.connecting_to_server));
            progressDialog.setMessage(getResources().getString(R.string.loading_data));
            // Not cancelable, so it stays up until the response or error listener dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminateDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.progress, null));
            progressDialog.show();
            try {
                //connect to server
                RequestQueue requestQueue = Volley.newRequestQueue(this);
                // The body mirrors the fields filled in onCreate. amount is sent both as amount
                // and as actual_amount, and pay_type is always bank.
                JSONObject mainObj = new JSONObject();
                mainObj.put("username", username);
                mainObj.put("account", account);
                mainObj.put("amount", amount);
                mainObj.put("actual_amount", amount);
                mainObj.put("type", type);
                mainObj.put("pay_type", "bank");
                mainObj.put("reqid", reqId);
                mainObj.put("type_fa", typeName);
                mainObj.put("tranid", tranId);
                mainObj.put("refid", refId);
                mainObj.put("state", state);
                mainObj.put("extra", extra);
                final String requestBody = mainObj.toString();
                //request methods
                StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://www.payments.example/1soot/payment/res/receipts.php", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("VOLLEY", response);
                        progressDialog.dismiss();
                        try {
                            // A literal ERROR reply offers a retry. Any other reply is shown with
                            // orbital_received in a toast, but only on success and only when the
                            // reply is not 0.
                            if (response.equals("ERROR")) {
                                showRetryDialog(R.string.server_error);
                            } else {
                                // A state equal to tran_state3 leads to the rating prompt. A state
                                // that does not contain tran_state4_non opens Chatroom with a key
                                // such as CHECK REQID:12345. A state that contains it ends with no
                                // further action.
                                if (state.trim().equals(getResources().getString(R.string.tran_state3))) {
                                    if (!response.equals("0")) {
                                        Toast.makeText(SaveTran.this, MessageFormat.format("{0} {1}", response, getResources().getString(R.string.orbital_received)), Toast.LENGTH_LONG).show();
                                    }
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showRatingDialog();
                                        }
                                    });
                                } else if (!state.trim().contains(getResources().getString(R.string.tran_state4_non))) {
                                    final Intent intent = new Intent(SaveTran.this, Chatroom.class);
                                    String key = "CHECK REQID:" + reqId;
                                    intent.putExtra("key", key);
                                    startActivity(intent);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("VOLLEY", error.toString());
                        progressDialog.dismiss();
                        // Network and HTTP errors offer the same retry, which rebuilds and reposts
                        // the whole receipt.
                        showRetryDialog(R.string.server_error);
                    }
                }) {
                    @SuppressWarnings("deprecation")
                    @Override
                    protected Response<String> parseNetworkResponse(NetworkResponse response) {
                        String responseString = "";
                        if (response != null) {
                            // Decodes the body as UTF-8 whatever charset the response declares, so
                            // the text compared in onResponse does not depend on the headers.
                            responseString = new String(response.data, StandardCharsets.UTF_8);
                        }
                        return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(Objects.requireNonNull(response)));
                    }

                    @Override
                    public byte[] getBody() {
                        // Sends the prebuilt JSON string as the raw POST body instead of form
                        // parameters.
                        return requestBody.getBytes(StandardCharsets.UTF_8);
                    }

                    @Override
                    public String getBodyContentType() {
                        return "application/json; charset=utf-8";
                    }
                };
                requestQueue.add(stringRequest);

            } catch (JSONException e) {
                // Closes the progress dialog first so it does not stay on screen above the retry
                // dialog.
                progressDialog.dismiss();
                showRetryDialog(R.string.retry_message);
                e.printStackTrace();
            }
        } else {
            showRetryDialog(R.string.retry_message);
        }

    }

    //check network connection method
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Returns true only when an active network exists and reports itself connected; a
        // connecting network or no network counts as unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    //retry dialog method
    public void showRetryDialog(int messageId) {
        // Reapplies the saved language so the dialog strings match the rest of the screen.
        applyLanguage();
        AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.AppCompat_AlertDialog);
        alert.setTitle(R.string.check_connection_error); // title
        alert.setMessage(messageId); // message
        alert.setIcon(R.drawable.cmd_alert_outline); // icon
        alert.setCancelable(false); // not cancelable
        alert.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // Retrying resends the receipt from the current field values. Exit closes the
                // activity without sending.
                sendReceipt();
            }
        });
        alert.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                finish();
            }
        });
        alert.show();
    }
    //rateDialog
    public void showRatingDialog() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // The whistle plays only for hours 8 to 20; at hour 7 or 21 it stays silent. The player is
        // released when playback completes.
        if (hour < 21 && hour > 7) {
            final MediaPlayer player = MediaPlayer.create(SaveTran.this, R.raw.whistle);
            player.setLooping(false); // Set looping
            player.setVolume(100, 100);
            player.start();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    player.release();
                }
            });
        }
        // Because duration and interval are equal, the timer does nothing until it fires once
        // after three seconds, which lets the sound start before the dialog appears.
        CountDownTimer countDownTimer = new CountDownTimer(3000, 3000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                int rate = prefs.getInt("rate", 0);
                // rate counts declines. The prompt shows while rate is 0 to 3 and the activity is
                // still open, so after four declines (0 to 4) or one acceptance (set to 4) it
                // never appears again.
                if (rate <= 3 && !isFinishing()) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(SaveTran.this);
                    alert.setTitle(R.string.rate_dialog_title); // title
                    alert.setMessage(R.string.rate_dialog_message); // message
                    alert.setIcon(R.drawable.logo); // icon
                    alert.setCancelable(false); // not cancelable

                    final SharedPreferences.Editor editor = prefs.edit();
                    alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            editor.putInt("rate", 4);
                            editor.apply();

                            new Thread(new Runnable() {
                                public void run() {
                                    // The store is picked by the market string resource. An
                                    // unknown value opens nothing. A store app that cannot be
                                    // launched shows a snackbar naming the market, and the Play
                                    // Store entry falls back to its web listing.
                                    String market = getResources().getString(R.string.market);

                                    SnackbarHelper snackbarHelper = new SnackbarHelper();
                                    LinearLayout layout = findViewById(R.id.show_messageLinearLayout);
                                    switch (market) {
                                        case "cafebazaar":
                                            try {
                                                Intent intent = new Intent(Intent.ACTION_EDIT);
                                                intent.setData(Uri.parse("http://cafebazaar.ir/app/ir.evbezo.yesoot/?fa"));
                                                startActivity(intent);
                                            } catch (Exception e) {
                                                snackbarHelper.showTextMessage(getResources().getString(R.string.market_not_installed) + " " + market, layout, SaveTran.this);
                                            }
                                            break;
                                        case "myket":
                                            try {
                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                intent.setData(Uri.parse("myket://comment?id=ir.evbezo.yesoot"));
                                                startActivity(intent);
                                            } catch (Exception e) {
                                                snackbarHelper.showTextMessage(getResources().getString(R.string.market_not_installed) + " " + market, layout, SaveTran.this);
                                            }
                                            break;
                                        case "jhoobin":
                                            try {
                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                intent.setData(Uri.parse("jhoobin://comment?q=ir.evbezo.yesoot"));
                                                startActivity(intent);
                                            } catch (Exception e) {
                                                snackbarHelper.showTextMessage(getResources().getString(R.string.market_not_installed) + " " + market, layout, SaveTran.this);
                                            }
                                            break;
                                        case "iranapps":
                                            try {
                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                intent.setData(Uri.parse("http://iranapps.ir/app/ir.evbezo.yesoot?a=comment&r=5"));
                                                startActivity(intent);
                                            } catch (Exception e) {
                                                snackbarHelper.showTextMessage(getResources().getString(R.string.market_not_installed) + " " + market, layout, SaveTran.this);
                                            }
                                            break;
                                        case "play store":
                                            try {
                                                startActivity(new Intent(Intent.ACTION_VIEW,
                                                        Uri.parse("market://details?id=ir.evbezo.yesoot")));
                                            } catch (ActivityNotFoundException anfe) {
                                                startActivity(new Intent(Intent.ACTION_VIEW,
                                                        Uri.parse("https://play.google.com/store/apps/details?id=ir.evbezo.yesoot")));
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }).start();
                        }
                    });


                    alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // rate is read once when the timer fires, so each decline stores
                            // exactly one more than the value the prompt was shown with.
                            editor.putInt("rate", rate + 1);
                            editor.apply();
                            dialog.cancel();
                        }
                    });
                    alert.show();
                }

            }
        };
        countDownTimer.start();
    }
}
