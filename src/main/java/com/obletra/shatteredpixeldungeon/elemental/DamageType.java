/*
 * Declares string keys for damage kinds; implementers report one through getDamageType, which
 * defaults to the blunt key.
 */
package com.obletra.shatteredpixeldungeon.elemental;

public interface DamageType {

    String CHOP_TYPE   = "CHOP_TYPE";
    String SLASH_TYPE  = "SLASH_TYPE";
    String PIERCE_TYPE = "PIERCE_TYPE";
    String BLUNT_TYPE  = "BLUNT_TYPE";
    String NONE_TYPE   = "NONE_TYPE";

    default String getDamageType() {
        return BLUNT_TYPE;
    }
}
