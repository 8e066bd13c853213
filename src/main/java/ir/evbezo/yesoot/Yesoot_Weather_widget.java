/*
 * Drives a home-screen weather widget for one city stored in the "city" preference as
 * "lat,lon,name". For each widget id, onUpdate builds a weather API URL from the coordinates and
 * the stored language and fetches it with Volley. The response's "current" object fills the date,
 * description, city name, temperature and humidity, and the date uses the Persian calendar when
 * the language is "fa". onUpdate then calls updateWidget for the same id, which sends a second
 * request of the same kind and at once pushes a view that only has the refresh click set. The
 * refresh button broadcasts ACTION_APPWIDGET_UPDATE with every id, so a tap comes back through
 * onReceive to onUpdate; the shared persianDate field is set and read inside each response
 * callback.
 */
package ir.evbezo.yesoot;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of App Widget functionality.
 */
public class Yesoot_Weather_widget extends AppWidgetProvider {
    /**
     * A broadcast carrying this action makes onReceive refresh every instance of this widget.
     */
    String widgetButtonAction = "ir.evbezo.yesoot.WIDGET_BUTTON";
    /**
     * A single converter is shared by every callback of this provider instance; each callback sets
     * the Gregorian date and formats it right away, and Volley delivers these callbacks on the
     * main thread, so they do not interleave.
     */
    PersianDate persianDate = new PersianDate();

    /**
     * Looks up every widget id registered for this provider and reruns the full onUpdate for all
     * of them.
     */
    private void refreshWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(),
                Yesoot_Weather_widget.class.getName()));
        onUpdate(context, appWidgetManager, ids);
    }

    /**
     * Returns false when there is no active network, so no request is queued and the retry message
     * is shown instead.
     */
    private boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Refreshes a single widget id: it sends its own weather request and also pushes a view with
     * only the refresh click set, which a successful response later replaces.
     */
    void updateWidget(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId) {
        final SharedPreferences getPrefs = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        try {
            Locale locale = new Locale(Objects.requireNonNull(getPrefs.getString("language", "fa")));
            Locale.setDefault(locale);
            Resources resources = context.getResources();
            Configuration config = resources.getConfiguration();
            config.locale = locale;
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        } catch (Exception ignored) {
        }
        // All ids of this provider go into the refresh intent, so tapping any one instance updates
        // all of them.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(),
                Yesoot_Weather_widget.class.getName()));
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.yesoot__weather_widget);
        Intent intent = new Intent(context, Yesoot_Weather_widget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        // Using appWidgetId as the request code keeps a separate PendingIntent per widget, and
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        remoteViews.setOnClickPendingIntent(R.id.Widget_LayoutRefreshButton, PendingIntent.getBroadcast(context,
                appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        // getString returns the default "0" when no city is stored, and "0" means no city has been
        // chosen, which shows the retry message instead of fetching.
        if (getPrefs.getString("city", "0") != null) {
            if (!getPrefs.getString("city", "0").equals("0")) {
                String cityId = getPrefs.getString("city", "0");
                // stored as "lat,lon,city name"
                final String[] cityParts = Objects.requireNonNull(cityId).split(",");
                // This is the locale set just above, so the API returns descriptions in the stored
                // language.
                final String language = Locale.getDefault().getLanguage();
                // API level 23 and above uses https and older levels use plain http; the query
                // string is otherwise identical.
                if (Build.VERSION.SDK_INT >= 23) {
                    cityId = "https://api.openweathermap.org/data/2.5/onecall?lat=" + cityParts[0] + "&lon=" +
                            cityParts[1] + "&appid=YOUR_OPENWEATHERMAP_API_KEY&lang=" +
                            language + "&units=metric";
                } else {
                    cityId = "http://api.openweathermap.org/data/2.5/onecall?lat=" + cityParts[0] + "&lon=" +
                            cityParts[1] + "&appid=YOUR_OPENWEATHERMAP_API_KEY&lang=" +
                            language + "&units=metric";
                }
                if (isNetworkConnected(context)) {
                    StringRequest stringRequest = new StringRequest(
                            cityId,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    Log.i("response", response);
                                    try {
                                        // The reply must contain "current" with a "weather" array,
                                        // "temp" and "humidity"; any missing key throws
                                        // JSONException and shows the server error toast.
                                        JSONObject jsonObject = new JSONObject(response).getJSONObject("current");
                                        JSONArray weatherArray = jsonObject.getJSONArray("weather");
                                        final JSONObject weatherObject = weatherArray.getJSONObject(0);
                                        if (jsonObject.has("dt")) {
                                            // A fresh view is built here with the click intent set
                                            // again, because updateAppWidget replaces the whole
                                            // widget view rather than merging with the earlier
                                            // one.
                                            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.yesoot__weather_widget);
                                            remoteViews.setOnClickPendingIntent(R.id.Widget_LayoutRefreshButton, PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd/EEEE HH:mm", Locale.getDefault());
                                            // "dt" is read as seconds since the epoch with
                                            // non-digits stripped, then scaled to milliseconds:
                                            // "1700000000" becomes 1,700,000,000,000 ms.
                                            Date dateTime = new Date(Long.parseLong(jsonObject.getString("dt").replaceAll("[^0-9]", "")) * 1000L);
                                            // Splitting the formatted text on "/" gives year,
                                            // month, day and a fourth part holding the weekday and
                                            // "HH:mm", which is appended after the Persian date.
                                            String[] date = sdf.format(dateTime).split("/");
                                            persianDate.setGregorian(Integer.parseInt(date[0]), Integer.parseInt(date[1]), Integer.parseInt(date[2]));
                                            if (language.equals("fa")) {
                                                remoteViews.setTextViewText(R.id.Widget_layoutDate, MessageFormat.format("{0} {1}", persianDate.format(), date[3]));
                                            } else {
                                                remoteViews.setTextViewText(R.id.Widget_layoutDate, sdf.format(dateTime));
                                            }
                                            remoteViews.setTextViewText(R.id.Widget_layoutWeather, weatherObject.getString("description"));
                                            remoteViews.setTextViewText(R.id.Widget_layoutCityName, cityParts[2]);
                                            remoteViews.setTextViewText(R.id.Widget_layoutTemp, jsonObject.getString("temp"));
                                            remoteViews.setTextViewText(R.id.Widget_layoutHumid, jsonObject.getString("humidity"));
                                            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                                        }
                                    } catch (JSONException e) {
                                        Toast.makeText(context, context.getResources().getString(R.string.server_error), Toast.LENGTH_LONG).show();
                                        e.printStackTrace();
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Toast.makeText(context, context.getResources().getString(R.string.server_error), Toast.LENGTH_LONG).show();
                        }
                    });

                    // A new request queue is created for each request.
                    Volley.newRequestQueue(context).add(stringRequest);
                } else {
                    // With no active network the widget is not fetched, but the view with the
                    // refresh click is still pushed below.
                    Toast.makeText(context, context.getResources().getString(R.string.retry_message), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.retry_message), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.retry_message), Toast.LENGTH_LONG).show();
        }
        // Pushed before any response arrives, so the refresh tap works even when the fetch fails
        // or is skipped.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * The custom action refreshes every widget first; super then handles the standard broadcasts,
     * including the refresh button's ACTION_APPWIDGET_UPDATE, which ends in onUpdate.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (widgetButtonAction.equals(intent.getAction())) {
            refreshWidgets(context);
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // One RemoteViews is shared by every id in the loop; each response writes its fields into
        // it and pushes it for its own id.
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.yesoot__weather_widget);
        final SharedPreferences getPrefs = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        try {
            Locale locale = new Locale(Objects.requireNonNull(getPrefs.getString("language", "fa")));
            Locale.setDefault(locale);
            Resources resources = context.getResources();
            Configuration config = resources.getConfiguration();
            config.locale = locale;
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        } catch (Exception ignored) {
        }
        String cityId;
        // For each id, a request is sent here and updateWidget sends another, so a widget can be
        // updated by two responses per update.
        for (final int appWidgetId : appWidgetIds) {
            if (getPrefs.getString("city", "0") != null) {
                if (!getPrefs.getString("city", "0").equals("0")) {
                    cityId = getPrefs.getString("city", "0");
                    // stored as "lat,lon,city name"
                    final String[] cityParts = Objects.requireNonNull(cityId).split(",");
                    final String language = Locale.getDefault().getLanguage();
                    if (Build.VERSION.SDK_INT >= 23) {
                        cityId = "https://api.openweathermap.org/data/2.5/onecall?lat=" + cityParts[0] + "&lon=" +
                                cityParts[1] + "&appid=YOUR_OPENWEATHERMAP_API_KEY&lang=" +
                                language + "&units=metric";
                    } else {
                        cityId = "http://api.openweathermap.org/data/2.5/onecall?lat=" + cityParts[0] + "&lon=" +
                                cityParts[1] + "&appid=YOUR_OPENWEATHERMAP_API_KEY&lang=" +
                                language + "&units=metric";
                    }
                    if (isNetworkConnected(context)) {
                        StringRequest stringRequest = new StringRequest(
                                cityId,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        Log.i("response", response);
                                        try {
                                            JSONObject jsonObject = new JSONObject(response).getJSONObject("current");
                                            JSONArray weatherArray = jsonObject.getJSONArray("weather");
                                            final JSONObject weatherObject = weatherArray.getJSONObject(0);
                                            if (jsonObject.has("dt")) {
                                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd/EEEE HH:mm", Locale.getDefault());
                                                Date dateTime = new Date(Long.parseLong(jsonObject.getString("dt").replaceAll("[^0-9]", "")) * 1000L);
                                                String[] date = sdf.format(dateTime).split("/");
                                                persianDate.setGregorian(Integer.parseInt(date[0]), Integer.parseInt(date[1]), Integer.parseInt(date[2]));
                                                if (language.equals("fa")) {
                                                    remoteViews.setTextViewText(R.id.Widget_layoutDate, MessageFormat.format("{0} {1}", persianDate.format(), date[3]));
                                                } else {
                                                    remoteViews.setTextViewText(R.id.Widget_layoutDate, sdf.format(dateTime));
                                                }
                                                remoteViews.setTextViewText(R.id.Widget_layoutWeather, weatherObject.getString("description"));
                                                remoteViews.setTextViewText(R.id.Widget_layoutCityName, cityParts[2]);
                                                remoteViews.setTextViewText(R.id.Widget_layoutTemp, jsonObject.getString("temp"));
                                                remoteViews.setTextViewText(R.id.Widget_layoutHumid, jsonObject.getString("humidity"));
                                                // The refresh intent carries the appWidgetIds array
                                                // passed to onUpdate, so a tap updates that same set
                                                // of ids.
                                                remoteViews.setOnClickPendingIntent(R.id.Widget_LayoutRefreshButton, PendingIntent.getBroadcast(context, appWidgetId,
                                                        new Intent(context, Yesoot_Weather_widget.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                                                                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds), PendingIntent.FLAG_UPDATE_CURRENT));
                                                appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                                            }
                                        } catch (JSONException e) {
                                            Toast.makeText(context, context.getResources().getString(R.string.server_error), Toast.LENGTH_LONG).show();
                                            e.printStackTrace();
                                        }
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Toast.makeText(context, context.getResources().getString(R.string.server_error), Toast.LENGTH_LONG).show();
                            }
                        });

                        Volley.newRequestQueue(context).add(stringRequest);
                    } else {
                        Toast.makeText(context, context.getResources().getString(R.string.retry_message), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.retry_message), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.retry_message), Toast.LENGTH_LONG).show();
            }
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Nothing is done when the first instance is added or the last is removed.
     */
    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }
}
