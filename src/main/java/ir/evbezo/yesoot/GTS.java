/*
 * Shows the signed-in user's transactions, fetched from a server, as a list whose rows can be
 * starred, repeated or sent to support. onCreate applies the saved language, reads the "favorite"
 * extra and calls loadTransactions. That method posts a JSON body and splits the plain-text reply
 * into parallel arrays indexed by row, then installs TranListAdapter. The adapter reads every
 * array at the same position to fill a row and wires its three buttons. Request and parse failures
 * go to showErrorDialog, whose retry button calls loadTransactions again, so the load can run many
 * times in one activity.
 */
package ir.evbezo.yesoot;

import android.app.Dialog;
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
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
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
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.textfield.TextInputLayout;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class GTS extends ListActivity {
    /**
     * Intent extras from onCreate; when null, nothing is ever loaded.
     */
    Bundle extras;
    /**
     * Taken from the "favorite" intent extra and sent unchanged as the "favorite" field of each
     * request body.
     */
    String favorite;
    /**
     * Per-row star flag from the tenth reply field; "0" means not starred and any other value
     * means starred. The star button flips it between "0" and "1" so rows rebuilt later show the
     * new state.
     */
    String[] favorites;
    ListView listView;
    /**
     * Parallel per-row arrays, reallocated on every successful load; index i of each holds one
     * field of reply record i, so all share the length of titles.
     */
    String[] titles, dates, amounts, prices, reqIds, serviceTypes, descriptions, statuses, kinds;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Turns a raw status code into display text for the status column.
     */
    private ServiceInfoHelper statusTranslator;
    SnackbarHelper snackbarHelper = new SnackbarHelper();

    /**
     * Reads "language" from the "Prefs" preferences (default "fa") and sets both the JVM default
     * locale and the resource configuration. Any exception is swallowed, which leaves the current
     * locale in place. getView calls this again before it checks Locale.getDefault(), so the date
     * format follows the saved preference.
     */
    private void applyLocale() {
        SharedPreferences sp = getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        try {
            String language = sp.getString("language", "fa");
            Locale locale = new Locale(Objects.requireNonNull(language));
            Locale.setDefault(locale);
            Resources res = getResources();
            Configuration conf = res.getConfiguration();
            conf.locale = locale;
            res.updateConfiguration(conf, res.getDisplayMetrics());
        } catch (Exception ignored) {
        }
    }

    /**
     * Does the one network load. With no connected network it only shows the retry dialog.
     * Otherwise it shows a non-cancelable progress dialog that the success, error and
     * JSONException paths each dismiss, so every exit path must keep that dismiss.
     */
    private void loadTransactions() {
        if (isNetworkAvailable()) {
            final ProgressDialog progressDialog = new ProgressDialog(GTS.this, R.style.AppCompat_AlertDialog);
            progressDialog.setTitle(getResources().getString(R.string.connecting_to_server));
            progressDialog.setMessage(getResources().getString(R.string.loading_data));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminateDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.progress, null));
            progressDialog.show();
            try {
                // Each call builds a new queue, and the finished-listener stops it once its single
                // request completes.
                RequestQueue queue = Volley.newRequestQueue(GTS.this);
                queue.addRequestFinishedListener(request -> queue.stop());
                final JSONObject jsonBody = new JSONObject();
                try {
                    // Looks up the full name in USERDATA row id 1. A "guest" name is left out of
                    // the body, and so is any name when the database read fails; the request is
                    // still sent either way.
                    SQLiteDatabase APPdb = openOrCreateDatabase("APP.db", MODE_PRIVATE, null);
                    String userdata = "SELECT fullname FROM USERDATA WHERE id = 1";
                    Cursor c = APPdb.rawQuery(userdata, null);
                    if (c.moveToFirst()) {
                        do {
                            String fSql = c.getString(c.getColumnIndex("fullname"));
                            if (!fSql.equals("guest")) {
                                jsonBody.put("fullname", fSql);
                            }
                        } while (c.moveToNext());
                    }
                    c.close();
                    APPdb.close();
                } catch (Exception e) {
                    snackbarHelper.showResourceMessage(R.string.cant_create_database, coordinatorLayout, GTS.this);
                }
                jsonBody.put("favorite", favorite);
                final String requestBody = jsonBody.toString();
                StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://www.vendor.example/app/get_tran.php",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.i("VOLLEY", response);
                                progressDialog.dismiss();
                                try {
                                    SnackbarHelper snackbarHelper = new SnackbarHelper();
                                    int messageId;
                                    // The reply is matched as an exact whole string. "702" and
                                    // "703" only show a snackbar, "ERROR" opens the retry dialog,
                                    // and any other text is treated as record data.
                                    switch (response) {
                                        case "702":
                                            messageId = R.string.tran_702;
                                            snackbarHelper.showResourceMessage(messageId, coordinatorLayout, GTS.this);
                                            break;
                                        case "703":
                                            messageId = R.string.tran_unavailable;
                                            snackbarHelper.showResourceMessage(messageId, coordinatorLayout, GTS.this);
                                            break;
                                        case "ERROR":
                                            showErrorDialog(R.string.server_error);
                                            break;
                                        default:
                                            // Records are separated by "/" (with a trailing one), fields by ","
                                            String[] records = response.substring(0, response.length() - 1).split("/");
                                            int size = records.length;
                                            titles = new String[size];
                                            reqIds = new String[size];
                                            serviceTypes = new String[size];
                                            descriptions = new String[size];
                                            prices = new String[size];
                                            amounts = new String[size];
                                            kinds = new String[size];
                                            statuses = new String[size];
                                            dates = new String[size];
                                            favorites = new String[size];
                                            // Field order in each record: title, request id,
                                            // service type, description, price, amount, kind,
                                            // status, date, favorite flag.
                                            for (int i = 0; i < size; i++) {
                                                String[] fields = records[i].split(",");
                                                titles[i] = fields[0];
                                                reqIds[i] = fields[1];
                                                serviceTypes[i] = fields[2];
                                                descriptions[i] = fields[3];
                                                prices[i] = fields[4];
                                                amounts[i] = fields[5];
                                                kinds[i] = fields[6];
                                                statuses[i] = fields[7];
                                                dates[i] = fields[8];
                                                favorites[i] = fields[9];
                                            }
                                            // Only titles is handed to the adapter, so it sets the
                                            // row count. getView reads the other arrays by the
                                            // same position, which is why they are all filled
                                            // before this call.
                                            setListAdapter(new TranListAdapter(GTS.this, R.layout.tran_list_item,
                                                    R.id.tranlistitemTextView2, titles));
                                            listView = getListView();
                                            break;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    showErrorDialog(R.string.server_error);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Transport or HTTP failures dismiss the progress dialog and offer
                                // retry.
                                Log.e("VOLLEY", error.toString());
                                progressDialog.dismiss();
                                showErrorDialog(R.string.server_error);
                            }
                        }) {
                    @Override
                    protected Response<String> parseNetworkResponse(NetworkResponse response) {
                        // Decodes the body as UTF-8 whatever charset the headers declare, and
                        // keeps the response's cache headers.
                        String parsedString = response != null ? new String(response.data,
                                StandardCharsets.UTF_8) : "";
                        return Response.success(parsedString,
                                HttpHeaderParser.parseCacheHeaders(Objects.requireNonNull(response)));
                    }

                    @Override
                    public byte[] getBody() {
                        // Sends the JSON built above as the POST body, encoded as UTF-8.
                        return requestBody.getBytes(StandardCharsets.UTF_8);
                    }

                    @Override
                    public String getBodyContentType() {
                        return "application/json; charset=utf-8";
                    }
                };
                queue.add(stringRequest);
            } catch (JSONException e) {
                progressDialog.dismiss();
                showErrorDialog(R.string.retry_message);
                e.printStackTrace();
            }
        } else {
            showErrorDialog(R.string.retry_message);
        }
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Accepts exactly 11 digits starting with "09". For example, "09123456789" passes, while
     * "9123456789" (10 digits) and "0912345678a" fail. Failure sets the field error; success does
     * not clear it, so the caller does that.
     */
    private boolean validatePhone(String input, TextInputLayout Phone_til) {
        if (Pattern.matches("[0-9]+", input) && input.length() == 11 && input.startsWith("09")) {
            return true;
        } else {
            Phone_til.setError(getResources().getString(R.string.not_valid_phone_number));
            return false;
        }
    }

    /**
     * Asks for a phone number before a purchase and is reached from the repeat button for "CC-"
     * service types. amount, productId and name are the row's amount, service type and
     * description.
     */
    private void showPhoneDialog(final String amount, final String productId, final String name) {
        final Dialog dialog = new Dialog(GTS.this, R.style.AppCompat_AlertDialog);
        dialog.setContentView(R.layout.phone_dialog);
        Objects.requireNonNull(dialog.getWindow()).
                setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final TextInputLayout layout = dialog.findViewById(R.id.phone_phoneEditText_til);
        final EditText editText = dialog.findViewById(R.id.phone_phoneEditText);
        final Button doneButton = dialog.findViewById(R.id.phone_doneButton);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-checked after every edit. The done button is visible only while the trimmed
                // text is valid, and its click listener is replaced on each valid edit.
                String phone = editText.getText().toString().trim();
                if (phone.length() >= 11 && validatePhone(phone, layout)) {
                    doneButton.setVisibility(View.VISIBLE);
                    layout.setError(null);
                    doneButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The typed number is used only when no non-guest USERDATA row exists;
                            // otherwise the stored phone and email replace it and the fixed
                            // support email.
                            String phone = editText.getText().toString();
                            String email = "support@vendor.example";
                            dialog.dismiss();
                            try {
                                // A database failure only shows a snackbar; the purchase screen
                                // still opens with the typed phone and default email.
                                SQLiteDatabase APPdb = openOrCreateDatabase("APP.db", MODE_PRIVATE, null);
                                String userdata = "SELECT fullname, email_address, phone_number FROM USERDATA WHERE id = 1";
                                Cursor c = APPdb.rawQuery(userdata, null);
                                if (c.moveToFirst()) {
                                    do {
                                        String fSql = c.getString(c.getColumnIndex("fullname"));
                                        if (!fSql.equals("guest")) {
                                            email = c.getString(c.getColumnIndex("email_address"));
                                            phone = c.getString(c.getColumnIndex("phone_number"));
                                        }
                                    } while (c.moveToNext());
                                }
                                c.close();
                                APPdb.close();
                            } catch (Exception e) {
                                snackbarHelper.showResourceMessage(R.string.cant_create_database, coordinatorLayout, GTS.this);
                            }

                            startActivity(new Intent(GTS.this, BuyProductWeb.class)
                                    .putExtra("name", name)
                                    .putExtra("amount", amount)
                                    .putExtra("ProductId", productId)
                                    .putExtra("webserviceId", "YOUR_WEBSERVICE_ID")
                                    .putExtra("phone_number", phone)
                                    .putExtra("email", email)
                                    .putExtra("redirectUrl", "tran://tran")
                                    .putExtra("postUrl", "https://chr724.ir/services" +
                                            "/v3/EasyCharge/BuyProduct")
                            );
                        }
                    });
                } else {
                    layout.setError(getResources().getString(R.string.not_valid_phone_number));
                    doneButton.setVisibility(View.GONE);
                }
            }
        });
        dialog.show();
    }

    /**
     * Non-cancelable dialog whose title is always the connection-error string, with the message
     * given by the caller. Retry runs loadTransactions again, which may show this dialog again;
     * Exit finishes the activity.
     */
    public void showErrorDialog(int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompat_AlertDialog);
        builder.setTitle(R.string.check_connection_error);
        builder.setMessage(messageId);
        builder.setIcon(R.drawable.cmd_alert_outline);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
                loadTransactions();
            }
        });
        builder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
                finish();
            }
        });
        builder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The locale is applied before setContentView so the layout is inflated with the chosen
        // language's resources.
        applyLocale();
        setContentView(R.layout.list_layout);
        super.onCreate(savedInstanceState);
        // Layout direction follows the locale, so a right-to-left language such as the "fa"
        // default mirrors the screen.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
        // Created before any load, because getView uses it for every row.
        statusTranslator = new ServiceInfoHelper();
        coordinatorLayout = findViewById(R.id.list_layoutCoordinatorLayout);
        extras = getIntent().getExtras();
        if (extras != null) {
            favorite = extras.getString("favorite");
            loadTransactions();
        }
    }

    /**
     * Inner adapter that reads the enclosing activity's parallel arrays by position; the String
     * items it holds are only the titles.
     */
    class TranListAdapter extends ArrayAdapter<String> {
        public TranListAdapter(final Context context, final int resource,
                               final int textViewResourceId, final String[] objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // Reapplies the saved locale and inflates a fresh row on every call instead of reusing
            // convertView.
            applyLocale();
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.tran_list_item,
                    parent, false);
            TextView titleTextView = view.findViewById(R.id.tranlistitemTextView2);
            final TextView amountTextView = view.findViewById(R.id.tranlistitemTextView6);
            TextView dateTextView = view.findViewById(R.id.tranlistitemTextView10);
            TextView providerTextView = view.findViewById(R.id.tranlistitemTextView12);
            TextView statusTextView = view.findViewById(R.id.tranlistitemTextView14);
            TextView payTextView = view.findViewById(R.id.tranlistitemTextView16);
            final ImageView Favorite = view.findViewById(R.id.tranlistitemFavorite);
            ImageView Repeat = view.findViewById(R.id.tranlistitemRepeat);
            ImageView Support = view.findViewById(R.id.tranlistitemSupport);

            DrawableTypeRequest<Integer> BCG =
                    (DrawableTypeRequest<Integer>) Glide.with(GTS.this).load(R.drawable.logo)
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE);
            BCG.into((ImageView) view.findViewById(R.id.tran_list_itemBCG));
            DrawableTypeRequest<Integer> icon;
            // The star icon reflects the in-memory flag, so a toggle made earlier in the row
            // survives a rebind.
            if (favorites[position].equals("0")) {
                icon = (DrawableTypeRequest<Integer>) Glide.with(GTS.this).load(R.drawable.cmd_star_outline)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE);
            } else {
                icon = (DrawableTypeRequest<Integer>) Glide.with(GTS.this).load(R.drawable.cmd_star)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE);
            }
            icon.into(Favorite);
            titleTextView.setText(titles[position]);
            // This view shows the request id, and the star click reads the id back from its text.
            amountTextView.setText(reqIds[position]);
            dateTextView.setText(descriptions[position]);

            // Price
            String result;
            // A trimmed kind of "bank" gets the toman unit and anything else gets the other unit.
            // The price must be whole-number text; "15000" becomes "15,000" followed by the unit
            // name, with English digit grouping.
            if (kinds[position].trim().equals("bank")) {
                result = MessageFormat.format("{0} {1}",
                        String.format(Locale.ENGLISH, "%,d",
                                Long.parseLong(prices[position])),
                        getResources().getString(R.string.toman));
            } else {
                result = MessageFormat.format("{0} {1}",
                        String.format(Locale.ENGLISH, "%,d",
                                Long.parseLong(prices[position])),
                        getResources().getString(R.string.orbital));
            }
            providerTextView.setText(result);
            // Set here with the translated status, then set again by the status block below.
            statusTextView.setText(statusTranslator.getTransactionState(statuses[position], GTS.this));

            // Pay date
            String pay = dates[position];
            // Only for a Persian default locale, the date must look like "Y-M-D time" with a space
            // before the time. The three date numbers go to PersianDate as Gregorian values, and
            // the shown text becomes the time followed by the converted date. Other locales show
            // the raw string.
            if (Locale.getDefault().getLanguage().equals("fa")) {
                String[] datetime = pay.split(" ");
                String[] date = datetime[0].split("-");
                int year = Integer.parseInt(date[0]);
                int month = Integer.parseInt(date[1]);
                int day = Integer.parseInt(date[2]);
                PersianDate pDate = new PersianDate();
                pDate.setGregorian(year, month, day);
                pay = MessageFormat.format("{0} {1}", datetime[1], pDate.format());
            }
            payTextView.setText(pay);

            // Status
            if (serviceTypes[position].equals("MTN#")
                    || serviceTypes[position].equals("MTN!")
                    || serviceTypes[position].equals("WiMax")
                    || serviceTypes[position].equals("RTL!")
                    || serviceTypes[position].equals("MCI")
                    || descriptions[position].contains(getResources().getString(R.string.bill))) {
                statusTextView.setText(statuses[position]);
            } else {
                statusTextView.setText(statusTranslator.getTransactionState(statuses[position], GTS.this));
            }
            // The color comes from comparing the shown text with the three state strings: state 1
            // red, state 2 orange, state 3 green, anything else red. Raw statuses are colored only
            // when they equal one of those strings.
            int color;
            if (statusTextView.getText().toString().equals(getResources().getString(R.string.tran_state1))) {
                color = getResources().getColor(R.color.red);
            } else if (statusTextView.getText().toString().equals(getResources().getString(R.string.tran_state2))) {
                color = getResources().getColor(R.color.orange);
            } else if (statusTextView.getText().toString().equals(getResources().getString(R.string.tran_state3))) {
                color = getResources().getColor(R.color.green);
            } else {
                color = getResources().getColor(R.color.red);
            }
            statusTextView.setTextColor(color);

            DrawableTypeRequest<Integer> repeatIcon =
                    (DrawableTypeRequest<Integer>) Glide.with(GTS.this).
                            load(R.drawable.cmd_cached)
                            .animate(R.anim.fade_in)
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE);
            repeatIcon.into(Repeat);
            DrawableTypeRequest<Integer> supportIcon =
                    (DrawableTypeRequest<Integer>) Glide.with(GTS.this).
                            load(R.drawable.cmd_headset)
                            .animate(R.anim.fade_in)
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE);
            supportIcon.into(Support);

            // Opens a message dialog for this row's request. An empty message only sets a field
            // error. Otherwise Chatroom starts with "CHECK REQID:<trimmed id>" and the message on
            // the next line, while the dialog stays open.
            Support.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Dialog dialog = new Dialog(GTS.this, R.style.AppCompat_AlertDialog);
                    dialog.setContentView(R.layout.support_dialog);
                    Objects.requireNonNull(dialog.getWindow())
                            .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    final TextInputLayout supportReq_til = dialog.findViewById(R.id.supportEditText_til);
                    final EditText supportReq = dialog.findViewById(R.id.supportEditText);
                    Button supportSendButton = dialog.findViewById(R.id.supportdoneButton);
                    supportSendButton.setVisibility(View.VISIBLE);
                    supportSendButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String reqString = supportReq.getText().toString();
                            if (reqString.isEmpty()) {
                                supportReq_til.setError(getResources().getString(R.string.et_empty_error));
                            } else {
                                startActivity(new Intent(GTS.this, Chatroom.class)
                                        .putExtra("key", String.format("CHECK REQID:%s\n%s",
                                                reqIds[position].trim(), reqString)));
                            }
                        }
                    });

                    dialog.show();
                }
            });

            // Repeats a purchase. It ensures TRANDATA exists, then for eligible service types
            // writes that table's only row, id 1, with INSERT OR REPLACE. Each repeat therefore
            // overwrites the previous one, which Get_Topup_Status is then opened to handle.
            Repeat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        SQLiteDatabase APPdb = openOrCreateDatabase("APP.db", MODE_PRIVATE, null);
                        String trandata = "CREATE TABLE IF NOT EXISTS TRANDATA ("
                                + "id INTEGER PRIMARY KEY, "
                                + "used TEXT, "
                                + "keyword TEXT, "
                                + "price TEXT, "
                                + "phone_number TEXT, "
                                + "reqid TEXT, "
                                + "type TEXT, "
                                + "name TEXT, "
                                + "refid TEXT);";
                        APPdb.execSQL(trandata);
                        // The current time in milliseconds becomes the stored reqid, so each
                        // repeat gets a new value.
                        String serial = String.valueOf(System.currentTimeMillis());
                        String insertData;
                        if (serviceTypes[position].equals("MTN") ||
                                serviceTypes[position].equals("MTN#") ||
                                serviceTypes[position].equals("MTN!") ||
                                serviceTypes[position].equals("WiMax") ||
                                serviceTypes[position].equals("RTL") ||
                                serviceTypes[position].equals("RTL!") ||
                                serviceTypes[position].equals("MCI") ||
                                serviceTypes[position].startsWith("IN-") ||
                                serviceTypes[position].startsWith("CC-")) {
                            // "CC-" types go through the phone dialog and write nothing to
                            // TRANDATA.
                            if (serviceTypes[position].startsWith("CC-")) {
                                showPhoneDialog(amounts[position], serviceTypes[position], descriptions[position]);
                            } else {
                                // "IN-" types are stored with keyword "internetrecharge" and the
                                // other eligible types with "topup"; used is "repeat" and refid is
                                // "0" in both.
                                if (serviceTypes[position].startsWith("IN-")) {
                                    insertData = "INSERT OR REPLACE INTO TRANDATA (" +
                                            "id, used, keyword, price, phone_number, reqid, type, name, refid) " +
                                            "VALUES " + "(1" + "," +
                                            "'" + "repeat" + "'" + "," +
                                            "'" + "internetrecharge" + "'" + "," +
                                            "?" + "," +
                                            "?" + "," +
                                            "?" + "," +
                                            "?" + "," +
                                            "?" + "," +
                                            "'" + "0" + "'" + ");";
                                } else {
                                    insertData = "INSERT OR REPLACE INTO TRANDATA (" +
                                            "id, used, keyword, price, phone_number, reqid, type, name, refid) " +
                                            "VALUES " + "(1" + "," +
                                            "'" + "repeat" + "'" + "," +
                                            "'" + "topup" + "'" + "," +
                                            "?" + "," +
                                            "?" + "," +
                                            "?" + "," +
                                            "?" + "," +
                                            "?" + "," +
                                            "'" + "0" + "'" + ");";
                                }
                                // Bound in placeholder order: price from amounts, phone_number
                                // from titles, reqid from the serial, type from the service type,
                                // name from the description.
                                APPdb.execSQL(insertData, new Object[]{amounts[position], titles[position],
                                        serial, serviceTypes[position], descriptions[position]});
                            }
                        } else {
                            // Any other service type only shows a cannot-repeat snackbar.
                            snackbarHelper.showResourceMessage(R.string.cant_repeat, coordinatorLayout, GTS.this);
                        }
                        APPdb.close();
                    } catch (Exception e) {
                        snackbarHelper.showResourceMessage(R.string.cant_create_database, coordinatorLayout, GTS.this);
                    }
                    // Runs after the database block even if it failed, so a top-up or "IN-" type
                    // still opens Get_Topup_Status without a fresh row. "CC-" and other types do
                    // not navigate from here.
                    if (serviceTypes[position].equals("MTN") ||
                            serviceTypes[position].equals("MTN#") ||
                            serviceTypes[position].equals("MTN!") ||
                            serviceTypes[position].equals("WiMax") ||
                            serviceTypes[position].equals("RTL") ||
                            serviceTypes[position].equals("RTL!") ||
                            serviceTypes[position].equals("MCI")) {
                        startActivity(new Intent(GTS.this, Get_Topup_Status.class));
                    } else if (serviceTypes[position].startsWith("IN-")) {
                        startActivity(new Intent(GTS.this, Get_Topup_Status.class));
                    }
                }
            });

            // Toggles the star. It swaps the icon, starts Fav_Activity with the new flag and this
            // row's request id, and updates the in-memory flag. Only the starring path adds the
            // no-animation flag.
            Favorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (favorites[position].equals("0")) {
                        DrawableTypeRequest<Integer> icon =
                                (DrawableTypeRequest<Integer>) Glide.with(GTS.this).load(R.drawable.cmd_star)
                                        .animate(R.anim.fade_in)
                                        .diskCacheStrategy(DiskCacheStrategy.SOURCE);
                        icon.into(Favorite);
                        startActivity(new Intent(GTS.this, Fav_Activity.class)
                                .setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                                .putExtra("favorite", "1")
                                .putExtra("reqid", amountTextView.getText().toString()));
                        favorites[position] = "1";
                    } else {
                        DrawableTypeRequest<Integer> icon = (DrawableTypeRequest<Integer>) Glide.with(GTS.this)
                                .load(R.drawable.cmd_star_outline)
                                .animate(R.anim.fade_out)
                                .diskCacheStrategy(DiskCacheStrategy.SOURCE);
                        icon.into(Favorite);
                        startActivity(new Intent(GTS.this, Fav_Activity.class)
                                .putExtra("favorite", "0")
                                .putExtra("reqid", amountTextView.getText().toString()));
                        favorites[position] = "0";
                    }
                }
            });

            return view;
        }
    }
}
