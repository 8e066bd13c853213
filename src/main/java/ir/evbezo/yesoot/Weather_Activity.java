/*
 * Shows a multi-day forecast for a chosen location using the OpenWeatherMap One Call endpoint.
 * onCreate applies the saved language. It then either builds requestUrl from a stored
 * "lat,lon,city" preference or opens Search_Activity with request code 1, and onActivityResult
 * rebuilds requestUrl from the returned extras. loadWeather fetches requestUrl, clears container
 * and inflates one weather_layout card for each element of the "daily" array. It fills each card
 * by walking the parallel arrays dailyFieldNames/id and tempFieldNames/tempId. Network and parse
 * failures go through showErrorDialog, whose retry button calls loadWeather again with the same
 * requestUrl.
 */
package ir.evbezo.yesoot;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Weather_Activity extends AppCompatActivity {
    /**
     * Holds one card per forecast day; its child count also decides whether a cancelled search
     * closes the screen.
     */
    LinearLayout container;
    /**
     * Labels from R.array.weather_keys. Indexes 1 to 10 label the daily fields and 12 to 17 label
     * the six temperatures.
     */
    String[] weatherLabels;
    /**
     * Set to dailyFieldNames.length before each render and used as the bound of the per-field
     * loop.
     */
    int keyCount;
    /**
     * Must be assigned before loadWeather runs; the retry button reuses whatever value it holds.
     */
    String requestUrl;
    String city;
    String language;
    /**
     * Order matters: position j must match the view id at position j in loadWeather. Index 0 is
     * formatted as a date, 1 and 2 as clock times, and the rest are shown raw.
     */
    String[] dailyFieldNames = {
            "dt",
            "sunrise",
            "sunset",
            "pressure",
            "humidity",
            "dew_point",
            "uvi",
            "clouds",
            "visibility",
            "wind_speed",
            "wind_deg"
    };
    /**
     * Same order as tempId in loadWeather; element j pairs with weatherLabels[j + 12].
     */
    String[] tempFieldNames = {
            "day",
            "min",
            "max",
            "night",
            "eve",
            "morn",
    };

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Non-cancellable, so the user must either retry, which reloads with the current requestUrl,
     * or exit, which finishes the activity.
     */
    public void showErrorDialog(int errorMessage) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompat_AlertDialog);
        builder.setTitle(R.string.check_connection_error);
        builder.setMessage(errorMessage);
        builder.setIcon(R.drawable.cmd_alert_outline);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.retry, (dialogInterface, i) -> {
            dialogInterface.cancel();
            loadWeather();
        });
        builder.setNegativeButton(R.string.exit, (dialogInterface, i) -> {
            dialogInterface.cancel();
            finish();
        });
        builder.show();
    }

    /**
     * Sends a GET for requestUrl and rebuilds the cards from the reply. Without a network it goes
     * straight to the error dialog with no request.
     */
    private void loadWeather() {
        if (isNetworkAvailable()) {
            final ProgressDialog dialog = new ProgressDialog(this, R.style.AppCompat_AlertDialog);
            dialog.setTitle(getResources().getString(R.string.connecting_to_server));
            dialog.setMessage(getResources().getString(R.string.loading_data));
            dialog.setCancelable(false);
            dialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress));
            dialog.show();
            StringRequest request = new StringRequest(requestUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // The dialog is closed before parsing, so a parse failure can open the
                            // error dialog without the progress dialog on top.
                            dialog.cancel();
                            Log.i("response", response);
                            try {
                                JSONObject mainObject = new JSONObject(response);
                                // A reply without a "daily" array throws here and shows the
                                // server-error dialog; the old cards stay, because clearing
                                // happens after.
                                JSONArray dailyArray = mainObject.getJSONArray("daily");
                                // Clears previous cards so a refresh or new city replaces the
                                // forecast instead of adding to it.
                                container.removeAllViews();
                                keyCount = dailyFieldNames.length;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Each day is built in its own try, so a bad entry drops
                                        // only that card and the rest still appear.
                                        for (int i = 0; i < dailyArray.length(); i++) {
                                            try {
                                                PersianDate pdate = new PersianDate();
                                                JSONObject daily = dailyArray.getJSONObject(i);
                                                LayoutInflater inflater = LayoutInflater.from(Weather_Activity.this);
                                                // The inflated parent is used only to supply layout
                                                // parameters; with attachToRoot false the card is
                                                // returned detached.
                                                ViewGroup parent = (ViewGroup) inflater.inflate(R.layout.clear_layout, null);
                                                View layout = inflater.inflate(R.layout.weather_layout, parent, false);
                                                /*get weather description*/
                                                JSONObject info = daily.getJSONArray("weather").getJSONObject(0);
                                                TextView textView = layout.findViewById(R.id.weather_layoutWeather);
                                                textView.setText(info.getString("description"));
                                                /*get cityname*/
                                                textView = layout.findViewById(R.id.weather_layoutCityName);
                                                textView.setText(city);
                                                /*get icon*/
                                                String url;
                                                // Below Android 6.0 the icon is fetched over plain
                                                // http, matching the API URL choice elsewhere.
                                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                                                    url = MessageFormat.format("{0}{1}{2}", "http://openweathermap.org/img/wn/", info.getString("icon").trim(), "@2x.png");
                                                else
                                                    url = MessageFormat.format("{0}{1}{2}", "https://openweathermap.org/img/wn/", info.getString("icon").trim(), "@2x.png");
                                                // The logo placeholder shows until the icon loads,
                                                // or stays if loading fails.
                                                DrawableTypeRequest<String> builder = Glide.with(Weather_Activity.this).load(url);
                                                builder.placeholder(R.drawable.logo);
                                                builder.into((AppCompatImageView) layout.findViewById(R.id.Weather_LayoutImageView));
                                                /*get other details*/
                                                int[] id = {
                                                        R.id.weather_layoutDate,
                                                        R.id.weather_layoutSunrise,
                                                        R.id.weather_layoutSunset,
                                                        R.id.weather_layoutPressure,
                                                        R.id.weather_layoutHumidity,
                                                        R.id.weather_layoutDewPoint,
                                                        R.id.weather_layoutUVI,
                                                        R.id.weather_layoutClouds,
                                                        R.id.weather_layoutVisibility,
                                                        R.id.weather_layoutWindSpeed,
                                                        R.id.weather_layoutWindDegree,
                                                };
                                                int[] tempId = {
                                                        R.id.weather_layoutDayTemp,
                                                        R.id.weather_layoutMinTemp,
                                                        R.id.weather_layoutMaxTemp,
                                                        R.id.weather_layoutNightTemp,
                                                        R.id.weather_layoutEveningTemp,
                                                        R.id.weather_layoutMorningTemp,
                                                };
                                                // A field missing from the day's object hides its
                                                // view rather than showing an empty label.
                                                for (int j = 0; j < keyCount; j++) {
                                                    if (daily.has(dailyFieldNames[j])) {
                                                        textView = layout.findViewById(id[j]);
                                                        String converted;
                                                        if (j == 0) {
                                                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd/EEEE", Locale.getDefault());
                                                            String unix = daily.getString(dailyFieldNames[j]);
                                                            // Non-digits are stripped, then seconds become
                                                            // milliseconds. For example "1700000000" becomes
                                                            // 1700000000000 ms.
                                                            unix = unix.replaceAll("[^0-9]", "");
                                                            long unixMillis = Long.parseLong(unix) * 1000L;
                                                            Date date = new Date(unixMillis);
                                                            String tempString = sdf.format(date);
                                                            // The "yyyy/MM/dd/EEEE" pattern gives four parts:
                                                            // year, month, day and weekday name, with parts[3]
                                                            // the weekday.
                                                            String[] parts = tempString.split("/");
                                                            // pdate.setGregorian receives the numeric year,
                                                            // month and day, and pdate.format() then supplies
                                                            // the date text used when the language is "fa".
                                                            pdate.setGregorian(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
                                                            // Only the first day, i == 0, gets the today_g label
                                                            // appended.
                                                            if (i == 0)
                                                                converted = (language.equals("fa")) ? MessageFormat.format("{0} {1} {2}", pdate.format(), parts[3], getResources().getString(R.string.today_g)) : MessageFormat.format("{0} {1}", sdf.format(date), getResources().getString(R.string.today_g));
                                                            else
                                                                converted = (language.equals("fa")) ? MessageFormat.format("{0} {1}", pdate.format(), parts[3]) : sdf.format(date);
                                                        } else if (j == 1 || j == 2) {
                                                            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                                                            String unix = daily.getString(dailyFieldNames[j]);
                                                            unix = unix.replaceAll("[^0-9]", "");
                                                            long unixMillis = Long.parseLong(unix) * 1000L;
                                                            Date date = new Date(unixMillis);
                                                            // Sunrise and sunset are shown as HH:mm:ss in the
                                                            // device's default time zone, labelled with
                                                            // weatherLabels[1] and [2].
                                                            converted = (j == 2) ? MessageFormat.format("{0} {1}", weatherLabels[2], sdf.format(date)) : MessageFormat.format("{0} {1}", weatherLabels[1], sdf.format(date));
                                                        } else converted = MessageFormat.format("{0} {1}", weatherLabels[j], daily.getString(dailyFieldNames[j]));
                                                        textView.setText(converted);
                                                    } else layout.findViewById(id[j]).setVisibility(View.GONE);
                                                }
                                                // A day without a "temp" object throws here, so its
                                                // card is never added.
                                                JSONObject temps = daily.getJSONObject("temp");
                                                for (int j = 0; j <= 5; j++) {
                                                    textView = layout.findViewById(tempId[j]);
                                                    // The labels are offset by 12: j = 0 pairs
                                                    // weatherLabels[12] with the "day" temperature, and
                                                    // j = 5 pairs weatherLabels[17] with "morn".
                                                    textView.setText(MessageFormat.format("{0} {1}", weatherLabels[j + 12], temps.getString(tempFieldNames[j])));
                                                }
                                                container.addView(layout);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                            } catch (JSONException e) {
                                // Reached only when the top-level JSON or its "daily" array cannot
                                // be read.
                                showErrorDialog(R.string.server_error);
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dialog.cancel();
                    // Every Volley error, including HTTP error codes, shows the same retry
                    // message.
                    showErrorDialog(R.string.retry_message);
                }
            });
            // Uses the application context so the queue does not hold on to this activity.
            Volley.newRequestQueue(getApplicationContext()).add(request);
        } else showErrorDialog(R.string.retry_message);
    }

    // Method to handle the result of the child activity
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is used by both places that launch Search_Activity.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // The coordinates arrive as strings under "lat" and "long" and are inserted into
                // the URL as they are.
                String lat = data.getStringExtra("lat");
                String lon = data.getStringExtra("long");
                city = data.getStringExtra("city");
                // Below Android 6.0 the API is reached over plain http; newer versions use https.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                    requestUrl = "http://api.openweathermap.org/data/2.5/onecall?lat=" + lat + "&lon=" + lon + "&appid=YOUR_OPENWEATHERMAP_API_KEY&lang=" + language + "&units=metric";
                else
                    requestUrl = "https://api.openweathermap.org/data/2.5/onecall?lat=" + lat + "&lon=" + lon + "&appid=YOUR_OPENWEATHERMAP_API_KEY&lang=" + language + "&units=metric";
                loadWeather();
            }
            // Backing out of the search closes the screen only when no forecast is shown yet.
            if (resultCode == RESULT_CANCELED && container.getChildCount() == 0) {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The language is applied before views are inflated so that the labels and layout
        // direction follow it; "fa" is the default.
        SharedPreferences shared = getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        try {
            Locale locale = new Locale(shared.getString("language", "fa"));
            Locale.setDefault(locale);
            Resources resources = getResources();
            Configuration c = resources.getConfiguration();
            c.locale = locale;
            resources.updateConfiguration(c, resources.getDisplayMetrics());
        } catch (Exception ignored) {

        }
        setContentView(R.layout.clear_layout);
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
        // Read after Locale.setDefault, so this is the saved language unless applying it failed;
        // it is also sent as the API's lang parameter.
        language = Locale.getDefault().getLanguage();
        // "0" means no location has been saved yet.
        String city = shared.getString("city", "0");
        container = findViewById(R.id.clear_layoutLinearLayout);
        CoordinatorLayout coordinatorLayout = findViewById(R.id.clear_layoutCoordinatorLayout);
        /*get labels*/
        weatherLabels = getResources().getStringArray(R.array.weather_keys);
        // With no saved city the search screen opens first and the forecast loads from
        // onActivityResult.
        if (city != null && city.equals("0")) {
            Intent intent = new Intent(Weather_Activity.this, Search_Activity.class);
            startActivityForResult(intent, 1);
        } else {
            // The stored value is split as latitude, longitude and city name, in that order.
            String[] parts = Objects.requireNonNull(city).split(",");
            this.city = parts[2];
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                requestUrl = "http://api.openweathermap.org/data/2.5/onecall?lat=" + parts[0] + "&lon=" + parts[1] + "&appid=YOUR_OPENWEATHERMAP_API_KEY&lang=" + language + "&units=metric";
            else
                requestUrl = "https://api.openweathermap.org/data/2.5/onecall?lat=" + parts[0] + "&lon=" + parts[1] + "&appid=YOUR_OPENWEATHERMAP_API_KEY&lang=" + language + "&units=metric";
            loadWeather();
        }
        // Reopens the search; a returned location replaces the forecast, while cancelling keeps
        // the current cards.
        findViewById(R.id.cl_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Weather_Activity.this, Search_Activity.class);
                startActivityForResult(intent, 1);
            }
        });
    }
}
