/*
 * Shows two image cards that open the challenge and prize screens, but only for a registered user.
 * onCreate applies the stored language, then reads the name and phone number of user row 1 from
 * the local database. Both click listeners check the name when tapped.
 */
package ir.evbezo.yesoot;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;

import java.util.Locale;
import java.util.Objects;

public class Gifts_Activity extends androidx.appcompat.app.AppCompatActivity {
    /**
     * Kept as a field rather than a local because it is reassigned while reading the database and
     * read later inside the click listeners. It stays "guest" when the row is missing or the read
     * fails, which blocks both cards.
     */
    private String fullName = "guest";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The "language" preference (default "fa") becomes the default Locale before the layout is
        // inflated; failures are ignored.
        SharedPreferences preferences = getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        try {
            Locale locale = new Locale(Objects.requireNonNull(preferences.getString("language", "fa")));
            Locale.setDefault(locale);
            Resources resources = getResources();
            Configuration configuration = resources.getConfiguration();
            configuration.locale = locale;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        } catch (Exception ignored) {
        }
        setContentView(R.layout.card_imageviewl);
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
        Glide.with(this).load(R.drawable.bto2).into((AppCompatImageView) findViewById(R.id.card_imageviewl_IV1));
        Glide.with(this).load(R.drawable.otc1).into((AppCompatImageView) findViewById(R.id.card_imageviewl_IV2));
        CardView CV1 = findViewById(R.id.card_imageviewl_cv1);
        CardView CV2 = findViewById(R.id.card_imageviewl_cv2);
        CV1.setBackgroundResource(R.drawable.ripple);
        CV2.setBackgroundResource(R.drawable.ripple);
        final LinearLayoutCompat container = findViewById(R.id.card_imageviewl_llc);
        final SnackbarHelper notifier = new SnackbarHelper();
        // Fallback used when the user row is missing or the read fails before reaching it.
        String phoneNumber = "09300000000";
        try {
            SQLiteDatabase myDatabase = openOrCreateDatabase("APP.db", Context.MODE_PRIVATE, null);
            Cursor resultSet = myDatabase.rawQuery("SELECT fullname, phone_number FROM USERDATA WHERE id = 1", null);
            // If more than one row came back, the last one wins.
            if (resultSet.moveToFirst()) {
                do {
                    fullName = resultSet.getString(resultSet.getColumnIndex("fullname"));
                    phoneNumber = resultSet.getString(resultSet.getColumnIndex("phone_number"));
                } while (resultSet.moveToNext());
            }
            resultSet.close();
            myDatabase.close();
        } catch (Exception e) {
            notifier.showResourceMessage(R.string.cant_create_database, container, Gifts_Activity.this);
        }
        CV1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!fullName.equals("guest"))
                    startActivity(new Intent(Gifts_Activity.this, Challenge_Activity.class));
                else
                    notifier.showResourceMessage(R.string.account_not_found, container, Gifts_Activity.this);
            }
        });
        // Copied into a final local because phoneNumber is reassigned above, and an anonymous
        // class can only capture effectively final locals.
        final String finalPhoneNumber = phoneNumber;
        CV2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!fullName.equals("guest"))
                    startActivity(new Intent(Gifts_Activity.this, Prize_Activity.class).putExtra("phone_number", finalPhoneNumber));
                else
                    notifier.showResourceMessage(R.string.account_not_found, container, Gifts_Activity.this);
            }
        });
    }
}
