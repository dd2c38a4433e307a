/*
 * Scales whip damage with distance. triggerEffect stores the attacker-to-defender distance in
 * dist, gives the hero Tighten at two or more tiles and applies 2 turns of Vertigo at exactly two
 * tiles. damageMag then turns that stored distance into a bonus.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Vertigo;
import com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.Tighten;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.skillfx.PassiveFx;
import com.obletra.shatteredpixeldungeon.effects.skillfx.WeaponTypeFx;

//万里霜：距离两格及以上时英雄进入缠紧状态，每额外一格距离+0.5倍伤害；恰好两格时使目标眩晕2回合
public class WhipType implements WeaponType{

    private int dist;

    @Override
    public void triggerEffect(Char attacker, Char defender, int damage){
        if(attacker == null || defender == null){
            return;
        }
        // Stored so damageMag, which gets no characters, can read the range of the latest hit.
        dist = attacker.distance(defender);
        if(dist >= 2 && attacker instanceof Hero){
            Buff.affect(attacker, Tighten.class);
        }
        // Vertigo is skipped while already present, so repeated hits at range two don't extend it.
        if(dist == 2 && defender.buff(Vertigo.class) == null){
            Buff.prolong(defender, Vertigo.class, 2f);
            if (WeaponTypeFx.visible(attacker, defender)) {
                new PassiveFx(attacker, defender, PassiveFx.Mode.WHIP).start();
            }
        }
    }

    @Override
    public float damageMag(int damage){
        // dist stays 0 until triggerEffect has run with both characters present, which gives no
        // bonus.
        if(dist <= 0){
            return 0;
        }
        // For example, dist 4 gives (4 - 2) * 0.5 = 1.0, and dist 2 gives 0.
        return (dist - 2) * 0.5f;
    }
}
