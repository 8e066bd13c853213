/*
 * Fetches the product list for one group with a JSON POST, shows each item's name and formatted
 * price, and opens the purchase screen for a tapped item. onCreate applies the saved locale and
 * copies the object_name, object_name2 and cellphone extras into fields, then calls loadProducts.
 * loadProducts reads an e-mail from a local database and posts it with the phone number. It then
 * splits the response into payment fields and a catalogue that fills the parallel ids, names and
 * prices arrays. ProductAdapter and the item click listener index those arrays by position, and
 * each failure path shown ends in showError, whose retry calls loadProducts again.
 */
package ir.evbezo.yesoot;

import android.app.ListActivity;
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
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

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
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetProducts_Activity extends ListActivity {
    /**
     * Static and set from object_name2; names the group object inside products.
     */
    private static String productKey;
    private int count = 0;
    private String cellphone = "0";
    /**
     * Filled together in one pass over the response, so index i in each array refers to the same
     * product; the adapter and the click listener both rely on that.
     */
    private String[] ids;
    private ListView listView;
    private String[] names;
    private String[] prices;
    JSONArray productsArray = null;
    /**
     * Static and set from object_name; names the array inside the group object.
     */
    private static String objectName = "";

    private void loadProducts() {
        if (isNetworkAvailable()) {
            final ProgressDialog progressDialog = new ProgressDialog(this, R.style.AppCompat_AlertDialog);
            progressDialog.setTitle(getResources().getString(R.string.connecting_to_server));
            progressDialog.setMessage(getResources().getString(R.string.loading_data));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress));
            progressDialog.show();
            // A new queue is created per call, so each retry creates another.
            RequestQueue requestQueue = Volley.newRequestQueue(this);
            JSONObject jsonBody = new JSONObject();
            // Used as the e-mail unless the database supplies one.
            String email = "support@store.example";
            try {
                // Reads the user row with id 1; when its fullname is anything but "guest", its
                // email_address replaces the default. A missing database, table or column throws
                // into the empty catch and leaves the default.
                SQLiteDatabase db = openOrCreateDatabase("APP.db", MODE_PRIVATE, null);
                Cursor cursor = db.rawQuery("SELECT fullname, email_address FROM USERDATA WHERE id = 1", null);
                if (cursor.moveToFirst()) {
                    do {
                        if (!Objects.equals(cursor.getString(cursor.getColumnIndex("fullname")), "guest")) {
                            email = cursor.getString(cursor.getColumnIndex("email_address"));
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
                db.close();
            } catch (Exception e) {
            }
            try {
                // The body is a JSON object with exactly two keys, cellphone and email.
                jsonBody.put("cellphone", cellphone);
                jsonBody.put("email", email);
                final String requestBody = jsonBody.toString();
                requestQueue.add(new StringRequest(Request.Method.POST, "https://www.store.example/app/payment/res/buy_product.php", new Response.Listener<String>() {
                    public void onResponse(String response) {
                        Log.i("VOLLEY", response);
                        // Dismissed before parsing so the progress dialog closes on every outcome.
                        progressDialog.dismiss();
                        try {
                            // Fields 0-4 carry the payment parameters, field 5 the product catalogue.
                            String[] split = response.split("/,");
                            // The response must contain at least six "/,"-separated fields; a
                            // shorter one (e.g. a plain error text) shows the server error. The
                            // catalogue is read from products.<productKey>.<objectName>.
                            JSONObject productGroups = new JSONObject(split[5]).getJSONObject("products").getJSONObject(GetProducts_Activity.productKey);
                            // The group object must hold a JSON array under objectName, or parsing
                            // ends in the server error.
                            productsArray = productGroups.getJSONArray(GetProducts_Activity.objectName);
                            count = productsArray.length();
                            ids = new String[count];
                            names = new String[count];
                            prices = new String[count];
                            for (int i = 0; i < count; i++) {
                                if (productsArray != null && productsArray.length() > 0) {
                                    JSONObject product = productsArray.getJSONObject(i);
                                    String id = product.getString("id");
                                    String name = product.getString("name");
                                    // Each item needs string-readable id, name and price. A
                                    // missing field throws and ends parsing before the adapter is
                                    // set, showing the server error.
                                    String price = product.getString("price");
                                    ids[i] = id;
                                    names[i] = name;
                                    prices[i] = price;
                                }
                            }
                            // With zero products the empty-list message is shown, and the empty
                            // adapter is still set below.
                            if (ids.length <= 0) {
                                showError(R.string.status_44);
                            }
                            // The adapter holds the ids only to give the row count; getView reads
                            // names and prices at the same position.
                            setListAdapter(new ProductAdapter(GetProducts_Activity.this, R.layout.list_layout, R.id.listitemTextView1, ids));
                            listView = getListView();
                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                                    // split is captured from this response, so its first five
                                    // fields reach the purchase screen as payment extras beside
                                    // the tapped item's name, price and id.
                                    startActivity(new Intent(GetProducts_Activity.this, BuyProductWeb.class).putExtra("name", names[i]).putExtra("amount", prices[i]).putExtra("ProductId", ids[i]).putExtra("webserviceId", split[0]).putExtra("phone_number", split[1]).putExtra("email", split[2]).putExtra("redirectUrl", split[3]).putExtra("postUrl", split[4]));
                                }
                            });
                        } catch (JSONException | ArrayIndexOutOfBoundsException e) {
                            e.printStackTrace();
                            showError(R.string.server_error);
                        }
                    }
                }, new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.e("VOLLEY", volleyError.toString());
                        progressDialog.dismiss();
                        showError(R.string.server_error);
                    }
                }) {
                    // Sends the JSON body as UTF-8 bytes, matching the content type declared
                    // below.
                    public byte[] getBody() {
                        return requestBody.getBytes(StandardCharsets.UTF_8);
                    }

                    public String getBodyContentType() {
                        return "application/json; charset=utf-8";
                    }

                    // Decodes the body as UTF-8 whatever the response headers say; the cache
                    // headers come from the same response.
                    protected Response<String> parseNetworkResponse(NetworkResponse networkResponse) {
                        return Response.success(networkResponse != null ? new String(networkResponse.data, StandardCharsets.UTF_8) : "", HttpHeaderParser.parseCacheHeaders(Objects.requireNonNull(networkResponse)));
                    }
                });
            } catch (JSONException e) {
                // Reached only if building the JSON body fails; the request is then never queued.
                progressDialog.dismiss();
                showError(R.string.retry_message);
                e.printStackTrace();
            }
        } else {
            // Without an active connection no request is sent and the retry dialog appears at
            // once.
            showError(R.string.retry_message);
        }
    }

    private boolean isNetworkAvailable() {
        // Counts as online only when there is an active network that reports itself connected.
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * The title is always the connection message; message sets the body text. Retry runs the whole
     * request again.
     */
    public void showError(int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompat_AlertDialog);
        builder.setTitle(R.string.check_connection_error);
        builder.setMessage(message);
        builder.setIcon(R.drawable.cmd_alert_outline);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
                loadProducts();
            }
        });
        builder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
                finish();
            }
        });
        builder.show();
    }

    public void onBackPressed() {
        // Finishes with the zoom animations instead of the default transition.
        finish();
        overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        SharedPreferences sharedPreferences = getSharedPreferences("Prefs", MODE_PRIVATE);
        try {
            // Reads the saved language code, defaulting to "fa"; any exception while applying it
            // leaves the current locale.
            Locale locale = new Locale(Objects.requireNonNull(sharedPreferences.getString("language", "fa")));
            Locale.setDefault(locale);
            Resources resources = getResources();
            Configuration configuration = resources.getConfiguration();
            configuration.locale = locale;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        } catch (Exception e) {
        }
        setContentView(R.layout.list_layout);
        super.onCreate(bundle);
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            objectName = extras.getString("object_name");
            productKey = extras.getString("object_name2");
            this.cellphone = extras.getString("cellphone");
            // Without extras no request is sent and the list stays empty.
            loadProducts();
        }
    }

    /**
     * Builds a fresh row from list_item for every position, without reusing convertView.
     */
    private class ProductAdapter extends ArrayAdapter<String> {
        public ProductAdapter(Context context, int resource, int textViewResourceId, String[] objects) {
            super(context, resource, textViewResourceId, objects);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View row = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item, parent, false);
            row.findViewById(R.id.list_item_CardView).setBackgroundResource(R.drawable.ripple);
            String name = names[position];
            TextView textView = row.findViewById(R.id.listitemTextView1);
            ((TextView) row.findViewById(R.id.listitemTextView2)).setText(name);
            // The price must be a decimal integer string within int range; Locale.ENGLISH gives
            // Latin digits and comma grouping, so "150000" becomes "150,000" followed by the toman
            // string.
            textView.setText(MessageFormat.format("{0} {1}", String.format(Locale.ENGLISH, "%,d", Integer.parseInt(prices[position])), getResources().getString(R.string.toman)));
            return row;
        }
    }
}
