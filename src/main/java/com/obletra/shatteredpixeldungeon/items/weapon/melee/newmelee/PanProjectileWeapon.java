/*
 * Abstract base for melee weapons that can also throw pans. A limited ammo count extends reach
 * from RCH out to throwRange, and recallAmmo restores every pan at once. canReach, proc and
 * recallAmmo all read the shared ammo fields, which are saved and restored with the item.
 * Subclasses supply the field values and may override maxAmmo and the missile hook.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.SpecialWeaponBuffs;
import com.obletra.shatteredpixeldungeon.effects.Splash;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MeleeWeapon;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.PanProjectileType;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.MissileSprite;
import com.obletra.shatteredpixeldungeon.ui.ActionIndicator;
import com.obletra.shatteredpixeldungeon.ui.AttackIndicator;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;

public abstract class PanProjectileWeapon extends MeleeWeapon {

        public int ammo = 3;
        public int maxAmmo = 3;
        public int throwRange = 4;
        /**
         * Number of pans currently away from the wielder; recallAmmo zeroes it, and it is saved
         * alongside ammo.
         */
        public int outAmmo = 0;

        public boolean isPerformingRangedAttack = false;

        private static final String AMMO_KEY = "pan_ammo";
        private static final String OUT_KEY = "pan_out";

        {addWeaponType(new PanProjectileType());}

        public int maxAmmo() {
                return maxAmmo;
        }

        /**
         * Does nothing here; subclasses can override it to act on the missile sprite they receive.
         */
        public void onRangedMissileSpawned(MissileSprite ms) {
        }


        public void recallAmmo() {
                int m = maxAmmo();
                // Refuses only when no pans are out and ammo is already at capacity; in every
                // other case ammo refills to maxAmmo() and outAmmo is cleared.
                if (outAmmo <= 0 && ammo >= m) {
                        GLog.i(Messages.get(this, "ammo_full", ammo, m));
                        return;
                }

                ammo = m;
                outAmmo = 0;

                Sample.INSTANCE.play(Assets.Sounds.CHAINS);
                if (Dungeon.hero != null && Dungeon.hero.sprite != null) {
                        Splash.at(Dungeon.hero.sprite.center(), 0xCCCCCC, 5);
                }

                GLog.i(Messages.get(this, "recalled", ammo, m));

                // Refreshes the buff UI, the quickslot and both indicators so they show the new
                // ammo.
                SpecialWeaponBuffs.updateWeaponBuffUI();
                Item.updateQuickslot();
                AttackIndicator.updateState();
                ActionIndicator.refresh();
        }

        @Override
        public boolean canReach(Char user, int dst) {
                int dist = Dungeon.level.distance(user.pos, dst);

                // With RCH 1 and throwRange 4, a target 3 cells away is reachable with one pan
                // left and unreachable at 0 ammo.
                if (dist <= RCH) return true;

                // beyond melee reach, a thrown pan can still hit while ammo remains
                if (dist <= throwRange && ammo > 0) return true;

                return false;
        }

        @Override
        public int proc(Char attacker, Char defender, int damage) {
                if (attacker != null && defender != null && Dungeon.level != null) {
                        int dist = Dungeon.level.distance(attacker.pos, defender.pos);
                        // Only logs a message for hits beyond melee reach; ammo is not changed
                        // here.
                        if (dist > RCH) {
                                GLog.i(Messages.get(this, "ranged_hit", ammo, maxAmmo()));
                        }
                }

                return super.proc(attacker, defender, damage);
        }

        @Override
        public void storeInBundle(Bundle bundle) {
                super.storeInBundle(bundle);
                bundle.put(AMMO_KEY, ammo);
                bundle.put(OUT_KEY, outAmmo);
        }

        @Override
        public void restoreFromBundle(Bundle bundle) {
                super.restoreFromBundle(bundle);
                // maxAmmo and throwRange are not saved, so after loading they come from the field
                // initializers or subclass setup.
                ammo = bundle.getInt(AMMO_KEY);
                outAmmo = bundle.getInt(OUT_KEY);
        }
}
