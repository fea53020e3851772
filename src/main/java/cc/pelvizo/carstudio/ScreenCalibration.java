/*
 * Checks a decoded screen-calibration payload against one strict schema and rebuilds it as fresh
 * JSON. validate walks the payload top down, using map, list and exact to demand the exact key set
 * at every level, and number to range-check each value. Any failure throws the single IOException
 * from invalid, so callers cannot tell which field was wrong. The output holds only the known
 * keys, with numbers converted to doubles.
 */
package cc.pelvizo.carstudio;

import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class ScreenCalibration {
    private ScreenCalibration() {
    }

    static JSONObject validate(Map<String, Object> payload) throws Exception {
        exact(payload, "schemaVersion", "capturedAt", "window", "strokes");
        Object versionValue = payload.get("schemaVersion");
        // Only Integer or Long count; a Double 1.0 or a string yields -1 and is rejected.
        long version = versionValue instanceof Integer || versionValue instanceof Long ?
                ((Number) versionValue).longValue() : -1L;
        if (version != 1L) {
            throw invalid();
        }

        Object capturedValue = payload.get("capturedAt");
        if (!(capturedValue instanceof String)) {
            throw invalid();
        }
        String capturedAt = (String) capturedValue;
        // Shape check only: UTC with a trailing Z and up to nine fraction digits; it cannot catch
        // impossible field values.
        if (!capturedAt.matches(
                "[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}(?:\\.[0-9]{1,9})?Z"
        )) {
            throw invalid();
        }
        SimpleDateFormat parser = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss",
                Locale.ROOT
        );
        // Non-lenient parsing rejects values the regex lets through, such as month 13 or hour 25,
        // instead of rolling them over.
        parser.setLenient(false);
        parser.setTimeZone(TimeZone.getTimeZone("UTC"));
        ParsePosition position = new ParsePosition(0);
        // Only the first 19 characters are parsed, and the index check makes sure all of them were
        // consumed.
        if (parser.parse(capturedAt.substring(0, 19), position) == null || position.getIndex() != 19) {
            throw invalid();
        }

        Map<?, ?> window = map(payload.get("window"));
        exact(
                window,
                "logicalWidth",
                "logicalHeight",
                "devicePixelRatio",
                "viewPadding",
                "viewInsets"
        );
        JSONObject normalizedWindow = new JSONObject()
                .put("logicalWidth", number(window.get("logicalWidth"), 64, 32768))
                .put("logicalHeight", number(window.get("logicalHeight"), 64, 32768))
                .put("devicePixelRatio", number(window.get("devicePixelRatio"), 0.25, 16))
                .put("viewPadding", insets(window.get("viewPadding")))
                .put("viewInsets", insets(window.get("viewInsets")));

        List<?> strokes = list(payload.get("strokes"));
        if (strokes.isEmpty() || strokes.size() > 64) {
            throw invalid();
        }
        int totalPoints = 0;
        JSONArray normalizedStrokes = new JSONArray();
        for (Object strokeValue : strokes) {
            Map<?, ?> stroke = map(strokeValue);
            exact(stroke, "mode", "points");
            Object mode = stroke.get("mode");
            if (!"edge".equals(mode) && !"touch".equals(mode)) {
                throw invalid();
            }
            List<?> points = list(stroke.get("points"));
            // Caps the sum of points at 2048 without risking overflow: with 2000 so far, a
            // 48-point stroke passes (2000 > 2000 is false) and a 49-point one fails (2000 >
            // 1999).
            if (points.isEmpty() || totalPoints > 2048 - points.size()) {
                throw invalid();
            }
            totalPoints += points.size();
            JSONArray normalizedPoints = new JSONArray();
            for (Object value : points) {
                Map<?, ?> point = map(value);
                exact(point, "x", "y");
                // Each coordinate must lie in 0 to 1 inclusive; integer 0 and 1 are accepted as
                // Numbers.
                normalizedPoints.put(new JSONObject()
                        .put("x", number(point.get("x"), 0, 1))
                        .put("y", number(point.get("y"), 0, 1)));
            }
            normalizedStrokes.put(new JSONObject()
                    .put("mode", mode)
                    .put("points", normalizedPoints));
        }

        // schemaVersion is written as 1 whichever integer type it arrived as.
        return new JSONObject()
                .put("schemaVersion", 1)
                .put("capturedAt", capturedAt)
                .put("window", normalizedWindow)
                .put("strokes", normalizedStrokes);
    }

    private static JSONObject insets(Object value) throws Exception {
        Map<?, ?> edge = map(value);
        exact(edge, "left", "top", "right", "bottom");
        return new JSONObject()
                .put("left", number(edge.get("left"), 0, 32768))
                .put("top", number(edge.get("top"), 0, 32768))
                .put("right", number(edge.get("right"), 0, 32768))
                .put("bottom", number(edge.get("bottom"), 0, 32768));
    }

    /**
     * Accepts any Number subtype, converts it to double and checks both bounds inclusively; NaN is
     * rejected explicitly because every comparison with NaN is false and would pass the range
     * test.
     */
    private static double number(Object value, double min, double max) throws IOException {
        if (!(value instanceof Number)) {
            throw invalid();
        }
        double number = ((Number) value).doubleValue();
        if (Double.isNaN(number) || Double.isInfinite(number) || number < min || number > max) {
            throw invalid();
        }
        return number;
    }

    /**
     * A null value fails instanceof and is rejected.
     */
    private static Map<?, ?> map(Object value) throws IOException {
        if (!(value instanceof Map)) {
            throw invalid();
        }
        return (Map<?, ?>) value;
    }

    private static List<?> list(Object value) throws IOException {
        if (!(value instanceof List)) {
            throw invalid();
        }
        return (List<?>) value;
    }

    private static void exact(Map<?, ?> map, String... keys) throws IOException {
        // Size and key-set equality together forbid both missing and extra keys; a null map is
        // rejected.
        if (map == null || map.size() != keys.length || !map.keySet().equals(new HashSet<>(Arrays.asList(keys)))) {
            throw invalid();
        }
    }

    private static IOException invalid() {
        return new IOException("屏幕校准数据无效，请重新绘制后提交");
    }
}
