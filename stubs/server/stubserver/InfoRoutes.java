// Part of the replacement server (see StubServer): weather forecasts and the release note.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;

import stubserver.StubServer.Reply;

final class InfoRoutes {

    /** Skies by cloud cover: below this percentage, the icon and the description (en, fa). */
    private static final Object[][] SKIES = {
            {11, "01d", "clear sky", "آسمان صاف"},
            {25, "02d", "few clouds", "کمی ابری"},
            {51, "03d", "scattered clouds", "ابرهای پراکنده"},
            {85, "04d", "broken clouds", "ابرهای شکسته"},
            {101, "04d", "overcast clouds", "ابری"},
    };

    private InfoRoutes() {
    }

    static void register(StubServer server) {
        Store store = server.store;

        // One Call 2.5 in metric units, computed from lat, lon and today's date: eight days from
        // today at the place (its zone is taken as lon / 15 hours) and the current weather.
        server.route("/data/2.5/onecall", r -> {
            // Only lat, lon and lang are read: unlike the OpenWeatherMap One Call API, this route
            // ignores appid, units and exclude. So no key is checked, temperatures are always
            // Celsius, and the reply has no timezone name and no hourly, minutely or alerts
            // arrays. A lang other than fa gets English rather than a translation. Weather items
            // carry no id or main and always a day icon. A missing or unparsable lat or lon throws
            // here, which serve turns into status 500 "ERROR" instead of the service's JSON error.
            double lat = Double.parseDouble(r.query.get("lat"));
            double lon = Double.parseDouble(r.query.get("lon"));
            boolean fa = "fa".equals(r.query.get("lang"));
            long now = System.currentTimeMillis() / 1000;
            long offset = Math.round(lon / 15) * 3600;
            long today = Math.floorDiv(now + offset, 86400);
            JSONArray daily = new JSONArray();
            for (int i = 0; i < 8; i++) {
                daily.put(day(lat, lon, today + i, offset, fa));
            }
            JSONObject first = daily.getJSONObject(0);
            double hour = Math.floorMod(now + offset, 86400) / 3600.0;
            JSONObject current = new JSONObject()
                    .put("dt", now)
                    .put("sunrise", first.get("sunrise"))
                    .put("sunset", first.get("sunset"))
                    .put("temp", round(mean(lat, today) + 6 * Math.cos(2 * Math.PI * (hour - 15) / 24)))
                    .put("pressure", first.get("pressure"))
                    .put("humidity", first.get("humidity"))
                    .put("clouds", first.get("clouds"))
                    .put("weather", first.get("weather"));
            return Reply.json(new JSONObject().put("lat", lat).put("lon", lon)
                    .put("timezone_offset", offset).put("current", current).put("daily", daily));
        });

        // The newest release of the posted package among its releases in the store (seeded from
        // stubs/data/releases.json); a package without releases gets status 404.
        server.route("/1soot/app/latest_release_note.php", r -> {
            JSONArray releases = store.releases.optJSONArray(r.json().optString("package"));
            JSONObject latest = null;
            for (int i = 0; releases != null && i < releases.length(); i++) {
                JSONObject release = releases.getJSONObject(i);
                if (latest == null || release.getInt("version_code") > latest.getInt("version_code")) {
                    latest = release;
                }
            }
            return Reply.json(latest == null ? new JSONObject().put("status", "404")
                    : new JSONObject().put("status", "200").put("response", latest));
        });
    }

    /**
     * The day's mean temperature: colder away from the equator, warmest around day 200 of the
     * year in the north (day 17 in the south), 13 degrees above or below the yearly mean.
     */
    private static double mean(double lat, long epochDay) {
        int dayOfYear = LocalDate.ofEpochDay(epochDay).getDayOfYear();
        return 35 - Math.abs(lat) / 2 + Math.signum(lat) * 13 * Math.cos(2 * Math.PI * (dayOfYear - 200) / 365);
    }

    /** One daily item; its dt is the local noon, sunrise and sunset follow the sun's declination. */
    private static JSONObject day(double lat, double lon, long epochDay, long offset, boolean fa) throws Exception {
        int dayOfYear = LocalDate.ofEpochDay(epochDay).getDayOfYear();
        long noon = epochDay * 86400 + 43200 - offset;
        double declination = Math.toRadians(23.44) * Math.sin(2 * Math.PI * (284 + dayOfYear) / 365);
        double cosHour = -Math.tan(Math.toRadians(lat)) * Math.tan(declination);
        long halfDay = Math.round(Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosHour)))) / 15 * 3600);
        double mean = mean(lat, epochDay);
        int clouds = (int) Math.round(50 + 50 * Math.sin(epochDay * 0.9 + lat + lon));
        int humidity = (int) Math.max(10, Math.min(100, Math.round(95 - 1.5 * mean + clouds / 5.0)));
        Object[] sky = SKIES[0];
        for (int i = SKIES.length - 1; i >= 0; i--) {
            if (clouds < (int) SKIES[i][0]) {
                sky = SKIES[i];
            }
        }
        double zenith = Math.abs(Math.toRadians(lat) - declination);
        return new JSONObject()
                .put("dt", noon)
                .put("sunrise", noon - halfDay)
                .put("sunset", noon + halfDay)
                .put("temp", new JSONObject()
                        .put("day", round(mean + 4)).put("min", round(mean - 6)).put("max", round(mean + 6))
                        .put("night", round(mean - 4)).put("eve", round(mean + 2)).put("morn", round(mean - 3)))
                .put("pressure", Math.round(1013 - (mean - 20) / 2))
                .put("humidity", humidity)
                .put("dew_point", round(mean + 4 - (100 - humidity) / 5.0))
                .put("wind_speed", round(2 + 3 * Math.abs(Math.cos(epochDay * 1.3 + lon))))
                .put("wind_deg", Math.floorMod(epochDay * 47 + Math.round(lon), 360))
                .put("weather", new JSONArray().put(new JSONObject()
                        .put("description", sky[fa ? 3 : 2]).put("icon", sky[1])))
                .put("clouds", clouds)
                .put("uvi", round(Math.max(0, 12 * Math.cos(zenith) * Math.cos(zenith))));
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }
}
