/*
 * Deactivates the user's account after the user confirms their password again. onCreate reads the
 * username and password extras and, for a non-guest, starts Check_Password_Activity with request
 * code 1000. onActivityResult then asks for confirmation and, on yes, calls deactivateAccount,
 * whose callback reads the server status. Only a "200" status goes on to delete the local database
 * and reset preferences, including setting the wizard flag.
 */
package ir.evbezo.yesoot;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class DT extends androidx.appcompat.app.AppCompatActivity {

  /**
   * Both values come from the launching Intent. The password sent to the server is this extra, not
   * the one returned by Check_Password_Activity.
   */
  String username, password;
  TextView messageView;
  private SharedPreferences prefs;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    prefs = getSharedPreferences("Prefs", MODE_PRIVATE);
    try {
      Locale locale = new Locale(Objects.requireNonNull(prefs.getString("language", "fa")));
      Locale.setDefault(locale);
      Resources resources = getResources();
      Configuration configuration = resources.getConfiguration();
      configuration.locale = locale;
      resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    } catch(Exception e) {
      e.printStackTrace();
    }
    setContentView(R.layout.show_message);
    super.onCreate(savedInstanceState);
    getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
    messageView = findViewById(R.id.showmessageTextView1);
    Bundle extras = getIntent().getExtras();
    if(extras != null) {
      username = extras.getString("username");
      password = extras.getString("password");
      if(username != null && !username.equals("guest")) {
        // Passing "necessary" as false lets the user back out of the password screen, which
        // returns a false result and so closes this activity.
        startActivityForResult(new Intent(this, Check_Password_Activity.class).putExtra("necessary", false), 1000);
      } else {
        messageView.setText(R.string.data_transfer_failed);
      }
    }
  }
  
  /**
   * Builds a JSON body of username and password and hands it to JsonRequestSender; a JSON failure
   * only shows a toast, and callback is then never called.
   */
  protected void deactivateAccount(ResponseCallback callback) {
    try {
      JSONObject json = new JSONObject();
      json.put("username", username);
      json.put("password", password);
  
      String url = "https://www.backend.example/yesoot/app/user/app/deactivate_user_account.php";
      JsonRequestSender jsonRequestSender = new JsonRequestSender();
      jsonRequestSender.sendJson(callback, this, url, json.toString());
    } catch(JSONException e) {
      e.printStackTrace();
      Toast.makeText(this, R.string.check_connection_error, Toast.LENGTH_LONG).show();
    }
  }
  
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if(requestCode == 1000) {
      // requireNonNull throws if the password screen returns no Intent; Check_Password_Activity
      // sets a result Intent on each of its exit paths.
      if(Objects.requireNonNull(data).getBooleanExtra("result", false)) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompat_AlertDialog);
        builder.setTitle(getResources().getString(R.string.account_deactivation));
        builder.setMessage(getResources().getString(R.string.account_deactivation_description));
        builder.setCancelable(true);
        // The negative button carries the "yes" label and starts deactivation, while the positive
        // button carries "no" and closes the screen.
        builder.setNegativeButton(R.string.yes, (dialog, which) -> deactivateAccount((String responseBody) -> {
          try {
            JSONObject jsonObject = new JSONObject(responseBody);
            final String status_code = jsonObject.getString("status_code");
            // Every code except "200" returns before the cleanup below, so local data survives any
            // failure. Unknown codes also leave the message unchanged.
            switch(status_code) {
              case "200":
                messageView.setText(R.string.account_deactivated);
                break;
              case "201":
                messageView.setText(R.string.error_in_finding_account);
                return;
              case "202":
                messageView.setText(R.string.authentication_error);
                return;
              case "500":
                messageView.setText(R.string.cant_deactivate);
                return;
              default:
                return;
            }
          } catch(JSONException e) {
            e.printStackTrace();
            messageView.setText(R.string.parse_data_error);
            return;
          }
          // local data is cleared only after a successful deactivation
          try {
            deleteDatabase("APP.db");
            SharedPreferences.Editor editor = prefs.edit();
            // Setting wizard to true and storing the fullname "1soot" resets the preferences once
            // the database is deleted.
            editor.putBoolean("wizard", true);
            editor.putString("fullname", "1soot");
            editor.apply();
          } catch(Exception e) {
            messageView.setText(MessageFormat.format("{0}\n{1}", messageView.getText(), getResources().getString(R.string.cant_delete_database)));
          }
        }));
        builder.setPositiveButton(R.string.no, (dialog, which) -> {
          dialog.cancel();
          finish();
        });
        builder.show();
      } else {
        finish();
      }
    }
  }
  
  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // The flags clear the task, so leaving this screen lands on a fresh MainActivity instead of
    // the screens behind it.
    startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(
        Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));

  }
}
