/*
 * Holds one zone's booking state: a success flag, wait time, zone string and a list of fully
 * booked intervals. setFBIntervals parses a comma-separated list of timestamps into start/end
 * pairs, replacing any earlier list; the queries test a pickup time against those pairs with
 * exclusive bounds. getNearestAvailableBookTime and getNearestFBBTimeInterval both rely on
 * getActualInterval, which picks, among intervals holding the time, the one that ends soonest.
 * Until set, success is false, wait time -1 and zone "-1".
 */
package uk.co.beldanor.lib.utils;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.SparseArray;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ZoneInfo {
    /**
     * Time interval.
     */
    private class Interval {
        /**
         * Start time of interval.
         */
        private long start;

        /**
         * End time of interval.
         */
        private long end;
    }

    private boolean success = false;
    private int waitTime = -1;
    private String zone = "-1";
    /**
     * Filled only by setFBIntervals; bounds are epoch milliseconds.
     */
    private List<Interval> mFullyBookedIntervals = new ArrayList<>();

    public void setFBIntervals(String zoneFullyBookedIntervals) {
        // Cleared first so each call replaces the list; null or empty text leaves it empty.
        mFullyBookedIntervals.clear();
        if (!TextUtils.isEmpty(zoneFullyBookedIntervals)) {
            // Values alternate start, end; a trailing start with no end never forms an interval,
            // so "a,b,c" yields one interval from a to b.
            String fbIntervals[] = zoneFullyBookedIntervals.split(",");
            long start = -1;
            long end = -1;
            for (int i = 0; i < fbIntervals.length; i++) {
                if (i % 2 == 0) {
                    start = parseDate(fbIntervals[i].trim());
                } else {
                    end = parseDate(fbIntervals[i].trim());
                }

                // A pair is stored only when both ends parsed; each pair ends at an odd index, where
                // both are reset, so a value that failed to parse drops only its own pair.
                if (start >= 0 && end >= 0) {
                    Interval interval = new Interval();
                    interval.start = start;
                    interval.end = end;
                    mFullyBookedIntervals.add(interval);
                }
                if (i % 2 != 0) {
                    start = -1;
                    end = -1;
                }
            }
        }
    }

    public void setWaitTime(int waitTime) {
        this.waitTime = waitTime;
    }

    public boolean isInFlullyBookedZone(long millis) {
        if (mFullyBookedIntervals.isEmpty()) return false;
        for (Interval fullyBookedInterval : mFullyBookedIntervals) {
            // Bounds are exclusive: a time equal to an interval's start or end is outside it, and
            // an interval whose end is not after its start holds nothing.
            if (millis > fullyBookedInterval.start && millis < fullyBookedInterval.end) {
                return true;
            }
        }
        return false;
    }

    @SuppressLint("SimpleDateFormat")
    private long parseDate(String src) {
        // Text not matching this pattern, offset included, makes the method return -1.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        sdf.setTimeZone(TimeZone.getTimeZone("Europe/London"));
        Date d = null;
        try {
            d = sdf.parse(src);
            return d.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public long getNearestAvailableBookTime(long millis) {
        // Returns the end of the containing interval that finishes soonest, or the time unchanged
        // when none holds it.
        Interval nearestInterval = getActualInterval(millis);
        if(nearestInterval!=null){
            return nearestInterval.end;
        }
        return millis;
    }

    /**
     * Get time interval of FB, which is nearest to the pickup time and contains the pickup time.
     */
    public long getNearestFBBTimeInterval(long millis) {
        Interval nearestInterval = getActualInterval(millis);
        // For intervals (100, 500) and (200, 300) at time 250, the chosen interval is (200, 300),
        // so this returns 100; 0 means no interval holds the time.
        return (nearestInterval!=null)?(nearestInterval.end - nearestInterval.start):0;
    }

    /**
     * Finds if pickup time belongs to FB intervals, and selects the interval which ends nearest to the pickup time.
     * @param millis pickup time
     * @return found interval or null.
     */
    private Interval getActualInterval(long millis) {
        // Maps list index to time left until that interval ends, keeping only intervals that
        // strictly contain the time.
        SparseArray<Long> actualIntervals = new SparseArray<>();
        for (int i = 0; i < mFullyBookedIntervals.size(); i++) {
            Interval fullyBookedInterval = mFullyBookedIntervals.get(i);
            if (millis > fullyBookedInterval.start && millis < fullyBookedInterval.end) {
                actualIntervals.put(i, fullyBookedInterval.end - millis);
            }
        }
        long waitIntervalTmp = Long.MAX_VALUE;
        int indexActualInterval = -1;
        // Keeps the smallest time left; ties go to the lower index, since keys are visited in
        // ascending order and the test is strict. With (100, 500) and (200, 300) at 250, the
        // remainders are 250 and 50, so index 1 wins.
        for (int i = 0; i < actualIntervals.size(); i++) {
            int key = actualIntervals.keyAt(i);
            Long val = actualIntervals.get(key);
            if (val < waitIntervalTmp) {
                waitIntervalTmp = val;
                indexActualInterval = key;
            }
        }

        if (indexActualInterval >= 0) {
            return mFullyBookedIntervals.get(indexActualInterval);
        }
        return null;
    }

    public int getWaitTime() {
        return waitTime;
    }

    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
