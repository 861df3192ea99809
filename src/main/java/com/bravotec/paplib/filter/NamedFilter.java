package com.bravotec.paplib.filter;

import com.bravotec.util.Generator;

/**
 * Pairs a display name with either a fixed filter or a generator; requiresPro defaults to false.
 */
public class NamedFilter {
    public String name;

    // we can create the filter immediately (like a constant) or lazily using a generator
    // that way you can carry a NamedFilter around without necessarily instantiating an instance

    private Filter filter = null;
    private Generator<Filter> generator = null;
    public boolean requiresPro = false;

    public NamedFilter(String name, Filter filter) {
        this.name = name;
        this.filter = filter;
    }

    public NamedFilter(String name, Generator<Filter> generator) {
        this.name = name;
        this.generator = generator;
    }

    public NamedFilter(String name, Filter filter, boolean requiresPro) {
        this.name = name;
        this.filter = filter;
        this.requiresPro = requiresPro;
    }

    public NamedFilter(String name, Generator<Filter> generator, boolean requiresPro) {
        this.name = name;
        this.generator = generator;
        this.requiresPro = requiresPro;
    }

    @Override
    public String toString() {
        return name;
    }

    public Filter getFilter() {
        if (null!=filter) return filter;
        // A generator-backed entry builds a new filter on every call, while a fixed filter is
        // returned as the same instance each time; null if neither was given.
        if (null!=generator) return generator.eval();
        return null;
    }
}
