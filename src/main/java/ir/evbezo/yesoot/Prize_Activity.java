/*
 * Fetches a product list from a server for the stored language and shows each product as a round
 * button that opens PBO_Activity with its price, name and id. onCreate applies the stored
 * language, sets up the white root layout and calls loadProducts once. loadProducts checks
 * connectivity with isNetworkAvailable, shows a blocking progress dialog and sends a JSON POST
 * through a single-request Volley queue. The response handler turns the plain replies ERROR and
 * 1401 into messages and parses anything else into buttons; after the dialog is shown, each
 * outcome dismisses it and failures report through the shared SnackbarHelper on rootLayout.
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
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.res.ResourcesCompat;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.google.android.flexbox.FlexboxLayout;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Prize_Activity extends AppCompatActivity {
    /**
     * Language code from preferences, used both for the activity locale and as the lan value sent
     * to the server.
     */
    private String language;
    /**
     * Anchor for every snackbar message; assigned in onCreate before loadProducts runs.
     */
    private CoordinatorLayout rootLayout;
    private SnackbarHelper notifier = new SnackbarHelper();
    private void loadProducts() {
        //check for internet and load data from server
        if (isNetworkAvailable()) {
            final ProgressDialog progressBar;
            // Not cancelable, so the screen stays blocked until the response handler, the error
            // handler or the JSON catch below dismisses it.
            progressBar = new ProgressDialog(Prize_Activity.this,R.style.AppCompat_AlertDialog);
            progressBar.setTitle(getResources().getString(R.string.connecting_to_server));
            progressBar.setMessage(getResources().getString(R.string.loading_data));
            progressBar.setCancelable(false);
            progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress));
            progressBar.show();
            //Send a HTTP request to the server for fetching internet data
            RequestQueue polQueue;
            try {
                // A new queue is built for each load and stopped once its one request finishes,
                // whether it succeeded or failed.
                polQueue = Volley.newRequestQueue(this);
                polQueue.addRequestFinishedListener(request -> polQueue.stop());
                // The body is a single field, e.g. {"lan":"fa"} with the default preference.
                JSONObject postData = new JSONObject();
                postData.put("lan", language);
                final String mRequestBody = postData.toString();
                polQueue.add(new StringRequest(Request.Method.POST, "https://api.service.example/payment/res/get_self_products.php", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("VOLLEY", response);
                        progressBar.dismiss();//finish the loading
                        try {
                            // The server answers "ERROR" or "1401" as plain text; anything else
                            // must be a JSON array of objects with string name, price and pro_id,
                            // and a parse failure shows the server error.
                            if (response.equals("ERROR")){
                                //Something goes wrong with server
                                notifier.showResourceMessage(R.string.server_error, rootLayout, Prize_Activity.this);//show message
                            }else if (response.equals("1401")){//check if the names array returned is empty or not
                                notifier.showResourceMessage(R.string.no_item, rootLayout, Prize_Activity.this);//show message
                            }else{
                                //Successfully get the data
                                JSONArray jsonArray = new JSONArray(response);
                                // Buttons are appended to the flexbox without clearing it, so
                                // every successful load adds a full set.
                                FlexboxLayout flexboxLayout = findViewById(R.id.fragmentblankFlexboxLayout);
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    // A missing name, price or pro_id makes getString throw into
                                    // the catch below; buttons already added for earlier elements
                                    // stay on screen.
                                    JSONObject product = jsonArray.getJSONObject(i);
                                    final String name = product.getString("name");//Get name
                                    final String price = product.getString("price");//Get price
                                    final String pro_id = product.getString("pro_id");//Get pro_id
                                    Button btn = new Button(Prize_Activity.this,null,0,R.style.circle_button_style_black);
                                    btn.setGravity(Gravity.CENTER);
                                    btn.setBackgroundResource(R.drawable.circle);
                                    btn.setText(name);
                                    btn.setTextColor(ResourcesCompat.getColor(getResources(), R.color.white, null));
                                    // 120 dp converted to pixels with the system density, rounded
                                    // by adding 0.5 before truncation, e.g. density 1.33 gives
                                    // 159.6 + 0.5 = 160.1, so a 160 px square.
                                    int dps = 120;
                                    float scale = Resources.getSystem().getDisplayMetrics().density;
                                    int pixels = (int) (dps*scale + 0.5f);
                                    btn.setLayoutParams(new LinearLayout.LayoutParams(pixels, pixels));
                                    flexboxLayout.addView(btn);
                                    btn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            //Start activity to buy
                                            Intent buyActivity = new Intent(Prize_Activity.this,PBO_Activity.class);
                                            // The phone number comes from this activity's own
                                            // extras; requireNonNull throws if it was started with
                                            // no extras at all.
                                            buyActivity.putExtra("account", Objects.requireNonNull(getIntent().getExtras()).getString("phone_number"));
                                            // Both amount extras get the same price string exactly
                                            // as the server sent it.
                                            buyActivity.putExtra("amount", price);//send price
                                            buyActivity.putExtra("actual_amount", price);//send actual_price
                                            buyActivity.putExtra("type_fa", name);//send name
                                            buyActivity.putExtra("type", pro_id);//send product id
                                            buyActivity.putExtra("key", "prize");
                                            startActivity(buyActivity);
                                        }
                                    });
                                }
                            }
                        }catch (Exception ex) {
                            ex.printStackTrace();
                            notifier.showResourceMessage(R.string.server_error, rootLayout, Prize_Activity.this);//show message
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("VOLLEY", error.toString());
                        progressBar.dismiss();
                        notifier.showResourceMessage(R.string.server_error, rootLayout, Prize_Activity.this);//show message
                    }
                }) {
                    @Override
                    public String getBodyContentType() {
                        return "application/json; charset=utf-8";
                    }
                    @Override
                    public byte[] getBody() {
                        // Encodes the JSON body as UTF-8, matching the charset declared in
                        // getBodyContentType.
                        return mRequestBody.getBytes(StandardCharsets.UTF_8);
                    }
                    @Override
                    protected Response<String> parseNetworkResponse(NetworkResponse response) {
                        String parsed;
                        // The body is decoded as UTF-8 whatever charset the response headers name;
                        // the cache entry is built from those headers.
                        parsed = response != null ? new String(response.data, StandardCharsets.UTF_8) : "";
                        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(Objects.requireNonNull(response)));
                    }
                });
            } catch (JSONException ex) {
                // JSONException here can only come from building postData, before any request is
                // added to the queue.
                progressBar.dismiss();
                notifier.showResourceMessage(R.string.check_connection_error, rootLayout, this);//show message
                ex.printStackTrace();
            }
        } else {
            notifier.showResourceMessage(R.string.retry_message, rootLayout, this);//show message
        }
    }
    private boolean isNetworkAvailable() {
        // True only when an active network exists and reports itself connected; a request can
        // still fail afterwards, which the error listener handles.
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences sp = getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        // Read outside the try, so language holds the stored code even when applying the locale
        // fails.
        language = Objects.requireNonNull(sp.getString("language", "fa"));
        try {
            Locale locale = new Locale(language);
            Locale.setDefault(locale);
            Resources resources = getResources();
            Configuration configuration = resources.getConfiguration();
            configuration.locale = locale;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        } catch (Exception ignored) {}
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_blank);
        //Set the layout direction to follow the locale
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
        rootLayout = findViewById(R.id.fragmentblank_CoordinatorLayout);
        rootLayout.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.white, null));
        // Products load once per creation; after a failure message nothing retries the request.
        loadProducts();
    }
}
