/*
 * Pairs each damage-type key string from DamageType with an integer icon value. It resolves a key
 * string back to its constant through a lookup map. The map is built once, when the enum class
 * initializes.
 */
package com.obletra.shatteredpixeldungeon.elemental;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum DamageTypeKind {

    CHOP  (DamageType.CHOP_TYPE,   32),
    SLASH (DamageType.SLASH_TYPE,  25),
    PIERCE(DamageType.PIERCE_TYPE, 26),
    BLUNT (DamageType.BLUNT_TYPE,  27),
    NONE  (DamageType.NONE_TYPE,   -1);

    private static final Map<String, DamageTypeKind> BY_KEY;
    static {
        HashMap<String, DamageTypeKind> map = new HashMap<>();
        for (DamageTypeKind t : values()) map.put(t.key, t);
        BY_KEY = Collections.unmodifiableMap(map);
    }

    private final String key;
    private final int floatingIcon;

    DamageTypeKind(String key, int floatingIcon) {
        this.key = key;
        this.floatingIcon = floatingIcon;
    }

    public String key() { return key; }

    public int floatingIcon() { return floatingIcon; }

    /**
     * Returns null both for a null key and for any string that matches no constant, so an unknown
     * key gives null rather than an exception.
     */
    public static DamageTypeKind fromKey(String key) {
        return key == null ? null : BY_KEY.get(key);
    }
}
