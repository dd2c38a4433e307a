/*
 * On a ranged hit while equipped, a 15% roll schedules a StarStrike actor that deals 75% of that
 * hit's damage to the defender; the hit's own damage is returned unchanged. starDirection picks
 * the side the star comes from. StarStrike waits for StarHairpinsFX to finish before applying
 * damage, and applies it at once when the effect cannot be shown.
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u.statictype;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.trinketfx.StarHairpinsFX;
import com.obletra.shatteredpixeldungeon.items.trinket_u.StaticTrinket;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.utils.Callback;
import com.watabou.utils.Random;

/**
 * 星星发簪：远程命中时有 15% 几率对目标追加一枚飞星，造成本次伤害 75% 的额外伤害。
 * 飞星从目标左上或右上方落下，两侧都越界时不触发。
 */
public class StarHairpins extends StaticTrinket implements CombatHook {

    {image = 0;}

    @Override
    public void activate(Char ch) {
        // lifecycle 无操作
    }

    @Override
    public String desc() {
        return Messages.get(this, "desc");
    }

    @Override
    public int onWeaponHit(Hero hero, Weapon weapon, Char defender, int damage, boolean isRanged) {
        if (!isEquipped(hero)) return damage;

        if (!isRanged) return damage;
        // Only Random.Float() below 0.15 passes, so about 15 in 100 ranged hits trigger.
        if (Random.Float() >= 0.15f) return damage;

        // The preferred side is a coin flip, and starDirection falls back to the other side when
        // the preferred one is out of bounds.
        int dir = starDirection(defender.pos, Random.Float() > 0.5f ? 1 : -1);
        if (dir != 0) {
            // Example: damage 7 gives 5.25, rounded to 5; damage 1 gives 1; damage 0 gives 0,
            // which land skips.
            int starDamage = Math.round(damage * 0.75f);
            // The extra damage is dealt later by the queued actor and is not added to the returned
            // value.
            Actor.addDelayed(new StarStrike(defender, starDamage, dir), 0f);
        }
        return damage;
    }

    /** 根据目标位置挑选飞星方向：优先 preferred，否则反向，两侧都越界时返回 0。 */
    public static int starDirection(int pos, int preferred) {
        return starDirection(pos, com.obletra.shatteredpixeldungeon.Dungeon.level.width(),
                com.obletra.shatteredpixeldungeon.Dungeon.level.height(), preferred);
    }

    /** 显式传入地图宽高的重载。返回 ±1 表示水平方向，0 表示两侧都越界。 */
    public static int starDirection(int pos, int width, int height, int preferred) {
        // The star's start cell is one row above the target and one column toward dir, and it must
        // lie inside the map minus its outer border. Example with width 10: x=8 and preferred 1
        // gives sx=9, which fails, so -1 is tried, giving sx=7, and -1 is returned; a target in
        // row 1 gives sy=0, so both sides fail and 0 is returned.
        int x = pos % width;
        int y = pos / width;
        for (int dir : new int[]{preferred, -preferred}) {
            int sx = x + dir, sy = y - 1;
            if (sx >= 1 && sx <= width - 2 && sy >= 1 && sy <= height - 2) {
                return dir;
            }
        }
        return 0;
    }

    /**
     * 飞星飞行并命中目标——视觉由 {@link StarHairpinsFX} 负责，伤害在特效播放完成后结算。
     */
    public static class StarStrike extends Actor {
        private final Char target;
        private final int damage;
        private final int dir; // 飞星来向的水平方向（±1）

        public StarStrike(Char target, int damage, int dir) {
            actPriority = 100;
            this.target = target;
            this.damage = damage;
            this.dir = dir;
        }

        @Override
        protected boolean act() {
            // Removing itself first makes the strike act only once, whichever path follows.
            Actor.remove(this);
            if (StarHairpinsFX.canShow(target)) {
                StarHairpinsFX.show(target, dir, new Callback() {
                    @Override
                    public void call() {
                        land();
                        next();
                    }
                });
                // Returning false holds the actor loop; the callback's next() resumes it after
                // land, so damage lands when the effect ends.
                return false; // 等待特效结束后结算
            }
            // 无法显示特效时立即结算
            land();
            return true;
        }

        private void land() {
            // Aliveness is checked at landing time, since the target may have died before the
            // strike resolves.
            if (damage > 0 && target.isAlive()) {
                target.damage(damage, StarHairpins.class);
            }
        }
    }
}
