/*
 * Shows one puzzle from the backend and submits the player's answer to it, using loadPuzzle for
 * both steps. The field puzzleMode picks the step. In step 1 the stored credentials are posted
 * with an empty answer, and the image, prize and question are filled from the JSON reply. In step
 * 2 the typed answer is posted and a plain-text reply code picks the outcome shown. The answer
 * button sets puzzleMode to 2 and stores the answer before calling loadPuzzle again, and the error
 * dialog's retry button repeats whichever step is current.
 */
package ir.evbezo.yesoot;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.TranslateAnimation;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.google.android.material.textfield.TextInputLayout;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Challenge_Activity extends AppCompatActivity {

    /**
     * answer stays empty until the answer button stores the typed text, and it is put into every
     * request body, so the first puzzle fetch carries an empty answer; puzzleUrl receives the
     * endpoint loadPuzzle chose.
     */
    private String answer = "", puzzleUrl;
    /**
     * Starts at 1 so the call from onCreate fetches the puzzle; only the answer button sets it to
     * 2, and nothing here sets it back to 1.
     */
    private int puzzleMode = 1;


    /**
     * Plays the lose clip once; the completion listener releases that call's MediaPlayer when
     * playback ends, so each call frees its own player.
     */
    private void playLoseSound() {
        final MediaPlayer player = MediaPlayer.create(Challenge_Activity.this, R.raw.lose_sound);
        player.start();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                player.release();
            }
        });
    }

    /**
     * Same pattern as playLoseSound, with the win clip.
     */
    private void playWinSound() {
        final MediaPlayer player = MediaPlayer.create(Challenge_Activity.this, R.raw.win_sound);
        player.start();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                player.release();
            }
        });
    }

    /**
     * Posts one JSON request for the current step and updates the views when the reply arrives;
     * with no connection it only opens the error dialog, whose retry button calls this method
     * again.
     */
    private void loadPuzzle() {

        if (hasNetworkConnection()) {

            final AppCompatTextView infoText = findViewById(R.id.puzzle_TextView2);
            // Not cancelable, so the screen stays blocked until the response listener, the error
            // listener or the JSONException branch dismisses it.
            final ProgressDialog progressDialog = new ProgressDialog(this, R.style.AppCompat_AlertDialog);
            progressDialog.setTitle(getResources().getString(R.string.connecting_to_server));
            progressDialog.setMessage(getResources().getString(R.string.loading_data));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminateDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.progress, null));
            progressDialog.show();

            try {

                String url = "";

                // puzzleMode 1 selects the puzzle endpoint and 2 the answer endpoint; puzzleUrl is
                // kept in step with the chosen url.
                switch (puzzleMode) {

                    case 1 :

                        url = "https://www.backend.example/1soot/app/puzzle.php";
                        puzzleUrl = url;

                        break;

                    case 2 :

                        url = "https://www.backend.example/1soot/app/puzzle_answer.php";
                        puzzleUrl = url;

                        break;
                }

                // A fresh queue is built on each call, and the finished listener stops it once its
                // single request completes, so repeated fetches and answers do not leave queues
                // running.
                RequestQueue requestQueue = Volley.newRequestQueue(this);
                requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
                JSONObject jsonObject = new JSONObject();

                try {

                    // Reads the local account row with id 1; for a guest account no fullname or
                    // password is added and the body carries only the answer. If the database step
                    // throws, the info text says so, but the request is still sent.
                    final SQLiteDatabase myDatabase = openOrCreateDatabase("APP.db", MODE_PRIVATE, null);
                    final Cursor cursor = myDatabase.rawQuery("SELECT fullname, password FROM USERDATA WHERE id = 1", null);
                    if (cursor.moveToFirst()) {
                        do {
                            String username = cursor.getString(cursor.getColumnIndex("fullname"));
                            if (!Objects.equals(username, "guest")) {
                                jsonObject.put("fullname", username);
                                jsonObject.put("password", cursor.getString(cursor.getColumnIndex("password")));
                            }
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                    myDatabase.close();
                }

                catch (Exception e) {
                    infoText.setText(R.string.cant_create_database);
                }

                // Always sent: empty on the first fetch, and the text stored by the answer button
                // after that.
                jsonObject.put("answer", answer);

                final String requestBody = jsonObject.toString();

                // Volley calls this listener on the main thread, so it can change the views
                // directly.
                StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.i("VOLLEY", response);

                        progressDialog.dismiss();


                        try
                        {

                            final AppCompatButton answerButton = findViewById(R.id.puzzle_done);
                            final TextInputLayout answerTextInputLayout = findViewById(R.id.puzzle_layoutTL);

                            // Plain-text replies are checked before any JSON parsing: "ERROR"
                            // opens the retry dialog, and a reply starting with "No rows" hides
                            // the answer controls and shows the no-challenge text.
                            if (response.equals("ERROR")) showErrorDialog(R.string.server_error);

                            else if (response.startsWith("No rows"))
                            {
                                findViewById(R.id.puzzle_flexbox).setVisibility(View.GONE);
                                answerButton.setVisibility(View.GONE);
                                answerTextInputLayout.setVisibility(View.GONE);
                                infoText.setText(R.string.cant_find_challenge);
                            }

                            else {

                                // The remaining replies are read according to the step that sent
                                // the request: step 1 expects a JSON object, step 2 a short status
                                // code.
                                switch (puzzleMode) {

                                    case 1 :

                                        try {

                                            JSONObject jObj = new JSONObject(response);

                                            // getString throws JSONException when a key is
                                            // missing, which goes to the catch below and opens the
                                            // server error dialog.
                                            String image = jObj.getString("image");
                                            final String prize = jObj.getString("prize");
                                            final String question = jObj.getString("question");

                                            final AppCompatImageView imageView = findViewById(R.id.puzzle_imageView);

                                            // The literal "no image" marks a puzzle without a
                                            // picture; the app logo is loaded in its place.
                                            if (image.equals("no image")) Glide.with(Challenge_Activity.this).load(R.drawable.logo).into(imageView);

                                            else Glide.with(Challenge_Activity.this).load(image).into(imageView);

                                            final AppCompatTextView rewardText = findViewById(R.id.puzzle_TextView1);
                                            // Example: a prize of " 50 " is trimmed to "50" and
                                            // shown followed by a space and the orbital string.
                                            rewardText.setText(MessageFormat.format("{0} {1}", prize.trim(), getResources().getString(R.string.orbital)));
                                            infoText.setText(question.trim());

                                            // The listener is attached only after a puzzle has
                                            // loaded, so an answer can only be sent for a puzzle
                                            // that is on screen.
                                            answerButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {

                                                    puzzleMode = 2;

                                                    AppCompatEditText answerEditText = findViewById(R.id.puzzle_EditText);
                                                    // Stored in the field before loadPuzzle runs, so the
                                                    // next request body picks it up.
                                                    answer = Objects.requireNonNull(answerEditText.getText()).toString();

                                                    // An empty answer only shows the field error, and
                                                    // nothing is sent until some text is entered.
                                                    if (answer.isEmpty()) answerTextInputLayout.setError(getResources().getString(R.string.et_empty_error));

                                                    else {

                                                        answerTextInputLayout.setError(null);
                                                        loadPuzzle();
                                                    }
                                                }
                                            });

                                        }

                                        catch (JSONException e) {
                                            e.printStackTrace();
                                            showErrorDialog(R.string.server_error);
                                        }

                                        break;

                                    case 2 :

                                        // Every step-2 reply hides the image area, button and
                                        // input, so an answer can be sent only once while this
                                        // screen is shown.
                                        findViewById(R.id.puzzle_flexbox).setVisibility(View.GONE);
                                        answerButton.setVisibility(View.GONE);
                                        answerTextInputLayout.setVisibility(View.GONE);

                                        // Only an exact "1300" plays the win sound and slides the
                                        // info text down from 200 px above into place over one
                                        // second. A reply starting with "301" shows the transfer
                                        // failure text, and one starting with "1301" plays the
                                        // lose sound. Any other reply leaves the info text as it
                                        // was.
                                        if (response.equals("1300"))
                                        {
                                            playWinSound();
                                            TranslateAnimation animate = new TranslateAnimation(0, 0, -200, 0);
                                            animate.setDuration(1000);
                                            infoText.startAnimation(animate);
                                            infoText.setText(MessageFormat.format("{0}\n{1}", getResources().getString(R.string.daily_quote_win), getResources().getString(R.string.dor_succsess)));
                                        }
                                        else if (response.startsWith("301")) infoText.setText(R.string.transfer_failed1);
                                        else if (response.startsWith("1301"))
                                        {
                                            playLoseSound();
                                            infoText.setText(R.string.false_answer);
                                        }

                                        break;
                                }
                            }
                        }

                        catch (Exception e) {
                            // Exceptions raised while updating views are only logged; the progress
                            // dialog has already been dismissed at this point.
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("VOLLEY", error.toString());

                        // Dismissed first so the blocking progress dialog does not stay up behind
                        // the retry dialog.
                        progressDialog.dismiss();

                        showErrorDialog(R.string.server_error);
                    }
                }) {
                    @Override
                    public byte[] getBody() {
                        // Sends the JSON built before the request, encoded as UTF-8 to match the
                        // content type declared below.
                        return requestBody.getBytes(StandardCharsets.UTF_8);
                    }

                    @Override
                    public String getBodyContentType() {
                        return "application/json; charset=utf-8";
                    }

                    @Override
                    protected Response<String> parseNetworkResponse(NetworkResponse response) {
                        // The body is always decoded as UTF-8, whatever charset the response
                        // headers name, so the equality and prefix checks above compare against
                        // text decoded that way.
                        String responseString = "";
                        if (response != null) {
                            responseString = new String(response.data, StandardCharsets.UTF_8);
                        }
                        return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(Objects.requireNonNull(response)));
                    }
                };
                requestQueue.add(stringRequest);
            }

            catch (JSONException e) {
                // Reached when building the JSON body throws; the dialog's retry repeats the same
                // step.
                showErrorDialog(R.string.retry_message);
                progressDialog.dismiss();
                e.printStackTrace();
            }
        }

        else showErrorDialog(R.string.retry_message);
    }

    // Network State Check Method
    private boolean hasNetworkConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, giving false; a network
        // that is connected but cannot reach the server still gives true.
        return netInfo != null && netInfo.isConnected();
    }

    // Initialize Error Message Dialog
    public void showErrorDialog(int message) {

        final AlertDialog.Builder builder;

        // The title is always the connection-error string, and message supplies the detail. The
        // dialog is not cancelable, so the user must pick retry, which reruns loadPuzzle for the
        // current puzzleMode, or exit, which closes the activity.
        builder = new AlertDialog.Builder(Challenge_Activity.this, R.style.AppCompat_AlertDialog);

        builder.setTitle(R.string.check_connection_error);
        builder.setMessage(message);

        builder.setIcon(R.drawable.cmd_alert_outline);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                loadPuzzle();
            }
        });
        builder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                finish();
            }
        });

        builder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The saved language is applied before super.onCreate so the layout inflated below uses
        // it; "fa" is the default when none is saved, and any failure leaves the device locale in
        // place.
        SharedPreferences preferences = getSharedPreferences("Prefs", MODE_PRIVATE);
        try {
            Locale local = new Locale(Objects.requireNonNull(preferences.getString("language", "fa")));
            Locale.setDefault(local);
            Resources resources = getResources();
            Configuration configuration = resources.getConfiguration();
            configuration.locale = local;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }

        catch (Exception e) {
            //pass
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.puzzle_layout);
        // Lets the layout mirror itself for right-to-left locales.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);

        // The first call runs with puzzleMode 1 and fetches the puzzle.
        loadPuzzle();
    }
}
