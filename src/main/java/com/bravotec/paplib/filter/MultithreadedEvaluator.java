/*
 * Evaluates a tree of filters asynchronously on named queues, each served by its own worker
 * threads that take EvalTask items and may queue follow-up tasks on the same queue. A request is
 * answered from the cache by the filter's SHA1 when possible; otherwise a PreEval estimates the
 * tree's cost through the recursive preEval. When a full-size run would be too slow, PreEval first
 * runs a reduced-size preview pass, reports it as a partial result, and then queues the full pass.
 * PrepareEval fills each node's arguments from constants or the cache and queues a child
 * PrepareEval for each miss; once every argument is known it queues a FinishEval, which runs the
 * filter, caches the result and calls the listener that feeds the parent node. All tasks of one
 * request share and change a single EvalContext (bitmap cap, preview flag, counters), and workers
 * retry a task after an OutOfMemoryError by freeing cache memory in steps.
 */
package com.bravotec.paplib.filter;

import android.graphics.Bitmap;

import com.bravotec.paplib.engine.Task;
import com.bravotec.paplib.engine.TaskCanceledException;
import com.bravotec.paplib.filter.type.Type;
import com.bravotec.paplib.model.Model;
import com.bravotec.paplib.ui.PapActivity;
import com.bravotec.util.Bitmaps;
import com.bravotec.util.Crash;
import com.bravotec.util.Log;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class MultithreadedEvaluator {

    public static final String TAG = MultithreadedEvaluator.class.toString();
    /**
     * Length of the int array kept in freememPlaceHolder; the array is dropped when a task hits
     * OutOfMemoryError and then allocated again.
     */
    protected static final int FREEMEM_WORK_MEMORY_SIZE = 128000;
    /**
     * Threshold for the summed computationTime of a tree's PreValues; above it, a previewable
     * filter gets a preview pass before the full-size one.
     */
    protected static final double MAX_COMPUTE_TIME_WITHOUT_PREVIEW = 0.1;
    public static final String TAG_TASKQUEUE = MultithreadedEvaluator.class.toString() + ".TaskQueue";
    public static final String TAG_EVAL1 = MultithreadedEvaluator.class.toString() + ".Eval1";
    public static final String TAG_EVAL2 = MultithreadedEvaluator.class.toString() + ".Eval2";
    public static final String TAG_EVAL3 = MultithreadedEvaluator.class.toString() + ".Eval3";
    public static final String TAG_TIME = MultithreadedEvaluator.class.toString() + ".Time";
    public static final String TAG_DEBUG = MultithreadedEvaluator.class.toString() + ".Debug";
    public static final String TAG_SUM = MultithreadedEvaluator.class.toString() + ".Summary";
    public static final String TAG_CACHE = MultithreadedEvaluator.class.toString() + ".Cache";
    public static final boolean LOG = false;
    /**
     * Both flags follow LOG, which is the constant false, so they are false as well.
     */
    public static final boolean LOG_SUM = LOG | false;
    public static final boolean LOG_CACHE = LOG | false;
    /**
     * Reason passed to task.cancel when the placeholder array cannot be allocated again after an
     * OutOfMemoryError.
     */
    public static final String OOM_ERROR = "OOM_ERROR";

    /**
     * Registers one queue named "main" with one worker and no pause between tasks, then starts
     * cache garbage collection; eval calls must name a queue registered like this.
     */
    public static MultithreadedEvaluator createDefault() {
        MultithreadedEvaluator me = new MultithreadedEvaluator();
        me.createQueue("main", 1, 0f);
        me.defaultCache.startGarbageCollection();
        return me;
    }

    /**
     * Downscales a Bitmap or ScaledBitmap whose pixel count exceeds evalContext.maxBitmapSize and
     * wraps it in a ScaledBitmap that keeps the full-size dimensions. In preview mode the result
     * is keyed under getSizeCapSHA1(key, cap); otherwise it keeps value.sha1. Example: cap 32000
     * and a 400x300 bitmap gives 120000 > 32000, so it is scaled, previewResizes goes up, and in
     * preview the key becomes key + "<32000". Null values, other value types and a cap of 0 or
     * less are returned unchanged.
     */
    protected Value transformIfNeeded(final Value value, final String key, EvalContext evalContext) {

        if (evalContext.maxBitmapSize > 0 && value != null) {
            Object o = value.getValue();
            if (o instanceof Bitmap) {
                Bitmap bmp = (Bitmap) o;
                int foundSize = bmp.getWidth() * bmp.getHeight();
                if (foundSize > evalContext.maxBitmapSize) {
                    final Value cacheValue;
                    if (evalContext.preview) {
                        cacheValue = Value.createWithSHA1(new ScaledBitmap(Bitmaps.scaleIfNeeded(bmp, evalContext.maxBitmapSize), bmp.getWidth(), bmp.getHeight()), getSizeCapSHA1(key, evalContext.maxBitmapSize));
                    } else {
                        cacheValue = Value.createWithSHA1(new ScaledBitmap(Bitmaps.scaleIfNeeded(bmp, evalContext.maxBitmapSize), bmp.getWidth(), bmp.getHeight()), value.sha1);
                    }
                    evalContext.previewResizes++;
                    return cacheValue;
                } else {
                    // A bitmap already within the cap is not scaled, but in preview it is still
                    // re-keyed under the size-capped key so it is cached apart from the full-size
                    // entry.
                    return evalContext.preview ? Value.createWithSHA1(bmp, getSizeCapSHA1(key, evalContext.maxBitmapSize)) : value;
                }
            } else if (o instanceof ScaledBitmap) {
                // The width and height stored in the ScaledBitmap are carried over rather than
                // those of its current bitmap, so scaling again still reports the original full
                // size.
                ScaledBitmap scaledBmp = (ScaledBitmap) o;
                Bitmap bmp = scaledBmp.bitmap;
                int foundSize = bmp.getWidth() * bmp.getHeight();

                if (foundSize > evalContext.maxBitmapSize) {
                    Bitmap scaledDown = Bitmaps.scaleIfNeeded(bmp, evalContext.maxBitmapSize);
                    final Value cacheValue;
                    if (evalContext.preview) {
                        cacheValue = Value.createWithSHA1(new ScaledBitmap(scaledDown, scaledBmp.width, scaledBmp.height), getSizeCapSHA1(key, evalContext.maxBitmapSize));
                    } else {
                        cacheValue = Value.createWithSHA1(new ScaledBitmap(scaledDown, scaledBmp.width, scaledBmp.height), value.sha1);
                    }
                    evalContext.previewResizes++;
                    return cacheValue;
                } else {
                    if (evalContext.preview) {
                        return Value.createWithSHA1(scaledBmp, getSizeCapSHA1(key, evalContext.maxBitmapSize));
                    }
                    return value;
                }
            }
        }
        return value;
    }

    /**
     * Example: sha1 "ab12" with cap 32000 gives "ab12<32000".
     */
    public static String getSizeCapSHA1(String sha1, int maxBitmapSize) {
        return sha1 + "<" + maxBitmapSize;//pseudo-sha1 for cache key to avoid conflict with full sha1
    }

    /**
     * Queue handlers by name; eval looks a name up without a null check, so the queue must already
     * exist, while runOnQueue ignores unknown names.
     */
    protected HashMap<String, QueueHandler> queuesByName = new HashMap<String, QueueHandler>();
    /**
     * Pixel-count caps in ascending order: PreEval's size search walks them from largest to
     * smallest, and getRecommendedMaxBitmapSize walks them from smallest to largest.
     */
    protected int PREVIEW_SIZES[] = new int[]{4000, 32000, 128000};

    /**
     * Capacity given to the default UsageCache, and also the base for the amounts freed after
     * OutOfMemoryErrors.
     */
    protected long CACHE_SIZE = 100000000;

    protected Cache defaultCache = new UsageCache(CACHE_SIZE);
    /**
     * Read by each worker loop only between tasks, so a worker blocked in queue.take() keeps
     * waiting until a task arrives, even after pause.
     */
    protected boolean paused = false;

    protected long evalStartTime = 0, evalProperTime = 0;


    /**
     * Reserve memory that is released first when an OutOfMemoryError is caught, so the recovery
     * code has room to run.
     */
    protected int[] freememPlaceHolder = new int[FREEMEM_WORK_MEMORY_SIZE];

    protected DecimalFormat FORMAT = new DecimalFormat("#.##");

    protected static class ComputationTime {
        public float time = 0;
    }

    /**
     * Returns the field's own array, not a copy, so writes by the caller change the sizes PreEval
     * uses.
     */
    public int[] getPreviewSizes() {
        return PREVIEW_SIZES;
    }

    /**
     * Fast-forwards the filter, stamps startTime and records the requested SHA1, then either
     * answers from the cache or queues a PreEval on the named queue. The listener passed in is
     * called on the caller's thread for a cache hit and on a worker thread otherwise.
     */
    public void eval(final Filter filter, final String queue, final EvalContext evalContext, final EvalListener evalListener) {
        final Cache cache = evalContext.cache == null ? defaultCache : evalContext.cache;
        final Filter finalFilter = fastForward(filter);

        evalContext.startTime = System.nanoTime();

        String sha1 = finalFilter.getSHA1();
        evalContext.requestedSHA1 = sha1;
        Value cacheValue = cache.get(sha1);//when we want to eval without preview, we will exclude the cached preview value
        // When evalContext.interaction is set, even a cache hit goes through the queue, so the
        // work is evaluated instead of reusing the stored value.
        if (cacheValue != null && evalContext.interaction == null) {
            evalListener.onEvalResult(finalFilter, null, cacheValue);
        } else {
            // Wraps the caller's listener so that results and partial results stamp endTime and
            // always pass a null arg name; errors are forwarded without a timestamp.
            queuesByName.get(queue).queue.offer(new PreEval(finalFilter, evalContext, new EvalListener() {
                @Override
                public void onEvalResult(Filter owner, String arg, Value val) {
                    debugLogQueues();
                    evalContext.endTime = System.nanoTime();
                    evalListener.onEvalResult(owner, null, val);
                }

                @Override
                public void onEvalPartialResult(Filter owner, String arg, Value val) {
                    debugLogQueues();
                    evalContext.endTime = System.nanoTime();
                    evalListener.onEvalPartialResult(owner, null, val);
                }

                @Override
                public void onEvalError(Filter owner, String arg, String error) {
                    evalListener.onEvalError(owner, null, error);
                }
            }));
        }
    }

    /**
     * Each queue gets its own LinkedBlockingQueue and starts threadCount workers at once; after
     * each task a worker sleeps threadSeparation seconds, converted as (int)(1000 * seconds)
     * milliseconds.
     */
    public void createQueue(String queueName, int threadCount, float threadSeparation) {
        QueueHandler q = new QueueHandler();
        q.threadCount = threadCount;
        q.sleep = threadSeparation;
        q.queue = new LinkedBlockingQueue<EvalTask>();
        q.resume();
        queuesByName.put(queueName, q);
    }


    /**
     * Stops the workers from taking more tasks and stops cache garbage collection; tasks already
     * queued stay in their queues.
     */
    public void pause() {
        paused = true;
        defaultCache.stopGarbageCollection();
    }

    /**
     * Workers that left their loop removed themselves from threadPool, so QueueHandler.resume
     * starts new ones until each pool is back at threadCount.
     */
    public void resume() {
        paused = false;
        for (QueueHandler q : queuesByName.values()) {
            q.resume();
        }
        defaultCache.startGarbageCollection();
    }

    /**
     * Estimates a filter tree without evaluating it and returns the root's PreValue. Constants
     * preEval with no arguments; other filters use a cached value if present, otherwise they
     * recurse into every argument and call the filter's own preEval. Each visited node is stored
     * in faFilters (when not null), so getTotalComputationTime over that map gives the tree's
     * estimated cost. When a task is given, the node is also declared as a task item named after
     * its hashCode, with its estimated time.
     */
    public PreValue preEval(Filter filter, HashMap<Filter, PreValue> faFilters, Task task, EvalContext evalContext) {
        final Cache cache = evalContext.cache != null ? evalContext.cache : defaultCache;
        final Filter finalFilter = fastForward(filter);
        PreValue result;


        if (finalFilter instanceof Constant) {
            result = finalFilter.preEval(null, evalContext);
        } else {
            Value cacheValue = null;
            String sha1 = null;

            //check for cached preview value
            if (finalFilter instanceof ImageFilter && evalContext.preview) {
                sha1 = getSizeCapSHA1(finalFilter.getSHA1(evalContext), evalContext.maxBitmapSize);
                cacheValue = cache.get(sha1);
            }

            //regular cache check
            if (cacheValue == null) {
                sha1 = finalFilter.getSHA1(evalContext);
                cacheValue = cache.get(sha1);
            }

            if (cacheValue != null) {
                Object value = cacheValue.getValue();

                // A cache hit is reported with zero computation time and its arguments are not
                // visited, so cached subtrees add nothing to the total.
                result = PreValue.createWithSHA1(value, null, Type.getType(value), 0);
            } else {
                int argCount = finalFilter.getArgCount();

                HashMap<String, PreValue> argsMap = null;
                // A filter with no arguments gets a null map rather than an empty one.
                if (argCount > 0) {
                    argsMap = new HashMap<String, PreValue>();
                    for (int i = 0; i < argCount; i++) {
                        String argName = finalFilter.getArgName(i);
                        argsMap.put(argName, preEval(finalFilter.getArg(argName), faFilters, task, evalContext));
                    }
                }
                result = finalFilter.preEval(argsMap, evalContext);
            }
        }

        // Keyed by Filter, so filters that are equal under the Filter's equals and hashCode share
        // one entry and their times are counted once.
        if (faFilters != null) {
            faFilters.put(finalFilter, result);
        }
        if (task != null) {
            task.declareTaskItem(Integer.toString(finalFilter.hashCode()), (float) result.computationTime);
        }
        return result;
    }

    /**
     * Builds its own EvalContext using the default cache, the given cap and the model's data
     * provider, preEvals every argument, and asks the filter to validate them against the size of
     * its "source" bitmap type. Returns false when there is no "source" argument or when its type
     * is not a Bitmap type.
     */
    public boolean validateArgs(final Model model, Filter filter, final int maxBitmapSize) {
        boolean valid;
        final Cache cache = defaultCache;
        filter = fastForward(filter);
        EvalContext evalContext = new EvalContext(null);
        evalContext.cache = getCache();
        evalContext.maxBitmapSize = maxBitmapSize;
        evalContext.dataProvider = model.dataProvider;

        int argCount = filter.getArgCount();

        HashMap<String, PreValue> argsMap = new HashMap<String, PreValue>();
        for (int i = 0; i < argCount; i++) {
            String argName = filter.getArgName(i);
            argsMap.put(argName, preEval(filter.getArg(argName), null, null, evalContext));
        }
        PreValue preValue = filter.preEval(argsMap, evalContext);

        //check if cached value... much better to know the type than a stupidly calculated value
        Value cacheValue = cache.get(filter.getSHA1());
        if (cacheValue != null && preValue.getValue() == null) {
            preValue.setValue(cacheValue.getValue());
            preValue.setComputationTime(0);
        }
        PreValue value = argsMap.get("source");
        if (value != null && value.getType() instanceof com.bravotec.paplib.filter.type.Bitmap) {
            com.bravotec.paplib.filter.type.Bitmap bt = (com.bravotec.paplib.filter.type.Bitmap) value.getType();
            valid = filter.validateArgs(bt.getWidth(), bt.getHeight(), evalContext.maxBitmapSize, argsMap);
        } else {
            valid = false;
        }

        return valid;
    }

    /**
     * Sums the estimated times of every recorded node; an empty map gives 0.
     */
    public float getTotalComputationTime(final HashMap<Filter, PreValue> faFilters) {
        float computeTime = 0;
        for (PreValue preValue : faFilters.values()) {
            computeTime += preValue.getComputationTime();
        }
        return computeTime;
    }

    public void debugLogQueues() {
        for (QueueHandler q : queuesByName.values()) {
        }
    }

    /**
     * Lists each queue with its pending task count, for example "[main:3 ]"; the order follows
     * HashMap iteration.
     */
    public String getQueueSizes() {
        String s = "[";
        for (String n : queuesByName.keySet()) {
            QueueHandler q = queuesByName.get(n);
            s = s + n+":"+q.queue.size()+" ";
        }
        return s+"]";
    }


    /**
     * One unit of queued work; run receives the queue it was taken from so it can queue follow-up
     * tasks on the same workers.
     */
    public abstract class EvalTask {

        public EvalContext evalContext;
        public EvalListener evalListener;

        public EvalTask(EvalContext evalContext, EvalListener evalListener) {
            this.evalContext = evalContext;
            this.evalListener = evalListener;
        }

        public abstract void run(BlockingQueue<EvalTask> queue);

    }

    /**
     * First task of every queued eval: measures the tree, decides whether a preview pass is
     * needed, and queues the root PrepareEval for one or both passes.
     */
    public class PreEval extends EvalTask {
        public Filter filter;
        /**
         * Summed estimate from the first preEval pass, compared against
         * MAX_COMPUTE_TIME_WITHOUT_PREVIEW.
         */
        public float totalComputationTime;


        public PreEval(Filter filter, EvalContext evalContext, EvalListener evalListener) {
            super(evalContext, evalListener);
            this.filter = fastForward(filter);

        }

        @Override
        public void run(BlockingQueue<EvalTask> queue) {
            final Cache cache = evalContext.cache == null ? defaultCache : evalContext.cache;

            final long preEvalStart = System.nanoTime();
            {
                // Full-size estimate, with the context's task passed so each node is declared as a
                // task item.
                final HashMap<Filter, PreValue> faFilters = new HashMap<Filter, PreValue>();
                MultithreadedEvaluator.this.preEval(filter, faFilters, evalContext.task, evalContext);
                totalComputationTime = getTotalComputationTime(faFilters);
                faFilters.clear();
            }

            //is the eval too long...
            if (!evalContext.preview && filter.isPreviewable() && totalComputationTime > MAX_COMPUTE_TIME_WITHOUT_PREVIEW) {
                final HashMap<Filter, PreValue> faFilters = new HashMap<Filter, PreValue>();

                // The full-size cap is restored once the preview result arrives.
                final int savedMaxBitmapSize = evalContext.maxBitmapSize;
                float totalSetComputationTime;
                // Requires evalContext.context to be a PapActivity; the limit comes from its
                // settings.
                float maxSupportedComputeTime = ((PapActivity) evalContext.context).getSettings().previewMaxComputeTime;
                boolean foundSize = false;
                //look for an acceptable size with reasonable time
                for (int i = PREVIEW_SIZES.length - 1; ; --i) {
                    evalContext.maxBitmapSize = PREVIEW_SIZES[i];
                    faFilters.clear();
                    MultithreadedEvaluator.this.preEval(filter, faFilters, null, evalContext);
                    totalSetComputationTime = getTotalComputationTime(faFilters);

                    if (totalSetComputationTime < maxSupportedComputeTime) {
                        foundSize = true;
                    }
                    if (totalSetComputationTime > maxSupportedComputeTime && i > 1) {
                        continue;
                    } else {
                        break;
                    }
                }
                // When no trial came in under the limit (an estimate equal to it also counts as
                // not found), the smallest cap, 4000, is used.
                if (!foundSize) {
                    evalContext.maxBitmapSize = PREVIEW_SIZES[0];//limit the options to something super small if we didnt find any good sizes
                }


                // Set on the shared context before queueing, so every PrepareEval and FinishEval
                // of this pass uses size-capped cache keys and transforms.
                evalContext.preview = true;

                final long previewResult = System.nanoTime();

                // Preview pass listener: unlocks task progress, lowers a non-positive task
                // priority to -1, and reports the preview as a partial result. It then restores
                // the full-size cap, clears the preview flag, timers and evaluated lists, and only
                // then queues the full-size pass, so that pass sees a non-preview context.
                queue.offer(new PrepareEval(filter, evalContext, null, new EvalListener() {

                    @Override
                    public void onEvalResult(Filter filter, String argName, Value value) {
                        if (evalContext.task != null) {
                            evalContext.task.unlockProgress();
                        }
                        final long previewComplete = System.nanoTime();

                        if (evalContext.task != null && evalContext.task.getPriority() <= 0) {
                            evalContext.task.setPriority(-1);
                        }

                        evalListener.onEvalPartialResult(PreEval.this.filter, null, value);

                        evalContext.maxBitmapSize = savedMaxBitmapSize;//bring back the real size
                        evalContext.preview = false;
                        evalContext.startTime = System.nanoTime();
                        evalContext.transformTime = evalContext.computeTime = 0;
                        evalContext.evaluatedFilterNames.clear();
                        evalContext.evaluatedFilterSHA1s.clear();

                        queuePrepareEval(queue);
                    }

                    @Override
                    public void onEvalError(Filter owner, String arg, String error) {
                        evalListener.onEvalError(PreEval.this.filter, null, error);
                    }
                }));
            } else {
                final long previewResult = System.nanoTime();

                //no preview pass needed: just eval full-size
                queuePrepareEval(queue);
            }
        }

        /**
         * Queues the root PrepareEval with no arg name; its result is this eval's final result and
         * its errors are this eval's errors.
         */
        private void queuePrepareEval(BlockingQueue<EvalTask> queue) {
            queue.offer(new PrepareEval(filter, evalContext, null, new EvalListener() {
                @Override
                public void onEvalResult(Filter filter, String argName, Value value) {
                    evalListener.onEvalResult(PreEval.this.filter, null, value);
                }

                @Override
                public void onEvalError(Filter owner, String arg, String error) {
                    evalListener.onEvalError(PreEval.this.filter, null, error);
                }
            }));
        }
    }


    public class PrepareEval extends EvalTask { // goes deep into the tree as needed based on availability of fully processed filters

        public Filter filter;
        /**
         * Values gathered by argument name; after finish the map belongs to the FinishEval and
         * this reference is null.
         */
        public HashMap<String, Value> argValues = new HashMap<String, Value>();
        /**
         * Argument count, set each time run starts.
         */
        public int n;
        /**
         * Name under which this node's result goes into the parent's argValues; null for the root.
         */
        public String argName;
        /**
         * Set once a FinishEval has been queued, so neither the scan nor a child callback can
         * queue a second one.
         */
        public boolean finishing = false;

        public PrepareEval(Filter filter, EvalContext evalContext, String argName, EvalListener evalListener) {
            super(evalContext, evalListener);
            this.filter = fastForward(filter);
            this.argName = argName;
        }

        @Override
        public void run(final BlockingQueue<EvalTask> queue) { //recursive breadth-first. if we are only here it means we need to go deeper
            final Cache cache = evalContext.cache == null ? defaultCache : evalContext.cache;

            // A worker runs the same task again after an OutOfMemoryError, so state from the
            // earlier attempt is kept and a node already finishing does nothing.
            if (finishing) {
                return;
            }
            if (argValues == null) {
                argValues = new HashMap<String, Value>();
            }
            n = filter.getArgCount();


            // Empty map passed to Constant.eval as its argument map.
            HashMap<String, Value> constTaskMap = new HashMap<String, Value>();
            HashMap<ImageFilter, Value> cachedFilterMap = new HashMap<ImageFilter, Value>();

            // Held for the whole scan because child tasks queued here may finish on another worker
            // of the same queue before the scan ends; their callbacks wait for this lock.
            synchronized (PrepareEval.this) {
                for (int i = 0; i < n; i++) {
                    final String argName = filter.getArgName(i);

                    // argValue should either be constant or the actual computed value
                    Filter originalArgFilter = filter.getArg(argName);
                    Filter argFilter = fastForward(originalArgFilter);
                    final String output = argFilter.getSHA1();

                    // Constants are evaluated in place and not counted as cached or evaluated
                    // filters.
                    if (argFilter instanceof Constant) {
                        Constant constant = (Constant) argFilter;
                        Value constantValue = constant.eval(evalContext.task, constTaskMap, output, evalContext);
                        argValues.put(argName, constantValue); // constant to be used as is

                    } else {
                        // first, check for the sizeCap value
                        Value sizeCappedValue = null;
                        String cacheKey;

                        if (evalContext.preview) {
                            cacheKey = getSizeCapSHA1(output, evalContext.maxBitmapSize);
                            sizeCappedValue = cache.get(cacheKey);
                        }

                        // Lets a filter ask for the full-size value of an argument even during a
                        // preview.
                        boolean prioritizeFullsize = filter.prioritizeFullsizeForPreviewArg(argName);

                        // regular cache fetch
                        Value cachedValue;
                        Value foundValue = null;

                        // Size-capped hit and full size not required: use it without looking up
                        // the full-size entry. Otherwise look up the full-size entry, and if that
                        // misses, fall back to the size-capped value, which may be null.
                        if (sizeCappedValue != null && !prioritizeFullsize) {
                            cachedValue = null;
                            foundValue = sizeCappedValue; // value to be used as is
                        } else {
                            cachedValue = cache.get(output);
                            if (cachedValue == null) {
                                foundValue = sizeCappedValue; //only used if no full-size value is cached
                            }
                        }


                        if (foundValue != null) { // nothing to do here...
                            argValues.put(argName, foundValue);
                            if (evalContext.preview) {
                                evalContext.previewCachedFilters++;
                            } else {
                                evalContext.cachedFilters++;
                            }
                        } else if (cachedValue != null) {
                            if (prioritizeFullsize) {
                                argValues.put(argName, cachedValue);
                            } else {
                                argValues.put(argName, transformIfNeeded(cachedValue, output, evalContext));
                            }
                            if (evalContext.preview) {
                                evalContext.previewCachedFilters++;
                            } else {
                                evalContext.cachedFilters++;
                            }
                        } else {
                            // nothing in the cache
                            //GOING DEEPER
                            queue.offer(new PrepareEval(argFilter, evalContext, argName, new EvalListener() {

                                @Override
                                public void onEvalResult(Filter filter, String argName, Value value) {
                                    if (evalContext.preview) {
                                        evalContext.previewEvaluatedFilters++;
                                    } else {
                                        evalContext.evaluatedFilters++;
                                    }
                                    // Identity filters are also counted in their own counter, in
                                    // addition to the general one.
                                    if (filter instanceof Identity) {
                                        if (evalContext.preview) {
                                            evalContext.previewEvaluatedIdFilters++;
                                        } else {
                                            evalContext.evaluatedIdFilters++;
                                        }
                                    }


                                    boolean allComputed = false;
                                    // A null value leaves the argument unset, so argValues never
                                    // reaches n through this argument.
                                    if (value != null) {
                                        // The result is stored and finishing checked under the
                                        // lock, so concurrent results and the parent's scan never
                                        // write the map at once, and only one thread runs finish.
                                        synchronized (PrepareEval.this) {
                                            // accumulate the argValue as the result becomes known
                                            argValues.put(argName, value);
                                            allComputed = allArgsComputed();
                                        }
                                    }

                                    // finishing is checked again under the lock, so only one of
                                    // the concurrent callbacks or the end of the scan queues the
                                    // FinishEval.
                                    synchronized (PrepareEval.this) {
                                        if (allComputed && !finishing) {
                                            for (String key : argValues.keySet()) {
                                            }

                                            finish(queue);
                                        }
                                    }

                                }

                                @Override
                                public void onEvalError(Filter owner, String arg, String error) {
                                    // Passes a child's error upward with this node's filter and
                                    // arg name, so errors reach the root listener one level at a
                                    // time.
                                    evalListener.onEvalError(PrepareEval.this.filter, PrepareEval.this.argName, error);
                                }
                            }));
                        }
                    }
                }
            }


            // Finishes at once when every argument was a constant or a cache hit; a filter with no
            // arguments also finishes here since 0 equals n. Example: two arguments, one constant
            // and one queued child, gives size 1, so the child's callback finishes instead.
            synchronized (PrepareEval.this) {
                if (allArgsComputed() && !finishing) {
                    for (String key : argValues.keySet()) {
                    }

                    finish(queue);
                }
            }
        }

        /**
         * Compares the number of stored entries with n, so it depends on the argument names being
         * distinct; it returns false once finish has set argValues to null.
         */
        public boolean allArgsComputed() {
            if (argValues != null) {
                if (argValues.size() == n) {
                    return true;
                }
            }
            return false;
        }


        /**
         * Hands the map itself to the FinishEval and drops this node's reference to it; callers
         * hold the PrepareEval lock.
         */
        public final void finish(BlockingQueue<EvalTask> queue) {
            queue.offer(new FinishEval(filter, evalContext, argName, argValues, evalListener));
            finishing = true;
            argValues = null;
        }


    }

    /**
     * Evaluates one filter once all of its arguments are known, caches the result and reports it
     * to the listener passed on from its PrepareEval.
     */
    public class FinishEval extends EvalTask {
        public Filter filter;
        public HashMap<String, Value> argValues = new HashMap<String, Value>();
        public String argName;

        public FinishEval(Filter filter, EvalContext evalContext, String argName, HashMap<String, Value> argValues, EvalListener evalListener) {
            super(evalContext, evalListener);
            this.filter = filter;
            // Takes the PrepareEval's map itself; it is cleared and dropped after the filter runs.
            this.argValues = argValues;
            this.argName = argName;

        }

        @Override
        public void run(BlockingQueue<EvalTask> queue) {
            Cache cache = evalContext.cache == null ? defaultCache : evalContext.cache;

            long computationStart, computationEnd;
            long t3;
            try {


                computationStart = System.nanoTime();
                Value value = filter.eval(evalContext.task, argValues, filter.getSHA1(), evalContext);

                computationEnd = System.nanoTime();

                // The value's own SHA1 is the key for transforming; a null value passes "" and
                // comes back null.
                final Value cacheValue = transformIfNeeded(value, value != null ? value.getSHA1() : "", evalContext);

                t3 = System.nanoTime();

                // Nanosecond durations of the filter's computation and of the transform step.
                evalContext.addComputeTime(computationEnd - computationStart);
                evalContext.addTransformTime(t3 - computationEnd);

                for (Value val : argValues.values()) {

                    val.getSHA1();
                }
                argValues.clear();
                argValues = null;


                if (value != null) {
                    // Preview results are stored under the transformed value's key. Full-size
                    // results use value's SHA1, but when the cap is positive and smaller than the
                    // bitmap, the object stored is still the downscaled one.
                    String sha1 = evalContext.preview && cacheValue != null ? cacheValue.getSHA1() : value.getSHA1();
                    Object foundValue = cacheValue != null ? cacheValue.getValue() : value.getValue();

                    // A progressive state is returned instead of the computed object, is not
                    // cached, and is cleared so it is used only once.
                    if (evalContext.progressiveState != null) {
                        Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>>>> PROGRESSIVE RETURN VALUE");
                        foundValue = evalContext.progressiveState;
                        evalContext.progressiveState = null;
                    } else {
                        // Cost is the computation and transform time in seconds.
                        cache.set(sha1, foundValue, (t3 - computationStart) * 1e-9);
                        if (filter instanceof ImageFilter) {
                            ((ImageFilter) filter).tagLastSHA1(evalContext, sha1);
                        }
                    }


                    // A task canceled during evaluation gets a "Cancel." error, though the
                    // computed value has already been cached.
                    if (evalContext.task != null && evalContext.task.isCanceled()) {
                        evalListener.onEvalError(null, null, "Cancel.");
                    } else {
                        // The reported value carries the untransformed value's SHA1 even when the
                        // object is the transformed one.
                        final Value finalValue = Value.createWithSHA1(foundValue, value.getSHA1());
                        evalListener.onEvalResult(filter, argName, finalValue);
                    }
                } else {
                    evalListener.onEvalError(filter, argName, "Returned null.");
                }
            } catch (EvalException evalException) {
                Crash.logException(evalException);
                evalListener.onEvalError(filter, argName, "Exception: " + evalException);
            } catch (TaskCanceledException evalException) {
                evalListener.onEvalError(null, null, "Cancel.");
            } catch (OutOfMemoryError e) {
                throw e;
            } catch (Throwable evalException) {
                evalException.printStackTrace();
                Crash.logException(evalException);
                evalListener.onEvalError(filter, argName, "Unexpected Error: " + evalException);
            }
        }
    }


    /**
     * Holds one named queue and the worker threads that serve it.
     */
    public class QueueHandler {
        public int threadCount;
        /**
         * Pause after each task, in seconds.
         */
        public float sleep;
        public BlockingQueue<EvalTask> queue;

        /**
         * Live workers; changed only while holding this handler's lock, in newThread, resume and
         * each worker's exit.
         */
        public ArrayList<Thread> threadPool = new ArrayList<Thread>();

        /**
         * Starts one low-priority worker that takes tasks until paused is set and then removes
         * itself from threadPool.
         */
        public synchronized void newThread() {


            Thread thread = new Thread() {
                @Override
                public void run() {
                    while (!paused) {
                        try {
                            EvalTask evalTask = queue.take();
                            // A task whose Task is already canceled is not run, but its listener
                            // still gets a "Cancel" error.
                            if (evalTask.evalContext.task == null || !evalTask.evalContext.task.isCanceled()) {

                                boolean runAgain;
                                do {
                                    runAgain = false;
                                    try {
                                        evalTask.run(queue);
                                    } catch (OutOfMemoryError e) {

                                        // Releasing the reserve first gives the recovery steps
                                        // memory to work with.
                                        freememPlaceHolder = null;
                                        evalTask.evalContext.outOfMemoryErrors++;
                                        switch (evalTask.evalContext.outOfMemoryErrors) {
                                            case 1:
                                                defaultCache.freeMemory(2 * CACHE_SIZE / 4);
                                                runAgain = true;
                                                break;
                                            case 2:
                                                defaultCache.freeMemory(CACHE_SIZE / 4);
                                                runAgain = true;
                                                break;
                                            case 3:
                                                defaultCache.freeMemory((1 * CACHE_SIZE) / 8);
                                                runAgain = true;
                                                break;
                                            case 4:
                                                defaultCache.freeMemory(0);
                                                runAgain = true;
                                                break;
                                            default:
                                                if (evalTask.evalContext.task != null) {
                                                    evalTask.evalContext.task.cancel();
                                                }
                                                break;
                                        }
                                        // If the reserve cannot be allocated again, the task is
                                        // canceled with OOM_ERROR, and the finally block then
                                        // stops any rerun.
                                        try {
                                            freememPlaceHolder = new int[FREEMEM_WORK_MEMORY_SIZE];
                                        } catch (OutOfMemoryError outOfMemoryError) {
                                            if (evalTask.evalContext.task != null) {
                                                evalTask.evalContext.task.cancel(OOM_ERROR);
                                            }
                                        }
                                    } catch (Throwable e) {
                                        Crash.logException(e);
                                        evalTask.evalListener.onEvalError(null, null, "Unexpected error");
                                        runAgain = false;
                                    } finally {
                                        // Cancellation always wins: a task canceled during run is
                                        // not rerun, even after an OutOfMemoryError.
                                        if (evalTask.evalContext.task != null && evalTask.evalContext.task.isCanceled()) {
                                            runAgain = false;
                                        }
                                    }
                                } while (runAgain);
                            } else {
                                evalTask.evalListener.onEvalError(null, null, "Cancel");
                            }
                            // The pause also follows canceled tasks.
                            Thread.sleep((int) (1000 * sleep));
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    synchronized (QueueHandler.this) {
                        // this is the worker thread itself, so it removes its own entry, letting
                        // resume count only live workers.
                        threadPool.remove(this);
                    }
                }
            };
            threadPool.add(thread);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }

        /**
         * Starts workers until the pool reaches threadCount.
         */
        public synchronized void resume() {
            while (threadPool.size() < threadCount) {
                newThread();
            }
        }
    }

    public Filter fastForward(Filter filter) {
        return filter.fastForward();
    }

    /**
     * Returns the smallest preview size at least as large as the pixel count, or the pixel count
     * itself when none is. Example: 100x100 = 10000 gives 32000, and 500x400 = 200000 gives
     * 200000.
     */
    public int getRecommendedMaxBitmapSize(int pWidth, int pHeight) {
        final int minSize = pWidth * pHeight;
        for (int aSize : PREVIEW_SIZES) {
            if (minSize <= aSize) {
                return aSize;
            }
        }
        return minSize;
    }


    /**
     * onEvalPartialResult has an empty default, so only listeners that want preview results
     * override it.
     */
    public static abstract class EvalListener {
        public abstract void onEvalResult(Filter owner, String arg, Value value);

        public void onEvalPartialResult(Filter owner, String arg, Value value) { }

        public abstract void onEvalError(Filter owner, String arg, String message);
    }

    /**
     * Returns "null" when the context has no task.
     */
    public String getTaskHashCode(EvalContext evalContext) {
        return evalContext.task == null ? "null" : "" + evalContext.task.hashCode();
    }

    public Cache getCache() {
        return defaultCache;
    }

    public static String debugGetFilterType(Filter filter) {
        return filter.getClass().getName() + "(" + debugGetFilterDepth(filter) + ")";
    }

    /**
     * Follows the "source" argument chain until getArg returns null, counting each step whose
     * result is not an Identity instance.
     */
    public static int debugGetFilterDepth(Filter filter) {
        int depth = 0;
        do {
            filter = filter.getArg("source");
            if (!(filter instanceof Identity)) {
                depth++;
            }
        } while (filter != null);
        return depth;
    }

    /**
     * Strings of up to six characters are returned whole; longer ones keep four characters and
     * "..", so "abcdefg" gives "abcd..".
     */
    public static String getAbbreviatedSHA1(String sha1) {
        if (sha1 == null) {
            return "null";
        } else if (sha1.length() <= 6) {
            return sha1;
        } else {
            return sha1.substring(0, 4) + "..";
        }
    }

    /**
     * Adds the task to the named queue, or does nothing when the name is not registered.
     */
    public void runOnQueue(String queueKey, EvalTask item) {
        QueueHandler queueHandler = queuesByName.get(queueKey);
        if (queueHandler != null) {
            queueHandler.queue.offer(item);
        }
    }
}
