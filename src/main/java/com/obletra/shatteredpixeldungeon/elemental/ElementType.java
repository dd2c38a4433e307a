/*
 * Maps each element key string from Elements to an enum constant carrying an integer icon value
 * and a status colour value, and converts keys back to constants. A static block fills the lookup
 * map from values() and wraps it as unmodifiable. As a result, fromKey works as soon as the class
 * is loaded and the map cannot change afterwards.
 */
package com.obletra.shatteredpixeldungeon.elemental;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum ElementType {

    PHYSICAL(Elements.PHYSICAL_ELEMENT, 0, 0xFF0000),
    FIRE(Elements.FIRE_ELEMENT, 6, 0xFF4422),
    ICE(Elements.ICE_ELEMENT, 8, 0x66CCFF),
    CORROSION(Elements.CORROSION_ELEMENT, 12, 0x886622),
    ELECTRICITY(Elements.ELECTRICITY_ELEMENT, 7, 0xFFFF44),
    LIGHT(Elements.LIGHT_ELEMENT, 28, 0xFFFFCC),
    DARK(Elements.DARK_ELEMENT, 29, 0x8844AA),
    DISINTEGRATE(Elements.DISINTEGRATE_ELEMENT, 30, 0x9933FF),
    HIGH_ENERGY(Elements.HIGH_ENERGY_ELEMENT, 31, 0xFF66CC);

    private static final Map<String, ElementType> BY_KEY;
    static {
        HashMap<String, ElementType> map = new HashMap<>();
        for (ElementType t : ElementType.values()) {
            map.put(t.key, t);
        }
        BY_KEY = Collections.unmodifiableMap(map);
    }

    private final String key;
    private final int floatingIcon;
    private final int statusColor;

    ElementType(String key, int floatingIcon, int statusColor) {
        this.key = key;
        this.floatingIcon = floatingIcon;
        this.statusColor = statusColor;
    }

    public String key() {
        return key;
    }

    public int floatingIcon() {
        return floatingIcon;
    }

    public int statusColor() {
        return statusColor;
    }

    /**
     * A null key or one with no matching constant gives null, so callers must check the result
     * before calling key(), floatingIcon() or statusColor() on it.
     */
    public static ElementType fromKey(String key) {
        return key == null ? null : BY_KEY.get(key);
    }
}
