/*
 * Shows the signed-in user's profile. onCreate applies the saved language, starts a looping fade
 * on the logo image, then reads the stored name and password from row 1 of USERDATA in the local
 * APP.db. Unless that name is still "guest", fetchProfile sends both values through
 * requestProfile. On a "200" status it fills the name, phone, email and orbital views and wires
 * the buttons to other screens. Every other status and every database failure goes through
 * showErrorDialog, whose retry button calls fetchProfile again, so fullName and password must be
 * loaded before any fetch runs.
 */
package ir.evbezo.yesoot;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.bumptech.glide.DrawableTypeRequest;

import com.bumptech.glide.Glide;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Profile_Activity extends AppCompatActivity {

    /**
     * Root view that messageHelper anchors its messages to; it is set in onCreate before any
     * message can be shown.
     */
    private LinearLayout mainLayout;

    private SnackbarHelper messageHelper;

    /**
     * These defaults stand until the database read replaces them. "guest" also acts as the marker
     * that blocks the profile request, and password is only overwritten for a non-guest row. Both
     * values are sent by requestProfile and passed as extras to the change-password and delete
     * screens.
     */
    private String fullName = "guest";
    private String password = "0";

    private ImageView profileImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences sharedPreferences =getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        try {
            // The stored language code ("fa" when unset) becomes both the default locale and the
            // resource locale before setContentView, so the layout inflates with strings in that
            // language. Any failure is swallowed and the system locale stays.
            Locale myLocale = new Locale(Objects.requireNonNull(sharedPreferences.getString("language", "fa")));
            Locale.setDefault(myLocale);
            Resources res = getResources();
            Configuration conf = res.getConfiguration();
            conf.locale = myLocale;
            res.updateConfiguration(conf, res.getDisplayMetrics());
        } catch (Exception ignored) {}
         setContentView(R.layout.profile_layout);
        super.onCreate(savedInstanceState);
        Window w=getWindow();
        w.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        // LAYOUT_DIRECTION_LOCALE mirrors the window when the locale chosen above is
        // right-to-left.
        w.getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
        // FLAG_SECURE keeps this window's content out of screenshots and off non-secure displays.
        w.setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);

        messageHelper = new SnackbarHelper();
        mainLayout = findViewById(R.id.profile_CoordinatorLayout);
        profileImage = findViewById(R.id.profile_img);


                    // onCreate already runs on the main thread, so runOnUiThread executes this
                    // block at once. The fade runs from opaque to invisible over 20 × 50 = 1000 ms
                    // and repeats without end.
                    runOnUiThread(() -> {
                        Animation animation = new AlphaAnimation(1.0f, 0.0f); // Change alpha from fully visible to invisible
                        animation.setInterpolator(new AccelerateInterpolator());
                        animation.setStartOffset(20L * 50); // start animation after one second
                        animation.setDuration(20L * 50);
                        animation.setRepeatCount(Animation.INFINITE);

                        profileImage.setVisibility(View.GONE);
                        profileImage.setVisibility(View.VISIBLE);
                        profileImage.setAnimation(animation);

                        DrawableTypeRequest<Integer> glideRequest = Glide.with(Profile_Activity.this)
                                .load(R.drawable.logo_no_background);
                        // The same alpha animation is handed to Glide, so it also plays when the
                        // loaded drawable is set on profileImage.
                        glideRequest.animate(animation);
                        glideRequest.into(profileImage);
                    });

        SQLiteDatabase mydatabase = null;
        Cursor cursor = null;
        try {
            mydatabase = openOrCreateDatabase("APP.db",MODE_PRIVATE,null);
            // Only the row with id 1 is read. If it is missing, the loop never runs, fullName
            // stays "guest", and neither a dialog nor a request follows.
            cursor = mydatabase.rawQuery("SELECT fullname, password FROM USERDATA WHERE id = 1", null);
            if ( cursor.moveToFirst() ) {
                do {
                    fullName = cursor.getString(cursor.getColumnIndex("fullname"));
                    // The password is read only for a non-guest row. A row whose name is "guest"
                    // shows the database error dialog, and the later check then skips the profile
                    // request.
                    if ( ! fullName.equals("guest") ) {
                        password = cursor.getString(cursor.getColumnIndex("password"));
                    }
                    else {
                        showErrorDialog(R.string.cant_create_database);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            mydatabase.close();
        }
        catch ( Exception e ) {
            // Whatever was opened before the failure is closed before the dialog shows. fullName
            // keeps any value already read, so the request below can still go out.
            if (cursor != null) cursor.close();
            if (mydatabase != null) mydatabase.close();
            showErrorDialog(R.string.cant_create_database);
        }
        if ( ! fullName.equals("guest") ) {
            // Only a real stored name leads to a server request; a guest never triggers one.
            runOnUiThread(this::fetchProfile);
        }
    }



    /**
     * Sends the profile request and handles the reply in the callback. The textual status_code is
     * first mapped to stat, and the second switch picks the action. For example, "202" becomes 4
     * and shows the not_registered dialog. An unlisted code such as "500" leaves stat at -1, which
     * matches no case, so nothing is shown.
     */
    private void fetchProfile() {
        requestProfile(response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                String statusCode = jsonObject.getString("status_code");
                int stat = -1;
                switch (statusCode) {
                    case "503":
                        stat = 0;
                        break;
                    case "403":
                        stat = 1;
                        break;
                    case "400":
                        stat = 2;
                        break;
                    case "201":
                        stat = 3;
                        break;
                    case "202":
                        stat = 4;
                        break;
                    case "200":
                        stat = 5;
                        break;
                }
                switch (stat) {
                    case 5:
                        // The "response" field carries JSON as a string rather than as an object,
                        // so it is parsed a second time.
                        JSONObject js = new JSONObject(jsonObject.getString("response"));
                        AppCompatTextView profile_username = findViewById(R.id.profile_username);
                        AppCompatTextView profile_phone_number = findViewById(R.id.profile_phone_number);
                        AppCompatTextView profile_email = findViewById(R.id.profile_email);
                        Button orbitalButton = findViewById(R.id.profile_orbital);
                        AppCompatTextView profile_orbital_message = findViewById(R.id.profile_orbital_message);
                        ImageView delete_account = findViewById(R.id.profile_delete_account);
                        ImageView change_password = findViewById(R.id.profile_change_password);

                        profile_username.setText(js.getString("username"));
                        // This asset font is applied to the phone, email and orbital-message views
                        // only.
                        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Vazir-Medium-FD.ttf");
                        String phone_number = js.getString("phone_number");
                        profile_phone_number.setText(phone_number);
                        // The " {0}" pattern puts one leading space before the email address.
                        profile_email.setText(
                                MessageFormat.format(" {0}", js.getString("email_address"))
                        );
                        profile_phone_number.setTypeface(typeface);
                        profile_email.setTypeface(typeface);

                        // orbital arrives as a string; a non-numeric value throws
                        // NumberFormatException, which the catch below reports as
                        // parse_data_error. Example: "2500" becomes "2,500" through English
                        // grouping, followed by the orbital label. Because 2500 ≥ 2000 it gets the
                        // first-gift message, while "1999" gets the increase-orbital message.
                        int orbital = Integer.parseInt(js.getString("orbital"));
                        orbitalButton.setSelected(true);
                        String value = MessageFormat.format("{0} {1}",
                                String.format(Locale.ENGLISH, "%,d", orbital),
                                getResources().getString(R.string.orbital));
                        orbitalButton.setText(value);
                        if ( orbital >= 2_000 ) {
                            profile_orbital_message.setText(R.string.get_first_gift_from_orbital);
                        } else {
                            profile_orbital_message.setText(R.string.increase_orbital_get_gift);
                        }
                        profile_orbital_message.setTypeface(typeface);

                        Glide.with(this).load(R.drawable.cmd_key_change).into(change_password);
                        Glide.with(this).load(R.drawable.cmd_account_remove).into(delete_account);
                        // The phone number captured from this response is what Prize_Activity
                        // receives.
                        orbitalButton.setOnClickListener( click -> {
                            Intent intent = new Intent(this, Prize_Activity.class);
                            intent.putExtra("phone_number", phone_number);
                            startActivity(intent);
                        });

                        change_password.setOnClickListener(click -> {
                            // UUD receives this fixed key string, trailing comma included,
                            // together with the stored fullname.
                            Intent intent = new Intent( this, UUD.class );
                            intent.putExtra("key","change_password_with_old_password," );
                            intent.putExtra("fullname", fullName );
                            startActivity( intent );
                        });

                        delete_account.setOnClickListener(click -> {
                            // DT receives the stored name under "username" together with the
                            // stored password.
                            Intent intent = new Intent( this, DT.class );
                            intent.putExtra("username", fullName );
                            intent.putExtra("password", password );
                            startActivity( intent );
                        });

                        // Returning true consumes the long press, so releasing it does not also
                        // fire the click listener that opens the screen.
                        change_password.setOnLongClickListener(click -> {
                           messageHelper.showResourceMessage(R.string.change_password, mainLayout, this);
                           return true;
                        });

                        delete_account.setOnLongClickListener(click -> {
                           messageHelper.showResourceMessage(R.string.account_deactivation, mainLayout, this);
                           return true;
                        });

                        // The success message is shown only after every view and listener above
                        // has been set.
                        messageHelper.showResourceMessage(R.string.login_successfully, mainLayout, this);
                        break;

                    case 2:
                        showErrorDialog(R.string.check_connection_error);
                        break;

                    case 3:
                    case 4:
                        showErrorDialog(R.string.not_registered);
                        break;

                    case 1:
                        showErrorDialog(R.string.server_error);
                        break;

                    case 0:
                        showErrorDialog(R.string.retry_message);
                        break;
                }
            }
            catch (Exception e) {
                // Any failure while parsing or filling views, such as a missing key, ends here as
                // a message rather than a dialog, so no retry button is offered.
                messageHelper.showResourceMessage(R.string.parse_data_error, mainLayout, this);
                e.printStackTrace();
            }
        });
    }

    /**
     * Non-cancelable dialog that always uses the check_connection_error title with the given
     * message. Retry sends a fresh request through fetchProfile and Exit finishes the activity.
     * onCreate also uses it for database errors, where Retry still fetches with whatever fullName
     * and password are held.
     */
    public void showErrorDialog(int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Profile_Activity.this, R.style.AppCompat_AlertDialog);
        builder.setTitle(R.string.check_connection_error);
        builder.setMessage(message);
        builder.setIcon(R.drawable.cmd_alert_outline);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.retry, (dialog, which) -> {
            dialog.cancel();
            fetchProfile();
        });
        builder.setNegativeButton(R.string.exit, (dialog, which) -> {
            dialog.cancel();
            finish();
        });
        builder.show();
    }

    /**
     * Builds a {"fullname", "password"} body from the fields and hands it, with the callback, to
     * JsonRequestSender; fetchProfile's callback parses the reply string it receives. If building
     * the body throws JSONException, a toast is shown and the callback is never invoked.
     */
    public void requestProfile( ResponseCallback responseCallback ) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("fullname", fullName);
            jsonObject.put("password", password);
            JsonRequestSender jrs = new JsonRequestSender();
            jrs.sendJson(responseCallback, this, "https://appvendor.example/yesoot/app/user/app/get_user_profile_info.php", jsonObject.toString());
        } catch (JSONException e) {
            Toast.makeText(this, R.string.check_connection_error, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

}
