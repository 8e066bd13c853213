package ir.evbezo.yesoot;

import android.app.ActivityOptions;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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
    private static String objectName;
    private static String serviceUrl;

    /**
     * Builds one card per key under products.<objectName> in the service response. All cards are
     * built inside one try, so a JSONException stops the cards that follow and shows the
     * connection error, whose retry builds the cards again.
     */
    private void loadProducts() {
        if (isNetworkAvailable()) {
            final ProgressDialog progressDialog = new ProgressDialog(this, R.style.AppCompat_AlertDialog);
            progressDialog.setTitle(getResources().getString(R.string.connecting_to_server));
            progressDialog.setMessage(getResources().getString(R.string.loading_data));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress));
            progressDialog.show();
            // The progress dialog cannot be cancelled by the user, so both the success and error
            // listeners must cancel it.
            StringRequest stringRequest = new StringRequest(serviceUrl, new Response.Listener<String>() {
                public void onResponse(String str) {
                    progressDialog.cancel();
                    Log.i("eiofho", str);
                    try {
                        JSONObject jSONObject = new JSONObject(str).getJSONObject("products").getJSONObject(objectName);
                        // Keys are copied into an array once, so card i2 and its click listener
                        // refer to the same key. The order follows the JSONObject's own iteration.
                        Iterator<String> keys = jSONObject.keys();
                        int length = jSONObject.length();
                        final String[] strArr = new String[length];
                        for (int i = 0; i < length; i++) {
                            strArr[i] = keys.next();
                        }
                        ViewGroup view = (FlexboxLayout) GetProductsKeys.this.findViewById(R.id.grid_viewFlexboxLayout);
                        view.removeAllViews();
                        for (int i2 = 0; i2 < length; i2++) {
                            CardView cardView = new CardView(GetProductsKeys.this);
                            LinearLayout linearLayout = new LinearLayout(GetProductsKeys.this);
                            ImageView imageView = new AppCompatImageView(GetProductsKeys.this);
                            TextView textView = new TextView(GetProductsKeys.this);
                            // Sizes are in dp converted to pixels with the system density. At
                            // density 2.0 the image is 200x200 px, "round" is 20 px and the 5 dp
                            // values are 10 px.
                            float applyDimension = Resources.getSystem().getDisplayMetrics().density * 100.0f;
                            int round = Math.round(Resources.getSystem().getDisplayMetrics().density * 10.0f);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
                            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(-2, -2);
                            LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(Math.round(applyDimension), Math.round(applyDimension));
                            LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(-2, -2);
                            cardView.setLayoutParams(layoutParams);
                            linearLayout.setLayoutParams(layoutParams2);
                            imageView.setLayoutParams(layoutParams3);
                            textView.setLayoutParams(layoutParams4);
                            textView.setGravity(17);
                            layoutParams2.gravity = 17;
                            layoutParams4.gravity = 17;
                            layoutParams.gravity = 17;
                            layoutParams3.gravity = 17;
                            // These margins are raw pixels and are not scaled by density.
                            layoutParams4.setMargins(0, 10, 0, 10);
                            layoutParams.setMargins(Math.round(Resources.getSystem().getDisplayMetrics().density * 5.0f), round, round, Math.round(Resources.getSystem().getDisplayMetrics().density * 5.0f));
                            cardView.setContentPadding(round, Math.round(Resources.getSystem().getDisplayMetrics().density * 5.0f), round, Math.round(Resources.getSystem().getDisplayMetrics().density * 5.0f));
                            linearLayout.setOrientation(1);
                            textView.setTextAppearance(GetProductsKeys.this, R.style.BlackTextStyle);
                            // Pick the brand icon matching the key, falling back to the app logo.
                            try {
                                // strings and dXMLs are parallel arrays: entry i of one matches
                                // entry i of the other. The loop bound 13 and the fallback check i
                                // == 12 assume exactly 13 entries, so adding a brand means
                                // updating both arrays and both numbers.
                                String[] strings = {"iTunes", "Microsoft", "GooglePlay", "Amazon", "XBox", "PlayStation", "PlayStationPlus", "Steam", "Eset", "BitDefender", "Kaspersky", "Norton", "Avast"};
                                int[] dXMLs = new int[]{R.drawable.itunes, R.drawable.microsoft, R.drawable.googleplay, R.drawable.amazon, R.drawable.xbox, R.drawable.playstation, R.drawable.playstationplus, R.drawable.steam, R.drawable.eset, R.drawable.bitdefender, R.drawable.kaspersky, R.drawable.norton, R.drawable.avast};
                                for (int i = 0; i < 13; i++) {
                                    // Matching ignores case and surrounding spaces in the key, so
                                    // " xbox" matches "XBox".
                                    if (strArr[i2].toLowerCase().trim().equals(strings[i].toLowerCase())) {
                                        DrawableTypeRequest<Integer> transition = Glide.with(GetProductsKeys.this).load(dXMLs[i]);
                                        transition.animate(R.anim.fade_in);
                                        transition.into(imageView);
                                        break;
                                    }
                                    // This is reached only when the last entry also failed to
                                    // match, so every card gets either a brand icon or the logo.
                                    if (i == 12) {
                                        DrawableTypeRequest<Integer> transitionBuilder = Glide.with(GetProductsKeys.this).load(R.drawable.logo);
                                        transitionBuilder.animate(R.anim.fade_in);
                                        transitionBuilder.into(imageView);
                                    }
                                }
                            } catch (Resources.NotFoundException e) {
                                e.printStackTrace();
                                DrawableTypeRequest<Integer> transition2 = Glide.with(GetProductsKeys.this).load(R.drawable.logo);
                                transition2.animate(R.anim.fade_in);
                                transition2.into(imageView);
                            }
                            // The label is the key, then the size of its product array, e.g.
                            // "Steam\n3 <product>". The value under each key must be a JSON array,
                            // or getJSONArray throws.
                            textView.setText(MessageFormat.format("{0}\n{1} {2}", new Object[]{strArr[i2], String.valueOf(jSONObject.getJSONArray(strArr[i2]).length()), GetProductsKeys.this.getResources().getString(R.string.product)}));
                            linearLayout.addView(imageView);
                            linearLayout.addView(textView);
                            cardView.addView(linearLayout);
                            view.addView(cardView);
                            cardView.setBackgroundResource(R.drawable.ripple);
                            // The card is still added but set to GONE. It stays in the layout,
                            // hidden, when the market resource equals the compared value and the
                            // key contains "Google".
                            if (strArr[i2].contains("Google") && GetProductsKeys.this.getResources().getString(R.string.market).equals("cafebazaar")) {
                                cardView.setVisibility(8);
                            }
                            // A final copy of the loop index is needed for the listener to
                            // capture.
                            final int i3 = i2;
                            cardView.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    GetProductsKeys.this.showPhoneDialog(strArr[i3].trim());
                                }
                            });
                        }
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                        GetProductsKeys.this.showConnectionError();
                    }
                }
            }, new Response.ErrorListener() {
                public void onErrorResponse(VolleyError volleyError) {
                    progressDialog.cancel();
                    GetProductsKeys.this.showConnectionError();
                }
            });
            // Without network the request is never sent and the retry dialog appears directly.
            Volley.newRequestQueue(getApplicationContext()).add(stringRequest);
            return;
        }
        showConnectionError();
    }

    private boolean isNetworkAvailable() {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) getSystemService("connectivity")).getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Accepts exactly 11 digits starting with "09", e.g. "09123456789". On failure it sets the
     * field error but never clears it; callers clear it on success.
     */
    private boolean validatePhone(String value, TextInputLayout textInputLayout) {
        if (Pattern.matches("[0-9]+", value) && value.length() == 11 && value.startsWith("09")) {
            return true;
        }
        textInputLayout.setError(getResources().getString(R.string.not_valid_phone_number));
        return false;
    }

    private void showPhoneDialog(final String str) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.phone_dialog);
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(0));
        final TextInputLayout textInputLayout = (TextInputLayout) dialog.findViewById(R.id.phone_phoneEditText_til);
        final EditText editText = (EditText) dialog.findViewById(R.id.phone_phoneEditText);
        final Button button = (Button) dialog.findViewById(R.id.phone_doneButton);
        // The done button stays hidden until the trimmed input passes validation, and it hides
        // again as soon as an edit makes it invalid.
        editText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            public void afterTextChanged(Editable editable) {
                String trim = editText.getText().toString().trim();
                // The length check short-circuits, so validatePhone runs only on 11-character
                // input.
                if (trim.length() != 11 || !GetProductsKeys.this.validatePhone(trim, textInputLayout)) {
                    textInputLayout.setError(GetProductsKeys.this.getResources().getString(R.string.not_valid_phone_number));
                    button.setVisibility(8);
                    return;
                }
                button.setVisibility(0);
                textInputLayout.setError((CharSequence) null);
                // The click listener is replaced on every valid edit, so it always reads the
                // current text when pressed.
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        dialog.dismiss();
                        // object_name carries the chosen key and object_name2 the parent
                        // objectName. The next screen reads them in that order.
                        GetProductsKeys.this.startActivity(new Intent(GetProductsKeys.this, GetProducts_Activity.class).putExtra("object_name", str).putExtra("object_name2", objectName).putExtra("cellphone", editText.getText().toString().trim()), ActivityOptions.makeCustomAnimation(GetProductsKeys.this, R.anim.zoom_in, R.anim.fade_out).toBundle());
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Cannot be dismissed without a choice: retry reloads everything, exit finishes the activity.
     */
    public void showConnectionError() {
        AlertDialog.Builder aVar = new AlertDialog.Builder(this, R.style.AppCompat_AlertDialog);
        aVar.setTitle(R.string.check_connection_error);
        aVar.setMessage(R.string.retry_message);
        aVar.setIcon(R.drawable.cmd_alert_outline);
        aVar.setCancelable(false);
        aVar.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
                GetProductsKeys.this.loadProducts();
            }
        });
        aVar.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
                GetProductsKeys.this.finish();
            }
        });
        aVar.show();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // The saved language, default "fa", is applied before the layout is inflated so its
        // strings use that locale. Any failure leaves the device locale in place.
        SharedPreferences sharedPreferences = getSharedPreferences("Prefs", 0);
        try {
            Locale locale = new Locale(Objects.requireNonNull(sharedPreferences.getString("language", "fa")));
            Locale.setDefault(locale);
            Resources resources = getResources();
            Configuration configuration = resources.getConfiguration();
            configuration.locale = locale;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        } catch (Exception unused) {
        }
        setContentView(R.layout.grid_view);
        super.onCreate(bundle);
        // Direction 3 makes the layout follow the locale's direction, e.g. right-to-left for "fa".
        getWindow().getDecorView().setLayoutDirection(3);
        serviceUrl = "https://chr724.ir/services/v3/EasyCharge/initializeData";
        Bundle extras = getIntent().getExtras();
        // Without extras, objectName stays unset and nothing is loaded.
        if (extras != null) {
            objectName = extras.getString("object_name");
            runOnUiThread(new Runnable() {
                public void run() {
                    GetProductsKeys.this.loadProducts();
                }
            });
        }
    }
}
