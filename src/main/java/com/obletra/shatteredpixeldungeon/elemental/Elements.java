/*
 * Declares the element key strings used by ElementType and the damage sources. Implementers report
 * the physical element by default, and the default setElement ignores its argument.
 */
package com.obletra.shatteredpixeldungeon.elemental;

public interface Elements {
	String PHYSICAL_ELEMENT = "PHYSICAL_ELEMENT";
	String FIRE_ELEMENT = "FIRE_ELEMENT";
	String ICE_ELEMENT = "ICE_ELEMENT";
	String CORROSION_ELEMENT = "CORROSION_ELEMENT";
	String ELECTRICITY_ELEMENT = "ELECTRICITY_ELEMENT";
	String LIGHT_ELEMENT = "LIGHT_ELEMENT";
	String DARK_ELEMENT = "DARK_ELEMENT";
	String DISINTEGRATE_ELEMENT = "DISINTEGRATE_ELEMENT";
	String HIGH_ENERGY_ELEMENT = "HIGH_ENERGY_ELEMENT";

	default String getElement() {
		return PHYSICAL_ELEMENT;
	}

	default void setElement(String element) {

	}
}
