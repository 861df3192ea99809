/*
 * Keeps an undo/redo history of FilterState snapshots and gives memory back when asked. The
 * current state sits outside both lists. undo moves it to the front of redoStates and takes the
 * newest undo entry, redo does the reverse, and push starts a new branch by discarding every redo
 * entry. memorySizes records each pushed state's result size, so freeMemory can drop the largest
 * stored states first. Listeners are notified synchronously after each change.
 */
package com.bravotec.paplib.filter;

import com.bravotec.paplib.memory.MemoryUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.ListIterator;

public class History implements MemoryUser
{
    /**
     * Oldest first; the last element is the one undo restores.
     */
    protected LinkedList<FilterState> undoStates = new LinkedList<FilterState>();
    /**
     * Nearest first; the first element is the one redo restores.
     */
    protected LinkedList<FilterState> redoStates = new LinkedList<FilterState>();
    protected FilterState currentState = null;
    /**
     * Result sizes keyed by state, including the current state, so getTotalMemory counts it even
     * though freeMemory never removes it.
     */
    protected HashMap<FilterState, Long> memorySizes = new HashMap<FilterState, Long>();
    protected HashSet<Listener> listeners = new HashSet<Listener>();
    private int maxSize;
    /**
     * Across push this counts undo entries, redo entries and the current state; undo and redo move
     * entries between the lists without changing it.
     */
    private int size;

    public History(int maxSize) {
        this.maxSize = maxSize;
    }

    public void push(Filter dataEditor, Filter filter, Filter program) {
        push(new FilterState(dataEditor,filter,program));
    }

    /**
     * The limit is checked before the current state is appended, so undoStates never grows past
     * maxSize; at the limit the oldest entry and its size are dropped and size stays unchanged.
     */
    public synchronized void push(FilterState state) {

        if (undoStates.size() == maxSize) {
            FilterState dropped = undoStates.removeFirst();
            memorySizes.remove(dropped);
        }
        else {
            size++;
        }

        if (currentState != null) {
            undoStates.addLast(currentState);
        }

        currentState = state;

        // A size is recorded once, at push time, from the state's result value.
        memorySizes.put(state, Long.valueOf(Filters.getValueSize(state.result)));

        // A new push invalidates the redo branch, so those states and their sizes are discarded
        // and size shrinks by their count.
        if (!redoStates.isEmpty()) {
            size -= redoStates.size();
            for (FilterState fs : redoStates) {
                memorySizes.remove(fs);
            }
            redoStates.clear();
        }

        com.bravotec.util.Log.d(TAG, "&&&&&&&&&&&&&&&&&&&&& PUSHED : " + state);

        // Listeners run on the calling thread while this object's lock is held.
        fireHistoryChanged();
    }

    public synchronized FilterState undo() {

        if (!canUndo()) {
            return null;
        }

        // The state being left goes to the front of redoStates so redo returns to it first.
        redoStates.addFirst(currentState);

        currentState = undoStates.removeLast();

        com.bravotec.util.Log.d(TAG, "&&&&&&&&&&&&&&&&&&&&& POPPED : " + currentState);

        fireHistoryChanged();

        return currentState;
    }

    /**
     * Shows the state undo would restore without changing anything; returns null when there is
     * nothing to undo.
     */
    public synchronized FilterState poll() {

        if (!canUndo()) {
            return null;
        }

        return undoStates.getLast();
    }

    public synchronized FilterState redo() {

        if (!canRedo()) {
            return null;
        }

        undoStates.addLast(currentState);

        currentState = redoStates.removeFirst();

        com.bravotec.util.Log.d(TAG, "&&&&&&&&&&&&&&&&&&&&& UNPOPPED : "+currentState);

        fireHistoryChanged();

        return currentState;
    }

    public boolean canUndo() {
        return !undoStates.isEmpty();
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public boolean canRedo() {
        return !redoStates.isEmpty();
    }

    @Override
    public synchronized void freeMemory(float desiredPart) {
        try {
            // The target is a share of all recorded sizes; with desiredPart 0.5, stored sizes 10,
            // 30 and 40, and a current state of 20, totalToFree is 50.
            long totalToFree = (long) Math.ceil(desiredPart * getTotalMemory());

            // Only undo and redo entries are candidates; the current state is never removed.
            ArrayList<FilterState> allStates = new ArrayList<FilterState>();
            allStates.addAll(undoStates);
            allStates.addAll(redoStates);

            // Sorts ascending by recorded size, treating a state with no recorded size as 1.
            Collections.sort(allStates, new Comparator<FilterState>() {
                @Override
                public int compare(FilterState filterState, FilterState filterState2) {
                    final long l0 = memorySizes.containsKey(filterState) ? memorySizes.get(filterState) : 1;
                    final long l1 = memorySizes.containsKey(filterState2) ? memorySizes.get(filterState2) : 1;
                    return l0 < l1 ? -1 : l0 > l1 ? 1 : 0;
                }
            });

            // Walks from the largest entry down until the target is met; in the example above it
            // removes 40 (10 left to free), then 30, and keeps the 10. The entry that crosses the
            // target is still removed.
            for (int i= allStates.size()-1; totalToFree > 0 && i >= 0; --i) {
                FilterState f = allStates.get(i);
                Long size = memorySizes.containsKey(f) ? memorySizes.get(f) : Long.valueOf(1);
                totalToFree -= size;
                removeState(f);
            }

            fireHistoryChanged();
        }
        catch (OutOfMemoryError oome) {
            clear();
        }
    }

    /**
     * Empties both lists and their sizes through iterators; the current state and its size are
     * kept.
     */
    public void clear() {
        ListIterator<FilterState> it = undoStates.listIterator();
        while (it.hasNext()) {
            FilterState fs = it.next();
            memorySizes.remove(fs);
            it.remove();
        }
        it = redoStates.listIterator();
        while (it.hasNext()) {
            FilterState fs = it.next();
            memorySizes.remove(fs);
            it.remove();
        }
        fireHistoryChanged();
    }

    public synchronized long getTotalMemory() {
        Collection<Long> sizes = memorySizes.values();
        long sum = 0;
        for(Long o : sizes)
        {
            sum += o.longValue();
        }
        return sum;
    }

    public interface Listener
    {
        public void historyChanged();
    }

    public void addListener(Listener l)
    {
        listeners.add(l);
    }

    public void removeListener(Listener l)
    {
        listeners.remove(l);
    }

    public void fireHistoryChanged()
    {
        for (Listener l : listeners) {
            l.historyChanged();
        }
    }

    /**
     * Removes the state from whichever list holds it and forgets its size.
     */
    protected void removeState(FilterState state) {
        undoStates.remove(state);
        redoStates.remove(state);
        memorySizes.remove(state);
    }

    public static final String TAG = History.class.toString();
}
