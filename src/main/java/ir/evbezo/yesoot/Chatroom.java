/*
 * Runs one chat room. Sending a message and refreshing both post to the same endpoint, which
 * replies with the conversation as one comma-separated string that is redrawn as bubbles. The
 * username comes from the local USERDATA row, and a guest is sent away. A background thread posts
 * a "REFRESH" message through the main-thread Handler at once, then every five minutes while
 * running is true. The typed draft is saved to shared preferences on pause, stop, destroy and
 * back, and restored in onCreate.
 */
package ir.evbezo.yesoot;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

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

public class Chatroom extends AppCompatActivity {

    LinearLayout messagesContainer;
    EditText messageInput;

    SnackbarHelper errorNotifier = new SnackbarHelper();

    /**
     * requestKey comes from the intent extra "key"; pendingMessage is set by the send button or
     * the refresh thread just before each sendMessage call.
     */
    String requestKey, username, pendingMessage;

    /**
     * Zero so the first refresh goes out at once; the thread then sets it to 300000 ms, so later
     * refreshes come five minutes apart.
     */
    int refreshDelay = 0;

    public Handler handler;

    /**
     * Loop flag for the refresh thread; cleared on pause, stop, destroy and back, and set on
     * resume.
     */
    public boolean running;

    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;

    private LinearLayout mainLayout;

    private void addMessageBubble(String message) {

        final LinearLayout.LayoutParams paramSenderAndTextView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        final CardView bubbleBack = new CardView(this);
        bubbleBack.setLayoutParams(paramSenderAndTextView);
        // Converts 10 dp and 5 dp to pixels with the system density; at density 2.0 these are 20
        // px and 10 px.
        final int tenDP = Math.round(10 * Resources.getSystem().getDisplayMetrics().density);
        bubbleBack.setContentPadding(tenDP, Math.round(5 * Resources.getSystem().getDisplayMetrics().density), tenDP, Math.round(5 * Resources.getSystem().getDisplayMetrics().density));
        bubbleBack.setRadius(10 * Resources.getSystem().getDisplayMetrics().density);

        final TextView messageTextView = new TextView(this);
        messageTextView.setTextAppearance(this, R.style.BlackTextStyle);

        final LinearLayout.LayoutParams paramsTextView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsTextView.gravity = Gravity.CENTER;
        messageTextView.setLayoutParams(paramsTextView);

        if (message.startsWith("@" + username))
        {
            // Sets gravity on the params object bubbleBack already holds, so the change applies
            // when the bubble is added to the container.
            paramSenderAndTextView.gravity = Gravity.END;
            bubbleBack.setCardBackgroundColor(getResources().getColor(R.color.blue));
            message = message.substring(("@" + username).length());

        }
        else
        {
            paramSenderAndTextView.gravity = Gravity.START;
            bubbleBack.setCardBackgroundColor(getResources().getColor(R.color.white));
        }

        // Undoes the escaping from sendMessage, replacing "%2C" before "%25". Example: a typed
        // "%2C" travels as "%252C", which has no "%2C" in it, so only the second replace runs and
        // it comes back as "%2C".
        messageTextView.setText(message.replace("%2C", ",").replace("%25", "%"));

        paramSenderAndTextView.setMargins(tenDP, Math.round(5 * Resources.getSystem().getDisplayMetrics().density), tenDP, Math.round(5 * Resources.getSystem().getDisplayMetrics().density));
        bubbleBack.addView(messageTextView);

        messagesContainer.addView(bubbleBack);
    }

    private void sendMessage() {

        if (hasNetworkConnection()) {

            try {

                RequestQueue requestQueue = Volley.newRequestQueue(this);
                // A fresh queue on each call, stopped by the finished listener after its single
                // request.
                requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
                JSONObject jsonObject = new JSONObject();

                // The reply joins the messages with commas, so a comma inside a message goes as
                // "%2C" (and "%" as "%25"); addMessageBubble turns them back.
                jsonObject.put("fullname", username);
                jsonObject.put("message", pendingMessage.replace("%", "%25").replace(",", "%2C"));

                // With a "CHECK REQID:" key, the escaped key replaces the message on every send,
                // refreshes included.
                if (requestKey.startsWith("CHECK REQID:")) jsonObject.put("message", requestKey.replace("%", "%25").replace(",", "%2C"));

                final String requestBody = jsonObject.toString();

                StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://www.backend.example/1soot/app/new_chat.php", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.i("VOLLEY", response);

                        try {

                            // "ERROR" shows a server error; "1401" and "1402" show their own
                            // snackbars; anything else is handled in the branches below.
                            if (response.equals("ERROR")) errorNotifier.showResourceMessage(R.string.server_error, mainLayout, Chatroom.this);

                            else if (response.startsWith("1400")) {

                                // A reply starting with "1400" has its code as element 0, so the
                                // loop starts at 1. Example: "1400,hello,@user1hi" clears the
                                // input and draws "hello" on the left and "hi" on the right.
                                final String[] messages = response.split(",");
                                messageInput.setText(null);
                                messagesContainer.removeAllViews();

                                for (int i = 1; i < messages.length; i++) {

                                    addMessageBubble(messages[i]);
                                }

                                // With a "CHECK REQID:" key, the activity closes once a "1400"
                                // reply arrives.
                                if (requestKey.startsWith("CHECK REQID:")) finish();
                            }

                            else if (response.startsWith("1401")) errorNotifier.showResourceMessage(R.string.message_not_send, mainLayout, Chatroom.this);

                            else if (response.startsWith("1402")) errorNotifier.showResourceMessage(R.string.no_message_yet, mainLayout, Chatroom.this);

                            else {

                                // A reply with none of the codes above is taken as the message
                                // list itself, so every element, the first included, becomes a
                                // bubble.
                                messagesContainer.removeAllViews();
                                final String[] messages = response.split(",");
                                for (String messageFromServer : messages) addMessageBubble(messageFromServer);
                            }
                        }

                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("VOLLEY", error.toString());
                        errorNotifier.showResourceMessage(R.string.server_error, messagesContainer, Chatroom.this);
                    }
                }) {
                    @Override
                    public byte[] getBody() {
                        return requestBody.getBytes(StandardCharsets.UTF_8);
                    }

                    @Override
                    public String getBodyContentType() {
                        return "application/json; charset=utf-8";
                    }

                    @Override
                    protected Response<String> parseNetworkResponse(NetworkResponse response) {
                        String responseString = "";
                        if (response != null) {
                            responseString = new String(response.data, StandardCharsets.UTF_8);
                        }
                        // The body is always decoded as UTF-8, whatever charset the headers name.
                        return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response));
                    }
                };

                requestQueue.add(stringRequest);
            }
            catch (JSONException e) {

                errorNotifier.showResourceMessage(R.string.check_connection_error, mainLayout, this);
                e.printStackTrace();
            }
        }

        else errorNotifier.showResourceMessage(R.string.retry_message, mainLayout, this);
    }

    // Network State Check Method
    private boolean hasNetworkConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    @Override
    public void onBackPressed() {
        // Saves the draft so the next onCreate can restore it into the input.
        preferencesEditor = preferences.edit();
        preferencesEditor.putString("message", messageInput.getText().toString());
        preferencesEditor.apply();
        running = false;
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        preferences = getSharedPreferences("Prefs", MODE_PRIVATE);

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

        setContentView(R.layout.chatroom_layout);
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);

        try {

            // Reads the username from row id 1; a "guest" name shows a toast and finishes the
            // activity, and a database failure does the same with its own message.
            final SQLiteDatabase myDatabase = openOrCreateDatabase("APP.db", MODE_PRIVATE, null);
            final Cursor cursor = myDatabase.rawQuery("SELECT fullname FROM USERDATA WHERE id = 1", null);
            if (cursor.moveToFirst()) {
                do {

                    username = cursor.getString(cursor.getColumnIndex("fullname"));

                    if (Objects.equals(cursor.getString(cursor.getColumnIndex("fullname")), "guest")) {

                        Toast.makeText(this, getResources().getString(R.string.account_not_found), Toast.LENGTH_SHORT).show();
                        finish();
                    }

                } while (cursor.moveToNext());
            }
            cursor.close();
            myDatabase.close();
        }

        catch (Exception e) {

            e.printStackTrace();
            Toast.makeText(this, getResources().getString(R.string.cant_create_database), Toast.LENGTH_SHORT).show();
            finish();
        }

        messageInput = findViewById(R.id.chatroom_layoutEditText);
        final ImageButton sendButton = findViewById(R.id.chatroom_layoutSendButton);
        mainLayout = findViewById(R.id.chatroom_layoutLinearLayout);
        messagesContainer = findViewById(R.id.chatroom_layoutLinearLayout2);

        // Restores the draft saved by the lifecycle methods below, if it is not empty.
        String message = preferences.getString("message", "");
        if (!Objects.equals(message, "")) messageInput.setText(preferences.getString("message", ""));

        // finish() above only marks the activity as finishing; returning here keeps a guest or
        // failed-database launch from reading the key and starting the refresh thread.
        if (isFinishing()) return;

        // requireNonNull throws if the activity was started without extras.
        requestKey = Objects.requireNonNull(getIntent().getExtras()).getString("key");

        // Created on the main thread, so runnables posted to it run there; this lets the refresh
        // thread call sendMessage, which touches views.
        handler = new Handler();

        running = true;

        new Thread(new Runnable()
        {
            public void run()
            {
                // The flag is checked only after each sleep and post. When running turns false,
                // one more refresh is still posted after the sleep in progress, and then the
                // thread ends. onResume sets the flag again but starts no new thread.
                while (running)
                {
                    try {
                        Thread.sleep(refreshDelay);
                        refreshDelay = 300000;
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The refresh goes to the server as an ordinary message with the
                                // text "REFRESH".
                                pendingMessage = "REFRESH";
                                sendMessage();
                            }
                        });
                    }
                    catch (Exception e){
                        Log.i("refresh", "cant sleep");
                    }
                }
            }
        }).start();

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        final String typedMessage = messageInput.getText().toString();

                        // Empty input sends nothing.
                        if (!typedMessage.isEmpty()) {

                            pendingMessage = typedMessage;
                            sendMessage();
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Saves the draft and stops the refresh loop on destroy, as onBackPressed does.
        preferencesEditor = preferences.edit();
        preferencesEditor.putString("message", messageInput.getText().toString());
        preferencesEditor.apply();
        running = false;
        finish();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Pausing saves the draft and clears the loop flag but does not finish the activity.
        preferencesEditor = preferences.edit();
        preferencesEditor.putString("message", messageInput.getText().toString());
        preferencesEditor.apply();
        running = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Only sets the flag again; it starts no refresh thread.
        running = true;
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Stopping saves the draft and finishes the activity, so leaving the screen always ends
        // the chat room.
        preferencesEditor = preferences.edit();
        preferencesEditor.putString("message", messageInput.getText().toString());
        preferencesEditor.apply();
        running = false;
        finish();
        super.onStop();
    }
}
