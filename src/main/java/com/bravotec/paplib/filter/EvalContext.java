package com.bravotec.paplib.filter;

import android.content.Context;
import android.graphics.Bitmap;

import com.bravotec.paplib.engine.DataProvider;
import com.bravotec.paplib.engine.Task;
import com.bravotec.paplib.filter.progressive.ProgressiveState;
import com.bravotec.paplib.memory.MemoryManager;
import com.bravotec.paplib.ui.util.FilterBasedProgressiveInteraction;
import com.bravotec.util.Log;

import java.util.ArrayList;

/**
 * Shared state for one evaluation: cache, task, memory handles, timing and debug counters.
 */
public class EvalContext
{
	public static final String TAG = EvalContext.class.toString();

    /** Cache for the results of individual filters */
    public Cache cache;

    /** The requested SHA, this is the final image */
    public String requestedSHA1;

    /** Monitoring of time taken for transforms */
    public long transformTime;

    /** For android, this is a handle to context */
    public Context context;

    /** Stores the task */
    public Task task;

    public DataProvider dataProvider;

    /** The maximum dimension of a bitmap in pixels for this device */
    public int maxBitmapSize = 0;

    public MemoryManager memoryManager;

    /** The progressive analysis state */
    public ProgressiveState progressiveState;

    /** Time the computation process was started */
    public long startTime;

    /** Time the computation process was ended */
    public long endTime;

    /** Total compute time spent in direct eval */
    public long computeTime;

    /** Number of out of memory errors during the context's computation */
    public int outOfMemoryErrors = 0;

    /** Used by ui elements to communicate to the framework */
    public FilterBasedProgressiveInteraction interaction = null;

    // debugging stats
    public int cachedFilters = 0;
    public int evaluatedFilters = 0;
    public int evaluatedIdFilters = 0;
    public int previewCachedFilters = 0;
    public int previewEvaluatedFilters = 0;
    public int previewEvaluatedIdFilters = 0;
    public int previewResizes = 0;
    public int SHA1computed = 0;
    public int SHA1notComputed = 0;

    public ArrayList<String> evaluatedFilterNames = new ArrayList<>();
    public ArrayList<String> evaluatedFilterSHA1s = new ArrayList<>();

    /** Stores the fact this context is for preview */
    public boolean preview = false;

    public EvalContext()
    {
    }

    @Deprecated
    public EvalContext(Context context)
    {
        this.context = context;
    }

    public EvalContext(Context context, Task task)
    {
        this.context = context;
        this.task = task;
    }

    /**
     * Get a free/unused WRITABLE bitmap of the correct size from the active eval context. This bitmap is removed
     * from the cache and hence only one filter can use this bitmap. If the cache does not have an available bitmap
     * of
     * correct size a new one is created.
     *
     * @return A writable bitmap owned by this filter
     */
    public Bitmap getWritableBitmap(String sha1, int w, int h)
    {
        // do we need a new bitmap
        if (sha1 != null && cache != null && (cache instanceof UsageCache) == true)
        {
            Value previousValue = cache.get(sha1);
            
            Log.d(TAG, "%%%%%%%%%%% getWritableBitmap for " + sha1 + " got " + previousValue);
            
            if (previousValue != null)
            {
                if ((previousValue.getValue() instanceof Bitmap) == true)
                {
                    Bitmap b = (Bitmap)previousValue.getValue();
    
                    //  can we re-use the same bitmap
                    if (b.getWidth() == w && b.getHeight() == h)
                    {
                        // remove the current value form the cache, this can be modified inplace already
                        // if the value is not modified, removing it triggers additional recomputation
                        // if the value is modified, the modified version is cached and everything still works
                        cache.remove(sha1);
                        
                        Log.d(TAG, "%%%%%%%%%%% Reusing bitmap " + b);
    
                        return b;
                    }
                }

                // preview bitmap might be used
                else if ((previousValue.getValue() instanceof ScaledBitmap) == true)
                {
                    Bitmap b = ((ScaledBitmap) previousValue.getValue()).bitmap;

                    //  can we re-use the same bitmap
                    if (b.getWidth() == w && b.getHeight() == h)
                    {
                        // remove the current value form the cache, this can be modified inplace already
                        // if the value is not modified, removing it triggers additional recomputation
                        // if the value is modified, the modified version is cached and everything still works
                        cache.remove(sha1);

                        Log.d(TAG, "%%%%%%%%%%% Reusing scaled bitmap " + b);

                        return b;
                    }
                }
            }
        }

        // Also reached when the cached value has another size or type.
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    }

    public void addComputeTime(long t)
    {
        computeTime += t;
    }

    public void addTransformTime(long t)
    {
        transformTime += t;
    }
}
