/*
 * Expands include lines in shader program text from a process-wide snippet registry, and hands out
 * program uids. addInclude stores fixed text or a function under a name. decodeLines looks each
 * include up by its second word and passes the remaining words plus the EvalContext preview flag.
 * The registry is static, shared by all threads and locked on itself. A snippet must be registered
 * before any program naming it is decoded, or decoding throws.
 */
package com.bravotec.util;

import com.bravotec.paplib.filter.EvalContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Shader source helpers: program uids and the shared snippets that fragment programs pull in by
 * name.
 *
 * A line "#include name arg1 arg2 ..." in a program is replaced by the snippet registered under
 * that name with addInclude. A snippet given as a function gets the words after the name (arg1,
 * arg2 ...) and whether the program may use antialiasing, and returns the code to splice in.
 */
public class GLUtilities {

    public static final String TAG = GLUtilities.class.toString();

    /**
     * What a snippet function gets from its include line: the words after the include name, and
     * whether the program is built for a final (non preview) render, where the 4x antialiasing
     * branch can be taken.
     */
    public static class IncludeArgs {
        public final String[] strings;
        public final boolean useAntiAliasing;

        public IncludeArgs(String[] strings, boolean useAntiAliasing) {
            this.strings = strings;
            this.useAntiAliasing = useAntiAliasing;
        }
    }

    /**
     * Starts at 0, so the first uid is 1; incrementAndGet keeps concurrent callers from getting
     * the same uid.
     */
    private static final AtomicLong lastUid = new AtomicLong();

    /**
     * Read and written only inside synchronized (includes) blocks; keys are the second word of an
     * include line.
     */
    private static final HashMap<String, TypedFunction1<IncludeArgs, String>> includes = new HashMap<>();

    /**
     * A new program uid, different from every one given before. The worker keeps one compiled
     * program per uid.
     */
    public static long generateUid() {
        return lastUid.incrementAndGet();
    }

    public static void addInclude(String name, final String code) {
        // The fixed text ignores the include arguments and the antialiasing flag.
        addInclude(name, new TypedFunction1<IncludeArgs, String>() {
            @Override
            public String eval(IncludeArgs includeArgs) {
                return code;
            }
        });
    }

    public static void addInclude(String name, TypedFunction1<IncludeArgs, String> code) {
        synchronized (includes) {
            // A second registration under the same name replaces the first.
            includes.put(name, code);
        }
    }

    /**
     * Reads a program (a raw resource) and splices its includes in.
     */
    public static String getCodeFromInputStream(InputStream inputStream, EvalContext evalContext) throws IOException {
        return decodeLines(Files.inputStreamToString(inputStream), evalContext);
    }

    /**
     * Replaces each "#include name args..." line by the snippet registered under name; the other
     * lines are kept as they are. An unknown name is an error.
     */
    public static String decodeLines(String code, EvalContext evalContext) {
        boolean useAntiAliasing = !evalContext.preview;
        StringBuilder out = new StringBuilder(code.length());
        // The -1 limit keeps trailing empty pieces, and a newline follows every piece, so the
        // result always ends with a newline.
        for (String line : code.split("\n", -1)) {
            String trimmed = line.trim();
            if (trimmed.startsWith("#include")) {
                String[] words = trimmed.split("\\s+");
                TypedFunction1<IncludeArgs, String> include;
                synchronized (includes) {
                    include = words.length > 1 ? includes.get(words[1]) : null;
                }
                if (include == null) {
                    throw new IllegalArgumentException("Unknown shader include: " + trimmed);
                }
                // For "#include blur 3 x" the words are [#include, blur, 3, x] and strings is [3,
                // x]; with no extra words strings is empty.
                String[] strings = Arrays.copyOfRange(words, 2, words.length);
                // The result is appended as is, so includes inside a snippet are not expanded; the
                // lock is not held while it runs.
                out.append(include.eval(new IncludeArgs(strings, useAntiAliasing)));
            } else {
                out.append(line);
            }
            out.append('\n');
        }
        return out.toString();
    }
}
