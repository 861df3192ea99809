/*
 * An entry in a list of effect groups: either a special marker such as the separator, optionally
 * carrying a thunk, or a named group with a resource id, tips and its effect types. The
 * effect-bearing constructors drop null entries from the given effects, so callers may pass
 * conditionally built types.
 */
package com.bravotec.paplib.effect;

import com.bravotec.util.Collections;

public class EffectGroup {
    public String name;
    public int resId;
    /**
     * Null for ordinary groups. isSeparator calls equals on the SEPARATOR constant, so a null
     * value here gives false without an exception.
     */
    public String special = null;
    public EffectType[] effects;
    public boolean hasParams = true;
    public String tip;
    public String firstRunTip;
    public Runnable thunk;

    public static final String SEPARATOR = "SEPARATOR";
    public static EffectGroup separatorInstance() {
        return new EffectGroup(SEPARATOR);
    }
    public EffectGroup(String special) {
        this.special = special;
    }

    public EffectGroup(String special, Runnable thunk) {
        this.special = special;
        this.thunk = thunk;
    }

    public EffectGroup(String name, int resId, String tip, EffectType... effects) {
        this.name = name;
        this.resId = resId;
        this.effects = Collections.removeNulls(effects);
        this.tip = tip;
    }

    public EffectGroup(String name, int resId, String tip, boolean hasParams, EffectType... effects) {
        this.name = name;
        this.resId = resId;
        this.effects = Collections.removeNulls(effects);
        this.hasParams = hasParams;
        this.tip = tip;
    }

    public EffectGroup(String name, int resId, String tip, String firstRunTip, boolean hasParams, EffectType... effects) {
            this.name = name;
            this.resId = resId;
            this.effects = Collections.removeNulls(effects);
            this.hasParams = hasParams;
            this.tip = tip;
            this.firstRunTip = firstRunTip;
    }

    public EffectGroup(String name, int resId, String tip, String firstRunTip, EffectType... effects) {
        this.name = name;
        this.resId = resId;
        this.effects = Collections.removeNulls(effects);
        this.hasParams = hasParams;
        this.tip = tip;
        this.firstRunTip = firstRunTip;
    }

    /**
     * Builds an array one longer and swaps it in, e.g. [a, b] becomes [a, b, et]. effects must be
     * non-null, which the special-only constructors do not ensure.
     */
    public void addEffectLast(EffectType et) {
        EffectType[] nEffects = new EffectType[effects.length + 1];
        for (int i = 0; i < effects.length; i++)
            nEffects[i] = effects[i];
        nEffects[nEffects.length - 1] = et;
        effects = nEffects;
    }

    /**
     * Same copy shifted by one slot: [a, b] becomes [et, a, b].
     */
    public void addEffectFirst(EffectType et) {
        EffectType[] nEffects = new EffectType[effects.length + 1];
        for (int i = 0; i<effects.length; i++)
            nEffects[i + 1] = effects[i];
        nEffects[0] = et;
        effects = nEffects;
    }

    public boolean isSeparator() {
        return SEPARATOR.equals(special);
    }

    public boolean hasParameters() { return hasParams; }

}
