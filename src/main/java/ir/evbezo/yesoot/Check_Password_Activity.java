/*
 * Asks the user to re-enter their password, checks it against the server and reports the outcome
 * to the calling activity as an activity result. onCreate applies the saved language, loads
 * fullname from the local database and wires the button. The click handler validates the input,
 * builds the JSON and passes a callback to sendPasswordCheck, which hands everything to
 * JsonRequestSender. Every result Intent carries a boolean "result" extra, and only a "200" answer
 * adds the entered password. Back, stop and destroy set a cancelled result.
 */
package ir.evbezo.yesoot;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Check_Password_Activity extends androidx.appcompat.app.AppCompatActivity {
  
  /**
   * Filled from the USERDATA row with id 1 in onCreate. It stays null if the database step fails
   * or finds no row.
   */
  String fullname;
  
  //CHECK PASSWORD
  
  public void sendPasswordCheck(final String json, ResponseCallback callback) {
    String url = "https://www.backend.example/yesoot/app/user/app/user_auth_password.php";
    JsonRequestSender jsonRequestSender = new JsonRequestSender();
    jsonRequestSender.sendJson(callback, this, url, json);
  }
  
  @Override
  public void onBackPressed() {
    // requireNonNull throws if the activity was started without extras, so callers must always
    // pass the "necessary" flag.
    Bundle extras = Objects.requireNonNull(getIntent().getExtras());
    // When the password is required, back is swallowed and only a hint is shown, so the user
    // cannot leave without confirming.
    if(extras.getBoolean("necessary")) {
      Toast.makeText(this, this.getResources().getString(R.string.enter_your_password), Toast.LENGTH_SHORT).show();
    }
    else {
      setResult(RESULT_CANCELED, new Intent().putExtra("result", false));
      super.onBackPressed();
    }
  }
  
  @Override protected void onCreate(Bundle savedInstanceState) {
    SharedPreferences prefs = getSharedPreferences("Prefs", MODE_PRIVATE);
    try {
      // The stored language code, "fa" by default, is applied before super.onCreate so the layout
      // inflates with that locale's strings; any failure is ignored and the system locale stays.
      Locale locale = new Locale(Objects.requireNonNull(prefs.getString("language", "fa")));
      Locale.setDefault(locale);
      Resources resources = getResources();
      Configuration configuration = resources.getConfiguration();
      configuration.locale = locale;
      resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    } catch (Exception ignored) {
    }
    super.onCreate(savedInstanceState);
    setContentView(R.layout.confirm_password);
    Window w = getWindow();
    w.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    w.getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
    // FLAG_SECURE keeps this password screen out of screenshots and the recent-apps thumbnail.
    w.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    final TextInputLayout passwordTIL = findViewById(R.id.confirm_password_TIL);
    final TextInputEditText passwordTIE = findViewById(R.id.confirm_password_TIE);
    final Button button = findViewById(R.id.confirm_password_Button);
    try {
      SQLiteDatabase myDB = openOrCreateDatabase("APP.db", MODE_PRIVATE, null);
      Cursor c = myDB.rawQuery("SELECT fullname, password FROM USERDATA WHERE id = 1", null);
      // The loop keeps the name from the last matching row, so if several rows had id 1 the last
      // one would win.
      if(c.moveToFirst()) {
        do {
          fullname = c.getString(0);
          c.getString(1);
        } while(c.moveToNext());
      }
      c.close();
      myDB.close();
    } catch(Exception e) {
      e.printStackTrace();
    }
    button.setOnClickListener((View v) -> {
      // The text is trimmed, so input of only spaces counts as empty. A trimmed length under 4
      // (for example "abc") shows the invalid error, while "abcd" is sent.
      final String password = Objects.requireNonNull(passwordTIE.getText()).toString().trim();
      if(!password.isEmpty()) {
        if(password.length() < 4) {
          passwordTIL.setError(getResources().getString(R.string.not_valid_password));
        }
        else {
          JSONObject json = new JSONObject();
          try {
            json.put("fullname", this.fullname);
            json.put("password", password);
          } catch(JSONException e) {
            Toast.makeText(this, R.string.check_connection_error, Toast.LENGTH_LONG).show();
            e.printStackTrace();
          }
          sendPasswordCheck(json.toString(), (String responseBody) -> {
            try {
              JSONObject jsonObject = new JSONObject(responseBody);
              final String status_code = jsonObject.getString("status_code");
              // "200" returns RESULT_OK with the password so the caller can reuse it and closes
              // the screen. "201" and "202" set a cancelled result but keep the screen open for
              // another try. Any other code changes nothing.
              switch(status_code) {
                case "200":
                  Toast.makeText(this, getResources().getString(R.string.login_successfully), Toast.LENGTH_SHORT).show();
                  setResult(RESULT_OK, new Intent().putExtra("result", true).putExtra("password", password));
                  finish();
                  break;
                case "201":
                case "202":
                  Toast.makeText(this, getResources().getString(R.string.not_registered), Toast.LENGTH_SHORT).show();
                  setResult(RESULT_CANCELED, new Intent().putExtra("result", false));
                  break;
              }
            } catch(JSONException e) {
              e.printStackTrace();
              Toast.makeText(this, getResources().getString(R.string.parse_data_error), Toast.LENGTH_SHORT).show();
            }
          });
        }
      } else {
        passwordTIL.setError(getResources().getString(R.string.et_empty_error));
      }
    });
  }
  
  @Override
  protected void onDestroy() {
    setResult(RESULT_CANCELED, new Intent().putExtra("result", false));
    super.onDestroy();
  }
  
  @Override
  protected void onStop() {
    // Runs whenever the screen leaves the foreground, so a false result is set here as well as in
    // onDestroy.
    setResult(RESULT_CANCELED, new Intent().putExtra("result", false));
    super.onStop();
  }
  
}
