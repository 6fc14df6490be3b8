/*
 * Checks, one test per job, that the module's resources as Robolectric loads them give each job
 * what it needs: the app's label, description and icon, the GTFS schedule settings and data files,
 * the real-time alert settings with a worked time parse, and the RSS and Twitter news settings.
 * Every test reads through the same Resources taken from the Robolectric application, so each
 * value is resolved from R's ids at run time. The rows helper splits a raw resource into
 * comma-separated lines and is shared with ModuleRulesTest, which checks the rules that hold
 * across these values.
 */
package org.brilevio.android.ca_saskatoon_transit_bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** One test a job of JOBS.md, each reading R's ids from the module as Robolectric loads it. */
@RunWith(RobolectricTestRunner.class)
public class ModuleJobsTest {

    /**
     * Each authority checked below is this package name plus a suffix such as .gtfs,
     * .gtfs.realtime, .rss or .twitter.
     */
    static final String PACKAGE = "org.brilevio.android.ca_saskatoon_transit_bus";
    /**
     * Six uppercase hex digits and nothing else, since matches() needs the whole string: "ff0000"
     * and "#FF0000" both fail. ModuleRulesTest reuses it for the color arrays.
     */
    static final Pattern COLOR = Pattern.compile("[0-9A-F]{6}");

    /**
     * Set when JUnit creates the instance for each test, from the application Robolectric sets up
     * for that test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final Resources res = app.getResources();

    @Test
    public void j1_theHostShowsTheModulesLabelDescriptionAndIcon() {
        PackageManager pm = app.getPackageManager();
        ApplicationInfo info = app.getApplicationInfo();
        // The label is checked against a literal while the description is only checked against its
        // own resource, so only the label's wording is fixed here; both go through the
        // PackageManager.
        assertEquals("Saskatoon Transit Bus", info.loadLabel(pm).toString());
        assertEquals(res.getString(R.string.app_desc), info.loadDescription(pm).toString());
        // The manifest must point at this exact mipmap id, and loadIcon must then be able to turn
        // it into a drawable.
        assertEquals(R.mipmap.module_app_icon, info.icon);
        assertNotNull(info.loadIcon(pm));
    }

    @Test
    public void j2_gtfsScheduleSettings() {
        assertEquals(PACKAGE + ".gtfs", res.getString(R.string.gtfs_rts_authority));
        assertEquals("Saskatoon Transit", res.getString(R.string.gtfs_rts_label));
        assertFalse(res.getString(R.string.gtfs_rts_short_name).isEmpty());
        assertTrue(COLOR.matcher(res.getString(R.string.gtfs_rts_color)).matches());
        // getTimeZone falls back to GMT for an unknown ID, so comparing getID catches a misspelled
        // zone instead of passing on any string.
        assertEquals("America/Regina", TimeZone.getTimeZone(res.getString(R.string.gtfs_rts_timezone)).getID());
        assertTrue(res.getString(R.string.gtfs_rts_contact_us).startsWith("https://"));
        // The four bounds are stored as strings; a non-numeric value fails here with
        // NumberFormatException.
        double minLat = Double.parseDouble(res.getString(R.string.current_gtfs_rts_area_min_lat));
        double maxLat = Double.parseDouble(res.getString(R.string.current_gtfs_rts_area_max_lat));
        double minLng = Double.parseDouble(res.getString(R.string.current_gtfs_rts_area_min_lng));
        double maxLng = Double.parseDouble(res.getString(R.string.current_gtfs_rts_area_max_lng));
        // Saskatoon lies around 52.13 N, 106.67 W
        assertTrue(52.0 < minLat && minLat < maxLat && maxLat < 52.3);
        assertTrue(-106.9 < minLng && minLng < maxLng && maxLng < -106.4);
        assertEquals(3, res.getInteger(R.integer.gtfs_rts_agency_type));
        assertTrue(res.getInteger(R.integer.gtfs_rts_db_version) > 0);
        // Strictly earlier, so a timetable whose first and last departures are the same second
        // fails.
        assertTrue(res.getInteger(R.integer.current_gtfs_rts_first_departure_in_sec)
                < res.getInteger(R.integer.current_gtfs_rts_last_departure_in_sec));
        // This module must offer a fixed schedule and no frequency-based service.
        assertTrue(res.getBoolean(R.bool.current_gtfs_rts_schedule_available));
        assertFalse(res.getBoolean(R.bool.current_gtfs_rts_frequency_available));
    }

    @Test
    public void j3_gtfsScheduleDataIsReadable() throws IOException {
        // Each get(0) needs the raw file to have at least one line, or it throws
        // IndexOutOfBoundsException; only the routes' first row is compared field by field, the
        // others by column count or first field.
        assertEquals(Arrays.asList("1", "1", "Route 1"), Arrays.asList(rows(res, R.raw.current_gtfs_rts_routes).get(0)));
        assertEquals(3, rows(res, R.raw.current_gtfs_rts_trips).get(0).length);
        assertEquals("3001", rows(res, R.raw.current_gtfs_rts_stops).get(0)[0]);
        assertEquals(3, rows(res, R.raw.current_gtfs_rts_trip_stops).get(0).length);
        assertEquals(2, rows(res, R.raw.current_gtfs_schedule_service_dates).get(0).length);
        String[] departure = rows(res, R.raw.current_gtfs_schedule_stop_5957).get(0);
        assertEquals(3, departure.length);
        // The third column is a departure time in seconds and must parse as a positive integer.
        assertTrue(Integer.parseInt(departure[2]) > 0);
    }

    @Test
    public void j4_realTimeAlertsReadATimeInAnAlertsText() throws Exception {
        // Only the real-time provider has its own authority; the two for-POI authorities must
        // point back at the schedule provider.
        assertEquals(PACKAGE + ".gtfs.realtime", res.getString(R.string.gtfs_real_time_authority));
        String gtfs = res.getString(R.string.gtfs_rts_authority);
        assertEquals(gtfs, res.getString(R.string.gtfs_real_time_for_poi_authority));
        assertEquals(gtfs, res.getString(R.string.gtfs_status_for_poi_authority));
        assertFalse(res.getString(R.string.gtfs_real_time_agency_id).isEmpty());
        assertTrue(res.getString(R.string.gtfs_real_time_agency_service_alerts_url).startsWith("https://"));
        assertFalse(res.getString(R.string.gtfs_real_time_agency_bold_words).isEmpty());
        assertTrue(res.getStringArray(R.array.gtfs_real_time_agency_extra_bold_words).length > 0);
        // Extra languages are those beyond English, so "en" must not appear among them.
        assertFalse(Arrays.asList(res.getStringArray(R.array.gtfs_real_time_agency_extra_languages)).contains("en"));
        assertTrue(res.getInteger(R.integer.gtfs_real_time_db_version) > 0);
        assertFalse(res.getBoolean(R.bool.gtfs_real_time_stop_id_is_stop_code));

        // find() takes the first match anywhere in the text, so the regex must pick out the time
        // and leave out the surrounding words.
        Matcher time = Pattern.compile(res.getString(R.string.gtfs_real_time_agency_time_regex))
                .matcher("Detour on 8th Street until 10:30 pm tonight.");
        assertTrue(time.find());
        assertEquals("10:30 pm", time.group());
        // The three parts join as hour, colon, minute, space, am/pm, the same shape as the matched
        // "10:30 pm"; Locale.ENGLISH keeps the am/pm markers English whatever the JVM's default
        // locale.
        SimpleDateFormat format = new SimpleDateFormat(res.getString(R.string.gtfs_real_time_agency_time_hour_format)
                + ":" + res.getString(R.string.gtfs_real_time_agency_time_minute_format)
                + " " + res.getString(R.string.gtfs_real_time_agency_time_ampm_format), Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone(res.getString(R.string.gtfs_real_time_agency_time_zone)));
        // The calendar takes the formatter's zone so its fields read back the wall-clock time that
        // was parsed; in another zone the hour would come out shifted by the offset between the
        // two.
        Calendar parsed = Calendar.getInstance(format.getTimeZone());
        parsed.setTime(format.parse(time.group()));
        // "10:30 pm" parses to HOUR_OF_DAY 22 and MINUTE 30.
        assertEquals(22, parsed.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, parsed.get(Calendar.MINUTE));
    }

    @Test
    public void j5_rssNewsSettings() {
        assertEquals(PACKAGE + ".rss", res.getString(R.string.rss_authority));
        assertTrue(COLOR.matcher(res.getString(R.string.rss_color)).matches());
        // isSupported returns false for an unknown charset but throws IllegalCharsetNameException
        // for a name that is not even legal.
        assertTrue(Charset.isSupported(res.getString(R.string.rss_encoding)));
        String gtfs = res.getString(R.string.gtfs_rts_authority);
        assertEquals(gtfs, res.getString(R.string.rss_target_for_poi_authority));
        assertTrue(res.getInteger(R.integer.rss_db_version) > 0);
        assertFalse(res.getBoolean(R.bool.rss_copy_to_file_instead_of_streaming));
        // Only index 0 of each feed array is checked here; ModuleRulesTest checks that the arrays
        // all have the same length.
        assertTrue(res.getStringArray(R.array.rss_feeds)[0].startsWith("https://"));
        assertEquals("Saskatoon Transit", res.getStringArray(R.array.rss_feeds_label)[0]);
        assertEquals("en", res.getStringArray(R.array.rss_feeds_lang)[0]);
        assertEquals(gtfs, res.getStringArray(R.array.rss_feeds_target)[0]);
    }

    @Test
    public void j6_twitterNewsSettings() {
        assertEquals(PACKAGE + ".twitter", res.getString(R.string.twitter_authority));
        assertTrue(COLOR.matcher(res.getString(R.string.twitter_color)).matches());
        assertEquals("", res.getString(R.string.twitter_consumer_key));
        assertEquals("", res.getString(R.string.twitter_consumer_secret));
        String gtfs = res.getString(R.string.gtfs_rts_authority);
        assertEquals(gtfs, res.getString(R.string.twitter_target_for_poi_authority));
        assertTrue(res.getInteger(R.integer.twitter_db_version) > 0);
        // As with RSS, only the first screen name and its target are checked.
        assertFalse(res.getStringArray(R.array.twitter_screen_names)[0].isEmpty());
        assertEquals(gtfs, res.getStringArray(R.array.twitter_screen_names_target)[0]);
    }

    /** The comma-separated lines of a raw file. */
    static List<String[]> rows(Resources res, int rawId) throws IOException {
        List<String[]> rows = new ArrayList<>();
        // The stream is read as UTF-8 and closed by try-with-resources, also when a read fails.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(res.openRawResource(rawId), StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                // A limit of -1 keeps trailing empty fields, so "a,b," gives three fields rather
                // than two and column counts stay fixed; there is no quoting, so a comma inside a
                // field splits it.
                rows.add(line.split(",", -1));
            }
        }
        // An empty file gives an empty list rather than an error.
        return rows;
    }
}
