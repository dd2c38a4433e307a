/*
 * Plants bouncy mushroom plants on free cells next to the hero; when the hero or a hostile
 * character sets one off, it flings that character up to 4 cells. The hero is flung along its last
 * movement and other characters away from the hero. The first hostile character in the flight path
 * takes collision damage and paralysis from a one-shot actor that runs shortly afterwards. The
 * trinket keeps a 20-turn cooldown, started only when at least one plant was placed, ticked down
 * in onTrinketTurn and saved under COOLDOWN_KEY.
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u.dynamictype;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Paralysis;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.ElasticMushroomFX;
import com.obletra.shatteredpixeldungeon.effects.ElasticMushroomLayer;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.trinket_u.DynamicTrinket;
import com.obletra.shatteredpixeldungeon.items.trinket_u.EquipTrinket;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfBlastWave;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.plants.Plant;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.TrinketUDSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Image;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Point;
import com.watabou.utils.Random;

public class ElasticMushroom extends DynamicTrinket {

    public static final int COOLDOWN_LIMIT = 20;

    public int cooldown = 0;

    private static final String COOLDOWN_KEY = "cooldown";

    public ElasticMushroom() {
        image = 7;
    }

    @Override
    public void onTrinketTurn(Hero hero) {
        if (cooldown > 0) {
            cooldown--;
            updateQuickslot();
        }
    }

    @Override
    public void executeActiveAbility(Hero hero) {
        // Without a hero or a level there is nothing to plant on, so the call does nothing.
        if (hero == null || Dungeon.level == null) return;
        if (!isEquipped(hero)) {
            GLog.i(Messages.get(this, "need_to_equip"));
            return;
        }
        if (cooldown > 0) {
            GLog.w(Messages.get(this, "cooldown", cooldown));
            return;
        }
        int planted = 0;
        // Level 3 and above places up to two mushrooms; lower levels place one.
        int maxPlanted = buffedLvl() >= 3 ? 2 : 1;
        // The order of NEIGHBOURS8 decides which free neighbour cells are filled first.
        for (int offset : PathFinder.NEIGHBOURS8) {
            if (planted >= maxPlanted) break;
            int cell = hero.pos + offset;
            // Only rejects indexes that fall outside the level's cell array.
            if (cell < 0 || cell >= Dungeon.level.length()) continue;
            if (!Dungeon.level.passable[cell]) continue;
            // A cell must be passable, hold no plant and hold no character.
            if (Dungeon.level.plants.get(cell) != null) continue;
            if (Actor.findChar(cell) != null) continue;
            // The plant stores the trinket's level at the moment it is planted.
            ElasticMushroomPlant mushroom = new ElasticMushroomPlant(buffedLvl());
            mushroom.pos = cell;
            Dungeon.level.plants.put(cell, mushroom);
            GameScene.updateMap(cell);
            ElasticMushroomLayer.planted(cell);
            planted++;
        }
        // With no free cell the hero loses no time and no cooldown starts.
        if (planted > 0) {
            Sample.INSTANCE.play("sounds/plant.mp3");
            GLog.i(Messages.get(this, "planted", planted));
            cooldown = COOLDOWN_LIMIT;
            updateQuickslot();
            hero.spendAndNext(1f);
        } else {
            GLog.w(Messages.get(this, "no_space"));
        }
    }

    @Override
    public Image activeAbilityIcon() {
        Image img = new Image("fpd/png/trinket_u_d.png");
        img.frame(TrinketUDSpriteSheet.film.get(7));
        return img;
    }

    @Override
    public String activeAbilityName() {
        return Messages.get(this, "ability_name");
    }

    @Override
    public String desc() {
        // The cooldown constant is passed to the description text as its argument.
        return Messages.get(this, "desc", COOLDOWN_LIMIT);
    }

    @Override
    public String status() {
        return cooldown > 0 ? Integer.toString(cooldown) : null;
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(COOLDOWN_KEY, cooldown);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        cooldown = bundle.getInt(COOLDOWN_KEY);
    }

    public static class ElasticMushroomPlant extends Plant {

        {
            image = 7;
        }

        public int level = 0;

        /**
         * Gives a no-argument way to create the plant at level 0.
         */
        public ElasticMushroomPlant() {
            this(0);
        }

        public ElasticMushroomPlant(int level) {
            this.level = level;
        }

        @Override
        public boolean hasCustomVisual() {
            return true;
        }

        @Override
        public Image customVisual() {
            Image img = new Image("fpd/png/elastic_mushroom.png");
            // Cuts 20x20 frames from the texture and shows frame 0.
            img.frame(new TextureFilm("fpd/png/elastic_mushroom.png", 20, 20).get(0));
            return img;
        }

        /**
         * Withering only uproots the plant at its own cell.
         */
        @Override
        public void wither() {
            Dungeon.level.uproot(pos);
        }

        /**
         * Scales the direction (dx, dy) to length power and rounds each axis, keeping its sign;
         * e.g. (1,1) with power 4 gives 4/1.414 = 2.83, so (3,3), and (3,1) gives (4,1). A zero
         * direction falls back to (power, 0).
         */
        public static int[] launchOffset(int dx, int dy, int power) {
            if (dx == 0 && dy == 0) return new int[]{power, 0};
            double len = Math.sqrt((double) dx * dx + (double) dy * dy);
            int ox = (int) Math.round(Math.abs(dx) * power / len) * Integer.signum(dx);
            int oy = (int) Math.round(Math.abs(dy) * power / len) * Integer.signum(dy);
            return new int[]{ox, oy};
        }

        /**
         * Tries powers from full down to 1 and returns the first landing point inside the map that
         * differs from the start; if none fits, the start itself is returned. E.g. x = 1 heading
         * left with power 4 fails for powers 4 to 2 and lands at x = 0.
         */
        public static int[] launchTarget(int x, int y, int dx, int dy, int power, int width, int height) {
            for (int p = power; p >= 1; p--) {
                int[] o = launchOffset(dx, dy, p);
                int tx = x + o[0];
                int ty = y + o[1];
                if (tx < 0 || ty < 0 || tx >= width || ty >= height) continue;
                if (tx == x && ty == y) continue;
                return new int[]{tx, ty};
            }
            return new int[]{x, y};
        }

        @Override
        public void trigger() {
            Char ch = Actor.findChar(pos);
            if (ch != null && !bounces(ch, Dungeon.hero)) {
                return;
            }
            super.trigger();
        }

        /**
         * Only the given hero or characters that EquipTrinket.isHostileTarget accepts are
         * launched.
         */
        public static boolean bounces(Char ch, Char hero) {
            return ch != null && (ch == hero || EquipTrinket.isHostileTarget(ch));
        }

        @Override
        public void activate(Char ch) {
            if (ch == null || Dungeon.level == null) return;
            if (!bounces(ch, Dungeon.hero)) return;
            
            Point posPt = Dungeon.level.cellToPoint(pos);
            int dx;
            int dy;
            // The hero is launched along its last recorded step, defaulting to +x when no step is
            // recorded.
            if (ch == Dungeon.hero || Dungeon.hero == null) {
                dx = GameHooks.lastMovedDx;
                dy = GameHooks.lastMovedDy;
                if (dx == 0 && dy == 0) dx = 1;
            } else {
                // Other characters fly away from the hero; if both share a cell, a random
                // direction is chosen, with (0,0) replaced by +x.
                Point heroPt = Dungeon.level.cellToPoint(Dungeon.hero.pos);
                dx = posPt.x - heroPt.x;
                dy = posPt.y - heroPt.y;
                if (dx == 0 && dy == 0) {
                    dx = Random.IntRange(-1, 1);
                    dy = Random.IntRange(-1, 1);
                    if (dx == 0 && dy == 0) dx = 1;
                }
            }
            // The launch power of 4 is repeated in the collision scan and in throwChar, so all
            // three must change together.
            int[] target = launchTarget(posPt.x, posPt.y, dx, dy, 4, 
                    Dungeon.level.width(), Dungeon.level.height());
            int targetCell = Dungeon.level.pointToCell(new Point(target[0], target[1]));
            // The actual flight path runs from the plant's cell towards the clamped landing point.
            Ballistica trajectory = new Ballistica(pos, targetCell, Ballistica.PROJECTILE);
            
            Sample.INSTANCE.play("sounds/plant.mp3");
            
            final int originalX = posPt.x;
            final int originalY = posPt.y;
            final int targetX = target[0];
            final int targetY = target[1];
            // The effect gets the landing offset in grid units, not a cell index.
            ElasticMushroomFX.show(pos, ch, targetX - originalX, targetY - originalY);
            
            // 检测轨迹上的敌人进行碰撞
            int power = 4;
            // Index 0 of the path is the plant's own cell, so the scan covers at most the first 4
            // cells beyond it.
            int dist = Math.min(trajectory.dist, power);
            Char enemyTarget = null;
            
            // The first other character met ends the scan and is recorded only if hostile; solid
            // terrain also ends it.
            for (int i = 1; i <= dist; i++) {
                int checkPos = trajectory.path.get(i);
                Char c = Actor.findChar(checkPos);
                if (c != null && c != ch) {
                    if (EquipTrinket.isHostileTarget(c)) {
                        enemyTarget = c;
                    }
                    break;
                }
                if (Dungeon.level.solid[checkPos]) {
                    break;
                }
            }
            
            // 直接执行弹射
            WandOfBlastWave.throwChar(ch, trajectory, 4, true, true, 
                Dungeon.hero, null, 0.45f, 0.12f);
            
            // 如果有碰撞，延迟处理碰撞伤害
            final Char finalEnemyTarget = enemyTarget;
            // Depth is captured now, so the damage uses the floor where the launch happened.
            final int depth = Dungeon.depth;
            
            // Runs once after 0.25 time units: it removes itself and returns true, so collision
            // damage lands after the throw has begun.
            Actor.addDelayed(new Actor() {
                @Override
                protected boolean act() {
                    // 碰撞伤害
                    if (ch.isAlive() && finalEnemyTarget != null && finalEnemyTarget.isAlive() 
                            && finalEnemyTarget != ch) {
                        // Damage grows with depth, e.g. depth 5 gives 13 to 26.
                        int hitDmg = Random.NormalIntRange(8 + depth, 16 + depth * 2);
                        finalEnemyTarget.damage(hitDmg, new WandOfBlastWave.Knockback());
                        Paralysis.prolong(finalEnemyTarget, Paralysis.class, 1.5f);
                        if (finalEnemyTarget.sprite != null && finalEnemyTarget.sprite.visible) {
                            CellEmitter.center(finalEnemyTarget.pos).burst(Speck.factory(Speck.STAR), 5);
                        }
                        GLog.i(Messages.get(ElasticMushroom.class, "collision", 
                                ch.name(), finalEnemyTarget.name(), hitDmg));
                    }
                    Actor.remove(this);
                    return true;
                }
            }, 0.25f);
            
            // This message is logged right away, before any collision message from the delayed
            // actor.
            GLog.i(Messages.get(ElasticMushroom.class, "bounced", ch.name()));
        }
    }
}
