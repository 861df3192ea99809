/*
 * Keeps an in-memory, insertion-ordered list of saved filter states and persists it in the default
 * SharedPreferences as two JSON strings. The data string is an object mapping each bookmark key to
 * its state. The extra string is an array of per-bookmark metadata: key, name, access count, save
 * date and priority. Loading clears the list, reads the extra string to create bookmarks, then
 * reads the data string to attach their states by key. deleteBookmarks removes the lowest-scoring
 * bookmarks by an age and access-count score, passing over those with a nonzero priority field.
 * Methods that add to or remove from the list synchronize on the Bookmarks instance.
 */
package com.bravotec.paplib.filter;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.bravotec.util.Crash;
import com.bravotec.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Bookmarks {

    public static final String TAG = Bookmarks.class.getName();
    public static final String SHAREDPREF_DATA_KEY = "filterBookmarksData";
    public static final String SHAREDPREF_EXTRA_KEY = "filterBookmarksExtra";

    /**
     * One saved filter state plus its metadata. key is the SHA-1 of the state's result, and it
     * links the same bookmark across the two stored JSON strings.
     */
    public static class Bookmark {

        public Bookmark() {
        }

        public Bookmark(String name) {
            this.name = name;
        }

        /**
         * Records the current wall-clock time, which getPriority later turns into an age.
         */
        public Bookmark(FilterState f, String name) {
            this.state = f;
            this.key = f.result.getSHA1();
            this.saveDate = System.currentTimeMillis();
            this.name = name;
        }

        public Bookmark(FilterState f, String name, long filterModifiedDate, int accessCount) {
            this.state = f;
            this.key = f.result.getSHA1();
            this.saveDate = System.currentTimeMillis();
            this.name = name;
        }

        public String key;
        public FilterState state;
        public int accessCount = 0;
        public String name;
        public long saveDate;
        /**
         * A value above 0 makes getProtectedCount count this bookmark, and any nonzero value stops
         * deleteBookmarks from removing it. It is separate from the score returned by getPriority.
         */
        public int priority = 0;

        public String toString() {
            return name;
        }

        /**
         * Copies every field except key, so merging an incoming bookmark into an existing one
         * keeps the existing key.
         */
        public void set(Bookmark other) {
            name = other.name;
            saveDate = other.saveDate;
            state = other.state;
            accessCount = other.accessCount;
            priority = other.priority;
        }

        /**
         * Full form with state and metadata. name is passed through Gson so that quotes and
         * control characters are escaped.
         */
        public String outJSON() {
            StringBuilder b = new StringBuilder();
            b.append("{");
            b.append("\"key\":").append(key);
            b.append(",\"state\":").append(state.outJSON());
            b.append(",\"accessCount\":").append(accessCount);
            b.append(",\"name\":").append(new Gson().toJson(name));
            b.append(",\"saveDate\":").append(saveDate);
            b.append(",\"priority\":").append(priority);
            b.append("}");
            return b.toString();
        }

        /**
         * Holds only the state; Bookmarks.outJSONData stores it under the bookmark's key, so the
         * key is not repeated inside.
         */
        public String outJSONData() {
            StringBuilder b = new StringBuilder();
            b.append("{");
            b.append("\"state\":").append(state.outJSON());
            b.append("}");
            return b.toString();
        }

        /**
         * Metadata without the state; loading reads this first to create the bookmarks.
         */
        public String outJSONExtra() {
            StringBuilder b = new StringBuilder();
            b.append("{");
            b.append("\"key\":").append(key);
            b.append(",\"name\":").append(new Gson().toJson(name));
            b.append(",\"accessCount\":").append(accessCount);
            b.append(",\"saveDate\":").append(saveDate);
            b.append(",\"priority\":").append(priority);
            b.append("}");
            return b.toString();
        }

        public static Bookmark inJSON(String json) {
            return Bookmark.inJSON(new JsonParser().parse(json));
        }

        public void setFromJSON(String json) {
            setFromJSON(new JsonParser().parse(json));
        }

        /**
         * Fields missing from the object keep the constructor defaults: 0 for the counters and
         * date, null for the rest. A non-object input, or any failure while reading fields,
         * becomes an IllegalArgumentException.
         */
        public static Bookmark inJSON(JsonElement e) {
            Map<String, Value> filterValueCache = new HashMap<>();
            if (!e.isJsonObject()) {
                throw new IllegalArgumentException();
            }
            JsonObject object = e.getAsJsonObject();
            Gson gson = new Gson();
            try {

                Bookmark b = new Bookmark();
                JsonElement jsonState = object.get("state");
                FilterState state = jsonState != null ? FilterState.inJSON(jsonState) : null;
                Integer accessCount = gson.fromJson(object.get("accessCount"), Integer.class);
                Integer priority = gson.fromJson(object.get("priority"), Integer.class);
                Long saveDate = gson.fromJson(object.get("saveDate"), Long.class);
                String name = gson.fromJson(object.get("name"), String.class);
                String key = gson.fromJson(object.get("key"), String.class);

                if (key != null) {
                    b.key = key;
                }
                if (name != null) {
                    b.name = name;
                }
                if (state != null) {
                    b.state = state;
                }
                if (accessCount != null) {
                    b.accessCount = accessCount;
                }
                if (saveDate != null) {
                    b.saveDate = saveDate;
                }
                if (priority != null) {
                    b.priority = priority;
                }

                return b;
            } catch (Exception ex) {
                Log.d(TAG, "Error reading bookmark " + e);
                throw new IllegalArgumentException();
            }
        }

        /**
         * Merges into this bookmark, and only fields present in the JSON overwrite. A data entry
         * that carries just a state therefore leaves name, key and counters untouched.
         */
        public void setFromJSON(JsonElement e) {
            Map<String, Value> filterValueCache = new HashMap<>();
            if (!e.isJsonObject()) {
                throw new IllegalArgumentException();
            }
            JsonObject object = e.getAsJsonObject();
            Gson gson = new Gson();
            try {

                Integer accessCount = gson.fromJson(object.get("accessCount"), Integer.class);
                Long saveDate = gson.fromJson(object.get("saveDate"), Long.class);
                JsonElement jsonState = object.get("state");
                FilterState state = jsonState != null ? FilterState.inJSON(jsonState) : null;
                String name = gson.fromJson(object.get("name"), String.class);
                String key = gson.fromJson(object.get("key"), String.class);
                Integer priority = gson.fromJson(object.get("priority"), Integer.class);

                if (key != null) {
                    this.key = key;
                }
                if (name != null) {
                    this.name = name;
                }
                if (state != null) {
                    this.state = state;
                }
                if (accessCount != null) {
                    this.accessCount = accessCount;
                }
                if (saveDate != null) {
                    this.saveDate = saveDate;
                }
                if (priority != null) {
                    this.priority = priority;
                }

            } catch (Exception ex) {
                Log.d(TAG, "Error reading bookmark " + e);
                throw new IllegalArgumentException();
            }
        }

        /**
         * Scores a bookmark for deletion order, with lower scores deleted first. Older bookmarks
         * drop with the square root of their age in days, and often-used ones rise with access
         * count. Example: agePriority 1, accessCountPriority 0.5, saved 4 days ago, 3 accesses
         * gives -1*2 + 0.5*3 = -0.5.
         */
        public double getPriority(float agePriority, float accessCountPriority) {
            long todayMS = new Date().getTime();
            long diffMilis = todayMS - saveDate;
            // A save date at or after now is treated as 1 ms old, which keeps the age positive.
            if (diffMilis <= 0) {
                diffMilis = 1l;
            }
            double daysAge = diffMilis / (float) (24 * 3600 * 1000);

            double res = -agePriority * Math.sqrt(daysAge) + accessCountPriority * accessCount;

            return res;
        }
    }

    /**
     * New bookmarks are appended, so index 0 is the oldest added and getBookmarkByOrderFromEnd(0)
     * is the newest.
     */
    protected ArrayList<Bookmark> bookmarksInOrder = new ArrayList<Bookmark>();

    synchronized public void addBookmark(FilterState finalState) {
        addBookmark(generateName(), finalState);
    }

    synchronized public void addBookmark(String name, FilterState finalState) {
        Bookmarks.Bookmark b = new Bookmarks.Bookmark(finalState, name);
        addBookmark(b);
    }

    synchronized public void addBookmark(Bookmarks.Bookmark b) {
        bookmarksInOrder.add(b);
    }

    public int getBookmarkCount() {
        return bookmarksInOrder.size();
    }

    /**
     * Counts bookmarks with priority above 0; getDeletableCount subtracts this count from the
     * total.
     */
    public int getProtectedCount() {
        int res = 0;
        for (Bookmark b : bookmarksInOrder) {
            if (b.priority > 0) {
                res++;
            }
        }
        return res;
    }

    public int getDeletableCount() {
        return getBookmarkCount() - getProtectedCount();
    }

    public Bookmark getBookmarkByOrder(int i) {
        return bookmarksInOrder.get(i);
    }

    public Bookmark getBookmarkByOrderFromEnd(int i) {
        return bookmarksInOrder.get(bookmarksInOrder.size() - 1 - i);
    }

    /**
     * Compares results while ignoring ids, so the same filter result under a different id still
     * matches. Entries without a state or result are skipped, and b itself must have a state.
     */
    public boolean contains(Bookmark b) {

        for (Bookmark item : bookmarksInOrder) {
            if (item.state == null || item.state.result == null) {
                continue;
            }
            if (item.state.result.equalsIgnoringId(b.state.result)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses a two-digit year and local time, to the second. Bookmarks added within the same second
     * get the same name, so lookups go by key, not name.
     */
    public String generateName() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yy/MM/dd HH:mm:ss");

        Date l = new Date();
        String name = simpleDateFormat.format(l);
        return name;
    }

    /**
     * Returns true only when the name actually changed. An unknown key, or a name equal to the
     * current one (compared null-safely), returns false.
     */
    synchronized public boolean rename(String key, String name) {
        Bookmark b = getBookmarkByKey(key);
        if (b == null) {
            return false;
        }
        if (!TextUtils.equals(b.name, name)) {
            b.name = name;
            return true;
        }
        return false;
    }

    /**
     * Returns true if either the name or the priority changed.
     */
    public boolean setNameAndPriority(String key, String name, int priority) {
        Bookmark b = getBookmarkByKey(key);
        if (b == null) {
            return false;
        }
        boolean changed = false;
        if (!TextUtils.equals(b.name, name)) {
            b.name = name;
            changed = true;
        }
        if (priority != b.priority) {
            b.priority = priority;
            changed = true;
        }
        return changed;
    }

    synchronized public boolean delete(String key) {
        Bookmark b = getBookmarkByKey(key);
        return delete(b);
    }

    /**
     * Bookmark does not override equals, so this removes that exact instance. It returns true for
     * any non-null argument, even one that is not in the list.
     */
    synchronized public boolean delete(Bookmark b) {
        if (b == null) {
            return false;
        }
        bookmarksInOrder.remove(b);
        return true;
    }

    /**
     * Removes up to count deletable bookmarks with the lowest getPriority scores and returns how
     * many were removed. Sorting a copy keeps the iteration independent of removals from the real
     * list. Example: count 2 with scores -3 (priority 1), -2, -1 and 0 skips -3, deletes -2 and
     * -1, and returns 2.
     */
    public int deleteBookmarks(int count, final float agePriority, final float accessCountPriority) {
        ArrayList<Bookmark> copy = new ArrayList<Bookmark>(bookmarksInOrder);

        Collections.sort(copy, new Comparator<Bookmark>() {
            @Override
            public int compare(Bookmark b1, Bookmark b2) {
                return Double.compare(b1.getPriority(agePriority, accessCountPriority), b2.getPriority(agePriority, accessCountPriority));
            }
        });

        // lowest priority first; protected bookmarks are skipped
        int deleted = 0;
        for (int i = 0; i < copy.size(); ++i) {
            if (deleted >= count) {
                break;
            }
            Bookmark b = copy.get(i);
            // Any nonzero priority skips the bookmark, negative values included, whereas
            // getProtectedCount counts only positive ones.
            if (b.priority != 0) {
                continue;
            }

            if (delete(b)) {
                ++deleted;
            }
        }
        return deleted;
    }

    public int size() {
        return getBookmarkCount();
    }

    /**
     * A linear scan that returns the first match. TextUtils.equals lets a null key match a
     * bookmark whose key is null.
     */
    public Bookmark getBookmarkByKey(String checkKey) {
        for (Bookmark b : bookmarksInOrder) {
            if (TextUtils.equals(b.key, checkKey)) {
                return b;
            }
        }
        return null;
    }

    /**
     * Joins each bookmark's full JSON into an array, with commas only between elements.
     */
    public String outJSON() {
        StringBuffer res = new StringBuffer();
        res.append("[");
        boolean needComma = false;
        for (Bookmark b : bookmarksInOrder) {
            if (needComma) {
                res.append(",");
            } else {
                needComma = true;
            }
            res.append(b.outJSON());
        }
        res.append("]");
        return res.toString();
    }

    /**
     * Builds an object mapping each key to its state. A bookmark whose serialization throws, for
     * example one with no state, is logged and left out. needComma flips only after an entry
     * succeeds, so no stray comma is written.
     */
    public String outJSONData() {
        StringBuffer res = new StringBuffer();
        res.append("{");
        boolean needComma = false;
        for (Bookmark b : bookmarksInOrder) {
            try {
                String data = b.outJSONData();
                res.append((needComma ? "," : "") + "\"" + b.key + "\"" + ":" + data);
                if (!needComma) {
                    needComma = true;
                }
            } catch (Exception e) {
                Crash.log("Error in outJSONData: " + e);
            }
        }
        res.append("}");
        return res.toString();
    }

    public String outJSONExtra() {
        StringBuffer res = new StringBuffer();
        res.append("[");
        boolean needComma = false;
        for (Bookmark b : bookmarksInOrder) {
            if (needComma) {
                res.append(",");
            } else {
                needComma = true;
            }
            res.append(b.outJSONExtra());
        }
        res.append("]");
        return res.toString();
    }

    /**
     * Accepts either stored shape. An object, as written by outJSONData, is read as key to data;
     * each entry merges into the bookmark with that key, or a new bookmark is appended when none
     * matches. An array, as written by outJSONExtra, is parsed element by element; each element
     * either updates the bookmark with the same key through set or is appended. A failing entry is
     * printed and skipped without stopping the rest. A string that does not parse leaves the list
     * as it was.
     */
    synchronized public void setBookmarksFromJSONStr(String v) {
        JsonParser jsonParser = new JsonParser();
        try {
            JsonElement elt = jsonParser.parse(v);

            if (elt.isJsonObject()) {
                int count = 0;
                try {
                    JsonObject jsonObj = elt.getAsJsonObject();
                    Set<Map.Entry<String, JsonElement>> entries = jsonObj.entrySet();
                    for (Map.Entry<String, JsonElement> entry : entries) {
                        try {
                            Bookmarks.Bookmark b = getBookmarkByKey(entry.getKey());
                            if (b == null) {
                                b = new Bookmarks.Bookmark(entry.getKey());
                                bookmarksInOrder.add(b);
                            }
                            b.setFromJSON(entry.getValue());
                            // count tallies only the entries merged without an exception.
                            ++count;
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                Log.d(TAG, "=== loaded " + count + " bookmarks");
            } else if (elt.isJsonArray()) {
                int count = 0;
                try {
                    JsonArray jsonArr = elt.getAsJsonArray();

                    for (int i = 0; i < jsonArr.size(); ++i) {
                        try {
                            Bookmarks.Bookmark b = Bookmarks.Bookmark.inJSON(jsonArr.get(i));
                            if (b != null) {
                                ++count;
                                Bookmark existing = getBookmarkByKey(b.key);
                                if (existing != null) {
                                    existing.set(b);
                                } else {
                                    addBookmark(b);
                                }
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                Log.d(TAG, "=== loaded " + count + " bookmarks");
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Writes the two strings as separate edits, each written asynchronously by apply().
     */
    public void saveToSharedPreferences(Activity activity) {
        saveDataToSharedPreferences(activity);
        saveExtraToSharedPreferences(activity);
    }

    public void saveDataToSharedPreferences(Activity activity) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = pref.edit();

        String json = outJSONData();
        Log.d(TAG, "=== Saving bookmark string. Size: " + json.length());
        Log.d(TAG, "=== Saving bookmark string.: " + json);
        editor.putString(SHAREDPREF_DATA_KEY, json).apply();
    }

    public void saveExtraToSharedPreferences(Activity activity) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = pref.edit();

        String json = outJSONExtra();
        Log.d(TAG, "=== Saving bookmark string. Size: " + json.length());
        Log.d(TAG, "=== Saving bookmark string.: " + json);
        editor.putString(SHAREDPREF_EXTRA_KEY, json).apply();
    }

    /**
     * Clears first, so the result reflects only what is stored. The extra array is read before the
     * data object so that each data entry finds its bookmark by key and only adds the state.
     */
    synchronized public void loadFromSharedPreferences(Activity activity) {
        bookmarksInOrder.clear();

        loadExtraFromSharedPreferences(activity);
        loadDataFromSharedPreferences(activity);
        Log.d(TAG, "$$$$$$$$$$$$$$$$$$$$$$$$$ Bookmarks.loadFromSharedPreferences DONE");
    }

    public void loadDataFromSharedPreferences(Activity activity) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        // A missing preference yields null and leaves the list unchanged.
        String json = pref.getString(SHAREDPREF_DATA_KEY, null);
        Log.d(TAG, SHAREDPREF_DATA_KEY + ": " + json);
        if (json != null) {
            setBookmarksFromJSONStr(json);
        }
    }

    public void loadExtraFromSharedPreferences(Activity activity) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        String json = pref.getString(SHAREDPREF_EXTRA_KEY, null);
        Log.d(TAG, SHAREDPREF_EXTRA_KEY + ": " + json);
        if (json != null) {
            setBookmarksFromJSONStr(json);
        }
    }

    /**
     * Removes both stored strings with a synchronous commit; no in-memory list is touched.
     */
    public static void clearFromSharedPreferences(Activity activity) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        pref.edit()
                .remove(SHAREDPREF_DATA_KEY)
                .remove(SHAREDPREF_EXTRA_KEY)
                .commit();
    }
}
