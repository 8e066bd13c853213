/*
 * Shows one page of mobile-charge product buttons and starts a purchase for the product the user
 * taps. onCreateView applies the stored language and reads the page number from the arguments;
 * onViewCreated then maps that number to a slice of the cc_products string array and a background
 * colour, and addProductButtons builds one button per entry. Tapping a button opens a dialog that
 * checks the phone number as it is typed. Its Done button launches BuyProductWeb with the product
 * fields, where a non-guest user's phone and email from the local APP.db replace the typed phone
 * and the default email.
 */
package ir.evbezo.yesoot;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * The two int fields are set before addProductButtons runs, position in onCreateView and
 * startIndex in onViewCreated, and addProductButtons reads startIndex as the first array index of
 * the page.
 */
public class ChargeProductsFragment extends Fragment {

    int position, startIndex;
    CoordinatorLayout coordinatorLayout;
    FlexboxLayout flexboxLayout;

    /**
     * Accepts only exactly 11 ASCII digits beginning with "09", so "09123456789" passes while
     * "9123456789" or "0912345678a" fail; on failure it also puts an error on titleLayout, but on
     * success it leaves any old error for the caller to clear.
     */
    private boolean validatePhone(String phone, TextInputLayout titleLayout) {

        if (Pattern.matches("[0-9]+", phone) && phone.length() == 11 && phone.startsWith("09")) {

            return true;

        } else {

            titleLayout.setError(getResources().getString(R.string.not_valid_phone_number));
            return false;
        }

    }

    /**
     * name is the button label, productId the whole cc_products entry and amount its third
     * dash-separated field; all three are captured for the Done click.
     */
    private void showPhoneDialog(String name, final String productId, String amount) {

        Dialog dialog = new Dialog(Objects.requireNonNull(getActivity()), R.style.AppCompat_AlertDialog);
        dialog.setContentView(R.layout.phone_dialog);
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextInputLayout phoneLayout = dialog.findViewById(R.id.phone_phoneEditText_til);
        EditText phoneEditText = dialog.findViewById(R.id.phone_phoneEditText);
        Button doneButton = dialog.findViewById(R.id.phone_doneButton);

        // The number is re-checked after every edit, so anything shorter than 11 characters or
        // invalid hides Done and shows the error even while the user is still typing.
        phoneEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void afterTextChanged(Editable s) {

                String phone = phoneEditText.getText().toString().trim();

                if (phone.length() >= 11 && validatePhone(phone, phoneLayout)) {

                    doneButton.setVisibility(View.VISIBLE);
                    phoneLayout.setError(null);

                    // The listener is replaced on each valid edit, and it reads the field again on
                    // click rather than using the value captured here.
                    doneButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            String phone = phoneEditText.getText().toString().trim();
                            String email = "contact@mail.example";
                            // The dialog closes before the database lookup, so a failed lookup
                            // still proceeds to the purchase screen with the typed values.
                            dialog.dismiss();

                            // a signed-in (non-guest) user's stored contact data replaces the entered values
                            SQLiteDatabase db = null;
                            Cursor cursor = null;
                            try {
                                // openOrCreateDatabase creates an empty file if none exists, so
                                // the query then throws for the missing table and the catch keeps
                                // the typed phone and default email.
                                db = Objects.requireNonNull(getActivity()).openOrCreateDatabase("APP.db", Context.MODE_PRIVATE, null);
                                cursor = db.rawQuery("SELECT fullname, phone_number, email_address FROM USERDATA WHERE id = 1", null);
                                // Rows are read in order and a later non-guest row overwrites an
                                // earlier one, though the WHERE clause limits the result to id 1.
                                if (cursor.moveToFirst()) {
                                    do {
                                        String fullname = cursor.getString(cursor.getColumnIndex("fullname"));
                                        if (!Objects.equals(fullname, "guest")) {
                                            phone = cursor.getString(cursor.getColumnIndex("phone_number"));
                                            email = cursor.getString(cursor.getColumnIndex("email_address"));
                                        }
                                    } while (cursor.moveToNext());
                                }
                                cursor.close();
                                db.close();
                            } catch (Exception ignored) {
                                if (cursor != null) cursor.close();
                                if (db != null) db.close();
                            }

                            startActivity(new Intent(getActivity(), BuyProductWeb.class)
                                    .putExtra("name", name)
                                    .putExtra("amount", amount)
                                    .putExtra("ProductId", productId)
                                    .putExtra("webserviceId", "YOUR_WEBSERVICE_ID")
                                    .putExtra("phone_number", phone)
                                    .putExtra("email", email)
                                    .putExtra("redirectUrl", "tran://tran")
                                    .putExtra("postUrl", "https://chr724.ir/services/v3/EasyCharge/BuyProduct"));

                        }
                    });

                } else {

                    phoneLayout.setError(getResources().getString(R.string.not_valid_phone_number));
                    doneButton.setVisibility(View.GONE);

                }

            }
        });

        dialog.show();
    }

    /**
     * Builds buttons for indices startIndex up to endIndex minus one; type picks the operator
     * label by substring match and color becomes the page background.
     */
    private void addProductButtons(String type, int color, int endIndex) {

        // Each entry must split on "-" into at least three fields, and the array must hold at
        // least endIndex entries, which is 17 for the last page.
        final String[] products = getResources().getStringArray(R.array.cc_products);

        coordinatorLayout.setBackgroundColor(color);

        for (int i = startIndex; i < endIndex; i++) {

            String operator = null;
            // A per-iteration copy of i, because the anonymous click listener can only capture
            // effectively final locals.
            int currentIndex = i;
            Button button = new Button(getActivity(), null, 0, R.style.circle_button_style_black);
            button.setGravity(Gravity.CENTER);
            button.setBackgroundResource(R.drawable.white_background);

            if (type.contains("MTN"))
                operator = getResources().getString(R.string.irancell);
            else if (type.contains("RTL"))
                operator = getResources().getString(R.string.rightel);
            else if (type.contains("MCI"))
                operator = getResources().getString(R.string.hamrahe_aval);
            else if (type.contains("TAL"))
                operator = getResources().getString(R.string.talya);

            final String[] splitProduct = products[i].split("-");
            final String text = operator + " " + splitProduct[2];
            button.setText(text);

            // 120 dp becomes pixels through the system density, so at density 2.0 each square
            // button is 240 px per side.
            int displayWidth = 120;
            int displayWidthPixels = Math.round(Resources.getSystem().getDisplayMetrics().density * displayWidth);
            FlexboxLayout.LayoutParams params = new FlexboxLayout.LayoutParams(displayWidthPixels, displayWidthPixels);
            // These margins are raw pixels and are not scaled by density.
            params.setMargins(20, 20, 20, 20);
            button.setLayoutParams(params);

            flexboxLayout.addView(button);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    showPhoneDialog(text, products[currentIndex], splitProduct[2]);
                }
            });

        }


    }

    /**
     * Maps the page to an index range: 0 gives 0–4, 1 gives 5–8, 2 gives 9–12 and 3 gives 13–16;
     * any other value adds no buttons and keeps the layout's own background.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        coordinatorLayout = view.findViewById(R.id.fragmentblank_CoordinatorLayout);
        flexboxLayout = view.findViewById(R.id.fragmentblankFlexboxLayout);

        if (position == 0) {

            startIndex = 0;
            addProductButtons("MTN", getResources().getColor(R.color.yellow), startIndex + 5);

        } else if (position == 1) {

            startIndex = 5;
            addProductButtons("RTL", getResources().getColor(R.color.pink80), startIndex + 4);

        } else if (position == 2) {

            startIndex = 9;
            addProductButtons("MCI", getResources().getColor(R.color.blue), startIndex + 4);

        } else if (position == 3) {

            startIndex = 13;
            addProductButtons("TAL", getResources().getColor(R.color.red), startIndex + 4);

        }

    }

    /**
     * The stored language, "fa" by default, is pushed into the default locale and the resources
     * before inflating, so strings resolve in that language; a failure leaves the current locale
     * unchanged.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        SharedPreferences getPrefs = Objects.requireNonNull(getActivity()).getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        try {
            Locale locale = new Locale(Objects.requireNonNull(getPrefs.getString("language", "fa")));
            Locale.setDefault(locale);
            Resources resources = getActivity().getResources();
            Configuration config = resources.getConfiguration();
            config.locale = locale;
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        } catch (Exception ignored) {
        }

        Objects.requireNonNull(getArguments()).getString("content");
        // The page number arrives as a string argument; a missing or non-numeric value throws
        // here, before any view exists.
        position = Integer.parseInt(Objects.requireNonNull(getArguments().getString("position")));


        // Layout direction follows the locale just set, which makes the whole window right-to-left
        // for "fa".
        Objects.requireNonNull(getActivity()).getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
        return Objects.requireNonNull(inflater).inflate(R.layout.fragment_blank, container, false);

    }

}
