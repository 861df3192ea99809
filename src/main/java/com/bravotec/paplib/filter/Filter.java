/*
 * Defines the base node of a filter graph: each filter holds named child filters as its arguments,
 * registers itself as a listener on each child, and fires a change to its own listeners whenever
 * an argument is set or removed or a child changes. A cached hash string is built from the filter
 * name and the children's hashes in sorted arg-name order. It is cleared on every change, so
 * getSHA1 recomputes it lazily. Static get* helpers read typed values from evaluated argument maps
 * and rethrow error values as PropagateException. The graph can be written as nested JSON arrays
 * with outJSON and rebuilt with inJSON, which shares nodes by their numeric id.
 */
package com.bravotec.paplib.filter;

import android.graphics.Bitmap;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.bravotec.paplib.engine.Task;
import com.bravotec.paplib.filter.type.Array;
import com.bravotec.paplib.filter.type.Type;
import com.bravotec.util.Equality;
import com.bravotec.util.GSON;
import com.bravotec.util.TypedPredicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Subclasses supply getName, copy, preEval and eval. The base class keeps argument bookkeeping,
 * change propagation, hashing, JSON encoding and graph search, so the children of any node are
 * themselves Filters, and constant inputs are wrapped as Constant nodes.
 */
public abstract class Filter implements FilterListener {

    /**
     * Arg-name keys used with setArg, getArg and the static get* helpers; the strings themselves
     * are what ends up in argNames, the sorted hash input and the JSON object keys, so changing a
     * value changes hashes and breaks reading of previously written JSON.
     */
    public static final String X = "x";
    public static final String Y = "y";
    public static final String TOP = "top";
    public static final String BOTTOM = "bottom";
    public static final String LEFT = "left";
    public static final String RIGHT = "right";

    // frequently used args
    public static final String SOURCE = "source";
    public static final String SOURCE2 = "source2";
    public static final String SOURCE3 = "source3";
    public static final String SOURCE4 = "source4";
    public static final String TYPE = "type";
    public static final String MODE = "mode";
    public static final String MODE2 = "mode2";
    public static final String STYLE = "style";
    public static final String RADIUS = "radius";
    public static final String RADIUS2 = "radius2";
    public static final String SIZE = "size";
    public static final String COLOR = "color";
    public static final String COLOR1 = "color1";
    public static final String COLOR2 = "color2";
    public static final String COLOR3 = "color3";
    public static final String COLOR4 = "color4";
    public static final String COLOR5 = "color5";
    public static final String SIZE1 = "size1";
    public static final String SIZE2 = "size2";
    public static final String SIZE3 = "size3";
    public static final String AMPLITUDE = "amplitude";
    public static final String FREQUENCY = "frequency";
    public static final String VARIABILITY = "variability";
    public static final String BRIGHTNESS = "brightness";
    public static final String BRIGHTNESS2 = "brightness2";
    public static final String CONTRAST = "contrast";
    public static final String CONTRAST2 = "contrast2";
    public static final String GAMMA = "gamma";
    public static final String BLEND = "blend";
    public static final String BLEND1 = "blend1";
    public static final String BLEND2 = "blend2";
    public static final String BLEND3 = "blend3";
    public static final String INTENSITY = "intensity";
    public static final String INTENSITY1 = "intensity1";
    public static final String INTENSITY2 = "intensity2";
    public static final String INTENSITY3 = "intensity3";
    public static final String INTENSITY4 = "intensity4";
    public static final String INTENSITY5 = "intensity5";
    public static final String HUE = "hue";
    public static final String HUE_OFFSET = "hue_offsets";
    public static final String HUE2 = "hue2";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    public static final String SCALE = "scale";
    public static final String SCALE1 = "scale1";
    public static final String SCALE2 = "scale2";
    public static final String SCALE3 = "scale3";
    public static final String OFFSET = "offset";
    public static final String OFFSETX = "offset_x";
    public static final String OFFSETY = "offset_y";
    public static final String X1 = "x1";
    public static final String X2 = "x2";
    public static final String X3 = "x3";
    public static final String Y1 = "y1";
    public static final String Y2 = "y2";
    public static final String Y3 = "y3";
    public static final String THRESHOLD = "threshold";
    public static final String SEED = "seed";
    public static final String STEP = "step";
    public static final String COUNT = "count";
    public static final String COUNT1 = "count1";
    public static final String COUNT2 = "count2";
    public static final String COUNT3 = "count3";
    public static final String TOLERANCE = "tolerance";
    public static final String LENGTH = "length";
    public static final String SMOOTHING = "smoothing";
    public static final String TRANSPARENCY_MODE = "transparency_mode";
    public static final String BACKGROUND_MODE = "background_mode";
    public static final String BACKGROUND_STYLE = "background_style";
    public static final String BLEND_TYPE = "blend_type";
    public static final String SCALEX = "scale_x";
    public static final String SCALEY = "scale_y";
    public static final String ROTATION_Z = "rotation_z";
    public static final String ROTATION_X = "rotation_x";
    public static final String ROTATION_Y = "rotation_y";
    public static final String PERSPECTIVE = "perspective";
    public static final String DISPLACEMENT_MAP = "displacement_map";
    public static final String ORIENTATION = "orientation";
    public static final String REFLECTIVITY = "reflectivity";
    public static final String LIGHT_SOURCE_ANGLE = "light_source_angle";
    public static final String LIGHT_SOURCE_ANGLE_X = "light_source_angle_x";
    public static final String LIGHT_SOURCE_ANGLE_Y = "light_source_angle_y";
    public static final String MIN = "max";
    public static final String MAX = "min";
    public static final String RADIUS_VARIABILITY = "radius_variability";
    public static final String COLOR_VARIABILITY = "color_variability";
    public static final String DAMPENING = "dampening";
    public static final String ROUNDEDNESS = "roundedness";
    public static final String LIGHT_SOURCE_DISTANCE = "light_source_distance";
    public static final String REGULARITY = "regularity";
    public static final String PERTURBATION = "perturbation";
    public static final String SPECULAR = "specular";
    public static final String SHADOW = "shadow";
    public static final String PIXELCOUNT = "pixel_count";
    public static final String TEXT = "text";
    public static final String STROKES = "strokes";
    public static final String THINNESS = "thinness";
    public static final String THICKNESS = "thickness";
    public static final String URI = "uri";
    public static final String DITHERING = "dithering";
    public static final String INVERT_AREA = "invert_area";
    public static final String WIDENING = "widening";
    public static final String ASPECT_RATIO = "aspect_ratio";
    public static final String MAX_WIDTH = "max_width";
    public static final String MAX_HEIGHT = "max_height";
    public static final String RANDOMSEED = "random_seed";
    public static final String COVERAGE = "coverage";
    public static final String HIGHLIGHTS = "highlights";
    public static final String MIDTONES = "midtones";
    public static final String SHADOWS = "shadows";
    public static final String POSTERIZE_COUNT = "posterize_cout";
    public static final String BALANCE = "balance";
    public static final String VIGNETTING = "vignetting";
    public static final String BLUR_VIGNETTING = "blur_vignetting";
    public static final String DISPERSION = "dispersion";
    public static final String ANGLE_IN_DEGREES = "angle_in_degrees";
    public static final String ANGLE_IN_RADIANS = "angle_in_radians";
    public static final String BLUR = "blur";
    public static final String DISPLACEMENT = "displacement";
    public static final String DISTORTION = "distortion";
    public static final String EXTRAPOLATION = "extrapolation";
    public static final String EXTRAPOLATION2 = "extrapolation2";
    public static final String GRADIENT = "gradient";
    public static final String HORIZONTAL = "horizontal";
    public static final String VERTICAL = "vertical";
    public static final String PALETTE = "palette";
    public static final String SCANLINES = "scanlines";
    public static final String SCATTER = "scatter";
    public static final String NORMAL_SMOOTHING = "normal_smoothing";
    public static final String PHASE = "phase";
    public static final String RESOLUTION = "resolution";
    public static final String SUB_ASPECT_RATIO = "sub_aspect_ratio";
    public static final String FRAME = "frame";
    /**
     * Unlike most keys here these values are upper-case; SILENT is also used as a change tag and
     * compared by reference in setArg and setArgs.
     */
    public static final String POWER = "POWER";
    public static final String PRIORITY = "PRIORITY";
    public static final String SILENT = "SILENT";
    public static final String GRID = "GRID";
    public static final String HEX = "HEX";
    public static final String INLINE = "INLINE";
    public static final String SPIRAL = "SPIRAL";
    public static final String DUMMY = "dummy";
    public static final String NORMALIZE = "normalize";
    public static final String META_SOURCE_PRIORITY = "meta_source_priority";
    public static final String CIRCLE = "CIRCLE";
    public static final String CIRCLE2 = "CIRCLE2";
    public static final String RED = "red";
    public static final String GREEN = "green";
    public static final String BLUE = "blue";
    public static final String STROKE_WIDTH = "stroke_width";
    public static final String RED_TO_RED = "red_to_red";
    public static final String GREEN_TO_RED = "green_to_red";
    public static final String BLUE_TO_RED = "blue_to_red";
    public static final String RED_TO_GREEN = "red_to_green";
    public static final String GREEN_TO_GREEN = "green_to_green";
    public static final String BLUE_TO_GREEN = "blue_to_green";
    public static final String RED_TO_BLUE = "red_to_blue";
    public static final String GREEN_TO_BLUE = "green_to_blue";
    public static final String BLUE_TO_BLUE = "blue_to_blue";
    public static final String ITERATIONS = "iterations";
    public static final String MODEL_ANGLE = "model_angle";
    public static final String MODEL_SCALE = "model_scale";
    public static final String MODEL_X = "model_x";
    public static final String MODEL_Y = "model_y";
    public static final String MASK_ANGLE = "mask_angle";
    public static final String MASK_SCALE = "mask_scale";
    public static final String MASK_X = "mask_x";
    public static final String MASK_Y = "mask_y";
    public static final String VIEW_ANGLE = "view_angle";
    public static final String VIEW_SCALE = "view_scale";
    public static final String VIEW_X = "view_x";
    public static final String VIEW_Y = "view_y";
    public static final String TEX_ANGLE = "tex_angle";
    public static final String TEX_SCALE = "tex_scale";
    public static final String TEX_X = "tex_x";
    public static final String TEX_Y = "tex_y";
    public static final String HARDNESS = "hardness";

    public static final String LOCUS_MODE = "locus_mode";

    public static final String LOCUS1_X = "locus1_x";
    public static final String LOCUS2_X = "locus2_x";
    public static final String LOCUS3_X = "locus3_x";
    public static final String LOCUS4_X = "locus4_x";
    public static final String LOCUS5_X = "locus5_x";
    public static final String LOCUS6_X = "locus6_x";
    public static final String LOCUS7_X = "locus7_x";
    public static final String LOCUS8_X = "locus8_x";

    public static final String LOCUS1_Y = "locus1_y";
    public static final String LOCUS2_Y = "locus2_y";
    public static final String LOCUS3_Y = "locus3_y";
    public static final String LOCUS4_Y = "locus4_y";
    public static final String LOCUS5_Y = "locus5_y";
    public static final String LOCUS6_Y = "locus6_y";
    public static final String LOCUS7_Y = "locus7_y";
    public static final String LOCUS8_Y = "locus8_y";

    public static final String LOCUS1_SCALE = "locus1_scale";
    public static final String LOCUS2_SCALE = "locus2_scale";
    public static final String LOCUS3_SCALE = "locus3_scale";
    public static final String LOCUS4_SCALE = "locus4_scale";
    public static final String LOCUS5_SCALE = "locus5_scale";
    public static final String LOCUS6_SCALE = "locus6_scale";
    public static final String LOCUS7_SCALE = "locus7_scale";
    public static final String LOCUS8_SCALE = "locus8_scale";

    public static final String LOCUS1_ANGLE = "locus1_angle";
    public static final String LOCUS2_ANGLE = "locus2_angle";
    public static final String LOCUS3_ANGLE = "locus3_angle";
    public static final String LOCUS4_ANGLE = "locus4_angle";
    public static final String LOCUS5_ANGLE = "locus5_angle";
    public static final String LOCUS6_ANGLE = "locus6_angle";
    public static final String LOCUS7_ANGLE = "locus7_angle";
    public static final String LOCUS8_ANGLE = "locus8_angle";

    public static final String MAPPED_WIDTH = "mapped_width";
    public static final String MAPPED_HEIGHT = "mapped_height";

    /**
     * Prebuilt single-entry maps holding PRIORITY mapped to 0 and 1 respectively; they are public,
     * static and mutable, so any put on them is seen by every user.
     */
    public static final HashMap<String, Object> PRIORITY_0 = new HashMap<String, Object>();
    public static final HashMap<String, Object> PRIORITY_1 = new HashMap<String, Object>();

    static {
        PRIORITY_0.put(PRIORITY, 0);
        PRIORITY_1.put(PRIORITY, 1);
    }

    public static final String TRANSITION = "transition";
    public static final String SOURCE_MASK = "source mask";
    public static final String SEPARATION = "separation";
    public static final String LOWRES_COLOR_BLEED = "lowres_color_bleed";
    public static final String SATURATION = "saturation";
    public static final String SATURATION2 = "saturation2";
    public static final String LOCAL_CONTRAST = "local contrast";
    public static final String PHASE2 = "phase2";
    public static final String SURFACE_SMOOTHNESS = "surface_smoothness";
    public static final String FOG = "fog";
    public static final String FLIPX1 = "flip_x1";
    public static final String FLIPX2 = "flip_x2";
    public static final String FLIPY1 = "flip_y1";
    public static final String FLIPY2 = "flip_y2";
    public static final String MIRROR = "mirror";
    public static final String COLOR_SCHEME = "color_scheme";
    public static final String GLOW = "glow";
    public static final String SIZEX = "size_x";
    public static final String SIZEY = "size_y";
    public static final String SIZE_SHAPE = "size_shape";

    /**
     * Class.toString yields the word "class" followed by the fully qualified name.
     */
    public static final String TAG = Filter.class.toString();
    /**
     * Shared Gson instance used by decodeJSONArray to read the numeric id and the class name from
     * the first two array slots.
     */
    public static Gson GSON_2 = new Gson();

    /**
     * Child filters keyed by arg name; every filter stored here has this filter registered as one
     * of its listeners, which is how a child's change reaches this node.
     */
    protected HashMap<String, Filter> args = new HashMap<String, Filter>();
    /**
     * Arg names in first-insertion order; replacing an existing arg keeps its position, new names
     * are appended, and the replace and traversal methods iterate in this order.
     */
    protected ArrayList<String> argNames = new ArrayList<String>();
    /**
     * Parties told about changes to this filter, normally parent filters; all access is
     * synchronized on the set itself, and fireChange iterates over a snapshot so listeners may add
     * or remove themselves while being notified.
     */
    protected HashSet<FilterListener> listeners = new HashSet<FilterListener>();
    /**
     * Named references to other filters, created lazily on the first addRef.
     */
    protected HashMap<String, Filter> refs = null;
    /**
     * Cached hash of this subtree; null means stale, and fireChange, fireSilentChange and onChange
     * reset it so getSHA1 recomputes on the next call.
     */
    protected String SHA1 = null;

    /**
     * Name of the filter kind; it prefixes the hash input, the signatures and the out() text, so
     * two filters with the same name and argument hashes hash alike.
     */
    public abstract String getName();

    /**
     * Used by copyChildren to deep-copy each argument, so each subclass must return a new node of
     * its own kind.
     */
    public abstract Filter copy();

    /**
     * Default capability answers; a subclass overrides the ones it supports, and the base class
     * answers false for every one except isPreviewable.
     */
    public boolean isBlendable() {
        return false;
    }

    public boolean isIntensityBlendable() {
        return false;
    }

    public boolean isGeometricallyLinked(String src, String dst) {
        return false;
    }

    public boolean isPreviewable() {
        return true;
    }

    protected boolean prioritizeFullsizeForPreviewArg(String argName) {
        return false;
    }

    /**
     * Receives argument pre-values keyed by arg name, in the shape read by getPreValue,
     * getFloatPreValue and getType.
     */
    public abstract PreValue preEval(HashMap<String, PreValue> args,
                                     EvalContext context);

    /**
     * Receives evaluated argument values keyed by arg name, as read by the static get* helpers,
     * together with a hash string for the result.
     */
    public abstract Value eval(Task task, HashMap<String, Value> args, String sha1,
                               EvalContext context)
            throws EvalException;

    /**
     * Structural equality: same concrete class, same number of args, and each of this filter's
     * args equal by Equality.equal to the arg of the same name in the other filter, compared
     * recursively through the children's own equals.
     */
    @Override
    public boolean equals(Object o) {
        if (!o.getClass().equals(this.getClass())) {
            return false;
        }

        Filter f = (Filter) o;
        if (argNames.size() != f.argNames.size()) {
            return false;
        }
        for (String k : argNames) {
            if (!Equality.equal(args.get(k), f.args.get(k))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Skips over chains of Identity nodes by following their SOURCE arg, e.g.
     * Identity(Identity(blur)) yields blur; an Identity with no SOURCE ends the walk with null.
     */
    public Filter fastForward() {
        Filter cursor = this;
        while (cursor instanceof Identity) {
            cursor = cursor.getArg(Filter.SOURCE);
        }
        return cursor;
    }

    /**
     * Like equals, but both sides are first fast-forwarded past Identity wrappers, so a filter
     * compares equal to the same filter wrapped in one or more Identity nodes.
     */
    public boolean equalsIgnoringId(Object o) {
        Filter f1 = this.fastForward();
        Filter f2 = ((Filter) o).fastForward();

        if (!f2.getClass().equals(f1.getClass())) {
            return false;
        }
        if (f1.argNames.size() != f2.argNames.size()) {
            return false;
        }
        for (String k : f1.argNames) {
            if (!Equality.equal(f1.args.get(k), f2.args.get(k))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Requires the same concrete class and then compares the cached hashes, which may trigger
     * computeSHA1 on both sides.
     */
    public boolean equalsBySHA(Object o) {
        if (!o.getClass().equals(this.getClass())) {
            return false;
        }

        Filter f = (Filter) o;
        return this.getSHA1().equals(f.getSHA1());
    }

    /**
     * Depth-first search using equals: returns this node if it matches, else the first match found
     * in any child subtree, else null; children are visited in HashMap order, so which of several
     * equal nodes is returned is not fixed.
     */
    public Filter find(Filter target) {
        if (this.equals(target)) {
            return this;
        } else {
            for (Filter f : args.values()) {
                Filter result = f.find(target);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Traverse the filter graph; if an arg matches a predicate
     * replace it with newFilter and stop, returning true; else return false.
     */
    public boolean replaceFirst(TypedPredicate<Filter> matcher, Filter newFilter) {
        // Each child is tested before its own subtree is searched, so a match stops the descent;
        // the inserted newFilter's own children are never visited.
        for (String argName : argNames) {
            Filter childFilter = args.get(argName);
            if (matcher.eval(childFilter)) {
                setArg(argName, newFilter);
                return true;
            }
            else if (childFilter.replaceFirst(matcher, newFilter)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Traverse the filter graph; for all args that match
     * the provided predicate replace them with a newFilter specified.
     * Returns true if at least one replacement was made.
     */
    public boolean replaceAll(TypedPredicate<Filter> matcher, Filter newFilter) {
        // A matched child is replaced and not searched further, while an unmatched child is
        // searched recursively; the same newFilter instance is placed at every match, so those
        // positions share one node and its listeners.
        boolean replaced = false;
        for (String argName : argNames) {
            Filter childFilter = args.get(argName);
            if (matcher.eval(childFilter)) {
                setArg(argName, newFilter);
                replaced = true;
            }
            else {
                replaced |= childFilter.replaceAll(matcher, newFilter);
            }
        }
        return replaced;
    }

    /**
     * Looks only at the direct children of this node, not deeper; the first child equal to
     * original (by equals) is swapped out and true is returned.
     */
    public boolean replace(Filter original, Filter newFilter) {
        for (String argName : argNames) {
            Filter filter = args.get(argName);
            if (filter.equals(original)) {
                this.setArg(argName, newFilter);
                return true;
            }
        }
        return false;
    }

    /**
     * Deep-copies each argument into the given filter in argNames order; each setArg on the copy
     * fires a change on the copy.
     */
    public void copyChildren(Filter copy) {
        for (String argName : argNames) {
            copy.setArg(argName, args.get(argName).copy());
        }
    }

    public int getArgCount() {
        return args.size();
    }

    public String getArgName(int i) {
        return argNames.get(i);
    }

    public Filter getArg(String argName) {
        Filter f = args.get(argName);
        return f;
    }

    /**
     * Reads a number straight from the graph without evaluating: only a Constant child holding a
     * Number counts, e.g. Constant(2) gives 2.0f; any other child, or a missing arg, gives null.
     */
    public Float getArgAsFloat (String argName) {
        Filter f = getArg(argName);
        if (!(f instanceof Constant)) {
            return null;
        }
        Value v = ((Constant)f).getValue();
        if (v.getValue() instanceof Number) {
            return ((Number)v.getValue()).floatValue();
        }
        return null;
    }

    /**
     * Same lookup as above but returns def instead of null when the arg is absent, not a Constant,
     * or not numeric.
     */
    public float getArgAsFloat (String argName, float def) {
        Filter f = getArg(argName);
        if (!(f instanceof Constant)) {
            return def;
        }
        Value v = ((Constant)f).getValue();
        if (v.getValue() instanceof Number) {
            return ((Number)v.getValue()).floatValue();
        }
        return def;
    }

    /**
     * Wraps a plain value in a Constant node; overloads are chosen at compile time, so a Filter
     * held in an Object-typed variable lands here and gets wrapped instead of being linked as a
     * child.
     */
    public synchronized void setArg(String argName, Object value) {
        setArg(argName, new Constant(value));
    }

    /**
     * If the name is already in use, this filter stops listening to the old child first, so the
     * old child's later changes no longer reach it; a new name is appended to argNames. Then the
     * new child is linked and a change with a null tag is fired.
     */
    public synchronized void setArg(String argName, Filter filter) {
        if (args.containsKey(argName)) {
            args.get(argName).removeListener(this);
        }
        else {
            argNames.add(argName);
        }
        args.put(argName, filter);

        filter.addListener(this);
        this.fireChange(null);
    }

    /**
     * Passing SILENT as changeTag only clears the cached SHA1 up the chain
     * instead of notifying listeners.
     */
    public synchronized void setArg(String argName, Filter filter, Object changeTag) {
        // The tag is compared by reference, so only the SILENT constant itself, or the same
        // interned literal, selects the silent path; an equal string built at run time fires a
        // normal change.
        if (args.containsKey(argName)) {
            args.get(argName).removeListener(this);
        }
        else {
            argNames.add(argName);
        }
        args.put(argName, filter);

        filter.addListener(this);
        if(changeTag != SILENT) this.fireChange(changeTag);
        else this.fireSilentChange();
    }

    /**
     * Parallel arrays: filters[i] becomes arg argNames[i], and filters must be at least as long as
     * argNames. Exactly one change (or silent change) is fired after all args are set, rather than
     * one per arg.
     */
    public synchronized void setArgs(String[] argNames, Filter[] filters, Object changeTag) {
        for (int i=0; i<argNames.length; i++) {
            String argName = argNames[i];
            Filter filter = filters[i];
            if (args.containsKey(argName)) {
                args.get(argName).removeListener(this);
            }
            else {
                this.argNames.add(argName);
            }
            args.put(argName, filter);

            filter.addListener(this);
        }
        if(changeTag != SILENT) this.fireChange(changeTag);
        else this.fireSilentChange();
    }

    /**
     * Despite the name, these run on the calling thread and return only after listeners have been
     * notified.
     */
    public synchronized void setArgAsync(String argName, Filter filter) {
        this.setArg(argName, filter);
    }

    public void setArgAsync(String argName, Filter filter, Object changeTag) {
        this.setArg(argName, filter, changeTag);
    }

    public void setArgAsync(String[] argNames, Filter[] filters, Object changeTag) {
        this.setArgs(argNames, filters, changeTag);
    }

    /**
     * Unlinks this filter from the child's listeners and drops the name; a change is fired even
     * when the name was not present.
     */
    public void removeArg(String argName) {
        if (args.containsKey(argName)) {
            args.get(argName).removeListener(this);
            args.remove(argName);
            argNames.remove(argName);
        }
        fireChange(null);
    }

    /**
     * True when any descendant reports itself variable; a filter with no args answers false unless
     * a subclass overrides this.
     */
    public boolean isVariable() {
        for (Filter f : args.values()) {
            if (f.isVariable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the filter name followed by each argument's root hash, in sorted key order, e.g. name
     * "mix" with {b: "x<1", a: "y"} gives "mix y x". The key names themselves are not included,
     * only their order.
     */
    public String getSignature(HashMap<String, String> args) {
        StringBuffer sb = new StringBuffer(getName());
        ArrayList<String> sorted = new ArrayList<String>(args.keySet());
        Collections.sort(sorted);

        for (String k : sorted) {
            String sha = args.get(k);
            sha = getRootSHA(sha);
            sb.append(" ");
            sb.append(sha);
        }

        return sb.toString();
    }

    /**
     * Same layout as getSignature, taking each hash from an evaluated Value.
     */
    public String getSignatureFromValues(HashMap<String, Value> args) {
        StringBuffer sb = new StringBuffer(getName());
        ArrayList<String> sorted = new ArrayList<String>(args.keySet());
        Collections.sort(sorted);

        for (String k : sorted) {
            String sha = args.get(k).getSHA1();
            sha = getRootSHA(sha);
            sb.append(" ");
            sb.append(sha);
        }

        return sb.toString();
    }

    /**
     * Same layout as getSignature, taking each hash from a PreValue.
     */
    public String getSignatureFromPreValues(HashMap<String, PreValue> args) {
        StringBuffer sb = new StringBuffer(getName());
        ArrayList<String> sorted = new ArrayList<String>(args.keySet());
        Collections.sort(sorted);

        for (String k : sorted) {
            String sha = args.get(k).getSHA1();
            sha = getRootSHA(sha);
            sb.append(" ");
            sb.append(sha);
        }

        return sb.toString();
    }

    /**
     * Everything from the first '<' on is dropped, e.g. "abc<d<e" becomes "abc"; a string without
     * '<' is returned unchanged.
     */
    public static String getRootSHA(String alphaSha) {
        // keep only the part before the first '<'
        int alphaIdx = alphaSha.indexOf('<');
        if (alphaIdx >= 0) {
            return alphaSha.substring(0, alphaIdx);
        }
        return alphaSha;
    }

    /**
     * An error value is rethrown as PropagateException rather than treated as missing, so an
     * input's failure reaches the caller; a missing or non-String value raises
     * IncorrectArgumentException.
     */
    public static String getString(String key,
                                   HashMap<String, Value> args)
            throws EvalException {
        Value v = args.get(key);
        if(v != null && v.isError()) {
            throw new PropagateException(v);
        }
        if (v == null || !(v.getValue() instanceof String)) {
            throw new IncorrectArgumentException(key, v);
        }
        return (String) v.getValue();
    }

    /**
     * Defaulting variant: error values still throw, but a missing or non-String value yields def.
     */
    public static String getString(String key,
                                   HashMap<String, Value> args,
                                   String def)
            throws EvalException {
        Value v = args.get(key);
        if(v != null && v.isError()) {
            throw new PropagateException(v);
        }
        if (v != null && v.getValue() instanceof String) {
            return (String) v.getValue();
        }
        return def;
    }

    /**
     * Same rules as getString, for android.net.Uri values.
     */
    public static Uri getUri(String key,
                             HashMap<String, Value> args)
            throws EvalException {
        Value v = args.get(key);
        if(v != null && v.isError()) {
            throw new PropagateException(v);
        }
        if (v == null || !(v.getValue() instanceof Uri)) {
            throw new IncorrectArgumentException(key, v);
        }
        return (Uri) v.getValue();
    }


    public static Uri getUri(String key,
                             HashMap<String, Value> args,
                             Uri def)
            throws EvalException {
        Value v = args.get(key);
        if(v != null && v.isError()) {
            throw new PropagateException(v);
        }
        if (v != null && v.getValue() instanceof Uri) {
            return (Uri) v.getValue();
        }
        return def;
    }


    /**
     * Accepts the value when its runtime class is clazz or a subclass of it; otherwise, or when
     * missing, def is returned. Error values always throw.
     */
    public static <T> T get(Class<T> clazz,
                            String key,
                            HashMap<String, Value> args,
                            T def) throws EvalException {
        Value v = args.get(key);
        if(v != null && v.isError()) {
            throw new PropagateException(v);
        }
        if (v != null && clazz.isAssignableFrom(v.getValue().getClass())) {
            return (T) v.getValue();
        }
        return def;
    }

    /**
     * Any Number is accepted and truncated by intValue, e.g. 2.9f gives 2.
     */
    public static int getInt(String key,
                             HashMap<String, Value> args)
            throws EvalException {
        Value v = args.get(key);
        if(v != null && v.isError()) {
            throw new PropagateException(v);
        }
        if (v == null || !(v.getValue() instanceof Number)) {
            throw new IncorrectArgumentException(key, v);
        }
        return ((Number) v.getValue()).intValue();
    }

    /**
     * Return an arg in the requested type if present, otherwise the passed in default.
     * Throws an exception if the arg is an error value.
     */
    public static int getInt(String key,
                             HashMap<String, Value> args,
                             int def) throws EvalException {
        Value v = args.get(key);
        if(v != null && v.isError()) {
            throw new PropagateException(v);
        }
        if (v != null && v.getValue() instanceof Number) {
            return ((Number) v.getValue()).intValue();
        }
        return def;
    }

    /**
     * Boxed variant so callers can pass null as the default and detect an absent or non-numeric
     * arg.
     */
    public static Integer getInteger(String key,
                                     HashMap<String, Value> args,
                                     Integer def) throws EvalException {
        Value v = args.get(key);
        if(v != null && v.isError()) {
            throw new PropagateException(v);
        }
        if (v != null && v.getValue() instanceof Number) {
            return ((Number) v.getValue()).intValue();
        }
        return def;
    }


    /**
     * Only a Boolean value is accepted; a number or string fails with IncorrectArgumentException.
     */
    public static boolean getBoolean(String key,
                                     HashMap<String, Value> args)
            throws EvalException {
        Value v = args.get(key);
        if(v != null && v.isError()) {
            throw new PropagateException(v);
        }
        if (v == null || !(v.getValue() instanceof Boolean)) {
            throw new IncorrectArgumentException(key, v);
        }
        return ((Boolean) v.getValue());
    }

    /**
     * Return an arg in the requested type if present, otherwise the passed in default.
     * Throws an exception if the arg is an error value.
     */
    public static boolean getBoolean(String key,
                                     HashMap<String, Value> args,
                                     boolean def) throws EvalException {
        Value v = args.get(key);
        if(v != null && v.isError()) {
            throw new PropagateException(v);
        }
        if (v != null && v.getValue() instanceof Boolean) {
            return ((Boolean) v.getValue());
        }
        return def;
    }

    /**
     * Any Number is converted by floatValue, so an Integer 3 gives 3.0f.
     */
    public static float getFloat(String key,
                                 HashMap<String, Value> args)
            throws EvalException {
        Value v = args.get(key);
        if(v != null && v.isError()) {
            throw new PropagateException(v);
        }
        if (v == null || !(v.getValue() instanceof Number)) {
            throw new IncorrectArgumentException(key, v);
        }
        return ((Number) v.getValue()).floatValue();
    }

    public static float getFloat(String key,
                                 HashMap<String, Value> args,
                                 float def) throws EvalException {
        Value v = args.get(key);
        if(v != null && v.isError()) {
            throw new PropagateException(v);
        }
        if (v != null && v.getValue() instanceof Number) {
            return ((Number) v.getValue()).floatValue();
        }
        return def;
    }

    /**
     * Accepts either a plain Bitmap or a ScaledBitmap, whose inner bitmap is returned; anything
     * else, or a missing value, raises IncorrectArgumentException.
     */
    public static Bitmap getBitmap(String key,
                                   HashMap<String, Value> args)
            throws EvalException {
        Value v = args.get(key);
        if(v != null && v.isError()) {
            throw new PropagateException(v);
        }
        if (v != null && v.getValue() instanceof Bitmap) {
            return (Bitmap) v.getValue();
        }
        if (v == null || !(v.getValue() instanceof ScaledBitmap)) {
            throw new IncorrectArgumentException(key, v);
        }

        return ((ScaledBitmap) v.getValue()).bitmap;
    }

    /**
     * Same unwrapping as above; a missing value or one of another type yields def, while error
     * values still throw.
     */
    public static Bitmap getBitmap(String key,
                                   HashMap<String, Value> args,
                                   Bitmap def) throws EvalException {
        Value v = args.get(key);
        if(v != null && v.isError()) {
            throw new PropagateException(v);
        }
        if (v != null && v.getValue() instanceof Bitmap) {
            return (Bitmap) v.getValue();
        }
        if (v != null && v.getValue() instanceof ScaledBitmap) {
            return ((ScaledBitmap) v.getValue()).bitmap;
        }
        return def;
    }

    /**
     * Pre-value lookup with no error handling: an absent key, a null value or a value not
     * assignable to clazz all yield def.
     */
    public static <T> T getPreValue(Class<T> clazz,
                                    String key,
                                    HashMap<String, PreValue> preValues,
                                    T def) {
        PreValue v = preValues.get(key);
        if (v != null && v.getValue() != null && clazz.isAssignableFrom(v.getValue().getClass())) {
            return (T) v.getValue();
        }
        return def;
    }

    /**
     * Numeric pre-value read through floatValue, e.g. Integer 4 gives 4.0f; otherwise def.
     */
    public static float getFloatPreValue(String key, HashMap<String, PreValue> preValues, float def) {
        PreValue v = preValues.get(key);
        if (v != null && v.getValue() != null && v.getValue() instanceof Number) {
            return ((Number)v.getValue()).floatValue();
        }
        return def;
    }

    /**
     * Distinguishes two cases: a key that is absent yields def, while a key present with a null or
     * wrongly typed value yields noValue.
     */
    public static <T> T getPreValue(Class<T> clazz,
                                    String key,
                                    HashMap<String, PreValue> preValues,
                                    T def,
                                    T noValue) {
        PreValue v = preValues.get(key);
        if (v != null) {
            if (v.getValue() != null && clazz.isAssignableFrom(v.getValue().getClass())) {
                return (T) v.getValue();
            }
            else {
                return noValue;
            }
        }
        return def;
    }

    /**
     * Reads the raw value of a Constant arg of src without evaluating anything; a non-Constant or
     * missing arg, or a value of another type, gives def.
     */
    public static <T> T getConstantValue(Class<T> clazz,
                                         Filter src,
                                         String argName,
                                         T def) {
        Filter f = src.getArg(argName);
        if (f != null && f instanceof Constant) {
            Value v = ((Constant) f).getValue();
            if (v != null && v.getValue() != null && clazz.isAssignableFrom(v.getValue().getClass())) {
                return (T) v.getValue();
            }
        }
        return def;
    }

    /**
     * Returns the type carried by the pre-value, falling back to def when the key is absent or its
     * type is null.
     */
    public static Type getType(String key,
                               HashMap<String, PreValue> preValues,
                               Type def) {
        PreValue v = preValues.get(key);
        if (v != null) {
            Type type = v.getType();
            if (type != null) {
                return type;
            }
        }
        return def;
    }

    /**
     * Collects the String values of every "uri" Constant arg anywhere below this node; the set
     * removes duplicates.
     */
    public Collection<String> getDataKeys() {
        HashSet<String> keys = new HashSet<String>();
        getDataKeys(keys);
        return keys;
    }
    
    /**
     * A "uri" arg is read but never descended into, so a non-Constant "uri" child contributes
     * nothing, and a Uri object rather than a String is ignored; every other arg is searched
     * recursively.
     */
    public void getDataKeys(HashSet<String> keys) {
        for (String argName : argNames) {
            Filter filter = getArg(argName);
            if (Filter.URI.equals(argName)) {
                if (filter instanceof Constant) {
                    Value v = ((Constant) filter).getValue();
                    Object o = v.getValue();
                    if (o instanceof String) {
                        keys.add(o.toString());
                    }
                }
            }
            else {
                filter.getDataKeys(keys);
            }
        }
    }

    /**
     * Readable nested text in sorted arg-name order, e.g. ["blur" <radius text> <source text>]; a
     * null child prints as null.
     */
    public String out() {
        StringBuffer sb = new StringBuffer("[\"");
        sb.append(getName());
        sb.append("\"");
        ArrayList<String> l = new ArrayList<String>(argNames);
        Collections.sort(l);
        for (String k : l) {
            sb.append(" ");
            Filter f = args.get(k);
            sb.append(f == null ? null : f.out());
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Writes [id, "class name", {"arg": child, ...}] with hashCode as the id and args in sorted
     * order; a node reachable through several parents is written out in full at each place with
     * the same id, and decodeJSONArray rebuilds it once.
     */
    public String outJSON() {
        StringBuffer sb = new StringBuffer("[" + hashCode() + ", \"" + getClass().getCanonicalName() + "\", {");
        ArrayList<String> l = new ArrayList<String>(argNames);
        boolean first = true;
        Collections.sort(l);
        for (String k : l) {
            sb.append(first ? "" : ",").append("\"").append(k).append("\":");
            sb.append(args.get(k).outJSON());
            first = false;
        }
        sb.append("}]");
        return sb.toString();
    }

    /**
     * Decodes with a fresh id memory, so nodes are shared only within this one JSON string.
     */
    public static Filter inJSON(String json) {
        return inJSON(json, new HashMap<Integer, Filter>());
    }

    /**
     * Parsing happens before the try, so text that is not a JSON array throws from Gson; decoding
     * failures are printed to standard error and turn into a null result.
     */
    public static Filter inJSON(String json, HashMap<Integer, Filter> memory) {
        JsonArray arr = (new JsonParser()).parse(json).getAsJsonArray();
        try {
            return decodeJSONArray(arr, memory);
        } catch (Exception ex) {
            System.err.println(ex);
            return null;
        }
    }

    /**
     * Slot 0 is the id and slot 1 the class name. The name "constant" means slot 2 holds a type
     * and slot 3 the value; any other name must load as a Filter subclass that is then built with
     * its no-argument constructor.
     */
    public static Filter decodeJSONArray(JsonArray arr, HashMap<Integer, Filter> memory) throws Exception {
        int id = GSON_2.fromJson(arr.get(0), int.class);
        String className = GSON_2.fromJson(arr.get(1), String.class);
        Filter f = null;

        try {
            // ids already decoded are shared rather than rebuilt
            if (memory.containsKey(id)) {
                return memory.get(id);
            }
            // The constant's type picks how slot 3 is read, e.g. a Float type with 0.5 gives
            // Constant(0.5f); an unrecognized type leaves f null and is rejected.
            if ("constant".equals(className)) {
                Type t = Type.inJSON(arr.get(2));
                JsonElement e = arr.get(3);
                if (t instanceof com.bravotec.paplib.filter.type.Boolean) {
                    f = new Constant(Boolean.valueOf(e.getAsBoolean()));
                } else if (t instanceof com.bravotec.paplib.filter.type.Float) {
                    f = new Constant(Float.valueOf(e.getAsFloat()));
                } else if (t instanceof com.bravotec.paplib.filter.type.Integer) {
                    f = new Constant(Integer.valueOf(e.getAsInt()));
                } else if (t instanceof com.bravotec.paplib.filter.type.String) {
                    f = new Constant(e.getAsString());
                } else if (t instanceof com.bravotec.paplib.filter.type.Array) {
                    Array a = (com.bravotec.paplib.filter.type.Array) t;
                    Object o = GSON.toJavaObjects(e);
                    f = new Constant(o);
                }
                if (f == null) {
                    throw new IllegalArgumentException();
                }
                memory.put(id, f);
                return f;
            } else {
                // only instantiate Filter subclasses named in the data
                Class<?> clazz = Class.forName(className, false, Filter.class.getClassLoader());
                if (!Filter.class.isAssignableFrom(clazz)) {
                    throw new IllegalArgumentException();
                }
                f = (Filter) clazz.newInstance();
                // The node is stored before its args are decoded, so a nested array with the same
                // id resolves to this instance rather than building a second one.
                memory.put(id, f);
            }
            // Only object entries whose value is a JSON array become args, each set through setArg
            // so listeners are linked; any other entry value is skipped.
            JsonElement e = arr.get(2);
            if (e instanceof com.google.gson.JsonObject) {
                for (Map.Entry<String, JsonElement> entry : ((JsonObject) e).entrySet()) {
                    String key = entry.getKey();
                    JsonElement value = entry.getValue();
                    if (value instanceof JsonArray) {
                        f.setArg(key, decodeJSONArray((JsonArray) value, memory));
                    }
                }
            }
        } catch (Exception ex) {
            throw ex;
        }

        return f;
    }

    /**
     * Follows only the "source" chain, e.g. a blur over a crop over a loader gives
     * "blur(crop(loader))" using each getName.
     */
    public String outShort() {
        Filter f = getArg("source");
        if (f == null) {
            return getName();
        } else {
            return getName() + "(" + f.outShort() + ")";
        }
    }


    /**
     * A child changed: drop this node's cached hash and pass the same tag on up to this node's own
     * listeners.
     */
    @Override
    public void onChange(Filter filter, Object changeTag) {
        this.SHA1 = null;
        this.fireChange(changeTag);
    }

    /**
     * The listener set is copied under its lock and notified outside it, so a listener can add or
     * remove listeners during the callback without affecting this pass.
     */
    public void fireChange(Object changeTag) {
        this.SHA1 = null;

        ArrayList<FilterListener> listens = null;
        synchronized (listeners) {
            listens = new ArrayList<FilterListener>(listeners);
        }

        for (FilterListener l : listens) {
            l.onChange(this, changeTag);
        }
    }

    public void fireChangeAsync(Object changeTag) {
        this.fireChange(changeTag);
    }

    /**
     * Only clears cached hashes up the chain: Filter listeners get fireSilentChange recursively,
     * and listeners that are not Filters are not called at all.
     */
    public void fireSilentChange() {
        this.SHA1 = null;

        ArrayList<FilterListener> listens = null;
        synchronized (listeners) {
            listens = new ArrayList<FilterListener>(listeners);
        }

        for (FilterListener l : listens) {
            if (l instanceof Filter) {
                ((Filter)l).fireSilentChange();
            }
        }
    }


    public void addListener(FilterListener l) {
        synchronized (listeners) {
            listeners.add(l);
        }
    }

    public void removeListener(FilterListener l) {
        synchronized (listeners) {
            listeners.remove(l);
        }
    }

    public void clearListeners() {
        synchronized (listeners) {
            listeners.clear();
        }
    }

    public String getSHA1() {
        if (SHA1 == null) {
            computeSHA1();
        }
        return SHA1;
    }

    /**
     * Same as getSHA1 but also counts, in the context, whether the hash had to be recomputed or
     * came from the cache.
     */
    public String getSHA1(EvalContext ec) {

        if (SHA1 == null) {
            computeSHA1();
            ec.SHA1computed++;
        } else {
            ec.SHA1notComputed++;
        }
        return SHA1;
    }

    /**
     * Hash input is the name followed by each child's hash in sorted arg-name order, e.g. "blur
     * <radius hash> <source hash>"; the children's getSHA1 calls recompute stale subtrees first.
     */
    protected void computeSHA1() {
        StringBuffer sb = new StringBuffer(getName());
        ArrayList<String> l = new ArrayList<String>(argNames);
        Collections.sort(l);
        for (String k : l) {
            sb.append(" ");
            sb.append(args.get(k).getSHA1());
        }
        SHA1 = Value.getSHA1(sb.toString());
    }

    /**
     * Recursive: true if any arg at any depth is mapped to null.
     */
    public boolean hasNullArg() {
        for (String k : args.keySet()) {
            Filter f = args.get(k);
            if (f == null || f.hasNullArg()) {
                return true;
            }
        }
        return false;
    }

    public HashSet<String> getNullArgs() {
        return getNullArgs(new HashSet<String>());
    }

    /**
     * Adds the name of every null arg at any depth to the given set and returns it; the same name
     * at different depths is recorded once.
     */
    public HashSet<String> getNullArgs(HashSet<String> nullArgs) {
        for (String k : args.keySet()) {
            Filter f = args.get(k);
            if (f == null) {
                nullArgs.add(k);
            } else {
                f.getNullArgs(nullArgs);
            }
        }
        return nullArgs;
    }

    /**
     * Base answer is false for every size and constraint set.
     */
    public boolean validateArgs(int width, int height, int maxBitmapSize, HashMap<String, PreValue> constraints) {
        return false;
    }

    /**
     * Returns this so calls can be chained.
     */
    public Filter addRef(String s, Filter f) {
        if (refs == null) {
            refs = new HashMap<String, Filter>();
        }
        refs.put(s, f);
        return this;
    }

    /**
     * "this" always resolves to the filter itself; any other name is looked up in refs.
     */
    public Filter getRef(String ref) {
        if ("this".equals(ref)) {
            return this;
        }
        return refs.get(ref);
    }

    public void initLocusFields() {
        initLocusFields(0);
    }

    /**
     * Sets LOCUS_MODE and four Constant args for each of the eight locus groups. Each setArg fires
     * its own change, so this sends 33 change notifications.
     */
    public void initLocusFields(int lensMode) {
        setArg(LOCUS_MODE, lensMode);

        {
            float x = 0.0f;
            float y = 0.0f;
            float rot = 0.0f;
            float scale = 0.75f;
            setArg(LOCUS1_X, x);
            setArg(LOCUS1_Y, y);
            setArg(LOCUS1_SCALE, scale);
            setArg(LOCUS1_ANGLE, rot);
        }

        {
            float x = 0.0f;
            float y = 0.0f;
            float rot = 0.0f;
            float scale = 1.0f;
            setArg(LOCUS2_X, x);
            setArg(LOCUS2_Y, y);
            setArg(LOCUS2_SCALE, scale);
            setArg(LOCUS2_ANGLE, rot);
        }

        {
            float x = 0.0f;
            float y = 0.0f;
            float rot = 0.0f;
            float scale = 1.0f;
            setArg(LOCUS3_X, x);
            setArg(LOCUS3_Y, y);
            setArg(LOCUS3_SCALE, scale);
            setArg(LOCUS3_ANGLE, rot);
        }

        {
            float x = 0.0f;
            float y = 0.0f;
            float rot = 0.0f;
            float scale = 4.0f;
            setArg(LOCUS4_X, x);
            setArg(LOCUS4_Y, y);
            setArg(LOCUS4_SCALE, scale);
            setArg(LOCUS4_ANGLE, rot);
        }

        {
            float x = -3.5f;
            float y = -12.0f;
            float rot = 0.0f;
            float scale = 3.0f;
            setArg(LOCUS5_X, x);
            setArg(LOCUS5_Y, y);
            setArg(LOCUS5_SCALE, scale);
            setArg(LOCUS5_ANGLE, rot);
        }

        {
            float x = 0.0f;
            float y = 0.0f;
            float rot = 0.0f;
            float scale = 3.0f;
            setArg(LOCUS6_X, x);
            setArg(LOCUS6_Y, y);
            setArg(LOCUS6_SCALE, scale);
            setArg(LOCUS6_ANGLE, rot);
        }

        {
            float x = 0.0f;
            float y = 0.5f;
            float rot = 0.0f;
            float scale = 1.0f;
            setArg(LOCUS7_X, x);
            setArg(LOCUS7_Y, y);
            setArg(LOCUS7_SCALE, scale);
            setArg(LOCUS7_ANGLE, rot);
        }

        {
            float x = 0.0f;
            float y = 0.5f;
            float rot = 0.0f;
            float scale = 1.0f;
            setArg(LOCUS8_X, x);
            setArg(LOCUS8_Y, y);
            setArg(LOCUS8_SCALE, scale);
            setArg(LOCUS8_ANGLE, rot);
        }

    }
}
