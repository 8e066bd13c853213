/*
 * Loads a pending transaction and the payer's email from the local APP.db database, shows the
 * amount on a pay button, and routes payment by the transaction's keyword. For bill and buyproduct
 * the button opens a web page for the stored reference id, and a three-second countdown clicks it
 * automatically. For other keywords the button calls startPayment, which starts the intent handed
 * to its callback. For directorbital, onCreate also passes the incoming intent's data to a
 * callback that opens the DOR summary on success, and all these paths read the fields onCreate
 * fills.
 */
package ir.evbezo.yesoot;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import b.e.a.a.d_2;
import b.e.a.a.e;
import b.e.a.a.f;
import b.e.a.a.h;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Objects;

public class Pay extends AppCompatActivity {
    TextView statusText;
    Button payButton, cancelButton;
    /**
     * Default payer email; onCreate replaces it only when the USERDATA row for id 1 has a fullname
     * other than guest.
     */
    String payerEmail = "payments@shop.example";
    /**
     * Filled from the TRANDATA row in onCreate: requestId only for directorbital, referenceId only
     * for bill and buyproduct, recipientName for all three, and keyword and phoneNumber for every
     * row.
     */
    protected String keyword, phoneNumber, requestId, recipientName, referenceId;
    // Shifts each character back by one and reverses the result
    protected static String unscrambleConstant() {
        String result = "";
        // Each pass rebuilds the string through MessageFormat, appending the literal's character
        // lowered by one code point. The literal has 36 characters, so the last pass has i == 35
        // and returns the reversed text.
        char[] characters = "529554:3d111.1b39.:f22.7d78.5f1c:d7f".toCharArray();
        int len = characters.length - 1;
        for (int i = 0; i <= len; i++) {
            result = MessageFormat.format("{0}{1}", result, Character.toString((char) (characters[i] - 1)));
            if (i == 35) {
                return new StringBuilder(result).reverse().toString();
            }
        }
        // Reached only if the literal had fewer than 36 characters, because the return inside the
        // loop fires at index 35.
        return null;
    }
    /**
     * Whole amount parsed from the price column; shown on the pay button, passed to startPayment
     * and sent to the summary screen as text.
     */
    long amount;
    /**
     * Incremented only by the countdown's onFinish, and the countdown is started only while this
     * is 0.
     */
    int autoClickCount = 0;//we use this as condition to check that did we auto click the pay button once or not
    /**
     * Starts the payment request
     * @param amount
     * Amount of the transaction
     * @param phoneNumber
     * Phone number of the topup charge
     */
    private void startPayment(long amount, String phoneNumber){
        h zg = h.c(this);
        // The request is given the unscrambled constant, the amount, the localized description,
        // the app callback address, the phone number and payerEmail, then passed with a callback
        // to zg.d.
        f request = h.b();
        String decodedValue = unscrambleConstant();
        request.q(decodedValue);
        request.l(amount);
        String callbackUrl = "app://app";
        request.o(getResources().getString(R.string.topup_description));
        request.n(callbackUrl);
        request.r(phoneNumber);
        request.p(payerEmail);
        zg.d(request, new d_2() {
            @Override
            public void a(int code, @androidx.annotation.Nullable String trackingCode, @androidx.annotation.Nullable Uri uri, @androidx.annotation.Nullable Intent intent) {
                // Only code 100 counts as success; the intent from the callback is then started,
                // and any other code leaves the failure message on screen.
                if (code == 100) {
                    statusText.setText(R.string.ready_to_pay);
                    startActivity(intent);
                } else {
                    statusText.setText(R.string.paymentrequest_failed);
                }
            }
        });
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The stored language (default fa) is applied before super.onCreate so the layout and
        // strings loaded below use it; any exception here is swallowed and startup goes on.
        SharedPreferences sp = getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        try {
            Locale locale = new Locale(Objects.requireNonNull(sp.getString("language", "fa")));
            Locale.setDefault(locale);
            Resources resources = getResources();
            Configuration configuration = resources.getConfiguration();
            configuration.locale = locale;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        } catch (Exception ignored) {}
        super.onCreate(savedInstanceState);
        setContentView(R.layout.get_status_layout);
        //Set the layout direction to follow the locale
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
        statusText = this.findViewById(R.id.get_status_layoutStatus);
        TextView description = this.findViewById(R.id.get_status_layoutDescription);
        cancelButton = this.findViewById(R.id.get_status_layoutButton1);
        payButton = this.findViewById(R.id.get_status_layoutButton2);
        statusText.setText(R.string.ready_to_pay);
        // Declared outside the try so the catch can close whichever of them was opened before a
        // failure.
        SQLiteDatabase mydatabase = null;
        Cursor cursor1 = null;
        try{
            mydatabase = openOrCreateDatabase("APP.db",MODE_PRIVATE,null);
            //Get user data
            Cursor cursor = mydatabase.rawQuery("SELECT fullname, email_address FROM USERDATA WHERE id = 1",null);
            // Only row id 1 is queried; if several rows matched, the last one read would decide
            // payerEmail.
            if (cursor.moveToFirst()) {
                do {
                    if(!Objects.equals(cursor.getString(cursor.getColumnIndex("fullname")), "guest")){
                        payerEmail = cursor.getString(cursor.getColumnIndex("email_address"));
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            //Get user requested amount
            cursor1 = mydatabase.rawQuery("SELECT * FROM TRANDATA WHERE id = 1",null);
            if (cursor1.moveToFirst()) {
                do {
                    keyword = cursor1.getString(cursor1.getColumnIndex("keyword"));
                    // price is stored as text and parsed as an int, e.g. "25000" gives 25000; a
                    // non-numeric value throws into the catch below.
                    amount = Integer.parseInt(cursor1.getString(cursor1.getColumnIndex("price")));
                    phoneNumber = cursor1.getString(cursor1.getColumnIndex("phone_number"));
                    // keyword picks which extra columns are read; any other keyword reads only
                    // keyword, price and phone_number, and a null keyword throws into the catch.
                    if (keyword.equals("directorbital")){
                        requestId = cursor1.getString(cursor1.getColumnIndex("reqid"));
                        recipientName = cursor1.getString(cursor1.getColumnIndex("name"));
                    }else if (keyword.equals("bill") || keyword.equals("buyproduct")){
                        recipientName = cursor1.getString(cursor1.getColumnIndex("name"));
                        referenceId = cursor1.getString(cursor1.getColumnIndex("refid"));
                    }
                } while (cursor1.moveToNext());
            } else {
                /*We are here because not find any transaction detail in the database*/
                statusText.setText(R.string.payment_error1);
                cancelButton.setVisibility(View.INVISIBLE);//hide cancel
                payButton.setVisibility(View.INVISIBLE);//hide pay button
            }
            cursor1.close();
            mydatabase.close();
        }catch (Exception ex){
            // Any failure while reading shows the database error and hides both buttons; fields
            // assigned before the failure keep their values.
            statusText.setText(R.string.cant_create_database);
            ex.printStackTrace();
            if (cursor1 != null) cursor1.close();
            if (mydatabase != null) mydatabase.close();
            cancelButton.setVisibility(View.INVISIBLE);//hide cancel
            payButton.setVisibility(View.INVISIBLE);//hide pay button
        }
        //No transaction was loaded, keep the error message shown
        if (keyword == null) {
            return;
        }
        // keyword can be set even after the catch ran, e.g. when price fails to parse after
        // keyword was read; amount then stays 0 and the check further down shows the
        // invalid-amount message instead.
        if (keyword.equals("bill") || keyword.equals("buyproduct")){
            //We are here because we want to view a bill reference id
            cancelButton.setVisibility(View.GONE);//hide cancel button
            description.setText(MessageFormat.format("{0}\n{1}\n{2}", getResources().getString(R.string.ready_to_pay2), getResources().getString(R.string.attention1), recipientName));
        }else if (keyword.equals("directorbital")){
            description.setText(MessageFormat.format("{0}\n{1}\n{2}", getResources().getString(R.string.ready_to_pay2), getResources().getString(R.string.orbital_message1), getResources().getString(R.string.attention1)));
            cancelButton.setVisibility(View.GONE);
            // The data of the intent that started this activity is handed to zg.e with a callback;
            // getData is null when the activity was started without a URI.
            Uri uri = getIntent().getData();
            h zg = h.c(this);
            zg.e(uri, new e() {
                @Override
                public void a(boolean isPaymentSucceeded,
                              @androidx.annotation.Nullable String trackingCode,
                              @androidx.annotation.Nullable f response) {
                    if (isPaymentSucceeded) {
                        statusText.setText(R.string.payment_success);
                        // On success the summary screen gets requestId, recipientName, the amount
                        // as text and the callback's trackingCode, and this activity then
                        // finishes.
                        if(keyword.equals("directorbital")){
                            Intent summary = new Intent(Pay.this, DOR.class);
                            summary.putExtra("username1", requestId);
                            summary.putExtra("username2", recipientName);
                            summary.putExtra("amount", String.valueOf(amount));
                            summary.putExtra("type_fa", getResources().getString(R.string.recharge_orbital));
                            summary.putExtra("refid", trackingCode);
                            startActivity(summary);
                        }
                        finish();
                    } else {
                        statusText.setText(R.string.payment_failed);
                    }
                }
            });
        }
        // The amount is grouped with English separators whatever the current locale, e.g. 125000
        // shows as 125,000 after the bank_pay label.
        payButton.setText(MessageFormat.format("{0} {1}", getResources().getString(R.string.bank_pay), String.format(Locale.ENGLISH,"%,d", amount)));
        // Amounts below 100, including the 0 left when no price was parsed, hide both buttons
        // instead of enabling payment.
        if (amount >= 100){
            payButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For bill and buyproduct, referenceId is appended to a fixed web address and
                    // opened in a browser; every other keyword goes through startPayment with
                    // amount and phoneNumber.
                    if (keyword.equals("bill") || keyword.equals("buyproduct")){
                        startActivity(
                                new Intent(
                                        Intent.ACTION_VIEW, Uri.parse("https://chr724.ir/pay/" + referenceId)));
                    }else {
                        startPayment(amount, phoneNumber);
                    }
                }
            });
            if (keyword.equals("bill") || keyword.equals("buyproduct")){
                if (autoClickCount == 0){
                    // Three seconds with one-second ticks; each tick shows the whole seconds left
                    // by integer division, e.g. 2999 ms shows 2, and onFinish clicks the pay
                    // button through the listener set above.
                    new CountDownTimer(3000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            final SnackbarHelper notifier = new SnackbarHelper();
                            notifier.showTextMessage(String.valueOf(millisUntilFinished / 1000)
                                    , findViewById(R.id.get_status_layout_LinearLayout), Pay.this);
                        }
                        @Override
                        public void onFinish() {
                            payButton.performClick();//auto click the button
                            autoClickCount += 1;
                        }
                    }.start();
                }
            }
        } else {
            statusText.setText(R.string.pay_amount_not_valid);
            cancelButton.setVisibility(View.INVISIBLE);//hide cancel
            payButton.setVisibility(View.INVISIBLE);//hide pay button
        }
    }
}
