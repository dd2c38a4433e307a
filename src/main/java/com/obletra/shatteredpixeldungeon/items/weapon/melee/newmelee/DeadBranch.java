/*
 * Defines a tier-4 scythe-type slashing weapon whose proc grants the attacker Recharging when a
 * blow's processed damage reaches the defender's current HP.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Recharging;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MeleeWeapon;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.ScytheType;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewColdWeapons;
import com.watabou.noosa.TextureFilm;

public class DeadBranch extends MeleeWeapon implements CustomItemTexture{

    {
        image = NewColdWeapons.DEAD_BRANCH;
        hitSound = Assets.Sounds.HIT_SLASH;
        hitSoundPitch = 0.9f;

        tier = 4;

        addWeaponType(new ScytheType());
        setDamageTypeId("SLASH_TYPE");
    }

    @Override
    public Object itemTexture() {
        return "fpd/png/new_melee_weapons.png";
    }

    @Override
    public TextureFilm itemFilm() {
        return NewColdWeapons.film;
    }

    @Override
    public int proc(Char attacker, Char defender, int damage) {
        int procDamage = super.proc(attacker, defender, damage);

        // a killing blow grants recharging for as many turns as the weapon's level
        if (defender != null && procDamage >= defender.HP) {
            // The duration equals the upgrade level, so level 0 or below grants nothing, and +3
            // prolongs Recharging by 3.
            int buffLayers = level();
            if (buffLayers > 0 && attacker != null) {
                Buff.prolong(attacker, Recharging.class, buffLayers);
            }
        }

        return procDamage;
    }

    @Override
    public int max(int lvl) {
        // The maximum grows by tier+1, which is 5 per level, so level 3 gives 43 against a minimum
        // of 8.
        return 28 + lvl * (tier + 1);
    }

    @Override
    public int min(int lvl) {
        return 5 + lvl;
    }

}
