/*
 * Static helpers over trees of Filter nodes, where each node holds named child filters reached
 * through argNames, getArg and setArg, and Constant nodes carry values. The tree walkers follow
 * the "source" chain or an argument path, copy a tree while swapping arguments, strip Identity
 * nodes, estimate memory size and check previewability against a Cache keyed by SHA1.
 * Interpolation first diffs two trees of matching shape into ArgPath leaves, comparing Constants
 * by SHA1, and then rewrites a copy of the start tree with blended numbers. The last two methods
 * sample a function at unit vectors on four arcs to build angle lookup tables.
 */
package com.bravotec.paplib.filter;

import android.graphics.Color;

import com.bravotec.util.Pair;
import com.bravotec.util.TypedFunction2;
import com.bravotec.util.TypedPredicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class Filters {
    public static final String TAG = Filters.class.toString();

    /**
     * Follows the "source" argument n times from f and returns null as soon as a link is missing;
     * an n of zero or less returns f itself. For example n = 2 returns the source of f's source.
     */
    public static Filter getNthSource(Filter f, int n) {
        int k = n;
        while (k > 0) {
            f = f.getArg("source");
            if (f == null) {
                return null;
            }
            k--;
        }
        return f;
    }

    /**
     * Walks the "source" chain starting at f itself until a node's runtime class equals clazz
     * exactly, so a subclass of clazz does not match; returns null if the chain ends first.
     */
    public static Filter getSourceOfClass(Filter f, Class clazz) {
        while (f.getClass() != clazz) {
            f = f.getArg("source");
            if (f == null) return null;
        }
        return f;
    }

    /**
     * Returns a copy of inFilter whose arguments come from map when a key matches an argument
     * name, and from inFilter otherwise. Only names in inFilter.argNames are visited, so extra map
     * keys are ignored, and a key mapped to null sets that argument to null.
     */
    public static Filter copyAndChangeArgs(Filter inFilter, HashMap<String, Filter> map) {
        Filter res = inFilter.copy();
        for (String argName : inFilter.argNames) {
            if (map.containsKey(argName)) {
                res.setArg(argName, map.get(argName));
            } else {
                res.setArg(argName, inFilter.getArg(argName));
            }
        }
        return res;
    }

    /**
     * removeIds rewires the tree in place, so it runs on the copy and leaves inFilter untouched.
     */
    public static Filter copyIdFree(Filter inFilter) {
        return removeIds(inFilter.copy());
    }

    /**
     * Replaces each chain of Identity nodes with the first non-Identity node reached through
     * "source", then does the same for every argument recursively. The returned root can differ
     * from inFilter when inFilter is itself an Identity, so callers must use the return value; an
     * Identity chain that ends in null yields null.
     */
    public static Filter removeIds(Filter inFilter) {
       while (inFilter instanceof Identity) {
           inFilter = inFilter.getArg("source");
       }
       if (inFilter == null) return null;

        for (String argName : inFilter.argNames) {
            inFilter.setArg(argName, removeIds(inFilter.getArg(argName)));
        }

        return inFilter;
    }

    /**
     * Works like copyAndChangeArgs, except that each matching map value is wrapped in a new
     * Constant before it replaces the argument.
     */
    public static Filter copyAndChangeConstantArgs(Filter inFilter, HashMap<String, Object> map) {
        Filter res = inFilter.copy();
        for (String argName : inFilter.argNames) {
            if (map.containsKey(argName)) {
                res.setArg(argName, new Constant(map.get(argName)));
            } else {
                res.setArg(argName, inFilter.getArg(argName));
            }
        }
        return res;
    }

    /**
     * Works in place: only arguments named in both inFilter.argNames and map are replaced by new
     * Constants, and the rest stay as they are.
     */
    public static void changeConstantArgs(Filter inFilter, HashMap<String, Object> map) {
        for (String argName : inFilter.argNames) {
            if (map.containsKey(argName)) {
                inFilter.setArg(argName, new Constant(map.get(argName)));
            }
        }
    }

    /**
     * Estimates memory by charging 200 per node, adds getValueSize for the value a Constant holds,
     * and sums this recursively over all arguments. For example a Constant holding "abc" with no
     * arguments gives 200 + 16 + 3*4 = 228.
     */
    public static int getFilterSize(Filter f) {
        int fSize = 200;
        if (f instanceof Constant) {
            Constant cf = (Constant) f;
            if (cf.getValue() != null && cf.getValue().getValue() != null) {
                fSize += getValueSize(cf.getValue().getValue());
            }
        }
        for (String argName : f.argNames) {
            fSize += getFilterSize(f.getArg(argName));
        }

        return fSize;
    }

    /**
     * Gives a rough byte estimate: null counts 0, a String counts 16 plus 4 per char, a Collection
     * counts 30 plus the sizes of its elements, and any other non-null object counts 16. For
     * example a list of two Integers gives 30 + 16 + 16 = 62.
     */
    public static int getValueSize(Object o) {
        if (o == null) return 0;
        if (o instanceof Boolean || o instanceof Number) {
            return 16;
        }
        if (o instanceof String) {
            return 16 + ((String) o).length() * 4;
        }
        if (o instanceof Collection) {
            int size = 30;
            for (Object oo : ((Collection) o)) {
                size += getValueSize(oo);
            }
            return size;
        }
        if (o instanceof Map) {
            for (Object key : ((Map) o).keySet()) {
                getValueSize(key);
                getValueSize(((Map) o).get(key));
            }
        }

        return 16;
    }

    /**
     * A filter whose SHA1 is already in the cache counts as previewable without its arguments
     * being checked. Otherwise the filter and every argument, each checked recursively with the
     * same cache shortcut, must report isPreviewable.
     */
    public static boolean isPreviewable(Filter f, Cache cache) {
        if (cache.get(f.getSHA1()) != null) return true;
        if (!f.isPreviewable()) return false;
        for (Filter arg : f.args.values()) {
            if (!isPreviewable(arg, cache)) return false;
        }

        return true;
    }

    /**
     * Runs replaceAll on a copy of f and swaps in val for each node the predicate accepts, which
     * is any instance of Variable or of a subclass.
     */
    public static Filter apply(Filter f, final Filter val) {
        f = f.copy();
        f.replaceAll(new TypedPredicate<Filter>() {
            @Override
            public boolean eval(Filter filter) {
                return (filter instanceof Variable);
            }
        }, val);
        return f;
    }

    /**
     * Path from a root filter down to a nested argument, stored in reverse order: the leaf name
     * sits at index 0 of path and the root-side name at the end, so recursive diff code can append
     * each parent's name as it unwinds. For example, after prepend("radius") and then
     * prepend("source"), path is [radius, source], get(0) is "source", getArgName() is "radius"
     * and toString() gives "source/radius".
     */
    public static class ArgPath {
        public ArrayList<String> path = new ArrayList<>();

        /**
         * Appends at the end of the list, which is the root side of the path because of the
         * reversed storage.
         */
        public void prepend(String argName) {
            path.add(argName);
        }

        public int size() {
            return path.size();
        }

        /**
         * Returns the name of the deepest argument; an empty path throws.
         */
        public String getArgName() {
            return get(path.size() - 1);
        }

        /**
         * A deepness of 0 is the argument directly under the root, and higher values count down
         * toward the leaf.
         */
        public String get(int deepness) {
            return path.get(path.size() - 1 - deepness);
        }

        @Override
        public String toString() {
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < size(); i++) {
                buffer.append(((i == 0) ? "" : "/") + get(i));
            }
            return buffer.toString();
        }

        /**
         * Equality and hash depend only on the stored names, so an ArgPath can serve as a HashMap
         * key; changing path after insertion changes its hash.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ArgPath argPath = (ArgPath) o;

            return path != null ? path.equals(argPath.path) : argPath.path == null;

        }

        @Override
        public int hashCode() {
            return path != null ? path.hashCode() : 0;
        }
    }

    /**
     * Diffs two filter trees and lists the paths where they differ. Two Constants differ when
     * their SHA1s differ, and any other pair is compared recursively. When that recursion returns
     * null, because one side is null or the classes differ, the whole argument counts as one
     * changed path. Argument names are the union of both sides. This returns null only when the
     * roots are null or of different classes, and identical trees give an empty list.
     */
    public static ArrayList<ArgPath> getVariantParameters(final Filter startF, final Filter endF) {

        if (startF == null || endF == null || startF.getClass() != endF.getClass()) return null;

        ArrayList<ArgPath> res = new ArrayList<>();

        HashSet<String> argNames = new HashSet<>(startF.argNames);
        argNames.addAll(endF.argNames);

        for (String argName : argNames) {
            Filter startArg = startF.getArg(argName);
            Filter endArg = endF.getArg(argName);
            if (startArg instanceof Constant && endArg instanceof Constant) {
                if (!startArg.getSHA1().equals(endArg.getSHA1())) {
                    ArgPath argPath = new ArgPath();
                    argPath.prepend(argName);
                    res.add(argPath);
                }
            } else {
                // The recursion returns paths relative to the child, and prepending argName turns
                // them into paths from startF.
                ArrayList<ArgPath> argPath = getVariantParameters(startArg, endArg);
                if (argPath == null) {
                    ArgPath myPath = new ArgPath();
                    myPath.prepend(argName);
                    res.add(myPath);
                } else {
                    for (ArgPath arg : argPath) {
                        arg.prepend(argName);
                        res.add(arg);
                    }
                }
            }
        }

        return res;
    }

    /**
     * Computes the same diff as getVariantParameters but grouped by the filter that owns each
     * changed leaf. Each key is the path to a parent filter, with an empty ArgPath meaning startF,
     * and its value lists the full paths of that parent's changed arguments. A parent with no
     * changed direct arguments gets no entry. For example, if only source/radius differs, the map
     * is {source -> [source/radius]}.
     */
    public static HashMap<ArgPath, ArrayList<ArgPath>> getVariantParametersPerParent(final Filter startF, final Filter endF) {

        if (startF == null || endF == null || startF.getClass() != endF.getClass()) return null;

        HashMap<ArgPath, ArrayList<ArgPath>> map = new HashMap<>();

        HashSet<String> argNames = new HashSet<>(startF.argNames);
        argNames.addAll(endF.argNames);

        ArrayList<ArgPath> mySubList = new ArrayList<>();

        for (String argName : argNames) {
            Filter startArg = startF.getArg(argName);
            Filter endArg = endF.getArg(argName);
            if (startArg instanceof Constant && endArg instanceof Constant) {
                if (!startArg.getSHA1().equals(endArg.getSHA1())) {
                    ArgPath argPath = new ArgPath();
                    argPath.prepend(argName);
                    mySubList.add(argPath);
                }
            } else {
                HashMap<ArgPath, ArrayList<ArgPath>> argPath = getVariantParametersPerParent(startArg, endArg);
                if (argPath == null) {
                    ArgPath myPath = new ArgPath();
                    myPath.prepend(argName);
                    mySubList.add(myPath);
                } else {
                    // Keys and children from the child level get the same name prepended so that
                    // both stay relative to startF; each entry goes into this level's map only
                    // after its key has changed.
                    for (Map.Entry<ArgPath, ArrayList<ArgPath>> arg : argPath.entrySet()) {
                        arg.getKey().prepend(argName);
                        for (ArgPath child : arg.getValue()) {
                            child.prepend(argName);
                        }
                        map.put(arg.getKey(), arg.getValue());
                    }
                }
            }
        }

        // The empty ArgPath key stands for startF and is added only when some direct argument
        // changed.
        if (!mySubList.isEmpty()) {
            map.put(new ArgPath(), mySubList);
        }

        return map;
    }

    /**
     * Builds the same grouping as the two-argument form, with one extra case. When
     * missingArguments is true and the classes differ, the subtree yields a map holding only an
     * empty parent key with no children, so after prepending the caller records that parent path
     * with an empty list instead of a changed leaf. When missingArguments is false, a class
     * mismatch returns null and is handled as in the two-argument form.
     */
    public static HashMap<ArgPath, ArrayList<ArgPath>> getVariantParametersPerParent(final Filter startF, final Filter endF, boolean missingArguments) {

        if (startF == null || endF == null) return null;

        if (startF.getClass() != endF.getClass()) {
            if (missingArguments) {
                ArgPath argPath = new ArgPath();

                ArrayList<ArgPath> mySubList = new ArrayList<>();

                HashMap<ArgPath, ArrayList<ArgPath>> map = new HashMap<>();

                map.put(argPath, mySubList);

                return map;
            } else {
                return null;
            }
        }

        HashMap<ArgPath, ArrayList<ArgPath>> map = new HashMap<>();

        HashSet<String> argNames = new HashSet<>(startF.argNames);
        argNames.addAll(endF.argNames);

        ArrayList<ArgPath> mySubList = new ArrayList<>();

        for (String argName : argNames) {
            Filter startArg = startF.getArg(argName);
            Filter endArg = endF.getArg(argName);
            if (startArg instanceof Constant && endArg instanceof Constant) {
                if (!startArg.getSHA1().equals(endArg.getSHA1())) {
                    ArgPath argPath = new ArgPath();
                    argPath.prepend(argName);
                    mySubList.add(argPath);
                }
            } else {
                HashMap<ArgPath, ArrayList<ArgPath>> argPath = getVariantParametersPerParent(startArg, endArg, missingArguments);
                if (argPath == null) {
                    ArgPath myPath = new ArgPath();
                    myPath.prepend(argName);
                    mySubList.add(myPath);
                } else {
                    for (Map.Entry<ArgPath, ArrayList<ArgPath>> arg : argPath.entrySet()) {
                        arg.getKey().prepend(argName);
                        for (ArgPath child : arg.getValue()) {
                            child.prepend(argName);
                        }
                        map.put(arg.getKey(), arg.getValue());
                    }
                }
            }
        }

        if (!mySubList.isEmpty()) {
            map.put(new ArgPath(), mySubList);
        }

        return map;
    }

    /**
     * Follows the names in list order from f and returns null once an argument is missing.
     */
    public static Filter getArg(Filter f, ArrayList<String> argNames) {
        for (String argN : argNames) {
            f = f.getArg(argN);
            if (f == null) return null;
        }
        return f;
    }

    /**
     * Walks from the root-side name get(0) down to the leaf and returns null once an argument is
     * missing; an empty path returns f.
     */
    public static Filter getArg(Filter f, ArgPath argPath) {
        for (int i = 0; i < argPath.size(); i++) {
            f = f.getArg(argPath.get(i));
            if (f == null) return null;
        }
        return f;
    }

    /**
     * Walks to the parent of the last name and then sets that last argument on it. It does nothing
     * if an intermediate argument is missing, and argNames must be non-empty.
     */
    public static void changeArg(Filter f, ArrayList<String> argNames, Filter arg) {
        for (int i = 0; i < argNames.size() - 1; i++) {
            String argN = argNames.get(i);
            f = f.getArg(argN);
            if (f == null) return;
        }
        f.setArg(argNames.get(argNames.size() - 1), arg);
    }

    /**
     * Works like the list form but in ArgPath order: it descends through get(0) to get(size-2) and
     * sets the leaf name get(size-1) on the filter it reaches. An empty path throws.
     */
    public static void changeArg(Filter f, ArgPath arg, Filter v) {
        for (int i = 0; i < arg.size() - 1; i++) {
            String argN = arg.get(i);
            f = f.getArg(argN);
            if (f == null) return;
        }
        f.setArg(arg.get(arg.size() - 1), v);
    }

    /**
     * Linearly blends each differing leaf of start and end into a copy of start. Every differing
     * leaf must be a numeric Constant on both sides, otherwise a RuntimeException names the path;
     * mismatched root classes also throw.
     */
    public static Filter interpolate(Filter start, Filter end, float fraction) {
        // find variants, make a copy of start and only change the leaves
        ArrayList<ArgPath> paths = getVariantParameters(start, end);
        if (paths == null) throw new RuntimeException("No variants");

        Filter result = start.copy();
        for (ArgPath argParents : paths) {
            Filter startF = getArg(start, argParents);
            Filter endF = getArg(end, argParents);

            if (startF == null || endF == null)
                throw new RuntimeException("Null arg on " + argParents);
            if (!isNumericalConstant(startF))
                throw new RuntimeException("Not a numerical constant on start/ " + argParents + " : " + startF.out());
            if (!isNumericalConstant(endF))
                throw new RuntimeException("Not a numerical constant on end/ " + argParents + " : " + endF.out());

            Object finalObject;
            // For example start 10, end 30 and fraction 0.25 give 0.75*10 + 0.25*30 = 15.
            float newV = (1f - fraction) * asFloat(startF) + fraction * asFloat(endF);
            // Two Integer ends are rounded to a whole number, but the value is still stored as a
            // Float; for 1 and 2 at 0.5, 1.5 rounds to 2 and becomes Float 2.0.
            if (isIntegerConstant(startF) && isIntegerConstant(endF)) {
                finalObject = new Float(Math.round(newV));
            } else {
                finalObject = new Float(newV);
            }

            changeArg(result, argParents, new Constant(finalObject));
        }

        return result;
    }

    public static Filter interpolateGeometricAware(Filter start, Filter end, float fraction) {
        return interpolateGeometricAware(start, end, fraction, false);
    }

    /**
     * Blends start toward end one parent filter at a time and picks the curve by argument name.
     * Color arguments blend per ARGB channel, geometric (size or scale) arguments follow a
     * geometric progression, and other arguments blend linearly or, when the parent links them to
     * a geometric sibling, with a weight that follows that sibling's progression. The result is a
     * copy of start with only the differing leaves replaced. When missingArguments is false, every
     * differing leaf must be a numeric Constant on both sides or a RuntimeException is thrown.
     */
    public static Filter interpolateGeometricAware(Filter start, Filter end, float fraction, boolean missingArguments) {
        // find variants, make a copy of start and only change the leaves
        HashMap<ArgPath, ArrayList<ArgPath>> paths = getVariantParametersPerParent(start, end, missingArguments);
        if (paths == null) throw new RuntimeException("No variants");

        Filter result = start.copy();
        for (ArgPath parent : paths.keySet()) {

            ArrayList<ArgPath> argParents = paths.get(parent);

            ArrayList<ArgPath> geometricArgParents = new ArrayList<ArgPath>();
            ArrayList<ArgPath> normalArgParents = new ArrayList<ArgPath>();

            // geometric first
            for (ArgPath argParent : argParents) {
                if (isGeometric(argParent)) {
                    geometricArgParents.add(argParent);
                } else {
                    normalArgParents.add(argParent);
                }
            }
            argParents.clear();
            argParents.addAll(geometricArgParents);
            argParents.addAll(normalArgParents);

            // Looks up the parent filter in the start tree, where an empty parent path gives start
            // itself; its isGeometricallyLinked decides which siblings share a progression.
            Filter parentF = getArg(start, parent);

            for (ArgPath argParent : argParents) {
                Filter startF = getArg(start, argParent);
                Filter endF = getArg(end, argParent);

                if (startF == null || endF == null)
                    throw new RuntimeException("Null arg on " + argParent);

                if (!missingArguments) {
                    if (!isNumericalConstant(startF))
                        throw new RuntimeException("Not a numerical constant on start/ " + argParent + " : " + startF.out());
                    if (!isNumericalConstant(endF))
                        throw new RuntimeException("Not a numerical constant on end/ " + argParent + " : " + endF.out());

                    Object finalObject = null;
                    float finalValue;

                    float startV = asFloat(startF);
                    float endV = asFloat(endF);

                    // Color is tested before geometric, so a name containing both "color" and
                    // "size" blends per channel. Each channel is blended linearly and rounded, and
                    // the packed result is stored as an Integer, which skips the Float boxing
                    // further down.
                    if (isColor(argParent)) {
                        int startC = ((Number) ((Constant) startF).getValue().getValue()).intValue();
                        int endC = ((Number) ((Constant) endF).getValue().getValue()).intValue();
                        int finalR = Math.round((1f - fraction) * Color.red(startC) + fraction * Color.red(endC));
                        int finalG = Math.round((1f - fraction) * Color.green(startC) + fraction * Color.green(endC));
                        int finalB = Math.round((1f - fraction) * Color.blue(startC) + fraction * Color.blue(endC));
                        int finalA = Math.round((1f - fraction) * Color.alpha(startC) + fraction * Color.alpha(endC));

                        int finalC = Color.argb(finalA, finalR, finalG, finalB);
                        finalValue = finalC;
                        finalObject = Integer.valueOf(finalC);
                    } else if (!isGeometric(argParent) || startV == 0 || endV == 0) {
                        // link geometric mismatched with other geometrics
                        String argName = argParent.getArgName();

                        // link with an other argument
                        ArgPath geometricLink = null;
                        // This branch handles non-geometric leaves, and geometric leaves with a
                        // zero end, for which the ratio is undefined. Only geometric paths under
                        // the same parent are candidates, and the first one the parent reports as
                        // linked is used.
                        for (ArgPath link : geometricArgParents) {
                            if (parentF.isGeometricallyLinked(link.getArgName(), argName)) {
                                geometricLink = link;
                                break;
                            }
                        }

                        if (geometricLink != null) {
                            Filter startGeoF = getArg(start, geometricLink);
                            Filter endGeoF = getArg(end, geometricLink);

                            if (startGeoF == null || endGeoF == null)
                                throw new RuntimeException("Null arg on " + geometricLink);
                            if (!isNumericalConstant(startGeoF))
                                throw new RuntimeException("Not a numerical constant on start/ " + geometricLink + " : " + startGeoF.out());
                            if (!isNumericalConstant(endGeoF))
                                throw new RuntimeException("Not a numerical constant on end/ " + geometricLink + " : " + endGeoF.out());

                            float startVgeo = asFloat(startGeoF);
                            float endVgeo = asFloat(endGeoF);

                            float finalGeo;
                            float geoCst;
                            // A zero or unchanged linked value has no usable ratio, so the leaf
                            // falls back to a linear blend.
                            if (startVgeo == 0 || endVgeo == 0 || startVgeo == endVgeo) {
                                finalGeo = startV * (1 - fraction) + endV * (fraction);
                            } else {
                                // With r = endVgeo/startVgeo and t = fraction, geoWeight reduces
                                // to (r^t - 1)/(r - 1), which is 0 at t = 0 and 1 at t = 1. For
                                // example a linked size going from 2 to 8 (r = 4) at t = 0.5 gives
                                // (2-1)/3 = 1/3, so a linked value going from 0 to 30 lands on 10.
                                float geoRatio = endVgeo / startVgeo;
                                float logRatio = (float) Math.log(geoRatio);
                                geoCst = logRatio / (geoRatio - 1);

                                // weight follows the geometric progression of the linked argument
                                float geoWeight = (float) (-geoCst / logRatio + geoCst / logRatio * Math.pow(geoRatio, fraction));
                                finalGeo = startV * (1f - geoWeight) + endV * geoWeight;
                            }

                            finalValue = finalGeo;
                        } else {
                            // No linked geometric sibling was found, so a plain linear blend is
                            // used.
                            finalValue = startV * (1f - fraction) + endV * (fraction);
                        }
                    } else {
                        // Geometric leaves with both ends non-zero follow start*(end/start)^t; for
                        // example 2 to 8 at 0.5 gives 2*4^0.5 = 4, the geometric mean.
                        finalValue = (float) (startV * Math.pow(endV / startV, fraction));
                    }

                    // As in interpolate, two Integer ends give a rounded value stored as a Float,
                    // while color results have already set finalObject and stay Integers.
                    if (finalObject == null && isIntegerConstant(startF) && isIntegerConstant(endF)) {
                        finalObject = new Float(Math.round(finalValue));
                    } else if (finalObject == null) {
                        finalObject = new Float(finalValue);
                    }

                    changeArg(result, argParent, new Constant(finalObject));
                }
            }
        }

        return result;
    }

    /**
     * Case-insensitive name test that matches any name containing "size" or "scale", or exactly
     * "mapped_width" or "mapped_height"; for example "brushSize" matches.
     */
    public static boolean isGeometric(String argument) {
        return (argument.toLowerCase().contains("size") || argument.toLowerCase().contains("scale") || argument.toLowerCase().equals("mapped_width") || argument.toLowerCase().equals("mapped_height"));
    }
    /**
     * Case-insensitive test for names that contain "color".
     */
    public static boolean isColor(String argument) {
        return argument.toLowerCase().contains("color");
    }

    /**
     * Tests only the last name in the list, which is the deepest argument; an empty list is not
     * geometric.
     */
    public static boolean isGeometric(ArrayList<String> argNames) {
        return !argNames.isEmpty() && isGeometric(argNames.get(argNames.size() - 1));
    }

    /**
     * Tests the leaf name get(size-1) of the path; an empty path is not geometric.
     */
    public static boolean isGeometric(ArgPath arg) {
        return arg.size() != 0 && isGeometric(arg.get(arg.size() - 1));
    }
    public static boolean isColor(ArgPath arg) {
        return arg.size() != 0 && isColor(arg.get(arg.size() - 1));
    }

    /**
     * True only for a Constant whose held value is a Number of any boxed type; callers check this
     * before calling asFloat.
     */
    public static boolean isNumericalConstant(Filter f) {
        return f instanceof Constant && ((Constant) f).getValue().getValue() instanceof Number;
    }

    /**
     * True only when the held value is an Integer, so Long, Short or Float values are not treated
     * as whole numbers here.
     */
    public static boolean isIntegerConstant(Filter f) {
        return f instanceof Constant && ((Constant) f).getValue().getValue() instanceof Integer;
    }

    /**
     * Casts without checking, so f must be a Constant holding a Number or a ClassCastException is
     * thrown.
     */
    public static float asFloat(Filter f) {
        return ((Number) (((Constant) f).getValue().getValue())).floatValue();
    }

    /**
     * Samples f(x, y) at unit vectors on four arcs spanning 45 degrees either side of each axis,
     * and stores the results in one array of four blocks of 2n+1 entries, where n is
     * nPixelsRadius. The blocks come in the order x > 0, x < 0, y > 0, y < 0, and each sweeps the
     * other coordinate from negative to positive. For n = 2 the array has 20 entries and block 0
     * starts at (0.707, -0.707); with n = 0 each block holds one sample at NaN coordinates.
     */
    public static float[] generateAngularLookupTable(int nPixelsRadius, TypedFunction2<Float, Float, Float> f) {
        float[] angle = new float[8 * nPixelsRadius + 4];
        int k = 0;
        for (int px = -(nPixelsRadius); px <= nPixelsRadius; px++) {
            // The stepped coordinate moves in even steps of (sqrt(2)/2)/n from -sqrt(2)/2 to
            // sqrt(2)/2, and the other coordinate is set so the point lies on the unit circle. As
            // a result, the ±45 degree end points are sampled twice, once by each neighbouring
            // block.
            double py_norm = Math.sqrt(2.) / 2 * px / (float) nPixelsRadius;
            double px_norm = Math.sqrt(1 - py_norm * py_norm);
            angle[k] = f.eval((float) px_norm, (float) py_norm);
            k++;
        }
        for (int px = -(nPixelsRadius); px <= nPixelsRadius; px++) {
            double py_norm = Math.sqrt(2.) / 2 * px / (float) nPixelsRadius;
            double px_norm = -Math.sqrt(1 - py_norm * py_norm);
            angle[k] = f.eval((float) px_norm, (float) py_norm);
            k++;
        }
        // The last two blocks swap roles: x is the stepped coordinate and y comes from the unit
        // circle, positive first and then negative.
        for (int py = -(nPixelsRadius); py <= nPixelsRadius; py++) {
            double px_norm = Math.sqrt(2.) / 2 * py / (float) nPixelsRadius;
            double py_norm = Math.sqrt(1 - px_norm * px_norm);
            angle[k] = f.eval((float) px_norm, (float) py_norm);
            k++;
        }
        for (int py = -(nPixelsRadius); py <= nPixelsRadius; py++) {
            double px_norm = Math.sqrt(2.) / 2 * py / (float) nPixelsRadius;
            double py_norm = -Math.sqrt(1 - px_norm * px_norm);
            angle[k] = f.eval((float) px_norm, (float) py_norm);
            k++;
        }
        return angle;
    }

    /**
     * Uses the same sampling and layout as generateAngularLookupTable, but f returns a pair whose
     * left value goes to the first array and whose right value goes to the second, at the same
     * index.
     */
    public static Pair<float[], float[]> generateAngularLookupTables(int nPixelsRadius, TypedFunction2<Float, Float, Pair<Float, Float>> f) {
        float[] angleX = new float[8 * nPixelsRadius + 4];
        float[] angleY = new float[8 * nPixelsRadius + 4];

        int k = 0;
        for (int px = -(nPixelsRadius); px <= nPixelsRadius; px++) {
            double py_norm = Math.sqrt(2.) / 2 * px / (float) nPixelsRadius;
            double px_norm = Math.sqrt(1 - py_norm * py_norm);
            Pair<Float, Float> c = f.eval((float) px_norm, (float) py_norm);
            angleX[k] = c.left;
            angleY[k] = c.right;
            k++;
        }
        for (int px = -(nPixelsRadius); px <= nPixelsRadius; px++) {
            double py_norm = Math.sqrt(2.) / 2 * px / (float) nPixelsRadius;
            double px_norm = -Math.sqrt(1 - py_norm * py_norm);
            Pair<Float, Float> c = f.eval((float) px_norm, (float) py_norm);
            angleX[k] = c.left;
            angleY[k] = c.right;
            k++;
        }
        for (int py = -(nPixelsRadius); py <= nPixelsRadius; py++) {
            double px_norm = Math.sqrt(2.) / 2 * py / (float) nPixelsRadius;
            double py_norm = Math.sqrt(1 - px_norm * px_norm);
            Pair<Float, Float> c = f.eval((float) px_norm, (float) py_norm);
            angleX[k] = c.left;
            angleY[k] = c.right;
            k++;
        }
        for (int py = -(nPixelsRadius); py <= nPixelsRadius; py++) {
            double px_norm = Math.sqrt(2.) / 2 * py / (float) nPixelsRadius;
            double py_norm = -Math.sqrt(1 - px_norm * px_norm);
            Pair<Float, Float> c = f.eval((float) px_norm, (float) py_norm);
            angleX[k] = c.left;
            angleY[k] = c.right;
            k++;
        }

        return new Pair<>(angleX, angleY);
    }

}
