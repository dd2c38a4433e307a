/*
 * Provides a static routine that makes a defender's elemental effects go off once, right away.
 * Each qualifying adhesion buff gets onBeforeDamage with a new DamageParcel. Burning, Corrosion
 * and Chill each run act() once. A HighEnergyAdhesion of intensity 4 or more spends two thirds of
 * that intensity as damage. If anything fired and Dungeon.hero holds the trait, the trait's popup
 * shows.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Chill;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Corrosion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.DarkAdhesion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.DisintegrateAdhesion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.ElectricalAdhesion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.HighEnergyAdhesion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.LightAdhesion;
import com.obletra.shatteredpixeldungeon.mechanics.damagedis.DamageParcel;

/**
 * Elemental Blade — 元素双刃
 */
public class ElementalBladeTrait extends Trait {

	@Override
	public int icon() {
		return 15;
	}

    /**
     * 触发一次元素发作（各 Adhesion buff.onBeforeDamage + Burning/Chill/Corrosion 立即结算一次）。
     *   • 有任何效果发作且英雄持有本性状时，弹出性状提示。
     */
    public static void triggerAdhesionOnce(Char defender, Object source, int damage) {
        // A null or dead defender gets nothing, not even the popup.
        if (defender == null || !defender.isAlive()) return;
        // The same parcel object goes to every adhesion call, in the order below.
        DamageParcel parcel = new DamageParcel(defender, source, damage);
        boolean fired = false;
        ElectricalAdhesion elec = defender.buff(ElectricalAdhesion.class);
        // Electrical needs at least one layer and disintegrate needs intensity of at least 1;
        // light and dark fire whenever present.
        if (elec != null && elec.layers > 0) { fired = true; elec.onBeforeDamage(parcel); }
        DisintegrateAdhesion dis = defender.buff(DisintegrateAdhesion.class);
        if (dis != null && dis.intensity >= 1f) { fired = true; dis.onBeforeDamage(parcel); }
        LightAdhesion light = defender.buff(LightAdhesion.class);
        if (light != null) { fired = true; light.onBeforeDamage(parcel); }
        DarkAdhesion dark = defender.buff(DarkAdhesion.class);
        if (dark != null) { fired = true; dark.onBeforeDamage(parcel); }
        Burning burning = defender.buff(Burning.class);
        // Burning, Corrosion and Chill run their act() here, outside their usual turn.
        if (burning != null) { fired = true; burning.act(); }
        Corrosion corrosion = defender.buff(Corrosion.class);
        if (corrosion != null) { fired = true; corrosion.act(); }
        Chill chill = defender.buff(Chill.class);
        if (chill != null) { fired = true; chill.act(); }
        // 高能Adhesion（强度 ≥ 4）消耗 2/3 强度，按消耗量造成伤害
        HighEnergyAdhesion energy = defender.buff(HighEnergyAdhesion.class);
        if (energy != null && energy.intensity >= 4f) {
            fired = true;
            // Example: intensity 6 spends 4, leaving intensity 2 and 2 layers, and deals 4^1.5 = 8
            // damage; intensity 4.5 spends 3, leaving 1.5 and 1 layer, and deals 5.
            float intensityReduced = energy.intensity * (2f / 3f);
            energy.intensity -= intensityReduced;
            energy.layers = (int) energy.intensity;
            int dmg = (int) Math.pow(intensityReduced, 1.5);
            // Checks isAlive again because earlier effects in this routine may already have killed
            // the defender.
            if (dmg > 0 && defender.isAlive()) defender.damage(dmg, energy);
        }
        if (fired && Dungeon.hero != null) {
            // The popup depends only on Dungeon.hero holding the trait; the source only goes into
            // the parcel.
            ElementalBladeTrait t = getTrait(Dungeon.hero, ElementalBladeTrait.class);
            if (t != null) t.popThrottled(Dungeon.hero);
        }
    }

}
