/*
 * Sends the user's identity details and the current failed-attempt count to the server's
 * verification endpoint, then reacts to a plain-text status code. onCreate applies the saved
 * language, reads false_count and calls sendVerifyRequest only when the launching Intent has
 * extras. The response handler updates messageView and adjusts false_count. On success it opens
 * the screen named by the first part of the comma-separated "key" extra and passes the second part
 * along. A "303" answer runs a ten-second countdown before returning to MainActivity, and
 * onDestroy cancels that timer.
 */
package ir.evbezo.yesoot;

import androidx.core.content.res.ResourcesCompat;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Check_Verify extends androidx.appcompat.app.AppCompatActivity {
  
  @SuppressWarnings("StatementWithEmptyBody") @Override protected void onCreate(Bundle savedInstanceState) {
    // prefs is assigned first because the locale step, the false_count read and the response
    // handler all depend on it.
    prefs = getSharedPreferences("Prefs", MODE_PRIVATE);
    try {
      Locale locale = new Locale(Objects.requireNonNull(prefs.getString("language", "fa")));
      Locale.setDefault(locale);
      Resources resources = getResources();
      Configuration configuration = resources.getConfiguration();
      configuration.locale = locale;
      resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    } catch(Exception ignored) {
    }
    super.onCreate(savedInstanceState);
    setContentView(R.layout.show_message);
    getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
    container = findViewById(R.id.show_messageLinearLayout);
    // The failed-attempt counter persists across launches; it defaults to 1 and is reset to 1 on
    // success.
    falseCount = prefs.getInt("false_count", 1);
    messageView = findViewById(R.id.showmessageTextView1);
    extras = getIntent().getExtras();
    if(extras != null) {
      sendVerifyRequest();
    }
  }
  
  Bundle extras;
  /**
   * A copy of false_count taken in onCreate. The request sends this value, not the one the handler
   * later increments.
   */
  int falseCount;
  LinearLayout container;
  TextView messageView;
  private SnackbarHelper errorDisplayer = new SnackbarHelper();
  SharedPreferences prefs;
  /**
   * Created only for a "303" reply and cancelled in onDestroy.
   */
  CountDownTimer countDownTimer;
  
  @Override
  protected void onDestroy() {
    // Cancelling prevents onTick and onFinish from updating views or starting MainActivity after
    // this activity is gone.
    if(countDownTimer != null) countDownTimer.cancel();
    super.onDestroy();
  }
  
  private void sendVerifyRequest() {
    // Without an active connection no request is made and only a retry message appears.
    if(isNetworkAvailable()) {
      final ProgressDialog progressDialog = new ProgressDialog(this, R.style.AppCompat_AlertDialog);
      progressDialog.setTitle(this.getResources().getString(R.string.connecting_to_server));
      progressDialog.setMessage(this.getResources().getString(R.string.loading_data));
      // The user cannot dismiss the dialog, so every path that ends the request (response, error,
      // JSON failure) dismisses it.
      progressDialog.setCancelable(false);
      progressDialog.setIndeterminateDrawable(ResourcesCompat.getDrawable(this.getResources(), R.drawable.progress, null));
      progressDialog.show();
      try {
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        final JSONObject jsonBodyObj = new JSONObject();
        jsonBodyObj.put("fullname", extras.getString("fullname"));
        jsonBodyObj.put("phone_number", extras.getString("phone_number"));
        jsonBodyObj.put("email_address", extras.getString("email_address"));
        jsonBodyObj.put("security_answer", extras.getString("security_answer"));
        // The counter is sent as a string under "state", so a count of 3 is sent as "3".
        jsonBodyObj.put("state", String.valueOf(falseCount));
        final String requestBody = jsonBodyObj.toString();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://www.backend.example/1soot/app/check_verify.php", new Response.Listener<String>() {
          @Override
          public void onResponse(String response) {
            Log.i("VOLLEY", response);
            progressDialog.dismiss();
            try {
              SharedPreferences.Editor editor = prefs.edit();
              // The whole body is matched as one string, so a code with extra whitespace falls to
              // default and nothing on screen changes.
              switch(response) {
                case "ERROR":
                  errorDisplayer.showResourceMessage(R.string.server_error, container, Check_Verify.this);
                  break;
                case "302":
                  messageView.setText(getResources().getString(R.string.login_failed));
                  // Only "302" raises the stored count. It re-reads the preference rather than
                  // using falseCount, so a stored 2 becomes 3 and the next launch sends "3".
                  editor.putInt("false_count", prefs.getInt("false_count", 1) + 1).apply();
                  break;
                case "301":
                  messageView.setText(R.string.login_failed);
                  break;
                case "300":
                  // "key" has the form "action,name": key[0] chooses the next screen and key[1] is
                  // passed on. For example, "delete_account,u1" opens DT with a fullname extra of
                  // "u1".
                  String[] key = Objects.requireNonNull(getIntent().getExtras()).getString("key").split(",");
                  editor.putInt("false_count", 1);
                  editor.apply();
                  messageView.setText(getResources().getString(R.string.login_successfully));
                  if(key[0] != null) {
                    if(key[0].equals("change_password")) {
                      startActivity(new Intent(Check_Verify.this, Change_Password.class).putExtra("username", key[1]));
                    }
                    else if(key[0].equals("change_password_with_old_password")) {
                      startActivity(new Intent(Check_Verify.this, UUD.class).putExtra("fullname", key[1]));
                    }
                    else if(key[0].equals("delete_account")) {
                      startActivity(new Intent(Check_Verify.this, DT.class).putExtra("fullname", key[1]));
                    }
                    else if(key[0].equals("state2") || key[0].equals("enter_check")) {
                      startActivity(new Intent(Check_Verify.this, MainActivity.class));
                    }
                    else if(key[0].startsWith("login_failed")) {
                      startActivity(new Intent(Check_Verify.this, Account_Activity.class));
                    }
                  }
                  // The activity finishes after a success whether or not key[0] matched any
                  // action.
                  finish();
                  break;
                case "303":
                  messageView.setText(R.string.account_blocked);
                  // The timer runs for 10000 ms with a tick every 1000 ms. Each tick shows the
                  // whole seconds left by integer division, so 9800 ms left shows 9.
                  countDownTimer = new CountDownTimer(10000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                      messageView.setText(MessageFormat.format("{0} {1}", getResources().getString(R.string.account_blocked), String.valueOf(millisUntilFinished / 1000)));
                    }
    
                    @Override
                    public void onFinish() {
                      startActivity(new Intent(Check_Verify.this, MainActivity.class));
                      finish();
                    }
                  };
                  countDownTimer.start();
                  break;
                default:
              }
            } catch(Exception e) {
              e.printStackTrace();
            }
          }
        }, new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            Log.e("VOLLEY", error.toString());
            progressDialog.dismiss();
            errorDisplayer.showResourceMessage(R.string.server_error, container, Check_Verify.this);
          }
        }) {
          @Override
          public byte[] getBody() {
            // The body is the JSON text as UTF-8 bytes with a JSON content type, replacing
            // Volley's default form encoding.
            return requestBody.getBytes(StandardCharsets.UTF_8);
          }
          
          @Override
          public String getBodyContentType() {
            return "application/json; charset=utf-8";
          }
          
          @Override
          protected Response<String> parseNetworkResponse(NetworkResponse response) {
            // The body is decoded as UTF-8 whatever the response headers say, so non-ASCII text
            // from the server is kept intact.
            String parsed = response != null ? new String(response.data, StandardCharsets.UTF_8) : "";
            return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(Objects.requireNonNull(response)));
          }
        };
        requestQueue.add(stringRequest);
      } catch(JSONException e) {
        progressDialog.dismiss();
        errorDisplayer.showResourceMessage(R.string.check_connection_error, container, this);
        e.printStackTrace();
      }
    }
    else {
      errorDisplayer.showResourceMessage(R.string.retry_message, container, this);
    }
  }
  
  // BEGIN CHECKING NETWORK CONNECTION
  private boolean isNetworkAvailable() {
    // Counts as available only when an active network exists and reports itself connected.
    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
  }
  // FINISH CHECK NETWORK
}
