/*
 * Checks the rules the per-job tests rest on: every id in R maps back to a resource of the same
 * type and name and can be read as that type, each news source's side arrays match its head array
 * in length and hold valid colors, and the GTFS timetable files refer to one another consistently.
 * The timetable test reads the raw files through ModuleJobsTest.rows in a fixed order, gathering
 * route, service, trip and stop ids so that each later file is checked against the ids collected
 * from the earlier ones.
 */
package org.brilevio.android.ca_saskatoon_transit_bus;

import static org.brilevio.android.ca_saskatoon_transit_bus.ModuleJobsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.content.res.TypedArray;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the jobs rest on: R's ids, the parallel arrays and the timetable. */
@RunWith(RobolectricTestRunner.class)
public class ModuleRulesTest {

    /**
     * Prefix of the raw resources holding one stop's departures; the rest of the name is the stop
     * id, e.g. current_gtfs_schedule_stop_5957 gives "5957".
     */
    private static final String STOP_SCHEDULE = "current_gtfs_schedule_stop_";

    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    @Test
    public void everyIdOfRResolvesToAResourceOfItsType() throws Exception {
        int count = 0;
        // R's nested classes are its resource types and their fields are static, so getInt(null)
        // reads each id.
        for (Class<?> type : R.class.getClasses()) {
            for (Field field : type.getFields()) {
                int id = field.getInt(null);
                String name = type.getSimpleName() + "/" + field.getName();
                // The id must map back to the same type and entry name, so an id in R that points
                // at another resource fails.
                assertEquals(name, res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id));
                switch (type.getSimpleName()) {
                    // Each case reads the resource as its own type, so a value of the wrong kind
                    // throws; arrays are obtained and recycled only to show they load.
                    case "string" -> assertNotNull(name, res.getString(id));
                    case "bool" -> res.getBoolean(id);
                    case "integer" -> res.getInteger(id);
                    case "array" -> res.obtainTypedArray(id).recycle();
                    case "mipmap" -> assertNotNull(name, res.getDrawable(id, null));
                    case "raw" -> {
                        try (InputStream in = res.openRawResource(id)) {
                            // read() returns -1 at end of stream, so an empty raw file fails.
                            assertTrue(name, in.read() >= 0);
                        }
                    }
                    // Any resource type without a case fails, so a new type in R needs a case
                    // added here.
                    default -> throw new AssertionError("resource type not in JOBS.md: " + name);
                }
                count++;
            }
        }
        // Total resources over all types; adding or removing any resource changes the count and
        // this number must follow.
        assertEquals(1436, count);
    }

    @Test
    public void eachSourcesArraysRunParallel() throws Exception {
        for (Field field : R.array.class.getFields()) {
            String name = field.getName();
            // Arrays named rss_feeds_… run beside rss_feeds and twitter_screen_names_… beside
            // twitter_screen_names; the trailing underscore keeps the head arrays themselves out,
            // and 0 marks an array in neither group, which is skipped.
            int head = name.startsWith("rss_feeds_") ? R.array.rss_feeds
                    : name.startsWith("twitter_screen_names_") ? R.array.twitter_screen_names : 0;
            if (head != 0) {
                TypedArray items = res.obtainTypedArray(field.getInt(null));
                // Example: if rss_feeds holds 2 URLs, then rss_feeds_label, rss_feeds_lang and
                // every other rss_feeds_ array must hold 2 items too.
                assertEquals(name, res.getStringArray(head).length, items.length());
                items.recycle();
            }
        }
        // Every color of both sources, not just the first, must match the six-hex-digit pattern.
        for (int colors : new int[] {R.array.rss_feeds_colors, R.array.twitter_screen_names_colors}) {
            for (String color : res.getStringArray(colors)) {
                assertTrue(color, ModuleJobsTest.COLOR.matcher(color).matches());
            }
        }
    }

    @Test
    public void theTimetableHoldsTogether() throws Exception {
        Set<String> routes = column(rows(res, R.raw.current_gtfs_rts_routes), 0);
        Set<String> services = column(rows(res, R.raw.current_gtfs_schedule_service_dates), 0);
        Set<String> trips = new HashSet<>();
        // A trip row is trip id then route id; each route id must appear in the routes file.
        for (String[] trip : rows(res, R.raw.current_gtfs_rts_trips)) {
            assertTrue(trip[1], routes.contains(trip[1]));
            trips.add(trip[0]);
        }
        double minLat = Double.parseDouble(res.getString(R.string.current_gtfs_rts_area_min_lat));
        double maxLat = Double.parseDouble(res.getString(R.string.current_gtfs_rts_area_max_lat));
        double minLng = Double.parseDouble(res.getString(R.string.current_gtfs_rts_area_min_lng));
        double maxLng = Double.parseDouble(res.getString(R.string.current_gtfs_rts_area_max_lng));
        Set<String> stops = new HashSet<>();
        for (String[] stop : rows(res, R.raw.current_gtfs_rts_stops)) {
            double lat = Double.parseDouble(stop[2]);
            double lng = Double.parseDouble(stop[3]);
            // Bounds here are inclusive, so a stop lying exactly on the area's edge passes.
            assertTrue(stop[0], minLat <= lat && lat <= maxLat && minLng <= lng && lng <= maxLng);
            // Set.add returns false on a repeat, so a stop id listed twice fails.
            assertTrue("stop listed twice: " + stop[0], stops.add(stop[0]));
        }
        Map<String, Set<String>> tripsOfStop = new HashMap<>();
        for (String[] tripStop : rows(res, R.raw.current_gtfs_rts_trip_stops)) {
            assertTrue(tripStop[0], trips.contains(tripStop[0]));
            assertTrue(tripStop[1], stops.contains(tripStop[1]));
            // Maps each stop to the trips that call at it, so each departure's trip can be checked
            // against its stop below.
            tripsOfStop.computeIfAbsent(tripStop[1], stop -> new HashSet<>()).add(tripStop[0]);
        }
        Set<String> scheduledStops = new HashSet<>();
        int first = Integer.MAX_VALUE;
        int last = Integer.MIN_VALUE;
        // Stop files are found through R.raw's field names rather than a list, so a new stop file
        // is picked up without changes here.
        for (Field field : R.raw.class.getFields()) {
            if (!field.getName().startsWith(STOP_SCHEDULE)) {
                continue;
            }
            String stop = field.getName().substring(STOP_SCHEDULE.length());
            scheduledStops.add(stop);
            List<String[]> departures = rows(res, field.getInt(null));
            // Each stop file must hold one or two departures.
            assertTrue(stop, departures.size() == 1 || departures.size() == 2);
            for (String[] departure : departures) {
                assertTrue(departure[0], services.contains(departure[0]));
                // getOrDefault with an empty set makes a stop that no trip serves fail with a
                // message instead of a NullPointerException.
                assertTrue(stop + " on " + departure[1], tripsOfStop.getOrDefault(stop, Set.of()).contains(departure[1]));
                int seconds = Integer.parseInt(departure[2]);
                // first and last track the earliest and latest departure over all stop files; with
                // no stop files they stay at MAX_VALUE and MIN_VALUE and fail the checks below.
                first = Math.min(first, seconds);
                last = Math.max(last, seconds);
            }
        }
        // Equal sets mean each listed stop has a schedule file and each schedule file belongs to a
        // listed stop.
        assertEquals(scheduledStops, stops);
        assertEquals(first, res.getInteger(R.integer.current_gtfs_rts_first_departure_in_sec));
        assertEquals(last, res.getInteger(R.integer.current_gtfs_rts_last_departure_in_sec));
    }

    private static Set<String> column(List<String[]> rows, int index) {
        Set<String> values = new HashSet<>();
        for (String[] row : rows) {
            // Repeated values collapse into one; a row shorter than index + 1 throws
            // ArrayIndexOutOfBoundsException.
            values.add(row[index]);
        }
        return values;
    }
}
