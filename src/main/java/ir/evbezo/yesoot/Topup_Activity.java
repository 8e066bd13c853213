/*
 * Sends one top-up request to a server and shows the outcome on a single result text view.
 * onCreate sets the saved language, reads the stored username and password from local table
 * USERDATA, copies the request fields from the launching intent, then calls sendTopupRequest once.
 * The Volley callback maps the plain-text reply to a message, may open Chatroom or play a sound,
 * and marks local TRANDATA row 1 as used. Every failure path goes to showErrorDialog, whose Retry
 * button calls sendTopupRequest again with the same fields.
 */
package ir.evbezo.yesoot;

import android.app.ProgressDialog;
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
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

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

import org.json.JSONException;
import org.json.JSONObject;

public class Topup_Activity extends AppCompatActivity {

    Bundle extras;
    /**
     * Filled in onCreate: username and password come from USERDATA row 1, the rest from intent
     * extras; username stays "guest" when the database read fails, and any missing extra stays
     * null.
     */
    protected String refId, typeFa, actualAmount, amount, username = "guest", password, reqId, type, payType, account;
    /**
     * The only output view; every non-error reply ends up written here.
     */
    TextView resultView;

    /**
     * Builds the JSON body from the instance fields and posts it; the result is handled only in
     * the listeners below, never returned. Safe to call again from Retry because it reads the
     * fields without changing them.
     */
    private void sendTopupRequest() {
        // When offline, no progress dialog is opened; the retry dialog appears directly.
        if (isNetworkConnected()) {
            final ProgressDialog progressDialog = new ProgressDialog(Topup_Activity.this, R.style.AppCompat_AlertDialog);
            progressDialog.setTitle(getResources().getString(R.string.connecting_to_server));
            progressDialog.setMessage(getResources().getString(R.string.loading_data));
            // Not cancelable, so it stays up until the success listener, the error listener or the
            // JSONException branch dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress));
            progressDialog.show();
            try {
                RequestQueue requestQueue = Volley.newRequestQueue(this);
                // Each call makes its own queue and stops it once its single request finishes, so
                // a Retry never shares a queue with an earlier attempt.
                requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
                JSONObject jsonBody = new JSONObject();
                // A null field, such as a missing extra, leaves its key out of the body, since
                // org.json's put removes the key for a null value.
                jsonBody.put("password", password);
                jsonBody.put("username", username);
                jsonBody.put("account", account);
                jsonBody.put("amount", amount);
                jsonBody.put("actual_amount", actualAmount);
                jsonBody.put("type", type);
                jsonBody.put("pay_type", payType);
                jsonBody.put("reqid", reqId);
                jsonBody.put("type_fa", typeFa);
                jsonBody.put("refid", refId);
                // Held in a final local so that getBody below can send it after this method has
                // returned.
                final String requestBody = jsonBody.toString();
                StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://www.fuge-dvp.ir/1soot/payment/res/topup.php", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("VOLLEY", response);
                        progressDialog.dismiss();
                        try {
                            // Whole-body codes are checked before any split: "ERROR" opens the
                            // retry dialog, "301" and "302" both show account_validating_failed,
                            // and "501" shows orbital_not_enough.
                            if (response.equals("ERROR")) {
                                showErrorDialog(R.string.server_error);
                            } else {
                                if (response.equals("301")) {
                                    resultView.setText(getResources().getString(R.string.account_validating_failed));
                                } else {
                                    if (response.equals("302")) {
                                        resultView.setText(getResources().getString(R.string.account_validating_failed));
                                    } else {
                                        if (response.equals("501")) {
                                            resultView.setText(getResources().getString(R.string.orbital_not_enough));
                                        } else {
                                            // Comma separated result fields
                                            String[] dataArray = response.trim().split(",");
                                            // Fields 0 and 2 are both "1000", so the status comes
                                            // from field 3 and the transaction id from field 4.
                                            // Example: "1000,a,1000,90,T7" shows the message for
                                            // "90", then tranid + "T7", then reqId, and starts the
                                            // whistle. A reply with fewer than five fields throws
                                            // here; the outer catch turns that into the
                                            // server_error dialog.
                                            if (dataArray[0].equals("1000") && dataArray[2].equals("1000")) {
                                                resultView.setText(MessageFormat.format("{0}\n{1}{2}\n{3}", new ServiceInfoHelper().getStatusMessage(dataArray[3], Topup_Activity.this), getResources().getString(R.string.tranid), dataArray[4], reqId));
                                                // Runs on a separate thread; playWhistle itself
                                                // stays silent outside its hour window.
                                                if (dataArray[3].equals("90") || dataArray[3].equals("100")) {
                                                    Thread t = new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            playWhistle();
                                                        }
                                                    });
                                                    t.start();
                                                }
                                            } else {
                                                // Field 0 is "1000" but field 2 is not, so field 2
                                                // supplies the status text. The user is also sent to
                                                // Chatroom with "CHECK REQID:" + reqId as the "key"
                                                // extra.
                                                if (Objects.equals(dataArray[0], "1000") && !Objects.equals(dataArray[2], "1000")) {
                                                    resultView.setText(MessageFormat.format("{0}\n{1}\n{2}", new ServiceInfoHelper().getStatusMessage(dataArray[2], Topup_Activity.this), getResources().getString(R.string.check_receipt_send), reqId));
                                                    startActivity(new Intent(Topup_Activity.this, Chatroom.class).putExtra("key", "CHECK REQID:" + reqId));
                                                } else {
                                                    // Neither field is "1000", so field 0 supplies the
                                                    // status text, with the same Chatroom hand-off.
                                                    if (!Objects.equals(dataArray[0], "1000") && !Objects.equals(dataArray[2], "1000")) {
                                                        resultView.setText(MessageFormat.format("{0}\n{1}\n{2}", new ServiceInfoHelper().getStatusMessage(dataArray[0], Topup_Activity.this), getResources().getString(R.string.check_receipt_send), reqId));
                                                        startActivity(new Intent(Topup_Activity.this, Chatroom.class).putExtra("key", "CHECK REQID:" + reqId));
                                                    } else {
                                                        // Only field 2 is "1000": the status comes from
                                                        // field 3, no transaction id is shown, and the
                                                        // whistle rule matches the first branch.
                                                        if (!Objects.equals(dataArray[0], "1000") && Objects.equals(dataArray[2], "1000")) {
                                                            resultView.setText(MessageFormat.format("{0}\n{1}", new ServiceInfoHelper().getStatusMessage(dataArray[3], Topup_Activity.this), reqId));
                                                            if (dataArray[3].equals("90") || dataArray[3].equals("100")) {
                                                                Thread t = new Thread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        playWhistle();
                                                                    }
                                                                });
                                                                t.start();
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            // Reached for every comma reply that did not throw,
                                            // whatever branch ran above. The failure is only
                                            // logged, so the text already shown stays on screen.
                                            try {
                                                SQLiteDatabase db = Objects.requireNonNull(openOrCreateDatabase("APP.db", Context.MODE_PRIVATE, null));
                                                // Creates the table first so the UPDATE cannot fail
                                                // on a fresh install; if row 1 is absent, the UPDATE
                                                // changes nothing.
                                                db.execSQL("CREATE TABLE IF NOT EXISTS TRANDATA (id INTEGER PRIMARY KEY, used TEXT, keyword TEXT, price TEXT, phone_number TEXT, reqid TEXT, type TEXT, name TEXT, refid TEXT);");
                                                db.execSQL("UPDATE TRANDATA SET used = 'true' WHERE id = 1");
                                                db.close();
                                            } catch (Exception e) {
                                                Log.w("release", "can't release tran");
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Catches parse failures such as a short field array, giving the user
                            // the same Retry/Exit choice as a network error.
                            showErrorDialog(R.string.server_error);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The progress dialog must be dismissed here too, or the non-cancelable
                        // dialog would block the screen.
                        Log.e("VOLLEY", error.toString());
                        progressDialog.dismiss();
                        showErrorDialog(R.string.server_error);
                    }
                }) {
                    @Override
                    public byte[] getBody() {
                        // Sends the captured JSON text as UTF-8 bytes in place of form parameters.
                        return requestBody.getBytes(StandardCharsets.UTF_8);
                    }

                    @Override
                    public String getBodyContentType() {
                        return "application/json; charset=utf-8";
                    }

                    @Override
                    protected Response<String> parseNetworkResponse(NetworkResponse response) {
                        String parsed;
                        // Decodes the body as UTF-8 whatever charset the response headers declare;
                        // a null response becomes "", which then matches none of the codes.
                        if (response != null) {
                            parsed = new String(response.data, StandardCharsets.UTF_8);
                        } else {
                            parsed = "";
                        }
                        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
                    }
                };
                // Sends the request asynchronously; the listeners run later on the main thread.
                requestQueue.add(stringRequest);
            } catch (JSONException e) {
                // Only a JSON building failure reaches this branch, before any request exists.
                progressDialog.dismiss();
                showErrorDialog(R.string.retry_message);
                e.printStackTrace();
            }
        } else {
            showErrorDialog(R.string.retry_message);
        }
    }

    /**
     * True only when an active network exists and reports itself connected; it says nothing about
     * whether the server is reachable.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Shows a modal error built from the given string id under a fixed connection-error title. It
     * cannot be dismissed without choosing Retry or Exit.
     */
    public void showErrorDialog(int messageID) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Topup_Activity.this, R.style.AppCompat_AlertDialog);
        builder.setTitle(R.string.check_connection_error);
        builder.setMessage(messageID);
        builder.setIcon(R.drawable.cmd_alert_outline);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                // Repeats the whole request with the unchanged fields, which builds a new progress
                // dialog and a new queue.
                sendTopupRequest();
            }
        });
        builder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                // Closes the activity; nothing is saved.
                finish();
            }
        });
        builder.show();
    }

    /**
     * Plays the whistle sound once, only between 08:00 and 20:59. Example: at 21:15 the hour is
     * 21, so 21 < 21 fails and nothing plays; at 08:00 the hour is 8, so it plays.
     */
    public void playWhistle() {
        Calendar c = Calendar.getInstance();
        int timeOfDay = c.get(Calendar.HOUR_OF_DAY);
        if (timeOfDay < 21 && timeOfDay > 7) {
            MediaPlayer mediaPlayer = MediaPlayer.create(Topup_Activity.this, R.raw.whistle);
            mediaPlayer.setLooping(false);
            mediaPlayer.setVolume(100, 100);
            mediaPlayer.start();
            // The player releases itself when playback ends; nothing else holds a reference to it.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mediaPlayer.release();
                }
            });
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences sharedPref = getSharedPreferences("Prefs", MODE_PRIVATE);
        try {
            // Applies the saved "language" pref (default "fa") before setContentView, so the
            // layout and every later getString use that locale. A failure is ignored and the
            // device locale stays.
            Locale locale = new Locale(Objects.requireNonNull(sharedPref.getString("language", "fa")));
            Locale.setDefault(locale);
            Resources resources = getResources();
            Configuration config = resources.getConfiguration();
            config.locale = locale;
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        } catch (Exception e) {
        }
        setContentView(R.layout.show_message);
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
        resultView = findViewById(R.id.showmessageTextView1);
        extras = getIntent().getExtras();
        try {
            SQLiteDatabase db = openOrCreateDatabase("APP.db", Context.MODE_PRIVATE, null);
            // Only row id 1 is read; the loop keeps the last row seen. If the table or row is
            // missing, password stays null and username stays "guest".
            Cursor cursor = db.rawQuery("SELECT fullname, password FROM USERDATA WHERE id = 1", null);
            if (cursor.moveToFirst()) {
                do {
                    password = cursor.getString(cursor.getColumnIndex("password"));
                    username = cursor.getString(cursor.getColumnIndex("fullname"));
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
        }

        // Without extras, every request field except username and password stays null.
        if (extras != null) {
            reqId = extras.getString("reqid");
            type = extras.getString("type");
            amount = extras.getString("amount");
            actualAmount = extras.getString("actual_amount");
            account = extras.getString("account");
            payType = extras.getString("pay_type");
            typeFa = extras.getString("type_fa");
            refId = extras.getString("refid");
        }

        // onCreate already runs on the UI thread, so this starts the request right away; it still
        // runs after all the fields above are set.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sendTopupRequest();
            }
        });
    }
}
