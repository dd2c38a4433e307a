/*
 * Collects per-type damage pieces for one hit and renders them as floating text. Each piece is
 * scaled so that the shown parts track the final total. Static helpers map a weapon or an element
 * key to an icon index and color for those pieces, with -1 meaning no match.
 */
package com.obletra.shatteredpixeldungeon.mechanics.damagedis;

import com.obletra.shatteredpixeldungeon.effects.FloatingText;
import com.obletra.shatteredpixeldungeon.elemental.DamageType;
import com.obletra.shatteredpixeldungeon.elemental.Elements;

import java.util.ArrayList;
import java.util.List;

public class DamageBreakdown {

    /**
     * One piece of a hit: an icon index, an optional color (-1 for none) and its amount before
     * scaling.
     */
    public static class Component {
        public final int iconIdx;
        public final int iconColor;
        public final int amount;

        public Component(int iconIdx, int iconColor, int amount) {
            this.iconIdx = iconIdx;
            this.iconColor = iconColor;
            this.amount = amount;
        }
    }

    private final List<Component> components = new ArrayList<>();

    /**
     * Zero or negative amounts are dropped, so they never count toward hasBreakdown or the sum.
     * Returns this for chaining.
     */
    public DamageBreakdown add(int iconIdx, int iconColor, int amount) {
        if (amount > 0) components.add(new Component(iconIdx, iconColor, amount));
        return this;
    }

    /**
     * Passes -1 as the color, which format reads as no color suffix.
     */
    public DamageBreakdown add(int iconIdx, int amount) {
        return add(iconIdx, -1, amount);
    }

    /**
     * A single piece is not a breakdown, and format then prints only the total.
     */
    public boolean hasBreakdown() {
        return components.size() > 1;
    }

    /**
     * Returns the live list, so changes made by callers affect later formatting.
     */
    public java.util.List<Component> getComponents() {
        return components;
    }

    public int totalComponentDamage() {
        int sum = 0;
        for (Component c : components) sum += c.amount;
        return sum;
    }

    public String format(int totalDamage) {
        if (!hasBreakdown()) return Integer.toString(totalDamage);

        int sum = totalComponentDamage();

        StringBuilder sb = new StringBuilder();
        sb.append(totalDamage).append(" ( ");
        for (int i = 0; i < components.size(); i++) {
            if (i > 0) sb.append(" + ");
            Component c = components.get(i);
            int val = c.amount;
            // When the final total differs from the raw sum, each piece is rescaled proportionally
            // with a floor of 1, e.g. pieces 6 and 4 under total 5 show 3 and 2. Rounding can
            // leave the shown pieces off the total: three pieces of 1 under total 2 each show 1.
            if (sum > 0 && totalDamage != sum) {
                val = Math.max(1, Math.round(c.amount * (float)totalDamage / sum));
            }
            sb.append("[i:").append(c.iconIdx);
            if (c.iconColor != -1) sb.append(":").append(c.iconColor);
            sb.append("] ").append(val);
        }
        sb.append(" )");
        return sb.toString();
    }

    /**
     * Checks damage type first, so a weapon that is both DamageType and Elements and has a known
     * type shows the type icon. An unknown type with an unknown element falls back to PHYS_DMG.
     */
    public static int getWeaponIcon(Object weapon) {
        if (weapon instanceof DamageType) {
            String dt = ((DamageType) weapon).getDamageType();
            if ("SLASH_TYPE".equals(dt)) return FloatingText.SLASH_TYPE;
            if ("PIERCE_TYPE".equals(dt)) return FloatingText.PIERCE_TYPE;
            if ("BLUNT_TYPE".equals(dt)) return FloatingText.BLUNT_TYPE;
            if ("CHOP_TYPE".equals(dt)) return FloatingText.CHOP_TYPE;
        }
        if (weapon instanceof Elements) {
            String el = ((Elements) weapon).getElement();
            int elIcon = getElementIcon(el);
            if (elIcon != -1) return elIcon;
        }
        return FloatingText.PHYS_DMG;
    }

    /**
     * The color looks only at the element, so it can come from the element even when the icon came
     * from the damage type.
     */
    public static int getWeaponIconColor(Object weapon) {
        if (weapon instanceof Elements) {
            String el = ((Elements) weapon).getElement();
            int elCol = getElementColor(el);
            if (elCol != -1) return elCol;
        }
        return 0xFFD7B5;
    }

    /**
     * An unknown key or null gives -1, which callers treat as no element.
     */
    public static int getElementIcon(String element) {
        if (element == null) return -1;
        switch (element) {
            case "FIRE_ELEMENT": return FloatingText.BURNING;
            case "ICE_ELEMENT": return FloatingText.FROST;
            case "ELECTRICITY_ELEMENT": return FloatingText.SHOCKING;
            case "CORROSION_ELEMENT": return FloatingText.CORROSION;
            case "LIGHT_ELEMENT": return FloatingText.LIGHT_ELEMENT;
            case "DARK_ELEMENT": return FloatingText.DARK_ELEMENT;
            case "DISINTEGRATE_ELEMENT": return FloatingText.DISINTEGRATE_ELEMENT;
            case "HIGH_ENERGY_ELEMENT": return FloatingText.HIGH_ENERGY_ELEMENT;
            default: return -1;
        }
    }

    public static int getElementColor(String element) {
        if (element == null) return -1;
        switch (element) {
            case "FIRE_ELEMENT": return 0xFF7700;
            case "ICE_ELEMENT": return 0x66CCFF;
            case "ELECTRICITY_ELEMENT": return 0xFFFF44;
            case "CORROSION_ELEMENT": return 0x886622;
            case "LIGHT_ELEMENT": return 0xFFFFCC;
            case "DARK_ELEMENT": return 0x8844AA;
            case "DISINTEGRATE_ELEMENT": return 0x9933FF;
            case "HIGH_ENERGY_ELEMENT": return 0xFF66CC;
            default: return -1;
        }
    }
}
