/*
 * Boosts hero weapon hits, ranged ones included. Against an unalerted mob (sleeping, passive,
 * under Sleep, or surprised by the hero), damage is raised to at least the weapon's max, or to a
 * fresh hero damage roll if there is no weapon. Otherwise, if the hero or the defender stands on a
 * closed or open door, or the hero is invisible, damage is multiplied by 1.4 and rounded. The two
 * branches are exclusive, so the boosts never stack.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Sleep;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.watabou.noosa.audio.Sample;

public class BlindspotAssassinTrait extends Trait implements CombatHook {

    @Override public int icon() { return 21; }

    @Override
    public int onWeaponHit(Hero hero, Weapon weapon, Char defender, int damage, boolean isRanged) {
        if (!isActive() || hero == null || defender == null || Dungeon.level == null) return damage;

        // Either side standing in a doorway counts, whether the door is closed or open.
        boolean isDoorAmbush = Dungeon.level.map[hero.pos] == Terrain.DOOR || Dungeon.level.map[hero.pos] == Terrain.OPEN_DOOR
                || Dungeon.level.map[defender.pos] == Terrain.DOOR || Dungeon.level.map[defender.pos] == Terrain.OPEN_DOOR;

        boolean isInvisible = hero.invisible > 0;
        boolean isUnalerted = false;

        // 偷袭检测
        if (defender instanceof Mob) {
            Mob m = (Mob) defender;
            if (m.state == m.SLEEPING || m.state == m.PASSIVE || m.buff(Sleep.class) != null) {
                isUnalerted = true; // 对睡眠/被动目标，强制按“偷袭”处理
            } else if (m.surprisedBy(hero)) {
                isUnalerted = true;
            }
        }

        if (isUnalerted) {
            // Math.max keeps the higher value: with a weapon max of 12, a roll of 8 becomes 12,
            // while an incoming 15 stays 15.
            int maxWeaponDmg = weapon != null ? weapon.max() : hero.damageRoll();
            damage = Math.max(damage, maxWeaponDmg);
            if (hero.sprite != null) {
                pop(hero);
            }
            Sample.INSTANCE.play(Assets.Sounds.HIT_STRONG);
        } else if (isDoorAmbush || isInvisible) {
            // Example: 10 damage becomes 14, and 7 becomes 9.8, which rounds to 10.
            damage = Math.round(damage * 1.4f);
            if (hero.sprite != null) {
                pop(hero);
            }
            Sample.INSTANCE.play(Assets.Sounds.HIT_STRONG);
        }
        return damage;
    }
}
