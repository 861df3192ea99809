/*
 * Ring-buffer undo history: a fixed list of maxSize slots, with start, current and one-past-newest
 * indices that move modulo maxSize. push writes after current, evicting the oldest slot when the
 * ring wraps, and clears every slot beyond the new state. pop and unpop only move current back or
 * forward inside the live range, so popped states stay in place until a push overwrites or clears
 * them.
 */
package com.bravotec.paplib.filter;

import com.bravotec.util.Log;

import java.util.ArrayList;

public class HistoryDeprecated
{
    private ArrayList<FilterState> states;

    private int currentAbsoluteIndex = 0;
    /**
     * One past the newest live slot; when the ring is full it equals startAbsoluteIndex.
     */
    private int lastItemAbsoluteIndex = 0; // actually refers NEXT
    private int startAbsoluteIndex = 0;
    private int size = 0;
    private int maxSize = 0;

    public HistoryDeprecated(int maxSize)
    {
        this.maxSize = maxSize;
        // Filled with nulls so set() can address every slot from the start.
        states = new ArrayList<FilterState>(maxSize);

        for (int i = 0; i < maxSize; ++i) {
            states.add(null);
        }
    }

    public void push(Filter result, Filter pre, Filter source)
    {
        push(new FilterState(result,pre,source));
    }

    public void push(FilterState state)
    {
        // The first push uses slot 0 as is; later pushes advance, and landing on start drops the
        // oldest state.
        if (size!=0) {
            currentAbsoluteIndex = (currentAbsoluteIndex + 1) % maxSize;
            if (currentAbsoluteIndex == startAbsoluteIndex) startAbsoluteIndex = (startAbsoluteIndex + 1) % maxSize;
        }
        states.set(currentAbsoluteIndex, state);
        lastItemAbsoluteIndex = (currentAbsoluteIndex + 1) % maxSize;
        // Size is recounted from maxSize, minus each slot cleared between last and start; with
        // maxSize 4 the first push clears slots 1 to 3, giving 1, and once the ring is full last
        // equals start, so nothing is cleared.
        size = maxSize;
        int i = lastItemAbsoluteIndex;
        while (i!=startAbsoluteIndex) {
            states.set(i,null);
            i = (i + 1) % maxSize;
            --size;
        }

        Log.d(TAG, "&&&&&&&&&&&&&&&&&&&&& PUSHED : " + state);
        debugLog();
    }

    public FilterState pop()
    {
        if(!canPop()) {
            return null;
        }
        // Adding maxSize before subtracting keeps the index non-negative when current is 0.
        currentAbsoluteIndex = (currentAbsoluteIndex + maxSize - 1) % maxSize;
        FilterState state = states.get(currentAbsoluteIndex);
        Log.d(TAG, "&&&&&&&&&&&&&&&&&&&&& POPPED : "+state);
        debugLog();
        return state;
    }

    public FilterState poll() {

        if (!canPop()) return null;

        int i =  (currentAbsoluteIndex + maxSize - 1) % maxSize;
        FilterState state = states.get(i);
        return state;
    }

    public FilterState unpop()
    {
        if(!canUnpop()) {
            return null;
        }
        currentAbsoluteIndex = (currentAbsoluteIndex + 1) % maxSize;
        FilterState state = states.get(currentAbsoluteIndex);
        Log.d(TAG, "&&&&&&&&&&&&&&&&&&&&& UNPOPPED : "+state);
        debugLog();
        return state;
    }

    public boolean canPop() {
        // Every index is 0 before the first push, so this rejects a fresh history.
        if (size == 0 && startAbsoluteIndex == lastItemAbsoluteIndex)
            return false;
        return startAbsoluteIndex != currentAbsoluteIndex;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public boolean canUnpop() {
        // Forward moves are allowed until current reaches the newest slot, the one before last.
        return size!=0 && currentAbsoluteIndex !=
                (lastItemAbsoluteIndex+maxSize-1)%maxSize;
    }

    public void debugLog()
    {
        int i;
        String s;
        Log.d(TAG, "&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&");
        Log.d(TAG, "&&&&&&&&&& ["+startAbsoluteIndex+" - "+ currentAbsoluteIndex +" - "+ lastItemAbsoluteIndex+"] : "+
                size);

        if (size > 0) {
            i = startAbsoluteIndex;
            // A do-while is used so that a full ring, where last equals start, still lists every
            // slot.
            do {
                s = (i == currentAbsoluteIndex ? "&&&-----> " : "&&&       ");
                Log.d(TAG, s + i + ": " + states.get(i));
                i = (i + 1) % maxSize;
            } while (i != lastItemAbsoluteIndex);
        }
        Log.d(TAG, "&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&");
    }

    public static final String TAG = HistoryDeprecated.class.toString();
}
