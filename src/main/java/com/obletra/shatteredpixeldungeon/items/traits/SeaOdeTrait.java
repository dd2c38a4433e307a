/*
 * Adds water damage to ranged hits based on how many water cells lie along the shot from the hero
 * to the defender. Each water cell adds 33% of the roll, up to 100%, along with a water sound and
 * a blue splash that grows with the count. The bonus is recorded in the defender's pending damage
 * breakdown. When none exists, a new breakdown is created that starts with the base roll under the
 * weapon's icon.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.FloatingText;
import com.obletra.shatteredpixeldungeon.effects.Splash;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.damagedis.DamageBreakdown;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.PointF;

public class SeaOdeTrait extends Trait implements CombatHook {

    @Override
    public int icon() {
        return 1;
    }

    @Override
    public int onWeaponHit(Hero hero, Weapon weapon, Char defender, int damageRoll, boolean isRanged) {
        if (!isActive() || !isRanged || hero == null || defender == null) return damageRoll;
        if (Dungeon.level == null) return damageRoll;

        Ballistica shot = new Ballistica(hero.pos, defender.pos, Ballistica.PROJECTILE);
        int waterCount = 0;
        // subPath from index 1 skips the hero's own cell and runs to the end of the path at dist.
        for (int cell : shot.subPath(1, shot.dist)) {
            if (!Dungeon.level.insideMap(cell)) continue;
            // A cell counts if it is flagged as water or its terrain is WATER.
            if (Dungeon.level.water[cell] || Dungeon.level.map[cell] == Terrain.WATER) {
                waterCount++;
            }
        }

        if (waterCount <= 0) return damageRoll;

        Sample.INSTANCE.play("sounds/water.mp3");
        // Use a blue splash around the defender.
        if (defender.sprite != null) {
            PointF from = DungeonTilemap.tileCenterToWorld(hero.pos);
            PointF to = defender.sprite.center();
            float impactAngle = (float) Math.atan2(to.y - from.y, to.x - from.x);
            // The splash is aimed along the line from the hero's tile center to the defender, and
            // its last argument grows with water, so 2 cells give 6 + 6 = 12.
            Splash.at(to, impactAngle, 2.042035f, 0x33B5E5, 6 + (waterCount * 3));
        }

        // A roll of 10 with 2 water cells multiplies by 0.66 for a bonus of 7 (6.6 rounded) and a
        // final 17. Four or more cells cap the multiplier at 1 and double the roll.
        int bonusDamage = Math.round(damageRoll * Math.min(1f, 0.33f * waterCount));
        int finalDamage = damageRoll + bonusDamage;

        int weaponIcon = DamageBreakdown.getWeaponIcon(weapon);
        int weaponColor = DamageBreakdown.getWeaponIconColor(weapon);
        DamageBreakdown bd = defender.nextDamageBreakdown;
        // An existing breakdown gets only the water entry appended, while a new one starts with
        // the base roll.
        if (bd == null) {
            bd = new DamageBreakdown();
            bd.add(weaponIcon, weaponColor, damageRoll);
            defender.nextDamageBreakdown = bd;
        }
        bd.add(FloatingText.WATER, 0x33B5E5, bonusDamage);

        return finalDamage;
    }
}
