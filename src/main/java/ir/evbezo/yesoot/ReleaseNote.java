/*
 * Shows the latest release notes and whether this install is current. onCreate applies the saved
 * language and loads the cover, then checkForUpdate runs once. Without an active network it writes
 * a connection error to statusText and stops. Otherwise it shows a blocking progress dialog and
 * POSTs the package name as JSON through Volley. A "200" reply fills the version name, size, title
 * and language-specific features, and the version code decides whether the update button stays.
 * Every other outcome ends as a message in statusText.
 */
package ir.evbezo.yesoot;

import androidx.core.content.res.ResourcesCompat;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ReleaseNote extends AppCompatActivity {

    /**
     * Kept after onCreate because the response handler uses it to choose which feature text to
     * show.
     */
    String language;
    /**
     * Receives every outcome: up to date, not up to date, server error or connection error.
     */
    AppCompatTextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPreferences =getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        // Read outside the try so the field is set even if applying the locale fails; the stored
        // value cannot be null because "fa" is the default.
        language = Objects.requireNonNull(sharedPreferences.getString("language", "fa"));
        try {
            Locale myLocale = new Locale(language);
            Locale.setDefault(myLocale);
            Resources res = getResources();
            Configuration conf = res.getConfiguration();
            conf.locale = myLocale;
            res.updateConfiguration(conf, res.getDisplayMetrics());
        }
        catch (Exception ignored) {}

        setContentView(R.layout.update_layout);
        statusText = findViewById(R.id.update_layout_release_note);
        Glide.with(this).load(R.drawable.update_page_cover).into((AppCompatImageView) findViewById(R.id.update_layout_IMG));
        // Runs once per creation, so the label texts below get the server values appended only
        // once.
        checkForUpdate();
    }

    private void checkForUpdate() {
        if ( isNetworkAvailable() ) {
            // The dialog cannot be cancelled by the user. It is dismissed on every path: the
            // success handler, the Volley error handler, or the JSONException catch.
            final ProgressDialog progressDialog = new ProgressDialog(this, R.style.AppCompat_AlertDialog);
            progressDialog.setTitle(getResources().getString(R.string.connecting_to_server));
            progressDialog.setMessage(getResources().getString(R.string.loading_data));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminateDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.progress, null));
            progressDialog.show();
            try {
                // A new request queue is created on each call.
                RequestQueue requestQueue = Volley.newRequestQueue(this);
                JSONObject packageName = new JSONObject();
                // The request body carries only the running package name.
                packageName.put( "package", getApplication().getPackageName() );
                final String requestBody = packageName.toString();
                StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://www.appvendor.example/1soot/app/latest_release_note.php",
                        response -> {
                            Log.i("VOLLEY", response);
                            progressDialog.dismiss();
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                String status = jsonObject.getString("status");
                                // status is compared as a string. Any other value, and any
                                // exception while reading the reply, leaves only server_error in
                                // statusText.
                                if ( status.equals("200")) {
                                    Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Vazir-Light-FD.ttf");
                                    JSONObject res = jsonObject.getJSONObject("response");
                                    String versionCode = res.getString("version_code");
                                    String versionName = res.getString("version_name");
                                    String versionSize = res.getString("version_size");
                                    String featuresFa = res.getString("features_fa");
                                    String featuresEn = res.getString("features_en");

                                    statusText.setTypeface(tf);
                                    AppCompatTextView new_version_features = findViewById(R.id.update_layout_new_version_features);
                                    AppCompatTextView new_version_title = findViewById(R.id.update_layout_new_version_title);
                                    Button updateButton = findViewById(R.id.update_layout_updateButton);
                                    AppCompatTextView version_name = findViewById(R.id.update_layout_version_name);
                                    AppCompatTextView version_size = findViewById(R.id.update_layout_version_size);

                                    // The server value is appended to the label's existing text;
                                    // for example, a label "Version:" with versionName "2.1"
                                    // becomes "Version: 2.1".
                                    version_name.setText(MessageFormat.format("{0} {1}", version_name.getText(), versionName));
                                    version_size.setText(MessageFormat.format("{0} {1}", version_size.getText(), versionSize));
                                    version_name.setTypeface(tf);
                                    version_size.setTypeface(tf);

                                    // Only the exact code "fa" gets features_fa; any other code,
                                    // such as "en" or "de", gets features_en.
                                    if ( language.equals("fa") ) {
                                        new_version_features.setText(featuresFa);
                                    }
                                    else {
                                        new_version_features.setText(featuresEn);
                                    }
                                    new_version_features.setTypeface(tf);

                                    String title = MessageFormat.format("{0} {1}:", new_version_title.getText(), versionName);
                                    new_version_title.setText(title);
                                    // A non-numeric version_code throws here and falls to the
                                    // catch, leaving the labels above already updated but
                                    // statusText showing server_error. Example: "20" is greater
                                    // than 19, so the screen reports not up to date and keeps the
                                    // button; "19" or lower hides it.
                                    if ( 19 < Integer.parseInt(versionCode) ) {
                                        statusText.setText(getResources().getString(R.string.version_is_not_uptodate));
                                    }
                                    else {
                                        statusText.setText(getResources().getString(R.string.version_is_uptodate));
                                        updateButton.setVisibility(View.GONE);
                                    }

                                    // The listener is attached even when the button is hidden. It
                                    // opens the store listing for this package through a market
                                    // URI.
                                    updateButton.setOnClickListener(click -> {
                                        Intent intent = new Intent(Intent.ACTION_VIEW).setData(
                                                Uri.parse("market://details?id=ir.evbezo.yesoot")
                                        );
                                        startActivity(intent);
                                    });
                                }
                                else {
                                    statusText.setText(R.string.server_error);
                                }
                            } catch (Exception e) {
                                statusText.setText(R.string.server_error);
                                e.printStackTrace();
                            }
                        },
                        error -> {
                            // Network failures, timeouts and HTTP error statuses from Volley all
                            // end here with the same server_error text.
                            Log.e("VOLLEY", error.toString());
                            progressDialog.dismiss();
                            statusText.setText(R.string.server_error);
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
                    protected Response<String> parseNetworkResponse (NetworkResponse response) {
                        String parsed = response != null ? new String(response.data, StandardCharsets.UTF_8) : "";
                        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(Objects.requireNonNull(response)));
                    }
                };
                requestQueue.add(stringRequest);
            } catch (JSONException e) {
                progressDialog.dismiss();
                statusText.setText(R.string.check_connection_error);
                e.printStackTrace();
            }
        }
        else {
            statusText.setText(R.string.check_connection_error);
        }
    }

    /**
     * True only when an active network exists and reports itself connected; it does not prove the
     * server can be reached, which is why the request's error handler is still needed.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
