/*
 * Records timings per exact pixel count in at most five buckets, each holding recent samples with
 * running totals, and also keeps all-time totals. Estimates scale the nearest bucket's per-pixel
 * time to the requested count. They fall back on a default rate when no bucket exists, or on the
 * all-time average when the bucket is over four times slower. Every method that reads or writes
 * buckets is synchronized, so adds and estimates never interleave.
 */
package com.bravotec.paplib.filter

import android.util.SparseArray
import com.bravotec.util.SizeCappedList
import java.util.Random

/**
 * Estimates computation time from buckets of recent samples keyed by pixel count,
 * using the bucket with the nearest pixel count.
 */
class BucketComputationTimeModel(
        private var name: String,
        private var defaultPerPixelProcessingTimeInS: Double = 1e-6) :
        ComputationTimeModel() {

    /**
     * All-time totals; unlike bucket totals they are never reduced, even when buckets are evicted
     * or dropped.
     */
    private var sampleCount: Int = 0
    private var totalPixelsProcessed: Long = 0
    private var totalTimeInNanos: Long = 0

    private var buckets: SparseArray<Bucket> = SparseArray()

    @Synchronized
    override fun addDataPoint(pixelCount: Int, timeInNanos: Long) {
        totalPixelsProcessed += pixelCount
        totalTimeInNanos += timeInNanos
        sampleCount++
        var bucket: Bucket? = buckets.get(pixelCount)
        if (bucket == null) {
            // A new key in a full map evicts a random bucket first, so the count never exceeds
            // MAX_BUCKET_COUNT.
            if (buckets.size() >= MAX_BUCKET_COUNT) {
                removeOneBucket()
            }
            bucket = Bucket(pixelCount, 0, 0)
            buckets.put(pixelCount, bucket)
        }
        // Adds the new sample and subtracts any sample that addAndGetRemoved returns, keeping the
        // bucket totals equal to the sums over its retained samples.
        val sample = bucket.samples.addAndGetRemoved(Sample(pixelCount, timeInNanos))
        bucket.totalPixelsProcessed += pixelCount - (sample?.pixelsProcessed ?: 0)
        bucket.totalTimeInNanos += timeInNanos - (sample?.timeInNanos ?: 0L)
    }

    @Synchronized
    override fun getComputationTimeEstimate(pixelCount: Int): Double {

        // With no buckets the default rate applies, e.g. 1e-6 s per pixel times 1,000,000 pixels
        // gives 1 s.
        if (buckets.size() == 0) {
            return defaultPerPixelProcessingTimeInS * pixelCount
        }

        val nanoToSeconds = 1e-9
        val pixelCountInS = nanoToSeconds * pixelCount
        // All-time average scaled to the request, e.g. 2e9 ns over 1e6 pixels is 2e-6 s per pixel,
        // so 500,000 pixels give 1 s.
        val defStandardTime = totalTimeInNanos * pixelCountInS / totalPixelsProcessed

        var bestBucket = buckets.get(pixelCount)
        var bestPixelCount = pixelCount
        if (bestBucket == null) {
            // SparseArray keys iterate in ascending order and only a strictly smaller distance
            // wins, so ties go to the smaller key: buckets 1000 and 3000 with a request of 2000
            // pick 1000.
            var bestDist = Int.MAX_VALUE
            for (ix in 0 until buckets.size()) {
                val thisPixelCount = buckets.keyAt(ix)
                val thisDist = Math.abs(thisPixelCount - pixelCount)
                if (thisDist < bestDist) {
                    bestBucket = buckets.get(thisPixelCount)
                    bestPixelCount = thisPixelCount
                    bestDist = thisDist
                }
            }
        }

        val candidateTimeInSeconds = pixelCountInS * bestBucket.totalTimeInNanos / bestBucket.totalPixelsProcessed

        // A bucket far slower than the overall average is dropped
        if (4 * defStandardTime < candidateTimeInSeconds) {
            // With an average of 1 s and a candidate of 5 s, the bucket is removed and 1 s is
            // returned; the next estimate may then fall back on the default rate if no bucket
            // remains.
            buckets.remove(bestPixelCount)
            return defStandardTime
        }
        return candidateTimeInSeconds
    }

    @Synchronized
    protected fun removeOneBucket() {
        // Picks uniformly among the current buckets, with no regard to age or size.
        val index = rnd.nextInt(buckets.size())
        buckets.delete(buckets.keyAt(index))
    }

    /**
     * totalPixelsProcessed and totalTimeInNanos mirror the sums over samples; pixelCount is the
     * map key it was created under.
     */
    data class Bucket(
            var pixelCount: Int = 0,
            var totalPixelsProcessed: Long = 0,
            var totalTimeInNanos: Long = 0,
            var samples: SizeCappedList<Sample> = SizeCappedList(BucketComputationTimeModel.MAX_BUCKET_SIZE))

    data class Sample(
            var pixelsProcessed: Int = 0,
            var timeInNanos: Long = 0)

    companion object {
        val TAG = BucketComputationTimeModel::class.java.toString()

        val MAX_BUCKET_COUNT = 5
        val MAX_BUCKET_SIZE = 10
        val rnd = Random()
    }
}
