/*
 * Shows a list of internet packages fetched from a remote JSON service and records the one the
 * user taps. onCreate reads the intent extras and rewrites operator and period into the keys the
 * reply uses. It then stores the cash ceiling and calls loadPackages. loadPackages posts a request
 * and walks products, internetPackage, operator and period in the reply. It filters that array by
 * name against a word list, then by SIM type and maxCash, and fills three parallel arrays that the
 * adapter and click handler index by list position. Missing network or a failed request leads to a
 * dialog whose retry button calls loadPackages again.
 */
package ir.evbezo.yesoot;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;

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

public class GetInternetPackage extends ListActivity {

    /**
     * Holds the array for the chosen operator and period from the latest reply; each successful
     * load replaces it.
     */
    JSONArray packages = null;
    /**
     * Set in onCreate and read later inside the response callback and the click handler. Being
     * static, it is shared by every instance of this activity, so the latest onCreate decides its
     * value.
     */
    private static Bundle requestExtras;

    /**
     * Both start as the raw intent extras; onCreate overwrites them with the reply's keys before
     * loadPackages reads them.
     */
    String period, operator;
    /**
     * Upper price bound from the "max_cash" extra; Bundle.getInt gives 0 when the key is absent,
     * which leaves only packages priced 0 or less.
     */
    int maxCash;

    /**
     * First the length of the reply array, then the count left after the period filter; it bounds
     * every later loop over names and prices.
     */
    private int packageCount = 0;

    /**
     * Parallel arrays: the same index in all three describes one package, in reply order, after
     * both filters.
     */
    private String[] packageIds, packageNames, packagePrices;

    private static String serviceUrl;
    private ListView listView;

    /**
     * Runs only with an active connection, otherwise it offers retry or exit. Each call builds its
     * own queue and request, so a retry repeats the whole fetch and rebuilds the list from
     * scratch.
     */
    private void loadPackages() {
        if (isNetworkAvailable()) {
            // Not cancelable, so the user waits until either the success or the error listener
            // dismisses it.
            final ProgressDialog progressDialog = new ProgressDialog(this, R.style.AppCompat_AlertDialog);
            progressDialog.setTitle(getResources().getString(R.string.connecting_to_server));
            progressDialog.setMessage(getResources().getString(R.string.loading_data));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress));
            progressDialog.show();
            final RequestQueue requestQueue = Volley.newRequestQueue(this);
            // The queue stops as soon as its single request finishes, so a retry never reuses it.
            requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
            // The body is always an empty JSON object; getBody and getBodyContentType below send
            // it as UTF-8 JSON.
            JSONObject req = new JSONObject();
            final String requestBody = req.toString();
            StringRequest stringRequest = new StringRequest(Request.Method.POST, serviceUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.i("VOLLEY", response);
                            progressDialog.dismiss();
                            try {
                                JSONObject jsonObj = new JSONObject(response);
                                JSONObject products = jsonObj.getJSONObject("products");
                                JSONObject internetPackage = products.getJSONObject("internetPackage");
                                // getJSONObject and getJSONArray throw JSONException when a key is
                                // absent from the reply, so an operator or period the reply lacks
                                // ends in the catch at the bottom and the server error dialog.
                                JSONObject packType = internetPackage.getJSONObject(operator);
                                // Getting JSON Array node
                                packages = packType.getJSONArray(period);
                                packageCount = packages.length();

                                // Sized for the whole reply; the two period branches below replace
                                // them with exact-size arrays, while the last branch fills them as
                                // they are.
                                String[] ids = new String[packageCount];
                                String[] names = new String[packageCount];
                                String[] prices = new String[packageCount];

                                // Both period filters test indices 0 to 11, so this array must
                                // hold at least twelve entries.
                                String[] longTermWords = getResources().getStringArray(R.array.period);

                                String[] packPeriods = getResources().getStringArray(R.array.hamrahe_aval_rightel_pack);
                                // Read from the extras, not from the period field, so it still
                                // holds the label the user picked before onCreate rewrote it.
                                String selectedPeriod = requestExtras.getString("period");

                                assert selectedPeriod != null;
                                int size;
                                // Picks one of three filters: keep names that contain none of the
                                // twelve words, keep names that contain at least one, or keep
                                // every element. Each filtering branch counts in one pass and
                                // copies in a second so the arrays come out exactly full.
                                if (selectedPeriod.contains(packPeriods[2])) {
                                    size = 0;
                                    // Counting pass; the test must match the copy pass below word
                                    // for word, or counter and size drift apart.
                                    for (int i = 0; i < packageCount; i++) {
                                        JSONObject jsonObject = packages.getJSONObject(i);
                                        String name = jsonObject.getString("name"); // packName
                                        if (!name.contains(longTermWords[0]) && !name.contains(longTermWords[1]) && !name.contains(longTermWords[2]) && !name.contains(longTermWords[3]) && !name.contains(longTermWords[4]) && !name.contains(longTermWords[5]) && !name.contains(longTermWords[6]) && !name.contains(longTermWords[7]) && !name.contains(longTermWords[8]) && !name.contains(longTermWords[9]) && !name.contains(longTermWords[10]) && !name.contains(longTermWords[11])) {
                                            size++;
                                        }
                                    }

                                    ids = new String[size];
                                    names = new String[size];
                                    prices = new String[size];

                                    // Copy pass with the same test, so counter ends equal to size
                                    // and no slot is left empty.
                                    int counter = 0;
                                    for (int i = 0; i < packageCount; i++) {
                                        JSONObject jsonObject = packages.getJSONObject(i);
                                        String id = jsonObject.getString("id"); // packID
                                        String name = jsonObject.getString("name"); // packName
                                        String price = jsonObject.getString("price"); // packPrice
                                        if (!name.contains(longTermWords[0]) && !name.contains(longTermWords[1]) && !name.contains(longTermWords[2]) && !name.contains(longTermWords[3]) && !name.contains(longTermWords[4]) && !name.contains(longTermWords[5]) && !name.contains(longTermWords[6]) && !name.contains(longTermWords[7]) && !name.contains(longTermWords[8]) && !name.contains(longTermWords[9]) && !name.contains(longTermWords[10]) && !name.contains(longTermWords[11])) {
                                            ids[counter] = id;
                                            names[counter] = name;
                                            prices[counter] = price;
                                            counter++;
                                        }
                                    }
                                    // Shrinks the bound so the SIM-type loops below stay inside
                                    // the shorter arrays.
                                    packageCount = size;
                                } else if (selectedPeriod.contains(packPeriods[3])) {
                                    size = 0;
                                    for (int i = 0; i < packageCount; i++) {
                                        JSONObject jsonObject = packages.getJSONObject(i);
                                        String name = jsonObject.getString("name"); // packName
                                        if (name.contains(longTermWords[0]) || name.contains(longTermWords[1]) || name.contains(longTermWords[2]) || name.contains(longTermWords[3]) || name.contains(longTermWords[4]) || name.contains(longTermWords[5]) || name.contains(longTermWords[6]) || name.contains(longTermWords[7]) || name.contains(longTermWords[8]) || name.contains(longTermWords[9]) || name.contains(longTermWords[10]) || name.contains(longTermWords[11])) {
                                            size++;
                                        }
                                    }
                                    ids = new String[size];
                                    names = new String[size];
                                    prices = new String[size];

                                    int counter = 0;
                                    for (int i = 0; i < packageCount; i++) {
                                        JSONObject jsonObject = packages.getJSONObject(i);
                                        String id = jsonObject.getString("id"); // packID
                                        String name = jsonObject.getString("name"); // packName
                                        String price = jsonObject.getString("price"); // packPrice
                                        if (name.contains(longTermWords[0]) || name.contains(longTermWords[1]) || name.contains(longTermWords[2]) || name.contains(longTermWords[3]) || name.contains(longTermWords[4]) || name.contains(longTermWords[5]) || name.contains(longTermWords[6]) || name.contains(longTermWords[7]) || name.contains(longTermWords[8]) || name.contains(longTermWords[9]) || name.contains(longTermWords[10]) || name.contains(longTermWords[11])) {
                                            ids[counter] = id;
                                            names[counter] = name;
                                            prices[counter] = price;
                                            counter++;
                                        }
                                    }
                                    packageCount = size;
                                } else {
                                    packageIds = new String[packageCount];
                                    packageNames = new String[packageCount];
                                    packagePrices = new String[packageCount];

                                    // Each element is read inside its own try, so one malformed
                                    // element is logged and the loop goes on with the next.
                                    for (int i = 0; i < packageCount; i++) {
                                        try {
                                            JSONObject jsonObject = packages.getJSONObject(i);
                                            String id = jsonObject.getString("id"); // packID
                                            String name = jsonObject.getString("name"); // packName
                                            String price = jsonObject.getString("price"); // packPrice
                                            ids[i] = id;
                                            names[i] = name;
                                            prices[i] = price;
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                // Second filter, again count then copy. E.g. with maxCash 20000
                                // and two surviving names that pass the SIM test priced "15000"
                                // and "25000", counter ends at 1.
                                int counter = 0;
                                String[] simTypes = getResources().getStringArray(R.array.sim_type2);
                                String[] simTypes_fa = getResources().getStringArray(R.array.sim_type2_fa);
                                // requireNonNull throws if the activity was started without
                                // extras; the SIM type itself may be null, which the first test
                                // below rejects with a NullPointerException.
                                String selectedSimType = Objects.requireNonNull(getIntent().getExtras()).getString("sim_type");
                                String[] simType = new String[]{selectedSimType};
                                String dataSim = getResources().getString(R.string.data_sim);
                                for (int i = 0; i < packageCount; i++) {
                                    String name = names[i];
                                    String price = prices[i];
                                    // Four cases in this order: the first type keeps names with
                                    // neither simTypes_fa[1] nor dataSim, the second keeps names
                                    // with simTypes_fa[1], and the third keeps names with dataSim.
                                    // Anything else applies no name test. Every case also requires
                                    // the price to be at most maxCash.
                                    if (Objects.requireNonNull(simType[0]).contains(simTypes[0])) {
                                        if (!name.contains(simTypes_fa[1]) && !name.contains(dataSim)) {
                                            // Prices arrive as strings and must parse as plain
                                            // integers here.
                                            if (Integer.parseInt(price) <= maxCash) {
                                                counter++;
                                            }
                                        }
                                    } else if (simType[0].contains(simTypes[1])) {
                                        if (name.contains(simTypes_fa[1])) {
                                            if (Integer.parseInt(price) <= maxCash) {
                                                counter++;
                                            }
                                        }
                                    } else if (simType[0].contains(simTypes[2])) {
                                        if (name.contains(dataSim)) {
                                            if (Integer.parseInt(price) <= maxCash) {
                                                counter++;
                                            }
                                        }
                                    } else {
                                        if (Integer.parseInt(price) <= maxCash) {
                                            counter++;
                                        }
                                    }
                                }
                                // Repeats the same tests in the same order so anotherCounter ends
                                // equal to counter and the three field arrays are filled with no
                                // gaps.
                                int anotherCounter = 0;
                                packageIds = new String[counter];
                                packageNames = new String[counter];
                                packagePrices = new String[counter];
                                for (int i = 0; i < packageCount; i++) {
                                    if (Objects.requireNonNull(simType[0]).contains(simTypes[0])) {
                                        if (!names[i].contains(simTypes_fa[1]) && !names[i].contains(dataSim)) {
                                            if (Integer.parseInt(prices[i]) <= maxCash) {
                                                packageIds[anotherCounter] = ids[i];
                                                packageNames[anotherCounter] = names[i];
                                                packagePrices[anotherCounter] = prices[i];
                                                anotherCounter++;
                                            }
                                        }
                                    } else if (simType[0].contains(simTypes[1])) {
                                        if (names[i].contains(simTypes_fa[1])) {
                                            if (Integer.parseInt(prices[i]) <= maxCash) {
                                                packageIds[anotherCounter] = ids[i];
                                                packageNames[anotherCounter] = names[i];
                                                packagePrices[anotherCounter] = prices[i];
                                                anotherCounter++;
                                            }
                                        }
                                    } else if (simType[0].contains(simTypes[2])) {
                                        if (names[i].contains(dataSim)) {
                                            if (Integer.parseInt(prices[i]) <= maxCash) {
                                                packageIds[anotherCounter] = ids[i];
                                                packageNames[anotherCounter] = names[i];
                                                packagePrices[anotherCounter] = prices[i];
                                                anotherCounter++;
                                            }
                                        }
                                    } else {
                                        if (Integer.parseInt(prices[i]) <= maxCash) {
                                            packageIds[anotherCounter] = ids[i];
                                            packageNames[anotherCounter] = names[i];
                                            packagePrices[anotherCounter] = prices[i];
                                            anotherCounter++;
                                        }
                                    }
                                }

                                // The adapter is given packageNames, but its getView also reads
                                // packagePrices at the same position, so both arrays must stay in
                                // step.
                                PackageListAdapter adapter = new PackageListAdapter(GetInternetPackage.this, R.layout.list_layout, R.id.listitemTextView1, packageNames);
                                setListAdapter(adapter);
                                listView = getListView();
                                // The click position indexes the same three arrays the adapter
                                // shows, so the stored row matches the tapped card.
                                listView.setOnItemClickListener(new ListView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        try {
                                            // The database is opened and closed inside each click,
                                            // and the table is created on first use.
                                            SQLiteDatabase mydatabase = openOrCreateDatabase("APP.db", MODE_PRIVATE, null);
                                            mydatabase.execSQL("CREATE TABLE IF NOT EXISTS TRANDATA (id INTEGER PRIMARY KEY, used TEXT, keyword TEXT, price TEXT, phone_number TEXT, reqid TEXT, type TEXT, name TEXT, refid TEXT);");
                                            // Always writes id 1, so the table keeps one pending
                                            // row that each tap replaces, with used 'false' and
                                            // refid '0'. The price and package id and name come
                                            // from the tapped position, while phone number and
                                            // reqid come from the extras. String.valueOf turns an
                                            // absent extra into the text "null".
                                            mydatabase.execSQL(
                                                    "INSERT OR REPLACE INTO TRANDATA (id, used, keyword, price, phone_number, reqid, type, name, refid) VALUES (1,'false','internetrecharge',?,?,?,?,?,'0');",
                                                    new Object[]{packagePrices[position], String.valueOf(requestExtras.getString("Cellphone")), String.valueOf(requestExtras.getString("reqid")), packageIds[position], packageNames[position]});
                                            mydatabase.close();
                                            // The next screen starts only after the row is written
                                            // and the database closed.
                                            startActivity(new Intent(GetInternetPackage.this, Get_Topup_Status.class));
                                        } catch (Exception e) {
                                            // Any failure while writing the row shows a message
                                            // and stays on this list.
                                            new SnackbarHelper().showResourceMessage(R.string.cant_create_database
                                                    , findViewById(R.id.list_layoutCoordinatorLayout), GetInternetPackage.this);
                                        }
                                    }
                                });

                            } catch (JSONException e) {
                                // Any JSON shape problem in the reply lands here, after the
                                // progress dialog is already dismissed.
                                e.printStackTrace();
                                showErrorDialog(R.string.server_error);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network and HTTP failures take this path; the dialog's retry calls
                            // loadPackages again.
                            Log.e("VOLLEY", error.toString());
                            progressDialog.dismiss();
                            showErrorDialog(R.string.server_error);
                        }
                    }
            ) {
                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                    // The body is decoded as UTF-8 whatever charset the headers give; a null
                    // response yields an empty string, which then fails JSON parsing in
                    // onResponse.
                    String responseString = "";
                    if (response != null) {
                        responseString = new String(response.data, StandardCharsets.UTF_8);
                    }
                    return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response));
                }

                @Override
                public byte[] getBody() {
                    return requestBody.getBytes(StandardCharsets.UTF_8);
                }

                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }
            };
            requestQueue.add(stringRequest);
        } else {
            showErrorDialog(R.string.retry_message);
        }
    }

    /**
     * Each row shows a package name and its formatted price, reading packageNames and
     * packagePrices by position.
     */
    private class PackageListAdapter extends ArrayAdapter<String> {
        public PackageListAdapter(Context context, int resource, int textViewResourceId, String[] objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @SuppressLint("SetTextI18n")
        @NonNull
        @Override
        public View getView(final int position, View v, @NonNull ViewGroup parent) {
            // A fresh row is inflated on every call and the recycled view v is ignored, so every
            // row is built from scratch.
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            assert inflater != null;
            @SuppressLint("InflateParams") View row = inflater.inflate(R.layout.list_item, parent, false);
            CardView cardView = row.findViewById(R.id.list_item_CardView);
            cardView.setBackgroundResource(R.drawable.ripple);
            String nameText = packageNames[position];
            TextView priceView = row.findViewById(R.id.listitemTextView1);
            TextView nameView = row.findViewById(R.id.listitemTextView2);
            nameView.setText(nameText);
            // Formats the price with Locale.ENGLISH grouping regardless of the app locale set in
            // onCreate, e.g. "150000" becomes "150,000" followed by a newline and the currency
            // string.
            int toman = Integer.parseInt(packagePrices[position]);
            String amount = MessageFormat.format("{0}\n{1}"
                    , String.format(Locale.ENGLISH, "%,d", toman)
                    , getResources().getString(R.string.toman));
            priceView.setText(amount);
            return row;
        }
    }

    /**
     * True only when the system reports an active network that is connected; it does not test
     * whether the service itself responds.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        assert cm != null;
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Shared by the no-network and server-error paths with a fixed title and the given message. It
     * cannot be dismissed by tapping outside, so the user must either retry, which reruns
     * loadPackages, or exit.
     */
    public void showErrorDialog(int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompat_AlertDialog);
        builder.setTitle(R.string.check_connection_error);
        builder.setMessage(message);
        builder.setIcon(R.drawable.cmd_alert_outline);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                loadPackages();
            }
        });
        builder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                finish();
            }
        });
        builder.show();
    }

    @Override
    public void onBackPressed() {
        // Ends this screen before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applies the saved "language" preference, "fa" by default, before setContentView so the
        // layout and string arrays load in that locale; any failure keeps the device locale.
        SharedPreferences sharedPref = getSharedPreferences("Prefs", MODE_PRIVATE);
        try {
            Locale myLocale = new Locale(Objects.requireNonNull(sharedPref.getString("language", "fa")));
            Locale.setDefault(myLocale);
            Resources res = getResources();
            Configuration conf = res.getConfiguration();
            conf.locale = myLocale;
            res.updateConfiguration(conf, res.getDisplayMetrics());
        } catch (Exception e) {
            // Ignore it
        }
        setContentView(R.layout.list_layout);
        super.onCreate(savedInstanceState);
        // Makes the layout run right-to-left or left-to-right to match the locale just applied.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
        serviceUrl = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? "https://chr724.ir/services/v3/EasyCharge/initializeData"
                : "https://chr724.ir/services/v3/EasyCharge/initializeData";
        // Without extras nothing is loaded and the list stays empty.
        requestExtras = getIntent().getExtras();
        if (requestExtras != null) {
            period = requestExtras.getString("period");
            operator = requestExtras.getString("operator");

            String[] periodLabels = getResources().getStringArray(R.array.irancell_pack);
            String[] packIDs = getResources().getStringArray(R.array.in_pack);

            // First maps the operator string to an index, with -1 when it matches none of the four
            // keys. The second switch then rewrites operator to the reply's key and period to an
            // entry of in_pack. With index -1 neither is changed, and loadPackages looks up the
            // original strings.
            int operatorIndex;
            switch (operator) {
                case "irancell":
                    operatorIndex = 0;
                    break;
                case "hamrahe_aval":
                    operatorIndex = 1;
                    break;
                case "rightel":
                    operatorIndex = 2;
                    break;
                case "tdlte":
                    operatorIndex = 3;
                    break;
                default:
                    operatorIndex = -1;
            }
            switch (operatorIndex) {
                // Labels 2 and 3 map to the same id; a period matching none of the four labels is
                // left unchanged. E.g. a period containing periodLabels[1] becomes packIDs[2].
                case 0: // irancell
                    operator = "mtn";
                    if (period.contains(periodLabels[0])) {
                        period = packIDs[1];
                    } else if (period.contains(periodLabels[1])) {
                        period = packIDs[2];
                    } else if (period.contains(periodLabels[2])) {
                        period = packIDs[3];
                    } else if (period.contains(periodLabels[3])) {
                        period = packIDs[3];
                    }
                    break;
                // Same pattern using in_pack entries 5 to 7; a period containing periodLabels[0]
                // becomes packIDs[5].
                case 1: // hamrah
                    operator = "mci";
                    if (period.contains(periodLabels[0])) {
                        period = packIDs[5];
                    } else if (period.contains(periodLabels[1])) {
                        period = packIDs[6];
                    } else if (period.contains(periodLabels[2])) {
                        period = packIDs[7];
                    } else if (period.contains(periodLabels[3])) {
                        period = packIDs[7];
                    }
                    break;
                // Same pattern using in_pack entries 8 to 10.
                case 2: // rightel
                    operator = "rtl";
                    if (period.contains(periodLabels[0])) {
                        period = packIDs[8];
                    } else if (period.contains(periodLabels[1])) {
                        period = packIDs[9];
                    } else if (period.contains(periodLabels[2])) {
                        period = packIDs[10];
                    } else if (period.contains(periodLabels[3])) {
                        period = packIDs[10];
                    }
                    break;
                // Ignores the chosen label: it always uses packIDs[4] and the same operator key as
                // index 0.
                case 3: // tdlte
                    operator = "mtn";
                    period = packIDs[4];
                    break;
            }
            // Read after the rewrite and just before loadPackages, whose filters need it.
            maxCash = requestExtras.getInt("max_cash");
            loadPackages();
        }
    }
}
