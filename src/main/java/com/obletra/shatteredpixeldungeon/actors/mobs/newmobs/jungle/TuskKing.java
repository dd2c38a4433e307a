/*
 * A tougher MudBoar variant: it has more health and experience, a level cap, piercing damage and
 * its own resistances, and it overrides knockback() to 2 and armorMax() to 7.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle;

public class TuskKing extends MudBoar {
{
    HT = 65;
    HP = HT;
    EXP = 9;
    maxLvl = 15;
    mobDamageType = "PIERCE_TYPE";
	setElementalResistance("BLUNT_TYPE", 0.30f);
	setElementalResistance("CHOP_TYPE", -0.10f);
	setElementalResistance("SLASH_TYPE", 0.40f);
}

@Override
protected int knockback() {
	return 2;
}

@Override
protected int armorMax() {
	return 7;
}
}
