/*
 * Estimates transfer speed in bytes per second from a sliding window of cumulative byte counts,
 * timestamped with SystemClock.elapsedRealtime. Callers feed running totals to
 * addCurrentByteCount. The tracker keeps samples in ascending time order, at least
 * mMinimumTimeDelta seconds apart, and drops those older than mTimeWindowDuration seconds.
 * getCurrentSpeed divides the byte difference between the first and last kept samples by their
 * time difference, and reset empties the window.
 */
package fi.selbenix.common.urldownload;

import android.os.SystemClock;

import fi.selbenix.common.Log;

import java.util.ArrayList;
import java.util.List;

public class SpeedTracker {
    private static final double TIMESTAMP_TO_SECONDS = 1000.0d;
    private List<DataPoint> mDataPoints = new ArrayList();
    /**
     * Seconds; a sample more than this older than the newest one is dropped.
     */
    private double mTimeWindowDuration = 2.0d;
    /**
     * Seconds; a sample arriving sooner than this after the last kept one is ignored.
     */
    private double mMinimumTimeDelta = 0.1d;

    public class DataPoint {
        private long mByteValue;
        private long mTimestampMillis;

        /**
         * Forwards to the validating private constructor; the int argument is not used.
         */
        public DataPoint(long timestampMillis, long byteValue, int unused) {
            this(timestampMillis, byteValue);
        }

        /**
         * Timestamps must be positive and byte counts non-negative; an invalid sample throws
         * IllegalArgumentException out of addCurrentByteCount.
         */
        private DataPoint(long timestampMillis, long byteValue) {
            if (timestampMillis <= 0) {
                throw new IllegalArgumentException("Timestamp must be positive");
            }
            if (byteValue < 0) {
                throw new IllegalArgumentException("Byte value must be non-negative");
            }
            this.mTimestampMillis = timestampMillis;
            this.mByteValue = byteValue;
        }

        public long getByteValue() {
            return this.mByteValue;
        }

        public long getTimestamp() {
            return this.mTimestampMillis;
        }
    }

    public void addCurrentByteCount(long byteCount) {
        addCurrentByteCount(byteCount, SystemClock.elapsedRealtime());
    }

    public double getCurrentSpeed() {
        // Fewer than two samples give no interval, so the speed is reported as 0.
        if (this.mDataPoints.size() < 2) {
            return 0.0d;
        }
        DataPoint dataPoint = this.mDataPoints.get(0);
        DataPoint dataPoint2 = this.mDataPoints.get(this.mDataPoints.size() - 1);
        // Example: a first sample of 1000 bytes at 10000 ms and a last one of 251000 bytes at
        // 10500 ms give 250000 / 0.5 = 500000 bytes per second.
        double timestamp = (double) (dataPoint2.getTimestamp() - dataPoint.getTimestamp());
        if (timestamp < 0.0d) {
            Log.warn("Suspicious speed duration " + timestamp);
        } else {
            double byteValue = (double) (dataPoint2.getByteValue() - dataPoint.getByteValue());
            if (byteValue < 0.0d) {
                Log.warn("Suspicious byte delta " + byteValue);
            } else {
                // Bytes per second
                return byteValue / (timestamp / TIMESTAMP_TO_SECONDS);
            }
        }
        return 0.0d;
    }

    private void addCurrentByteCount(long byteCount, long timestamp) {
        DataPoint dataPoint;
        if (this.mDataPoints.size() > 0) {
            List<DataPoint> list = this.mDataPoints;
            dataPoint = list.get(list.size() - 1);
        } else {
            dataPoint = null;
        }
        // A sample is considered only if it is the first one or comes at least mMinimumTimeDelta
        // seconds after the last kept sample. Any other sample is dropped without logging; with
        // the default 0.1 s, a sample 50 ms after the last one is ignored.
        if (dataPoint == null || (timestamp - dataPoint.getTimestamp()) / TIMESTAMP_TO_SECONDS >= this.mMinimumTimeDelta) {
            // A timestamp earlier than the last sample's, or a byte total below it, is logged as
            // an error and not stored. This keeps the list sorted by time and non-decreasing in
            // bytes, which getCurrentSpeed relies on.
            if (dataPoint != null && timestamp < dataPoint.getTimestamp()) {
                Log.error("Timestamp wasn't in ascending order");
            } else if (dataPoint == null || byteCount >= dataPoint.getByteValue()) {
                DataPoint dataPoint2 = new DataPoint(timestamp, byteCount);
                this.mDataPoints.add(dataPoint2);
                // Points are in ascending order, so drop the leading ones outside the time window
                ArrayList arrayList = new ArrayList();
                for (DataPoint dataPoint3 : this.mDataPoints) {
                    // With the default 2 s window and a new sample at 10000 ms, a sample at 7900
                    // ms (2.1 s old) is removed, but one at 8000 ms (exactly 2 s old) is kept,
                    // since only strictly older samples go. The new sample has age 0, so it always
                    // stays.
                    if (!((timestamp - dataPoint3.getTimestamp()) / TIMESTAMP_TO_SECONDS > this.mTimeWindowDuration)) {
                        break;
                    }
                    arrayList.add(dataPoint3);
                }
                this.mDataPoints.removeAll(arrayList);
            } else {
                Log.error("Byte count cannot decrease");
            }
        }
    }

    /**
     * After this, getCurrentSpeed returns 0 until two new samples have been added.
     */
    public void reset() {
        this.mDataPoints.clear();
    }

    /**
     * The value is in seconds, like the default it replaces.
     */
    public void setMinimumTimeDelta(double minimumTimeDelta) {
        this.mMinimumTimeDelta = minimumTimeDelta;
    }

    /**
     * The value is in seconds; the new window takes effect on the next accepted sample.
     */
    public void setTimeWindowDuration(double timeWindowDuration) {
        this.mTimeWindowDuration = timeWindowDuration;
    }
}
