/*
 * Names one argument slot of a filter by pairing the filter with the argument's name; getValue
 * asks that filter for the argument with this name.
 */
package com.bravotec.paplib.filter;

public class Argument {

    public Filter filter;
    public String argName;

    public Argument(Filter filter, String argName) {
        this.filter = filter;
        this.argName = argName;
    }

    /**
     * Equality and the hash both use the filter and the name, with nulls allowed, so two instances
     * naming the same slot act as one key in hash sets and maps.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Argument argument = (Argument) o;
        if (filter != null ? !filter.equals(argument.filter) : argument.filter != null)
            return false;
        return argName != null ? argName.equals(argument.argName) : argument.argName == null;
    }

    @Override
    public int hashCode() {
        int result = filter != null ? filter.hashCode() : 0;
        result = 31 * result + (argName != null ? argName.hashCode() : 0);
        return result;
    }

    public Filter getValue() {
        return filter.getArg(argName);
    }
}
