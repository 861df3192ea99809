/*
 * Evaluates a filter tree in two passes. eval first runs preEval bottom-up, which gathers a
 * PreValue per filter and declares each node's SHA1 and estimated time to the task. doEval then
 * evaluates children before parents and hashes each filter's signature built from its children's
 * SHA1s. It returns a cached value on a hit; otherwise it runs the filter, turns exceptions into
 * error values, caches the outcome and reports progress. The cache is an instance field, so
 * results carry over between eval calls.
 */
package com.bravotec.paplib.filter;

import com.bravotec.paplib.engine.Task;
import com.bravotec.util.Log;
import com.bravotec.util.Strings;

import java.util.HashMap;

public class Evaluator
{
    public static final String TAG = Evaluator.class.toString();
    
    /**
     * Shared by all doEval calls on this instance, so any subtree whose signature repeats is
     * served from here.
     */
    protected UsageCache cache = new UsageCache(40000000L);
    
    // track the eval start time for logging
    protected long evalStartTime = 0;
    
    // time spent in direct filter evaluation
    protected long evalProperTime = 0;
    
    public Value eval(Filter root, Task task, EvalContext context)
    {
        evalStartTime = System.nanoTime();
        // Reset per call; it accumulates only time spent inside filter eval calls, excluding cache
        // lookups and hashing.
        evalProperTime = 0;
        
        // run the pre eval over the whole filter graph
        HashMap<Filter, PreValue> preevalMap = new HashMap<Filter, PreValue>();
        
        // Runs before doEval so each node's SHA1 is declared to the task before progress is
        // reported for it.
        preEval(root, preevalMap, task, context);
        
        getTotalComputationTime(preevalMap);

        // go eval
        Value result = doEval(root, task, context);
        
        long deltaTime = System.nanoTime() - evalStartTime;
        
        Log.d(TAG, "////////////!!!!!!!!!!!! eval complete - total time: " + deltaTime * 1e-6 + " compute time: " + evalProperTime * 1e-6);
        
        return result;
    }
    
    protected Value doEval(Filter root, Task task, EvalContext context)
    {
        int ac = root.getArgCount();
        HashMap<String, Value> map = new HashMap<String, Value>();
        HashMap<String, String> sigMap = new HashMap<>();
        
        for (int i = 0; i < ac; ++i)
        {
            String name = root.getArgName(i);
            
            map.put(name, doEval(root.getArg(name), task, context));

            if (map.get(name) == null) Log.d(TAG, "!!!!!!!!!!!!!!!!!!!!!!! " + root.getArg(name).out() + " returned null");


            sigMap.put(name, ((Value) map.get(name)).getSHA1());
        }
        
        // The signature includes the children's SHA1s, so a change anywhere below a node gives it
        // a new SHA1 and a cache miss.
        String sig = root.getSignature(sigMap);
        String SHA1 = Value.getSHA1(sig);
        
        Value value = cache.get(SHA1);

        Log.d(TAG, "//////// eval: " + root.out());
        Log.d(TAG, "//////// sig: " + sig);
        Log.d(TAG, "//////// sha: " + SHA1);
        Log.d(TAG, "//////// value: " + value);
        Log.d(TAG, "////////");


        // a cached value counts as computed, report it as such
        if (value != null)
        {
            // Hits are reported with weight 1 as well, so each node counts once whether it was
            // computed or not.
            task.reportProgress(SHA1, 1);
            
            return value;
        }
        
        Log.d(TAG, "///////// direct eval for " + root.out() + " with values: " + Strings.toString(map));

        long time = System.nanoTime();
        
        // A PropagateException carries a prepared error value, an IncorrectArgumentException
        // becomes an error with its value's text, and any other EvalException becomes a generic
        // error.
        try
        {
            value = root.eval(task, map, SHA1, context);
        }
        catch (PropagateException pe)
        {
            value = pe.errorValue;
        }
        catch (IncorrectArgumentException iae)
        {
            value = Value.createError(iae.value.toString(), sig);
        }
        catch (EvalException e)
        {
            value = Value.createError("Unknown error", sig);
        }

        long delta = System.nanoTime() - time;
        evalProperTime += delta;
        
        // Error results are stored too. The time is converted to seconds, so 250,000,000 ns is
        // stored as 0.25.
        cache.set(SHA1, value.getValue(), ((double) delta) * 1e-9);
        task.reportProgress(SHA1, 1);
        
        return value;
    }

    public PreValue preEval(Filter root, HashMap<Filter, PreValue> preevalMap, Task task, EvalContext context)
    {
        int ac = root.getArgCount();
        HashMap<String, PreValue> map = new HashMap<String, PreValue>();
        
		for (int i = 0; i < ac; ++i)
		{
			String name = root.getArgName(i);
			
			// Children are pre-evaluated first, so each filter's preEval sees its arguments'
			// PreValues.
			map.put(name, preEval(root.getArg(name), preevalMap, task, context));
		}
        
        PreValue value = root.preEval(map, context);

        preevalMap.put(root, value);


        // record computation time and signature
        task.declareTaskItem(value.getSHA1(), (float) value.computationTime);
        
        return value;
    }

    /**
     * Sums the estimated computation times of every filter in the map.
     */
    public float getTotalComputationTime(HashMap<Filter, PreValue> map)
    {
        float computationTime = 0;

        for (PreValue pv: map.values())
        {
            computationTime += pv.getComputationTime();
        }

        return computationTime;
    }

    /**
     * Holder for an accumulated computation time
     */
    protected static class ComputationTime
    {
        public float time = 0;
    }
}
