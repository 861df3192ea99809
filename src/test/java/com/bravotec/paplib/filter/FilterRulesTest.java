/*
 * Each test builds its own objects, so the tests share no state. mirror() gives a three-node
 * graph: a Constant string through an Identity into a mirror. Nothing is evaluated, so a string is
 * enough. Since the aspect ratio is the only thing that varies, graphs are told apart by equals
 * and getSHA1 alone. The cache test depends on the relative cost values, and the stroke test on
 * exact float lists.
 */
package com.bravotec.paplib.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bravotec.paplib.filter.progressive.PixelSortedImage2;
import com.bravotec.paplib.filter.progressive.ProgressiveState;
import com.bravotec.paplib.memory.MemoryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/** The rules the graph rests on: defaults and copies, history, bookmarks, cache eviction, merged brush strokes. */
@RunWith(RobolectricTestRunner.class)
public class FilterRulesTest {

    static Filter mirror(float aspectRatio) {
        return MirrorImage.create(new Identity(new Constant("picture")), aspectRatio, true);
    }

    @Test
    public void argsFallBackToDefaultsAndCopiesAreDeep() throws Exception {
        java.util.HashMap<String, Value> args = new java.util.HashMap<>();
        args.put("scale", new Value(2f));
        // A present key gives its value (2). A missing key gives the default (1).
        assertEquals(2f, Filter.getFloat("scale", args, 1f), 0f);
        assertEquals(1f, Filter.getFloat("missing", args, 1f), 0f);
        args.put("bad", Value.createError("broken", "sig"));
        try {
            // An error value throws PropagateException instead of falling back to the default.
            // Reaching the next line fails the test.
            Filter.getFloat("bad", args, 1f);
            throw new AssertionError("an error value must propagate");
        } catch (PropagateException expected) {
        }

        Filter original = mirror(1f);
        Filter copy = original.copy();
        // The copy is equal and has the same SHA-1, yet its SOURCE is a different object, so the
        // copy is deep.
        assertTrue(copy.equals(original));
        assertEquals(original.getSHA1(), copy.getSHA1());
        assertNotSame(original.getArg(Filter.SOURCE), copy.getArg(Filter.SOURCE));
        // Changing one argument of the copy changes both equals and the SHA-1, while the original
        // stays as it was.
        copy.setArg(Filter.ASPECT_RATIO, 0.5f);
        assertFalse(copy.equals(original));
        assertFalse(original.getSHA1().equals(copy.getSHA1()));
    }

    @Test
    public void historyUndoesAndRedoes() {
        History history = new History(10);
        FilterState a = new FilterState(mirror(1f), mirror(1f), mirror(1f));
        FilterState b = new FilterState(mirror(2f), mirror(2f), mirror(2f));
        FilterState c = new FilterState(mirror(3f), mirror(3f), mirror(3f));
        history.push(a);
        history.push(b);
        // With a then b pushed, undo returns a, the state before b. A second undo gives null
        // because nothing precedes a.
        assertSame(a, history.undo());
        assertNull(history.undo());
        // redo returns b again after the undo.
        assertSame(b, history.redo());
        history.undo();
        // a new state drops what could be redone
        history.push(c);
        assertFalse(history.canRedo());
        // c was pushed while a was current, so a is still what undo returns.
        assertSame(a, history.undo());
    }

    @Test
    public void bookmarksSurviveTheirJson() {
        Bookmarks bookmarks = new Bookmarks();
        // pre and source are parts of the result's graph, saved with it
        Filter result = mirror(0.75f);
        Filter pre = result.getArg(Filter.SOURCE);
        FilterState state = new FilterState(result, pre, pre.getArg(Filter.SOURCE));
        bookmarks.addBookmark("mine", state);
        // Two separate strings are saved. The loaded set reads extra first and data second, which
        // ends with one bookmark.
        String extra = bookmarks.outJSONExtra();
        String data = bookmarks.outJSONData();

        Bookmarks loaded = new Bookmarks();
        loaded.setBookmarksFromJSONStr(extra);
        loaded.setBookmarksFromJSONStr(data);
        assertEquals(1, loaded.size());
        Bookmarks.Bookmark b = loaded.getBookmarkByOrder(0);
        assertEquals("mine", b.name);
        assertTrue(b.state.result.equals(state.result));
        // The bookmark's key is the SHA-1 of its result graph.
        assertEquals(state.result.getSHA1(), b.key);
    }

    @Test
    public void cacheEvictsTheCheapestFirst() {
        UsageCache cache = new UsageCache(1000);
        // Three 400-size entries, 1200 in total, go into a cache built with 1000. Only the third
        // argument, 0.001, 1.0 and 0.0, sets their cost apart.
        cache.set("cheap", "x", 0.001, 400);
        cache.set("costly", "y", 1.0, 400);
        cache.set("kept", "z", 0.0, 400);
        cache.setSpecialPriority("kept", 1000.0);
        // Only "cheap" is removed. "kept" has cost 0.0 but is held by its special priority of
        // 1000, and "costly" outranks "cheap".
        cache.freeMemory(800L);
        assertNull(cache.get("cheap"));
        assertEquals("y", cache.get("costly").getValue());
        assertEquals("z", cache.get("kept").getValue());
    }

    private static HashMap<String, Object> stroke(float... xy) {
        // A stroke is a map whose "xy" list holds x,y pairs in order.
        HashMap<String, Object> stroke = new HashMap<>();
        ArrayList<Float> points = new ArrayList<>();
        for (float c : xy) {
            points.add(c);
        }
        stroke.put("xy", points);
        return stroke;
    }

    @Test
    public void aMergedBrushChangeKeepsEveryStroke() {
        // The pixel sort brush holds one stroke; a merged change continues it, then adds another.
        ProgressiveState state = new ProgressiveState();
        // The existing stroke runs from (0.1,0.5) to (0.2,0.5).
        state.changedArgs.put("strokes", new ArrayList<>(Arrays.asList(stroke(0.1f, 0.5f, 0.2f, 0.5f))));
        EvalContext context = new EvalContext(null);
        context.memoryManager = new MemoryManager();
        // The first incoming stroke starts at (0.2,0.5), where the held stroke ends. The merge
        // continues it, and the shared point appears only once in the result. The second incoming
        // stroke stays separate; index 2 of its list is its end x, 0.7.
        new PixelSortedImage2().applyProgress(state,
                new ArrayList<>(Arrays.asList(stroke(0.2f, 0.5f, 0.3f, 0.5f), stroke(0.6f, 0.5f, 0.7f, 0.5f))), context);
        ArrayList<HashMap> strokes = (ArrayList<HashMap>) state.changedArgs.get("strokes");
        assertEquals(2, strokes.size());
        assertEquals(Arrays.asList(0.1f, 0.5f, 0.2f, 0.5f, 0.3f, 0.5f), strokes.get(0).get("xy"));
        assertEquals(0.7f, (Float) ((ArrayList) strokes.get(1).get("xy")).get(2), 0f);
    }
}
