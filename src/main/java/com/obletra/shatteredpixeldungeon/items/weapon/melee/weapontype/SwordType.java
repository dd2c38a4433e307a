/*
 * Adds bonus damage multipliers for a sword-type weapon. triggerEffect stores the defender, and
 * damageMag reads it. damageMag adds 1.5 when an earlier call's damage fell under 30% of the
 * hero's equipped weapon max, and 1.2 on a 5% roll. It starts a visual effect for each bonus when
 * the enemy is visible.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.effects.skillfx.PassiveFx;
import com.obletra.shatteredpixeldungeon.effects.skillfx.WeaponTypeFx;
import com.watabou.utils.Random;

//四方剑：0.05概率额外+1.2倍伤害；上次伤害低于武器最大伤害30%时，下次攻击额外+1.5倍伤害
public class SwordType implements WeaponType{

    boolean isAllow = false;
    Char enemy = null;

    @Override
    public void triggerEffect(Char attacker, Char defender, int damage){
        // Kept so the next damageMag call can show effects against this target and skip bonuses
        // while it has no sprite.
        enemy = defender;
    }

    @Override
    public float damageMag(int damage){
        float add = 0;
        if (enemy != null && enemy.sprite != null){
                // The flag was armed by an earlier call, so the 1.5 bonus lands one call after the
                // low hit and is cleared once used.
                if (isAllow){
                    add += 1.5f;
                    if (Dungeon.hero != null && WeaponTypeFx.visible(Dungeon.hero, enemy)) {
                        new PassiveFx(Dungeon.hero, enemy, PassiveFx.Mode.SWORD_FOLLOW).start();
                    }
                    isAllow = false;
                }
                if(Random.Float() < 0.05f){
                    add += 1.2f;
                    if (Dungeon.hero != null && WeaponTypeFx.visible(Dungeon.hero, enemy)) {
                        new PassiveFx(Dungeon.hero, enemy, PassiveFx.Mode.SWORD_CRIT).start();
                    }
                }
        }
        // This is checked after the bonuses, so it arms only the next call. For example, a weapon
        // max of 20 gives a threshold of 6, so damage 5 arms it.
        if(Dungeon.hero != null && Dungeon.hero.belongings.weapon() != null && damage < Dungeon.hero.belongings.weapon().max() * 0.3f){
            isAllow = true;
        }
        return add;
    }
}
