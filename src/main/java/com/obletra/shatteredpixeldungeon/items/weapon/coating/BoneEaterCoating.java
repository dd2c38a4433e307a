/*
 * Adds corrosion to living targets on every hit and passes the damage through unchanged. If the
 * target has no Corrosion, a new one starts at one layer and one intensity. Otherwise the existing
 * one gains one of each, and set receives getLeft() plus one. Use counts come from the constants:
 * 30 uses on melee weapons, or 3 projectiles per application with 10 uses each.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.coating;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Corrosion;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;

/**
 * 食骨涂层:
 *  - 近战武器可使用 30 次, 每次命中为目标追加 1 层腐蚀.
 *  - 远程武器每次涂抹 3 发, 每发可使用 10 次.
 */
public class BoneEaterCoating extends WeaponCoating {

    public static final int MELEE_USES = 30;
    public static final int MISSILE_COUNT = 3;
    public static final int MISSILE_USES = 10;
    public static final int CORROSION_LAYERS_PER_HIT = 1;

    @Override public int meleeUses(){ return MELEE_USES; }
    @Override public int missileCountPerApply(){ return MISSILE_COUNT; }
    /**
     * The base class would also compute 30 / 3 = 10. This override keeps the value fixed even if
     * the other constants change.
     */
    @Override public int missileUsesPerItem(){ return MISSILE_USES; }

    @Override
    public int onHit(Weapon weapon, Char attacker, Char defender, int damage) {
        // A missing or dead defender gets nothing, and the damage comes back as is.
        if (defender == null || !defender.isAlive()) return damage;
        // The attacker's class is recorded as the source. A null attacker gives a null source.
        Class<?> source = (attacker != null) ? attacker.getClass() : null;
        Corrosion corr = defender.buff(Corrosion.class);
        if (corr != null) {
            corr.intensity += CORROSION_LAYERS_PER_HIT;
            corr.layers += CORROSION_LAYERS_PER_HIT;
            corr.set(corr.getLeft() + CORROSION_LAYERS_PER_HIT, (int) corr.intensity, source);
        } else {
            corr = new Corrosion();
            corr.intensity = CORROSION_LAYERS_PER_HIT;
            corr.layers = CORROSION_LAYERS_PER_HIT;
            // set and spend run only if attachTo succeeds. Otherwise the new buff is dropped and
            // no corrosion is added.
            if (corr.attachTo(defender)) {
                corr.set(CORROSION_LAYERS_PER_HIT, CORROSION_LAYERS_PER_HIT, source);
                corr.spend(1f);
            }
        }
        if (defender.sprite != null) defender.sprite.burst(0xFF886622, 4);
        // The damage value is never altered by this coating.
        return damage;
    }
}
