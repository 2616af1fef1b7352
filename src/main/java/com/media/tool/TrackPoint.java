/*
 * Represents one track position and reads whole tracks from comma-separated text. parseFile opens
 * the file and passes the stream to parse, which trims each line, skips blank and '#' lines and
 * builds points through parseLine; the first data line decides whether the input is a track at
 * all. isValid, isDistinctFrom and isContinuousWith then let a caller drop duplicate fixes and
 * split a drawn line where the time gap, a change of coordinate system or an impossible jump
 * breaks continuity. Every distance comes from the haversine formula in distanceTo.
 */
package com.media.tool;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * One position of a car's track: where and when the car was, how high, how fast and which way it
 * headed, in which coordinate system, and from which source the fix came.
 */
public class TrackPoint {

    /** WGS-84, as a GPS receiver gives it. The default of a new point. */
    public static final int COORD_TYPE_GPS = 0;
    /** GCJ-02, the Chinese survey office's offset system ("COMMON" in the map SDKs). */
    public static final int COORD_TYPE_COMMON = 1;
    /** BD-09 in degrees, Baidu's system. */
    public static final int COORD_TYPE_BD09LL = 2;

    /** Source of a position found from Wi-Fi instead of satellites (both top bits of the device's "ex" word). */
    public static final int SOURCE_WIFI = 3;

    /**
     * Two points of the same coordinate system closer than this many metres are the same place:
     * a track keeps only the first of them.
     */
    private static final double SAME_PLACE_METRES = 1.0;
    /**
     * The longest pause, in seconds, after which a point still continues the previous one. It is
     * the gap at which a drawn track starts a new segment (30 minutes).
     */
    private static final long MAX_GAP_SECONDS = 30 * 60;
    /** Faster than this (metres per second, 360 km/h) between two points is a jump, not a drive. */
    private static final double MAX_SPEED = 100.0;
    /**
     * The mean Earth radius used by distanceTo; every distance it returns scales linearly with
     * this value.
     */
    private static final double EARTH_RADIUS_METRES = 6371000.0;

    /** Seconds since 1970-01-01 UTC; 0 when unknown. */
    public long time;
    /** Degrees, north positive. */
    public double latitude;
    /** Degrees, east positive. */
    public double longitude;
    /** Metres above sea level. */
    public float altitude;
    /** Metres per second. */
    public float speed;
    /** Heading in degrees clockwise from north. */
    public float direction;
    /** One of the COORD_TYPE_ constants. */
    public int coordType = COORD_TYPE_GPS;
    /** Where the fix came from (the top two bits of the device's "ex" word); see SOURCE_WIFI. */
    public int source;
    /** Extra device data packed into the "ex" word, as the device sends it. */
    public int exHigh;
    /**
     * Like exHigh, these are stored exactly as sent; this class only copies them and prints them.
     */
    public int exMid;
    public int exLow;

    /**
     * Every field starts at 0 and coordType at COORD_TYPE_GPS, so a new point is invalid until
     * latitude or longitude is set to something other than 0.
     */
    public TrackPoint() {
    }

    /**
     * A field-by-field copy; because every field is a primitive, the copy shares nothing with
     * other.
     */
    public TrackPoint(TrackPoint other) {
        time = other.time;
        latitude = other.latitude;
        longitude = other.longitude;
        altitude = other.altitude;
        speed = other.speed;
        direction = other.direction;
        coordType = other.coordType;
        source = other.source;
        exHigh = other.exHigh;
        exMid = other.exMid;
        exLow = other.exLow;
    }

    /**
     * Whether the point names a place: both coordinates are numbers in range, and not both 0
     * (0,0 is what a device sends without a fix). The time is not checked.
     */
    public boolean isValid() {
        // This check must come first: NaN fails every comparison, so it would pass the range test
        // below.
        if (Double.isNaN(latitude) || Double.isNaN(longitude)) {
            return false;
        }
        // For example, latitude 91 or longitude -181 is rejected, and so is any infinite value.
        if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180) {
            return false;
        }
        // Only the exact pair 0,0 is rejected; a point on the equator or the prime meridian alone
        // still counts as valid.
        return !(latitude == 0 && longitude == 0);
    }

    /**
     * Whether {@code other} is a different place from this point: another coordinate system, or at
     * least 1 metre away.
     */
    public boolean isDistinctFrom(TrackPoint other) {
        // Points in different coordinate systems are never measured against each other, so a
        // change of system alone makes two points distinct.
        if (other.coordType != coordType) {
            return true;
        }
        // For example, two fixes 0.5 m apart give false. Validity is not checked here, and a NaN
        // coordinate yields a NaN distance, which also gives false.
        return distanceTo(other) >= SAME_PLACE_METRES;
    }

    /**
     * Whether {@code next} carries on the drive of this point, so that a line may join them: both
     * are valid and in the same coordinate system, {@code next} is not older and follows within 30
     * minutes, and the car would not have had to go faster than 360 km/h to get there.
     */
    public boolean isContinuousWith(TrackPoint next) {
        // Validity is tested before the times, so a 0,0 fix never joins a line even when its time
        // fits.
        if (!isValid() || !next.isValid() || next.coordType != coordType) {
            return false;
        }
        // If next has unknown time 0 while this point has a real time, the gap is large and
        // negative, and the line breaks.
        long gap = next.time - time;
        // Equal times (a gap of 0) are accepted. A gap of exactly 1800 seconds still continues the
        // line; 1801 seconds does not.
        if (gap < 0 || gap > MAX_GAP_SECONDS) {
            return false;
        }
        // The allowance is 100 m per second of gap, with a floor of one second so that a zero gap
        // still allows 100 m. For example, 60 s apart allows up to 6000 m, and 6001 m counts as a
        // jump.
        return distanceTo(next) <= MAX_SPEED * Math.max(gap, 1);
    }

    /** Great-circle distance in metres (haversine). */
    private double distanceTo(TrackPoint other) {
        // Both latitudes are converted separately because their cosines are needed as well as
        // their difference.
        double lat1 = Math.toRadians(latitude);
        double lat2 = Math.toRadians(other.latitude);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(other.longitude - longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // Rounding can push sqrt(a) slightly above 1, and the min clamp stops asin from returning
        // NaN in that case.
        return 2 * EARTH_RADIUS_METRES * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }

    /**
     * Reads a GPS track file.
     *
     * The file is text (UTF-8 or ASCII), one point per line, fields separated by commas, spaces
     * around a field ignored:
     * <pre>
     * time,latitude,longitude,altitude,speed,direction,coordType
     * 1500000000,22.543210,113.943210,35.5,12.5,90,0
     * </pre>
     * time is in whole seconds since 1970-01-01 UTC, latitude and longitude in decimal degrees,
     * altitude in metres, speed in metres per second, direction in degrees clockwise from north,
     * and coordType one of COORD_TYPE_GPS (0), COORD_TYPE_COMMON (1) or COORD_TYPE_BD09LL (2).
     * The first three fields are required; missing later fields read as 0. Empty lines and lines
     * starting with '#' are skipped, and so is any later line that does not parse; but a file
     * whose first such line does not parse is not a track file (a video, say).
     *
     * @return the points in file order, or null when the file cannot be read, is not a track
     * file or holds no point
     */
    public static List<TrackPoint> parseFile(String path) {
        // A null path returns null, the same as an unreadable file, instead of letting
        // FileInputStream throw.
        if (path == null) {
            return null;
        }
        // try-with-resources closes the file even when parse returns early, because parse itself
        // never closes the stream.
        try (InputStream in = new FileInputStream(path)) {
            return parse(in);
        } catch (IOException e) {
            // Here only failures to open or close the file arrive, such as a missing file; read
            // errors are already handled inside parse.
            return null;
        }
    }

    /**
     * Reads track data in the parseFile format from a stream (the bytes of such a file), which is
     * left open.
     *
     * @return the points in order, or null when the data is not track data, holds no point or
     * cannot be read
     */
    public static List<TrackPoint> parse(InputStream in) {
        List<TrackPoint> points = new ArrayList<TrackPoint>();
        // Stays true until the first line that is neither blank nor a comment, and only that line
        // can reject the whole input.
        boolean first = true;
        try {
            // ASCII files are also valid UTF-8. Malformed bytes are replaced rather than thrown,
            // so a binary file normally fails in parseLine rather than while reading.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                // Trimming first means that indented '#' lines and lines holding only spaces are
                // also skipped.
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                TrackPoint point = parseLine(line);
                if (point != null) {
                    points.add(point);
                } else if (first) {
                    return null;
                }
                // Reached only after the first data line has parsed; from here on, lines that fail
                // to parse are skipped silently.
                first = false;
            }
        } catch (IOException e) {
            // A read error partway through discards the points already collected.
            return null;
        }
        // A file holding only comments and blank lines therefore yields null, not an empty list.
        return points.isEmpty() ? null : points;
    }

    /**
     * Returns null instead of throwing on any malformed line, so that parse can choose between
     * rejecting the input and skipping the line.
     */
    private static TrackPoint parseLine(String line) {
        // The limit of -1 keeps trailing empty fields: "1,2,3," gives four fields, and its empty
        // altitude then fails to parse, so the line is rejected rather than accepted with three
        // fields.
        String[] fields = line.split(",", -1);
        // Fewer than three fields leaves no position, and more than seven fields does not fit the
        // format.
        if (fields.length < 3 || fields.length > 7) {
            return null;
        }
        try {
            TrackPoint point = new TrackPoint();
            // The time must be a whole number, so "1500000000.5" makes the line fail.
            point.time = Long.parseLong(fields[0].trim());
            // Double.parseDouble also accepts "NaN" and "Infinity", so such lines parse here and
            // only isValid rejects them later.
            point.latitude = Double.parseDouble(fields[1].trim());
            point.longitude = Double.parseDouble(fields[2].trim());
            if (fields.length > 3) point.altitude = Float.parseFloat(fields[3].trim());
            if (fields.length > 4) point.speed = Float.parseFloat(fields[4].trim());
            if (fields.length > 5) point.direction = Float.parseFloat(fields[5].trim());
            if (fields.length > 6) point.coordType = Integer.parseInt(fields[6].trim());
            return point;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Debug text listing every field, with the ex parts joined by '/'; this is not the format
     * parseLine reads.
     */
    @Override
    public String toString() {
        return "TrackPoint{time=" + time + ", lat=" + latitude + ", lng=" + longitude
                + ", alt=" + altitude + ", speed=" + speed + ", dir=" + direction
                + ", coordType=" + coordType + ", source=" + source
                + ", ex=" + exHigh + "/" + exMid + "/" + exLow + "}";
    }
}
