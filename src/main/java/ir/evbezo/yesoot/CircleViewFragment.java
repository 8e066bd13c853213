/*
 * Hosts a grid of pulsing service buttons that open other activities or one of two dialogs. The
 * internet-package dialog (showRechargeDialog) asks ServiceInfoHelper for the operator of an
 * 11-digit number, fills the package and SIM-type spinners, and keeps used numbers in the
 * PHONEDATA table of the private APP.db database. It then passes the choice to GetInternetPackage.
 * Its contact button leaves the dialog; the picker result arrives in onActivityResult, which
 * reopens the dialog with the picked number, and request code 1 ties the permission request, its
 * result and the picker together. The recharge button's dialog checks a name and amount, writes
 * one TRANDATA row and hands off to Pay.
 */
package ir.evbezo.yesoot;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Holds no saved state of its own beyond the arguments read in onViewCreated and the preferences
 * loaded in onCreateView; everything else lives in views created per dialog.
 */
public class CircleViewFragment extends Fragment {

    private final SnackbarHelper snackbarHelper = new SnackbarHelper();
    /**
     * Maps a full phone number to an operator key string that the dialog's switch and the
     * GetInternetPackage extras both use.
     */
    private final ServiceInfoHelper operatorDetector = new ServiceInfoHelper();
    private CoordinatorLayout rootLayout;
    /**
     * The user's own number from the fragment arguments; typing "1" in the dialog's number field
     * expands to it.
     */
    private String phoneNumber = "";
    /**
     * Compared with "guest" to block the recharge dialog and the "1" shortcut; stays "" if the
     * fragment has no arguments.
     */
    private String username = "";
    /**
     * Loaded in onCreateView, so applyLocale may only run after that point.
     */
    SharedPreferences preferences;

    /**
     * Builds a fresh dialog on every call; selectedPhoneNumber is "" from the button and the
     * digits of a picked contact when called from onActivityResult.
     */
    private void showRechargeDialog(String selectedPhoneNumber) {
        // Reapplies the stored language so the strings read below come from the chosen locale.
        applyLocale();
        final Dialog dialog;
        dialog = new Dialog(requireActivity());
        dialog.setContentView(R.layout.custom_popup_dialog);
        // The transparent window background lets the layout's own shape show instead of the
        // default dialog frame.
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final TextInputLayout phoneNumberTIL = dialog.findViewById(R.id.dialog_phone_number_TextInputLayout);
        final TextInputLayout amountTIL = dialog.findViewById(R.id.dailog_amount_TextInputLayout);
        final TextInputEditText phoneNumberET = dialog.findViewById(R.id.dialog_phone_number_EditText);
        final TextInputEditText amountET = dialog.findViewById(R.id.dialog_amount_EditText);
        final Spinner spinner = dialog.findViewById(R.id.dialog_Lpn_Spinner);
        final Spinner amountS = dialog.findViewById(R.id.dialog_Amount_Spinner);
        final Spinner simTypeS = dialog.findViewById(R.id.dialog_Type_Spinner);
        final TextView irancell = dialog.findViewById(R.id.dialog_Irancell);
        final TextView hamrahehAval = dialog.findViewById(R.id.dialog_Hamrahe_Aval);
        final TextView rightel = dialog.findViewById(R.id.dialog_Rightel);
        final TextView tdlte = dialog.findViewById(R.id.dialog_Tdlte);
        final Button doneButton = dialog.findViewById(R.id.dilog_DoneButton);
        final ImageButton helpButton = dialog.findViewById(R.id.custompopupdialog_HelpButton);
        final ImageButton contactsButton = dialog.findViewById(R.id.custompopupdialog_ContactButton);
        // Called on the main thread, so runOnUiThread runs this block at once, before the
        // listeners below are attached.
        Objects.requireNonNull(requireActivity()).runOnUiThread(() -> {
            amountET.addTextChangedListener(new ThousandSeparatorWatcher(amountET));
            // Eleven characters is exactly the length at which the watcher below runs operator
            // detection.
            phoneNumberET.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
            amountTIL.setHint(getResources().getString(R.string.max_cash));
        });
        // The amount field is capped at 7 characters of text, counted after the
        // ThousandSeparatorWatcher attached above has changed it.
        amountET.setFilters(new InputFilter[]{new InputFilter.LengthFilter(7)});
        helpButton.setOnClickListener(v -> {
            final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompat_AlertDialog);
            builder.setTitle(getResources().getString(R.string.help));
            builder.setMessage(getResources().getString(R.string.internet_recharge_help));
            builder.show();

        });
        contactsButton.setOnClickListener(v -> {
            Intent intent;
            // From API 23 the permission is checked at run time; below that the branch further
            // down sends a user without it to the app settings screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Until the permission is granted it is asked for here, and the fragment's
                // onRequestPermissionsResult opens the picker once it is granted (the dialog
                // closes as below, and onActivityResult reopens it).
                if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 1);
                    // Cancelling here matters because a fresh dialog is built by onActivityResult
                    // when the picker returns.
                    dialog.cancel();
                    return;
                }
                intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            } else {
                // Below API 23 the picker intent is built first and used only if the permission
                // check passes.
                intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    try {
                        Intent intentSettings = new Intent();
                        intentSettings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // Opens this app's own system details page, where the user can grant the
                        // contacts permission.
                        intentSettings.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                        startActivity(intentSettings);
                        return;
                    } catch (Exception e) {
                        snackbarHelper.showResourceMessage(R.string.problem_in_permission, rootLayout, getActivity());
                        return;
                    }
                }
            }
            // Request code 1 is the one onActivityResult handles; the dialog closes and is rebuilt
            // with the chosen number.
            startActivityForResult(intent, 1);
            dialog.cancel();
        });
        phoneNumberET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reads from the view rather than from s, so the trimmed text is what gets
                // checked.
                String inputText = Objects.requireNonNull(phoneNumberET.getText()).toString().trim();

                // Typing "1" fills in the user's own number
                if ((inputText.equals("1")) && phoneNumber != null && !username.equals("guest")) {
                    // setText runs this watcher again with the stored number, so an 11-digit
                    // stored number goes straight into operator detection.
                    phoneNumberET.setText(phoneNumber);
                } else if (inputText.length() == 11) {
                    // Runs only at length 11; shorter or longer text takes the else branch and
                    // stays in the error state.
                    String operatorName = operatorDetector.getOperatorType(inputText);

                    // Reset all operators to grey and hide the choices
                    irancell.setTextColor(getResources().getColor(R.color.grey));
                    hamrahehAval.setTextColor(getResources().getColor(R.color.grey));
                    rightel.setTextColor(getResources().getColor(R.color.grey));
                    tdlte.setTextColor(getResources().getColor(R.color.grey));
                    // Resetting first means an operator key not matched by the switch leaves the
                    // error shown and all choices hidden.
                    doneButton.setVisibility(View.GONE);
                    amountS.setVisibility(View.GONE);
                    simTypeS.setVisibility(View.GONE);

                    // The error is set before the switch and cleared only by a matching case.
                    phoneNumberTIL.setError(getResources().getString(R.string.invalid_phone_number));
                    // Highlight the detected operator
                    switch (operatorName) {
                        case "irancell":
                            irancell.setTextColor(getResources().getColor(R.color.yellow));
                            hamrahehAval.setTextColor(getResources().getColor(R.color.grey));
                            rightel.setTextColor(getResources().getColor(R.color.grey));
                            tdlte.setTextColor(getResources().getColor(R.color.grey));
                            phoneNumberTIL.setError(null);
                            doneButton.setVisibility(View.VISIBLE);
                            amountS.setVisibility(View.VISIBLE);
                            simTypeS.setVisibility(View.VISIBLE);
                            // Each matched case swaps in a new adapter, so the package and
                            // SIM-type selections restart at their first item whenever a number is
                            // recognised.
                            populateSpinner(amountS, getResources().getStringArray(R.array.irancell_pack));
                            populateSpinner(simTypeS, getResources().getStringArray(R.array.sim_type1));
                            break;
                        case "hamrahe_aval":
                            hamrahehAval.setTextColor(getResources().getColor(R.color.blue));
                            irancell.setTextColor(getResources().getColor(R.color.grey));
                            rightel.setTextColor(getResources().getColor(R.color.grey));
                            tdlte.setTextColor(getResources().getColor(R.color.grey));
                            phoneNumberTIL.setError(null);
                            doneButton.setVisibility(View.VISIBLE);
                            amountS.setVisibility(View.VISIBLE);
                            simTypeS.setVisibility(View.VISIBLE);
                            // This case and the next share one package array but use different
                            // SIM-type arrays.
                            populateSpinner(amountS, getResources().getStringArray(R.array.hamrahe_aval_rightel_pack));
                            populateSpinner(simTypeS, getResources().getStringArray(R.array.sim_type1));
                            break;
                        case "rightel":
                            rightel.setTextColor(getResources().getColor(R.color.pink80));
                            irancell.setTextColor(getResources().getColor(R.color.grey));
                            hamrahehAval.setTextColor(getResources().getColor(R.color.grey));
                            tdlte.setTextColor(getResources().getColor(R.color.grey));
                            phoneNumberTIL.setError(null);
                            doneButton.setVisibility(View.VISIBLE);
                            amountS.setVisibility(View.VISIBLE);
                            simTypeS.setVisibility(View.VISIBLE);
                            populateSpinner(amountS, getResources().getStringArray(R.array.hamrahe_aval_rightel_pack));
                            populateSpinner(simTypeS, getResources().getStringArray(R.array.sim_type2));
                            break;
                        case "tdlte":
                            tdlte.setTextColor(getResources().getColor(R.color.yellow));
                            rightel.setTextColor(getResources().getColor(R.color.grey));
                            irancell.setTextColor(getResources().getColor(R.color.grey));
                            hamrahehAval.setTextColor(getResources().getColor(R.color.grey));
                            phoneNumberTIL.setError(null);
                            doneButton.setVisibility(View.VISIBLE);
                            amountS.setVisibility(View.VISIBLE);
                            // This operator hides the SIM-type spinner; the done handler then
                            // sends the operator key as the SIM type instead of reading the
                            // spinner.
                            simTypeS.setVisibility(View.GONE);
                            populateSpinner(amountS, getResources().getStringArray(R.array.tdlte_pack));
                            break;
                    }
                } else {
                    // Incomplete number: all operators in grey
                    irancell.setTextColor(getResources().getColor(R.color.grey));
                    hamrahehAval.setTextColor(getResources().getColor(R.color.grey));
                    rightel.setTextColor(getResources().getColor(R.color.grey));
                    tdlte.setTextColor(getResources().getColor(R.color.grey));
                    doneButton.setVisibility(View.GONE);
                    amountS.setVisibility(View.GONE);
                    simTypeS.setVisibility(View.GONE);
                    // Any length other than 11 hides the done button, so the done handler only
                    // runs with an 11-character number on screen.
                    phoneNumberTIL.setError(getResources().getString(R.string.invalid_phone_number));
                }
            }
        });
        // Position 0 is a prompt row; up to five saved numbers follow it.
        final List<String> list = new ArrayList<>();
        list.add(getResources().getString(R.string.latest_phone_number));
        // Because this runs on the main thread, runOnUiThread executes it at once and the list is
        // full before the adapter is built.
        getActivity().runOnUiThread(() -> {
            SQLiteDatabase myDB = null;
            try {
                myDB = requireActivity().openOrCreateDatabase("APP.db", Context.MODE_PRIVATE, null);
                // Returns at most five distinct numbers, newest id first; if PHONEDATA does not
                // exist yet the query throws and the catch leaves only the prompt row.
                final Cursor cursor = myDB.rawQuery("SELECT DISTINCT phone_number FROM PHONEDATA ORDER BY id DESC LIMIT 5", null);
                if (cursor.moveToFirst()) {
                    do {
                        // The local name hides the field of the same name, so the user's own
                        // number is left alone.
                        String phoneNumber = cursor.getString(cursor.getColumnIndex("phone_number"));
                        list.add(phoneNumber);
                    }
                    while (cursor.moveToNext());
                }
                cursor.close();
                myDB.close();
            } catch (Exception e) {
                e.printStackTrace();
                if (myDB != null) myDB.close();
            }
        });
        // The adapter wraps the same list the block above filled.
        final ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Any saved number copies into the field and so goes through the operator watcher.
                if (position >= 1) {

                    String selected = spinner.getSelectedItem().toString();
                    phoneNumberET.setText(selected);
                } else if (position == 0 && !selectedPhoneNumber.isEmpty()) {
                    // If position is 0 and selected phone number is not empty
                    // then Display Selected Phone Number in PhoneNumberTIL
                    phoneNumberET.setText(selectedPhoneNumber);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }

        });
        // Stores the number, then starts GetInternetPackage with the number, request id, package,
        // operator, SIM type and cash limit.
        doneButton.setOnClickListener(view -> {
            try {
                final SQLiteDatabase myDB = requireActivity().openOrCreateDatabase("APP.db", Context.MODE_PRIVATE, null);
                // Creates the history table on first use; a failure here is only logged and the
                // purchase still goes ahead.
                myDB.execSQL("CREATE TABLE IF NOT EXISTS PHONEDATA (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, phone_number TEXT);");
                String sqlQuery = "INSERT INTO PHONEDATA (phone_number) VALUES (?);";
                // The number is bound as a parameter, and every tap adds a row, which is why the
                // history query uses DISTINCT.
                myDB.execSQL(sqlQuery, new Object[]{phoneNumberET.getText().toString()});
                myDB.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            String simType;
            // Detection runs again on the final text instead of reusing the value from the
            // watcher.
            String phoneNumber = phoneNumberET.getText().toString().trim();
            String operatorName = operatorDetector.getOperatorType(phoneNumber);
            // The request id is the current time in milliseconds as a string.
            String reqId = String.valueOf(System.currentTimeMillis());
            Intent intent = new Intent(getActivity(), GetInternetPackage.class);
            final String maxCashEntered = amountET.getText().toString().trim();
            final int max_cash;
            if (maxCashEntered.isEmpty()) {
                // Default limit when nothing is entered
                max_cash = 2000000;
            } else {
                // The separators added while typing are removed before parsing.
                int entered = Integer.parseInt(ThousandSeparatorWatcher.removeCommas(amountET.getEditableText().toString().trim()));
                // Adds 9 percent, rounding down per full hundred: 100000 gives 100000 + 1000 * 9 =
                // 109000, 150 gives 150 + 9 = 159, and 99 gives 99 since 99 / 100 is 0.
                max_cash = entered + (entered / 100 * 9);
            }
            intent.putExtra("Cellphone", phoneNumber);
            intent.putExtra("reqid", reqId);
            intent.putExtra("period", amountS.getSelectedItem().toString().trim());
            intent.putExtra("operator", operatorName);
            // Uses the operator key as the SIM type because that spinner is hidden for this
            // operator.
            if (operatorName.equals("tdlte")) {
                simType = "tdlte";
            } else {
                simType = simTypeS.getSelectedItem().toString().trim();
            }
            intent.putExtra("sim_type", simType);
            intent.putExtra("max_cash", max_cash);
            startActivity(intent);
            // The dialog closes after the activity starts; reopening it runs showRechargeDialog
            // again from scratch.
            dialog.cancel();
        });
        dialog.show();
    }

    /**
     * Reads the "language" preference, defaulting to "fa", and pushes it into the default locale
     * and the activity's resource configuration; any exception, including preferences not yet
     * loaded, is ignored.
     */
    private void applyLocale() {
        try {
            final String language = Objects.requireNonNull(preferences.getString("language", "fa"));
            Locale locale;
            locale = new Locale(language);
            Locale.setDefault(locale);
            Resources resources = requireActivity().getResources();
            Configuration configuration = resources.getConfiguration();
            configuration.locale = locale;
            // Updating the shared Resources object changes the strings every later getResources()
            // call returns.
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        } catch (final Exception e) {
            // ignore
        }
    }

    /**
     * Replaces the spinner's adapter with the given options.
     */
    private void populateSpinner(Spinner spinner, String[] options) {
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(requireActivity(), android.R.layout.simple_list_item_1, options);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // The listener does nothing; the done handler reads getSelectedItem directly.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is the same code requestPermissions uses in the contact button handler.
        if (requestCode == 1) {
            // An empty grantResults array counts as a refusal and shows the snackbar.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                final Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                // Opens the picker directly, since the dialog was cancelled when permission was
                // asked for; its result reopens the dialog.
                startActivityForResult(intent, 1);
            } else {
                snackbarHelper.showResourceMessage(R.string.contact_permission_required, rootLayout, getActivity());
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        final Button rechargeButton = view.findViewById(R.id.circleview_recharge_orbital);
        final Button weatherButton = view.findViewById(R.id.circleview_weather);
        final Button internetPackButton = view.findViewById(R.id.circleview_internet_pack);
        final Button payBillButton = view.findViewById(R.id.circleview_paying_the_bill);
        final Button giftCardButton = view.findViewById(R.id.circleview_gift_card);
        final Button antivirusButton = view.findViewById(R.id.circleview_antivirus_licence);
        // Without arguments username stays "", which is not "guest", so the recharge dialog is
        // allowed.
        final Bundle extras = getArguments();
        if (extras != null) {
            username = extras.getString("username");
            phoneNumber = extras.getString("phone_number");
        }
        // Snackbars from every handler anchor to this layout.
        rootLayout = view.findViewById(R.id.circleview_CoordinatorLayout);
        requireActivity().runOnUiThread(() -> {
            rechargeButton.setSelected(true);
            weatherButton.setSelected(true);
            internetPackButton.setSelected(true);
            payBillButton.setSelected(true);
            giftCardButton.setSelected(true);
            antivirusButton.setSelected(true);
            // Scales all six buttons together between 1.0 and 1.1 of their size.
            final ValueAnimator animator = ValueAnimator.ofFloat(1f, 1.1f);
            animator.setDuration(1000);
            animator.addUpdateListener(valueAnimator -> {
                weatherButton.setScaleX((Float) valueAnimator.getAnimatedValue());
                weatherButton.setScaleY((Float) valueAnimator.getAnimatedValue());
                internetPackButton.setScaleX((Float) valueAnimator.getAnimatedValue());
                internetPackButton.setScaleY((Float) valueAnimator.getAnimatedValue());
                antivirusButton.setScaleX((Float) valueAnimator.getAnimatedValue());
                antivirusButton.setScaleY((Float) valueAnimator.getAnimatedValue());
                rechargeButton.setScaleX((Float) valueAnimator.getAnimatedValue());
                rechargeButton.setScaleY((Float) valueAnimator.getAnimatedValue());
                payBillButton.setScaleX((Float) valueAnimator.getAnimatedValue());
                payBillButton.setScaleY((Float) valueAnimator.getAnimatedValue());
                giftCardButton.setScaleX((Float) valueAnimator.getAnimatedValue());
                giftCardButton.setScaleY((Float) valueAnimator.getAnimatedValue());
            });
            // 500 repeats after the first run give 501 one-second passes, about 8 minutes 21
            // seconds, swinging up and down because of REVERSE.
            animator.setRepeatCount(500);
            animator.setRepeatMode(ValueAnimator.REVERSE);
            animator.start();
        });
        // Guests get a snackbar; other users get the transfer dialog.
        rechargeButton.setOnClickListener(button -> requireActivity().runOnUiThread(() -> {
            if (!Objects.requireNonNull(username).equals("guest")) {
                final Dialog dialog = new Dialog(requireActivity(), R.style.AppCompat_AlertDialog);
                dialog.setContentView(R.layout.transfer_dialog);
                Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                TextInputLayout td_fullNameTIL = dialog.findViewById(R.id.td_fullnameEditText_TIL);
                TextInputLayout td_amountTIL = dialog.findViewById(R.id.td_amountEditText_TIL);
                EditText td_fullNameET = dialog.findViewById(R.id.td_fullnameEditText);
                EditText td_amountET = dialog.findViewById(R.id.td_amountEditText);
                Button td_Confirm = dialog.findViewById(R.id.td_confirm_Button);
                ImageButton helpButton = dialog.findViewById(R.id.td_HelpButton);
                // Full name is capped at 16 characters and amount at 9, the amount being counted
                // with the separators the watcher adds.
                td_amountET.addTextChangedListener(new ThousandSeparatorWatcher(td_amountET));
                td_fullNameET.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
                td_amountET.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});
                helpButton.setOnClickListener(v -> {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompat_AlertDialog);
                    builder.setTitle(getResources().getString(R.string.help));
                    builder.setMessage(getResources().getString(R.string.dor_help));
                    builder.show();
                });
                td_Confirm.setOnClickListener(v -> {
                    final String myFullName = td_fullNameET.getText().toString().trim();
                    // The amount is parsed with separators removed; the name is only trimmed.
                    final String payAmount = ThousandSeparatorWatcher.removeCommas(td_amountET.getText().toString());
                    // Checks run in order: empty name, empty amount, then an amount below 20000,
                    // so only the first failing field shows its error.
                    if (myFullName.isEmpty()) {
                        td_fullNameTIL.setError(getResources().getString(R.string.et_empty_error));
                        td_amountTIL.setErrorEnabled(false);
                    } else if (payAmount.isEmpty()) {
                        td_amountTIL.setError(getResources().getString(R.string.et_empty_error));
                        td_fullNameTIL.setErrorEnabled(false);
                    } else if (Long.parseLong(payAmount) < 20000) {
                        // A value that parses to 15000 stops here, while 20000 passes; this branch
                        // leaves the dialog open.
                        td_amountTIL.setError(getResources().getString(R.string.pay_amount_not_valid));
                    } else {
                        td_amountTIL.setError(null);
                        td_amountTIL.setErrorEnabled(false);
                        td_fullNameTIL.setErrorEnabled(false);
                        try {
                            final SQLiteDatabase myDB = requireActivity().openOrCreateDatabase("APP.db", Context.MODE_PRIVATE, null);
                            myDB.execSQL("CREATE TABLE IF NOT EXISTS TRANDATA (id INTEGER PRIMARY KEY, used TEXT, keyword TEXT, price TEXT, phone_number TEXT, reqid TEXT, type TEXT, name TEXT, refid TEXT);");
                            // Always writes row id 1 with INSERT OR REPLACE, so each confirm
                            // overwrites the one row instead of adding another.
                            String sqlQuery = "INSERT OR REPLACE INTO TRANDATA (id, used, keyword, price, phone_number, reqid, type, name, refid) VALUES (1,'false','directorbital',?,?,?,'DOR',?,'0');";
                            // The four values fill price, phone_number, reqid and name in that
                            // order, so the username goes into the reqid column.
                            myDB.execSQL(sqlQuery, new Object[]{payAmount, String.valueOf(phoneNumber), username, myFullName});
                            myDB.close();
                            startActivity(new Intent(getActivity(), Pay.class));
                            // Finishes the host activity after starting Pay, so going back does
                            // not return here.
                            requireActivity().finish();
                        } catch (Exception e) {
                            snackbarHelper.showResourceMessage(R.string.cant_create_database, rootLayout, getActivity());
                        }
                        // Runs after a database failure too, so the dialog closes either way.
                        dialog.dismiss();
                    }
                });
                dialog.show();
            } else snackbarHelper.showResourceMessage(R.string.account_not_found, rootLayout, getActivity());
        }));
        weatherButton.setOnClickListener(v -> startActivity(new Intent(getActivity(), Weather_Activity.class)));
        giftCardButton.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), GetProductsKeys.class);
            intent.putExtra("object_name", "giftCard");
            startActivity(intent);
        });
        // The antivirus button is hidden when the market string resource equals the compared
        // value, and given a click handler otherwise.
        if (!getResources().getString(R.string.market).equals("cafebazaar")) {
            antivirusButton.setOnClickListener(v -> {
                final Intent intent = new Intent(getActivity(), GetProductsKeys.class);
                intent.putExtra("object_name", "antivirus");
                startActivity(intent);
            });
        } else {
            antivirusButton.setVisibility(View.GONE);
        }

        payBillButton.setOnClickListener(v -> startActivity(new Intent(getActivity(), PayBill_Activity.class)));
        // Passes "" so the dialog opens with no preset number.
        internetPackButton.setOnClickListener(v -> requireActivity().runOnUiThread(() -> showRechargeDialog("")));
    }

    @SuppressLint("Range")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles only request code 1, the contact picker started from the dialog or from
        // onRequestPermissionsResult.
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    final Uri contactData = data.getData();
                    // managedQuery is deprecated but still returns a cursor for the picked contact
                    // URI.
                    @SuppressWarnings("deprecation") final Cursor cursor = requireActivity().managedQuery(contactData, null, null, null, null);
                    if (cursor.moveToFirst()) {
                        String id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone._ID));
                        String hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                        // Only contacts flagged as having a number reopen the dialog; otherwise
                        // nothing happens.
                        if (hasPhone.equalsIgnoreCase("1")) {
                            // The contact id is joined into the selection string, and only the
                            // first phone row returned is read.
                            final Cursor phones = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
                            Objects.requireNonNull(phones).moveToFirst();
                            String cNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            phones.close();
                            // Keeps digits only, so "0912 000 0000" becomes "09120000000", an
                            // 11-digit value that the watcher can check.
                            cNumber = cNumber.replaceAll("[^0-9]", "");
                            // Rebuilds the dialog; the prompt row at spinner position 0 puts this
                            // number into the field.
                            showRechargeDialog(cNumber);
                        }
                    }
                }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must come before applyLocale, which reads these preferences.
        preferences = requireActivity().getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        applyLocale();
        View decor = requireActivity().getWindow().getDecorView();
        // Follows the direction of the locale just applied, so right-to-left languages mirror the
        // whole window.
        decor.setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
        // Seconds since the epoch, to compare with the two bounds below.
        final long date = System.currentTimeMillis() / 1000;
        // Alternate layout within a fixed time window
        if (date >= 1615321800 && date < 1617305400) {
            // Inside the half-open window from the first bound up to but not including the second,
            // the alternate grid layout is used; outside it, the default one.
            return inflater.inflate(R.layout.circleview_grid_layout2, container, false);
        } else {
            return inflater.inflate(R.layout.circleview_grid_layout, container, false);
        }
    }
}
