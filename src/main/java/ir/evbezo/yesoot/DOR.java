/*
 * Sends a request naming two users and an amount to the server and shows the plain-text outcome in
 * the shared show_message layout. onCreate reads the first name and the amount from the extras,
 * turns away the "guest" name, and otherwise calls sendRechargeRequest. That method shows a
 * blocking progress dialog, posts a JSON body with both names, the amount, refid and a timestamp,
 * and maps the reply code onto a message. Connection and server errors appear as a snackbar over
 * container.
 */
package ir.evbezo.yesoot;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class DOR extends androidx.appcompat.app.AppCompatActivity {

  /**
   * Taken from the "username1" extra. It must be present, because equals is called on it directly.
   */
  String fullname;
  private SnackbarHelper errorDisplayer = new SnackbarHelper();
  Bundle extras;
  private LinearLayout container;
  /**
   * Passed to the server unchanged, as a string.
   */
  String amount;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    SharedPreferences prefs = getSharedPreferences("Prefs", MODE_PRIVATE);
    try {
      Locale locale = new Locale(Objects.requireNonNull(prefs.getString("language", "fa")));
      Locale.setDefault(locale);
      Resources resources = getResources();
      Configuration configuration = resources.getConfiguration();
      configuration.locale = locale;
      resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    } catch (Exception ignored) {
    }
    setContentView(R.layout.show_message);
    super.onCreate(savedInstanceState);
    Window window = getWindow();
    window.getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
    container = findViewById(R.id.show_messageLinearLayout);
    extras = getIntent().getExtras();
    if (extras != null) {
      fullname = extras.getString("username1");
      amount = extras.getString("amount");
      // The literal name "guest" gets a not-registered toast, and the activity closes without
      // contacting the server.
      if (!fullname.equals("guest")) {
        // onCreate already runs on the main thread, so runOnUiThread runs this Runnable straight
        // away.
        runOnUiThread(new Runnable() {
          public void run() {
            sendRechargeRequest();
          }
        });
      } else {
        Toast.makeText(this, this.getResources().getString(R.string.not_registered), Toast.LENGTH_LONG).show();
        finish();
      }
    }
  }
  //BEGIN DOR

  private void sendRechargeRequest() {
    if (isNetworkAvailable()) {
      // BEGIN INITIALING PROGRESS DIALOG
      final ProgressDialog progressDialog = new ProgressDialog(this, R.style.AppCompat_AlertDialog);
      progressDialog.setTitle(this.getResources().getString(R.string.connecting_to_server));
      progressDialog.setMessage(this.getResources().getString(R.string.loading_data));
      progressDialog.setCancelable(false);
      progressDialog.setIndeterminateDrawable(this.getResources().getDrawable(R.drawable.progress));
      progressDialog.show();
      // FINISH INITIALING PROGRESS DIALOG
      try {
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        final JSONObject jsonBodyObj = new JSONObject();
        jsonBodyObj.put("fullname1", fullname);
        jsonBodyObj.put("fullname2", extras.getString("username2"));
        jsonBodyObj.put("amount", amount);
        jsonBodyObj.put("refid", extras.getString("refid"));
        // "prodi" carries the current time in milliseconds as a string, so each request sends a
        // different value.
        jsonBodyObj.put("prodi", String.valueOf(System.currentTimeMillis()));
        final String requestBody = jsonBodyObj.toString();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://www.backend.example/1soot/app/direct_orbital_recharge.php", new Response.Listener<String>() {
          @Override
          public void onResponse(String response) {
            Log.i("VOLLEY", response);
            progressDialog.dismiss();
            try {
              TextView messageView = findViewById(R.id.showmessageTextView1);
              //BEGIN CHECK STATE
              if (response.equals("700")) {
                messageView.setText(R.string.dor_succsess);
              } else if (response.startsWith("701")) {
                messageView.setText(R.string.transfer_failed1);
              } else if (response.startsWith("702")) {
                messageView.setText(R.string.transfer_failed3);
              } else if (response.equals("ERROR")) {
                messageView.setText(R.string.server_error);
              }
              //FINISH CHECK STATE
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }, new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            Log.e("VOLLEY", error.toString());
            progressDialog.dismiss();
            errorDisplayer.showResourceMessage(R.string.server_error, container, DOR.this);
          }
        }) {
          @Override
          public byte[] getBody() {
            // Sends the JSON text as UTF-8 bytes under a JSON content type instead of Volley's
            // form encoding.
            return requestBody.getBytes(StandardCharsets.UTF_8);
          }

          @Override
          public String getBodyContentType() {
            return "application/json; charset=utf-8";
          }

          @Override
          protected Response<String> parseNetworkResponse(NetworkResponse response) {
            // Decodes the body as UTF-8 regardless of headers before it is matched against the
            // codes above.
            String parsed = response != null ? new String(response.data, StandardCharsets.UTF_8) : "";
            return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(Objects.requireNonNull(response)));
          }
        };
        requestQueue.add(stringRequest);
      } catch (JSONException e) {
        progressDialog.dismiss();
        errorDisplayer.showResourceMessage(R.string.check_connection_error, container, this);
        e.printStackTrace();
      }
    } else {
      errorDisplayer.showResourceMessage(R.string.retry_message, container, this);
    }
  }//FINISH SEND RECHARGE REQUEST

  //BEGIN CHECKING NETWORK CONNECTION

  private boolean isNetworkAvailable() {
    ConnectivityManager connectivityManager = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));
    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
  }
  //FINISH CHECK NETWORK
}
