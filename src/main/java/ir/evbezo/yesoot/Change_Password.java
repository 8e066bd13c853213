/*
 * Lets the user choose a new password and posts it, with the username from the launching intent,
 * through JsonRequestSender. The confirm button first checks both fields locally: each must be at
 * least four characters after trimming, and the two must match. Only then does it call
 * sendNewPassword. Its callback reads status_code from the JSON reply: 200 shows a toast and opens
 * Account_Activity, while 201 and 202 show a server error. All errors are shown through a
 * SnackbarHelper anchored on the main layout.
 */
package ir.evbezo.yesoot;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Change_Password extends AppCompatActivity {

    private LinearLayoutCompat mainLayout;
    /**
     * Created in onCreate before any click can happen, so sendNewPassword and the reply callback
     * can use it.
     */
    private SnackbarHelper errorNotifier;

    /**
     * Needs the launching intent's extras for the username; with no extras it shows the parse
     * error and sends nothing. The callback receives the raw reply string from JsonRequestSender.
     */
    protected void sendNewPassword(final ResponseCallback callback, final String newPassword) {

        try {
            Bundle extras = getIntent().getExtras();

            if (extras != null) {

                JSONObject jsonObject = new JSONObject();

                jsonObject.put("new_password", newPassword);
                jsonObject.put("username", extras.getString("username"));

                JsonRequestSender jsonRequestSender = new JsonRequestSender();
                jsonRequestSender.sendJson(callback, this, "https://backend.example/yesoot/app/user/app/change_user_password.php", jsonObject.toString());
            }
            else
                errorNotifier.showResourceMessage(R.string.parse_data_error, this.mainLayout, this);
        }
        catch (JSONException e) {

            e.printStackTrace();
            // A failure while building the JSON body is reported with the connection-error text.
            errorNotifier.showResourceMessage(R.string.check_connection_error, mainLayout, this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The saved language is applied before super.onCreate so the inflated layout uses it; "fa"
        // is the default, and any failure keeps the device locale.
        SharedPreferences preferences = getSharedPreferences("Prefs", MODE_PRIVATE);

        try {
            Locale locale = new Locale(Objects.requireNonNull(preferences.getString("language", "fa")));
            Locale.setDefault(locale);
            Resources resources = getResources();
            Configuration configuration = resources.getConfiguration();
            configuration.locale = locale;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }

        catch (Exception e) {
            //pass
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password);

        final Window window = getWindow();
        // Lets the window draw under the system bars; FLAG_SECURE two lines below stops
        // screenshots and screen recording while passwords are on screen.
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        window.getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        errorNotifier = new SnackbarHelper();
        mainLayout = findViewById(R.id.change_password_mainLinearLayout);

        final TextInputLayout passwordTIL = findViewById(R.id.change_password_passwordTIL);
        final TextInputLayout repeatPasswordTIL = findViewById(R.id.change_password_repeat_passwordTIL);

        final TextInputEditText passwordTIE = findViewById(R.id.change_password_passwordTIE);
        final TextInputEditText repeatPasswordTIE = findViewById(R.id.change_password_repeat_passwordTIE);

        final AppCompatButton confirm = findViewById(R.id.change_password_confirm);
        confirm.setOnClickListener(v -> {

            // Trimmed, so surrounding spaces neither count toward the length nor get sent.
            String password = Objects.requireNonNull(passwordTIE.getText()).toString().trim();
            String repeatPassword = Objects.requireNonNull(repeatPasswordTIE.getText()).toString().trim();

            int passwordLength = password.length();
            int repeatPasswordLength = repeatPassword.length();

            // The branches run in order: both fields short flags both; only the first short flags
            // the first. Otherwise the repeat must also be at least four characters and equal.
            // Example: "abcd" with "abcde", or with "ab", falls through to the last branch, which
            // flags the repeat field.
            if (passwordLength < 4 && repeatPasswordLength < 4)
            {
                passwordTIL.setError(getResources().getString(R.string.not_valid_password));
                repeatPasswordTIL.setError(getResources().getString(R.string.not_valid_password));
            }

            else if (passwordLength < 4)
            {
                passwordTIL.setError(getResources().getString(R.string.not_valid_password));
                // setErrorEnabled(false) clears any earlier error left on the other field.
                repeatPasswordTIL.setErrorEnabled(false);
            }

            else if (repeatPasswordLength >= 4 && password.equals(repeatPassword))
            {

                passwordTIL.setErrorEnabled(false);
                repeatPasswordTIL.setErrorEnabled(false);

                // Receives the trimmed password; the lambda handles the server's reply.
                sendNewPassword(res -> {

                    try {
                        JSONObject jObj = new JSONObject(res);
                        String status = jObj.getString("status_code");

                        // A status_code not listed here shows nothing.
                        switch (status) {

                            case "202":
                            case "201":
                                errorNotifier.showResourceMessage(R.string.server_error, mainLayout, this);
                                break;

                            case "200":

                                Toast.makeText(this, getResources().getString(R.string.password_changed), Toast.LENGTH_SHORT).show();

                                // Finishing after starting the account screen removes this screen
                                // from the back stack.
                                startActivity(new Intent(this, Account_Activity.class));
                                finish();
                                break;
                        }
                    }

                    catch (JSONException e) {
                        e.printStackTrace();
                        errorNotifier.showResourceMessage(R.string.parse_data_error, mainLayout, this);
                    }

                }, password);
            }

            else
            {
                repeatPasswordTIL.setError(getResources().getString(R.string.not_valid_repeatpassword));
                passwordTIL.setErrorEnabled(false);
            }
        });
    }
}
