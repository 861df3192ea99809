/*
 * Accumulates elapsed nanoseconds per string label. start(label) records System.nanoTime and stops
 * whatever label was already running, and stop() adds that interval to the label's total in
 * timePerLabel. The getters then convert those totals to milliseconds or seconds. Only one label
 * runs at a time, so intervals for different labels never overlap. absoluteStartTime marks the
 * first start and lets debugTotals compare elapsed time with the summed labels.
 */
package com.bravotec.util;

import java.text.DecimalFormat;
import java.util.HashMap;

/** 
 * Chrono is a utility for tracking time spent on independent tasks.
 */
public class Chrono {
    public final static String TAG = Chrono.class.toString();
    
    /**
     * Label used by the no-argument start(), getNs(), getMs() and getS().
     */
    public static final String DEFAULT = "default";

    protected HashMap<String, Long> timePerLabel = new HashMap<String, Long>();
    protected String currentLabel;
    protected long labelStartTime = 0;
    /**
     * Set only by the first start() after construction, because start() checks it against 0;
     * reset() leaves it untouched.
     */
    protected long absoluteStartTime = 0;
    protected String prefix = "";

    protected DecimalFormat df1 = new DecimalFormat("#.#");
    protected DecimalFormat df2 = new DecimalFormat("#.##");
    protected DecimalFormat df3 = new DecimalFormat("#.###");

    public Chrono() {
    }

    public Chrono(String id) {
        start(id);
    }

    public void reset() {
        // Only the totals are cleared; a running label keeps its labelStartTime and is still added
        // on the next stop().
        timePerLabel.clear();
    }

    public void start() { start(DEFAULT); }

    public void start(String label) {
        // If we're already running, first make sure we stop the existing task
        if (currentLabel != null) stop();

        currentLabel = label;
        labelStartTime = System.nanoTime();
        if (absoluteStartTime == 0) {
            absoluteStartTime = labelStartTime;
        }
    }

    /**
     * currentLabel is cleared, so a second stop() does not add the time since the same
     * labelStartTime again.
     */
    public void stop() {
        long newEndTime = System.nanoTime();
        if (currentLabel != null) {
            Long totalTime = timePerLabel.get(currentLabel);
            if (totalTime == null) totalTime = 0L;
            // Repeated intervals for one label add up: 3 ms and then 2 ms give a 5 ms total.
            totalTime += newEndTime-labelStartTime;
            timePerLabel.put(currentLabel, totalTime);
            currentLabel = null;
        } else {
            Log.d(TAG, "Chrono stopping when no task was started");
        }
    }

    public void debugTotals() {
        long end = System.nanoTime();

        long totalTime =  (end-absoluteStartTime);
        long sum = 0;
        for (String label : timePerLabel.keySet()) {
            Long t = timePerLabel.get(label);
            sum += t;
        }
        // Logs only when labelled time is under about 91% of the time elapsed since the first
        // start. For example, 80 ms of labels against 100 ms elapsed gives 88 < 100, so every
        // total is printed through logAll.
        if (sum*1.1 < totalTime) {
            Log.d(TAG, "Chrono mismatched sums! (" + df2.format(totalTime*0.000001f) + ")");
            logAll(TAG);
        }

    }

    /** Return the timing value for the given label in nanoseconds, then reset the timer */
    public long getAndReset(String label) {
        return reset(label);
    }

    /** Reset the value for a given label to zero, and return the value as of when reset. */
    public long reset(String label) {
        Long t = timePerLabel.remove(label);
        if (t == null) return 0;
        return t;
    }

    public long getNs() {
        return getNs(DEFAULT);
    }

    public long getNs(String label) {
        Long t = timePerLabel.get(label);
        if (t == null) return 0;
        return t;
    }

    public float getMs() {
        return getMs(DEFAULT);
    }

    public float getMs(String label) {
        // Scales nanoseconds to milliseconds as a float, e.g. 2,500,000 ns gives 2.5; a label that
        // was never stopped reads 0.
        return getNs(label) * 0.000001f;
    }

    public String getMsFormatted1(String label) {
        return df1.format(getMs(label));
    }

    public String getMsFormatted2(String label) {
        return df2.format(getMs(label));
    }

    public String getMsFormatted3(String label) {
        return df3.format(getMs(label));
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }


    public float getS() {
        return getS(DEFAULT);
    }

    public float getS(String label) {
        return getNs(label) * 0.000000001f;
    }

    public void log(String tag, String label) {
        // The prefix is applied only to per-label lines, not to the TOTAL line that logAll writes.
        Log.d(tag, prefix + label + ": " + getMsFormatted2(label));
    }

    public void logAll(String tag) {
        long totalNs = 0;
        for (String label : timePerLabel.keySet()) {
            log(tag, label);
            totalNs += getNs(label);
        }
        Log.d(tag, "TOTAL: " + df2.format(totalNs * 0.000001f));
    }
}
