/*
 * Shows one card per product group fetched from a web service, then asks for a phone number before
 * opening the product list for the chosen group. onCreate applies the saved locale, stores the
 * object_name extra in a static field and calls loadProducts. loadProducts sends a Volley GET and,
 * on success, fills the flexbox grid with cards. A network failure or JSON error instead goes to
 * showConnectionError, whose retry calls loadProducts again and whose exit finishes the activity.
 * A card click opens showPhoneDialog with that card's key, and the dialog's button starts
 * GetProducts_Activity with the key, objectName and the entered number.
 */
package ir.evbezo.yesoot;

import android.app.ActivityOptions;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.textfield.TextInputLayout;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class GetProductsKeys extends AppCompatActivity {
    /**
     * Set from the object_name extra in onCreate and read by loadProducts and by the intent that
     * showPhoneDialog builds; being static, it is shared by every instance of this activity.
     */
    private static String objectName;
    /**
     * Assigned in onCreate before loadProducts is called; loadProducts sends its GET request to
     * this address.
     */
    private static String serviceUrl;

    /**
     * Builds one card per key under products.<objectName> in the service response. All cards are
     * built inside one try, so a JSONException stops the cards that follow and shows the
     * connection error, whose retry builds the cards again.
     */
    private void loadProducts() {
        // With no active connection no request is sent and the error dialog appears at once,
        // through the final call after this block.
        if (isNetworkAvailable()) {
            final ProgressDialog progressDialog = new ProgressDialog(this, R.style.AppCompat_AlertDialog);
            progressDialog.setTitle(getResources().getString(R.string.connecting_to_server));
            progressDialog.setMessage(getResources().getString(R.string.loading_data));
            // Not cancelable, so the dialog stays until one of the two Volley listeners cancels
            // it.
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress));
            progressDialog.show();
            StringRequest stringRequest = new StringRequest(serviceUrl, new Response.Listener<String>() {
                public void onResponse(String response) {
                    // Cancelled before parsing so the progress dialog is gone whether parsing
                    // succeeds or ends in the error dialog.
                    progressDialog.cancel();
                    Log.i("eiofho", response);
                    try {
                        // The response must be a JSON object holding a products object that in
                        // turn holds an object named by objectName; anything else throws and leads
                        // to the error dialog.
                        JSONObject productGroups = new JSONObject(response).getJSONObject("products").getJSONObject(objectName);
                        // Keys are copied into an array once, so each card and its click listener
                        // refer to the same key. The order follows the JSONObject's own iteration.
                        Iterator<String> keys = productGroups.keys();
                        int length = productGroups.length();
                        final String[] keyNames = new String[length];
                        for (int i = 0; i < length; i++) {
                            keyNames[i] = keys.next();
                        }
                        // Clearing the grid first keeps a retry from adding a second set of cards
                        // beside the first.
                        ViewGroup grid = (FlexboxLayout) findViewById(R.id.grid_viewFlexboxLayout);
                        grid.removeAllViews();
                        for (int cardIndex = 0; cardIndex < length; cardIndex++) {
                            CardView cardView = new CardView(GetProductsKeys.this);
                            LinearLayout linearLayout = new LinearLayout(GetProductsKeys.this);
                            ImageView imageView = new AppCompatImageView(GetProductsKeys.this);
                            TextView textView = new TextView(GetProductsKeys.this);
                            // Sizes come from the system display density and end up in pixels:
                            // with density 2.0 the image is 200 by 200 and round is 20.
                            float imageSize = Resources.getSystem().getDisplayMetrics().density * 100.0f;
                            int round = Math.round(Resources.getSystem().getDisplayMetrics().density * 10.0f);
                            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(Math.round(imageSize), Math.round(imageSize));
                            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            cardView.setLayoutParams(cardParams);
                            linearLayout.setLayoutParams(linearLayoutParams);
                            imageView.setLayoutParams(imageParams);
                            textView.setLayoutParams(textParams);
                            textView.setGravity(Gravity.CENTER);
                            linearLayoutParams.gravity = Gravity.CENTER;
                            textParams.gravity = Gravity.CENTER;
                            cardParams.gravity = Gravity.CENTER;
                            imageParams.gravity = Gravity.CENTER;
                            // These text margins are raw pixels and are not scaled by density.
                            textParams.setMargins(0, 10, 0, 10);
                            // With density 2.0 the card margins are left 10, top 20, right 20 and
                            // bottom 10 pixels.
                            cardParams.setMargins(Math.round(Resources.getSystem().getDisplayMetrics().density * 5.0f), round, round, Math.round(Resources.getSystem().getDisplayMetrics().density * 5.0f));
                            // With density 2.0 the content padding is 20 on the left and right and
                            // 10 on the top and bottom.
                            cardView.setContentPadding(round, Math.round(Resources.getSystem().getDisplayMetrics().density * 5.0f), round, Math.round(Resources.getSystem().getDisplayMetrics().density * 5.0f));
                            linearLayout.setOrientation(LinearLayout.VERTICAL);
                            textView.setTextAppearance(GetProductsKeys.this, R.style.BlackTextStyle);
                            // Pick the brand icon matching the key, falling back to the app logo.
                            try {
                                // The two arrays are parallel: the name at index i selects the
                                // drawable at index i, and the loop bound of 13 matches their
                                // length.
                                String[] strings = {"iTunes", "Microsoft", "GooglePlay", "Amazon", "XBox", "PlayStation", "PlayStationPlus", "Steam", "Eset", "BitDefender", "Kaspersky", "Norton", "Avast"};
                                int[] dXMLs = new int[]{R.drawable.itunes, R.drawable.microsoft, R.drawable.googleplay, R.drawable.amazon, R.drawable.xbox, R.drawable.playstation, R.drawable.playstationplus, R.drawable.steam, R.drawable.eset, R.drawable.bitdefender, R.drawable.kaspersky, R.drawable.norton, R.drawable.avast};
                                for (int i = 0; i < 13; i++) {
                                    // The key is lowercased and trimmed while the entry is only
                                    // lowercased, so a key that differs only in capitals or
                                    // surrounding spaces still matches its entry.
                                    if (keyNames[cardIndex].toLowerCase().trim().equals(strings[i].toLowerCase())) {
                                        DrawableTypeRequest<Integer> glideRequest = Glide.with(GetProductsKeys.this).load(dXMLs[i]);
                                        glideRequest.animate(R.anim.fade_in);
                                        glideRequest.into(imageView);
                                        break;
                                    }
                                    // Reached only when the last entry also failed to match,
                                    // because a match breaks out earlier; a key with no entry
                                    // therefore gets the logo.
                                    if (i == 12) {
                                        DrawableTypeRequest<Integer> glideRequest = Glide.with(GetProductsKeys.this).load(R.drawable.logo);
                                        glideRequest.animate(R.anim.fade_in);
                                        glideRequest.into(imageView);
                                    }
                                }
                            } catch (Resources.NotFoundException e) {
                                e.printStackTrace();
                                DrawableTypeRequest<Integer> glideRequest = Glide.with(GetProductsKeys.this).load(R.drawable.logo);
                                glideRequest.animate(R.anim.fade_in);
                                glideRequest.into(imageView);
                            }
                            // Each key must map to a JSON array whose length is the count shown;
                            // for example a key "Cards" with three items reads "Cards", a line
                            // break, then "3" and the product word. A non-array value throws and
                            // stops the remaining cards.
                            textView.setText(MessageFormat.format("{0}\n{1} {2}", keyNames[cardIndex], String.valueOf(productGroups.getJSONArray(keyNames[cardIndex]).length()), getResources().getString(R.string.product)));
                            linearLayout.addView(imageView);
                            linearLayout.addView(textView);
                            cardView.addView(linearLayout);
                            grid.addView(cardView);
                            cardView.setBackgroundResource(R.drawable.ripple);
                            // The card is still built and added, only made GONE, when its key
                            // contains this fixed substring and the market string resource equals
                            // this one value.
                            if (keyNames[cardIndex].contains("Google") && getResources().getString(R.string.market).equals("cafebazaar")) {
                                cardView.setVisibility(View.GONE);
                            }
                            // Copied into a final local so the anonymous listener captures this
                            // iteration's index.
                            final int keyIndex = cardIndex;
                            cardView.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    // The key is trimmed before it is passed on, so the next
                                    // activity receives it without surrounding spaces.
                                    showPhoneDialog(keyNames[keyIndex].trim());
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showConnectionError();
                    }
                }
            }, new Response.ErrorListener() {
                public void onErrorResponse(VolleyError volleyError) {
                    progressDialog.cancel();
                    showConnectionError();
                }
            });
            // A new request queue is created on each call, including each retry.
            Volley.newRequestQueue(getApplicationContext()).add(stringRequest);
            return;
        }
        showConnectionError();
    }

    private boolean isNetworkAvailable() {
        // Counts as online only when there is an active network that reports itself connected; a
        // null network info counts as offline.
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private boolean validatePhone(String value, TextInputLayout textInputLayout) {
        // Accepts exactly 11 ASCII digits beginning with 09, such as 09120000000; a 10-digit
        // number or one containing a letter fails, and on failure the error text is also set on
        // the given layout.
        if (Pattern.matches("[0-9]+", value) && value.length() == 11 && value.startsWith("09")) {
            return true;
        }
        textInputLayout.setError(getResources().getString(R.string.not_valid_phone_number));
        return false;
    }

    /**
     * Opens the phone dialog for one card's key; the done button stays hidden until the field
     * holds a valid number, and only a click on it starts the product list.
     */
    private void showPhoneDialog(final String key) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.phone_dialog);
        // The window background is made transparent, so only the inflated layout's own drawing is
        // visible.
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final TextInputLayout textInputLayout = dialog.findViewById(R.id.phone_phoneEditText_til);
        final EditText editText = dialog.findViewById(R.id.phone_phoneEditText);
        final Button button = dialog.findViewById(R.id.phone_doneButton);
        editText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Runs after every edit and re-checks the whole trimmed text, so deleting a digit
            // hides the button again.
            public void afterTextChanged(Editable editable) {
                String phone = editText.getText().toString().trim();
                // The length check short-circuits, so validatePhone runs only for 11-character
                // input; either way the same error message ends up set.
                if (phone.length() != 11 || !validatePhone(phone, textInputLayout)) {
                    textInputLayout.setError(getResources().getString(R.string.not_valid_phone_number));
                    button.setVisibility(View.GONE);
                    return;
                }
                button.setVisibility(View.VISIBLE);
                textInputLayout.setError(null);
                // A new click listener is set on every valid edit, replacing the previous one, and
                // it reads the field again at click time.
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        dialog.dismiss();
                        // Passes the card key as object_name and this screen's objectName as
                        // object_name2; GetProducts_Activity reads them into its own objectName
                        // and productKey.
                        startActivity(new Intent(GetProductsKeys.this, GetProducts_Activity.class).putExtra("object_name", key).putExtra("object_name2", objectName).putExtra("cellphone", editText.getText().toString().trim()), ActivityOptions.makeCustomAnimation(GetProductsKeys.this, R.anim.zoom_in, R.anim.fade_out).toBundle());
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Both buttons cancel the dialog first; retry repeats the whole load and exit finishes the
     * activity. The dialog is not cancelable, so one of the two must be chosen.
     */
    public void showConnectionError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompat_AlertDialog);
        builder.setTitle(R.string.check_connection_error);
        builder.setMessage(R.string.retry_message);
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

    @Override
    protected void onCreate(Bundle bundle) {
        // Reads the saved language code, defaulting to "fa", and applies it before the layout is
        // inflated so resources load in that language; any exception leaves the current locale in
        // place.
        SharedPreferences sharedPreferences = getSharedPreferences("Prefs", MODE_PRIVATE);
        try {
            Locale locale = new Locale(Objects.requireNonNull(sharedPreferences.getString("language", "fa")));
            Locale.setDefault(locale);
            Resources resources = getResources();
            Configuration configuration = resources.getConfiguration();
            configuration.locale = locale;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        } catch (Exception ignored) {
        }
        setContentView(R.layout.grid_view);
        super.onCreate(bundle);
        // The layout follows the locale's direction, e.g. right-to-left for "fa".
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
        serviceUrl = "https://chr724.ir/services/v3/EasyCharge/initializeData";
        Bundle extras = getIntent().getExtras();
        // Without extras no load starts and the grid stays empty.
        if (extras != null) {
            objectName = extras.getString("object_name");
            // onCreate already runs on the UI thread, so runOnUiThread executes loadProducts
            // immediately.
            runOnUiThread(new Runnable() {
                public void run() {
                    loadProducts();
                }
            });
        }
    }
}
