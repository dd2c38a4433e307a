/*
 * Defines a rooted miniboss that lobs bombs at enemies two to eight cells away and answers
 * adjacent hits with a delayed gas burst around itself. A throw seeds dandelion fluff gas along
 * the flight path, drops the shared Dandelion marker item where it lands and schedules a
 * GiantDandelionBomb. One tick later that bomb fills cells within one step with gas, damages
 * characters there and calls the level's destroy on those cells. Two saved counters drive the mob:
 * cooldown gates throws, and charging, set by defenseProc and counted down in act, replaces normal
 * behaviour until the burst. Death clears its bombs and calls the ForestRanger quest's process.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.DandelionFluffGas;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.ForestRanger;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.TargetedCell;
import com.obletra.shatteredpixeldungeon.effects.particles.DandelionFluffParticle;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.GiantDandelionSprite;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.BArray;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

public class GiantDandelion extends Mob {

    private int cooldown = 0;
    /**
     * Acts left until the self-centred burst; 0 means not charging, and defenseProc arms it at 2.
     */
    private int charging = 0; // таймер заряда перед взрывом

    public GiantDandelion() {
        spriteClass = GiantDandelionSprite.class;
        HT = 35;
        HP = 35;
        defenseSkill = 8;
        EXP = 6;
        maxLvl = 10;
        mobDamageType = "BLUNT_TYPE";

        setElementalResistance("FIRE_ELEMENT", -2.0f);
        setElementalResistance("ICE_ELEMENT", -0.5f);
        setElementalResistance("CORROSION_ELEMENT", -0.3f);
        setElementalResistance("LIGHT_ELEMENT", 0.5f);
        setElementalResistance("CHOP_TYPE", -0.3f);

        properties.add(Property.IMMOVABLE);
        // IMMOVABLE, with getCloser and getFurther returning false, keeps it rooted to its cell.
        properties.add(Property.MINIBOSS);
    }

    @Override
    public int damageRoll() {
        return Random.NormalIntRange(3, 8);
    }

    @Override
    public int attackSkill(Char target) {
        return 12;
    }

    @Override
    public int drRoll() {
        // Adds 1 to 4 armor to the base roll.
        return super.drRoll() + Random.NormalIntRange(1, 4);
    }

    @Override
    protected boolean getCloser(int target) {
        return false;
    }

    @Override
    protected boolean getFurther(int target) {
        return false;
    }

    @Override
    protected boolean act() {
        if (cooldown > 0) cooldown--;
        // While charging, act returns without calling super.act, so the mob neither throws nor
        // takes normal AI turns. Armed at 2, the first act lowers it to 1, highlights the 3x3 area
        // and waits one turn; the second lowers it to 0 and bursts.
        if (charging > 0) {
            // визуальный отсчёт
            charging--;
            if (charging == 0) {
                // "взрыв" — зона + эффекты
                for (int i : PathFinder.NEIGHBOURS9) {
                    int c = pos + i;
                    // Gas goes only on in-bounds, non-solid cells of the 3x3 block around the mob,
                    // its own cell included.
                    if (c >= 0 && c < Dungeon.level.length() && !Dungeon.level.solid[c]) {
                        GameScene.add(Blob.seed(c, 2, DandelionFluffGas.class));
                    }
                }
                if (Dungeon.level.heroFOV[pos]) {
                    CellEmitter.center(pos).burst(DandelionFluffParticle.BURST_FACTORY, 8);
                }
                Sample.INSTANCE.play("fpd/mp3/mobs/forest/fm_fluff_burst.mp3", 0.92f, Random.Float(0.95f,1.05f));
                // The burst costs a full attack delay rather than a one-turn wait.
                spend(attackDelay());
                return true;
            } else {
                // подсветка до взрыва
                if (Dungeon.level.heroFOV[pos]) {
                    for (int i : PathFinder.NEIGHBOURS9) {
                        int c = pos + i;
                        if (c >= 0 && c < Dungeon.level.length()) {
                            GameScene.effect(new TargetedCell(c, 0xFFFFE0));
                        }
                    }
                    Sample.INSTANCE.play(Random.element(Assets.Sounds.FPD_FM_FLUFF_PUFFS), 0.9f, Random.Float(0.95f,1.05f));
                }
                spend(1f);
                return true;
            }
        }
        return super.act();
    }

    @Override
    public int defenseProc(Char enemy, int damage) {
        // при ударе вплотную — готовит взрыв
        if (enemy != null && Dungeon.level != null && Dungeon.level.distance(pos, enemy.pos) == 1) {
            // A countdown already running is not restarted by further hits.
            if (charging <= 0) {
                charging = 2; // 2 хода до взрыва
                if (Dungeon.level.heroFOV[pos]) {
                    for (int i : PathFinder.NEIGHBOURS9) {
                        int c = pos + i;
                        if (c >= 0 && c < Dungeon.level.length()) {
                            GameScene.effect(new TargetedCell(c, 0xFFFFE0));
                        }
                    }
                    CellEmitter.center(pos).burst(DandelionFluffParticle.BURST_FACTORY, 6);
                    Sample.INSTANCE.play(Random.element(Assets.Sounds.FPD_FM_FLUFF_PUFFS), 0.92f, Random.Float(0.95f,1.05f));
                }
            }
        }
        return super.defenseProc(enemy, damage);
    }

    @Override
    protected boolean canAttack(Char enemy) {
        // Charging blocks throws as well as the cooldown.
        if (cooldown > 0 || charging > 0) return false;
        int dist = Dungeon.level.distance(pos, enemy.pos);
        // Range is 2 to 8 cells, wider than the small Dandelion's 2 to 6.
        if (dist < 2 || dist > 8) return false;
        Ballistica bullet = new Ballistica(pos, enemy.pos, Ballistica.PROJECTILE);
        return bullet.collisionPos == enemy.pos;
    }

    @Override
    protected boolean doAttack(Char enemy) {
        // After a throw sets 2, the next act lowers it to 1, and the one after lowers it to 0 and
        // allows another throw.
        cooldown = 2;
        final int targetCell = enemy.pos;
        sprite.zap(targetCell);

        // полёт объекта вдоль баллистики с дымом
        Ballistica bullet = new Ballistica(pos, targetCell, Ballistica.PROJECTILE);
        // subPath(1, dist) runs from the first cell past the mob to the collision cell, so the
        // mob's own cell gets no gas and solid cells are skipped.
        for (int c : bullet.subPath(1, bullet.dist)) {
            if (c >= 0 && c < Dungeon.level.length() && !Dungeon.level.solid[c]) {
                GameScene.add(Blob.seed(c, 2, DandelionFluffGas.class));
            }
        }

        final Dandelion.DandelionBombItem item = new Dandelion.DandelionBombItem();
        ((Dandelion.DandelionMissileSprite)((CharSprite)sprite).parent
                .recycle(Dandelion.DandelionMissileSprite.class))
                .reset(sprite, targetCell, item, new Callback() {
                    @Override
                    public void call() {
                        // A giant killed mid-flight leaves no marker and no bomb, only a puff
                        // where the hero can see.
                        if (!isAlive()) {
                            if (Dungeon.level != null && Dungeon.level.heroFOV[targetCell]) {
                                CellEmitter.center(targetCell).burst(DandelionFluffParticle.BURST_FACTORY, 4);
                                Sample.INSTANCE.play(Random.element(Assets.Sounds.FPD_FM_FLUFF_PUFFS), 0.9f, Random.Float(0.95f,1.05f));
                            }
                            return;
                        }
                        Heap h = Dungeon.level.drop(item, targetCell);
                        if (h != null) h.sprite.drop();
                        if (Dungeon.level.heroFOV[targetCell]) {
                            GameScene.effect(new TargetedCell(targetCell, 0xFFE57F));
                            CellEmitter.center(targetCell).burst(DandelionFluffParticle.FACTORY, 2);
                            Sample.INSTANCE.play(Random.element(Assets.Sounds.FPD_FM_FLUFF_PUFFS), 0.9f, Random.Float(0.95f,1.05f));
                        }
                        // Schedules GiantDandelionBomb, so the landing explodes one tick later
                        // with the larger blast.
                        Actor.addDelayed(new GiantDandelionBomb(targetCell), 1f);
                        next();
                    }
                });
        spend(attackDelay());
        return true;
    }

    /**
     * One-shot blast actor with no countdown: it acts once and then removes itself.
     */
    public static class GiantDandelionBomb extends Actor {
        private int pos;

        public GiantDandelionBomb(int pos) {
            this.pos = pos;
        }

        @Override
        protected boolean act() {
            // Взрыв дымом с зоной 1
            if (Dungeon.level != null) {
                if (Dungeon.level.heroFOV[pos]) {
                    CellEmitter.center(pos).burst(DandelionFluffParticle.BURST_FACTORY, 8);
                    Sample.INSTANCE.play("fpd/mp3/mobs/forest/fm_fluff_burst.mp3", 1f, Random.Float(0.95f,1.04f));
                }
                // Covers the bomb cell and the neighbours reachable through non-solid cells within
                // one step.
                PathFinder.buildDistanceMap(pos, BArray.not(Dungeon.level.solid, null), 1);
                for (int i = 0; i < PathFinder.distance.length; i++) {
                    if (PathFinder.distance[i] < Integer.MAX_VALUE) {
                        GameScene.add(Blob.seed(i, 2, DandelionFluffGas.class));
                        Char c = Actor.findChar(i);
                        // Damage is a straight 5–12 roll with no drRoll subtraction, unlike
                        // DandelionBomb, which subtracts armor first.
                        if (c != null) c.damage(Random.NormalIntRange(5, 12), this);
                        // Dungeon.level.destroy runs on every covered cell, whether or not a
                        // character stood there.
                        Dungeon.level.destroy(i);
                    }
                }
            }
            // Without a loaded level there is no heap to clean, and the actor just removes itself.
            Heap h = (Dungeon.level != null ? Dungeon.level.heaps.get(pos) : null);
            if (h != null) {
                boolean removed = false;
                for (Item it : h.items.toArray(new Item[0])) {
                    if (it instanceof Dandelion.DandelionBombItem) { h.items.remove(it); removed = true; }
                }
                if (removed) {
                    if (h.isEmpty()) h.destroy(); else if (h.sprite != null) { h.sprite.view(h).place(h.pos); }
                }
            }
            Actor.remove(this);
            return true;
        }
    }

    @Override
    public void die(Object cause) {
        super.die(cause);
        // Bombs are cleared after the base death handling and before the quest is told about the
        // kill.
        clearBombs();
        ForestRanger.Quest.process();
    }

    /**
     * Strips every Dandelion.DandelionBombItem from all heaps, whichever mob dropped it, but
     * removes only GiantDandelionBomb actors.
     */
    public void clearBombs() {
        if (Dungeon.level == null) return;
        for (Heap h : new java.util.ArrayList<>(Dungeon.level.heaps.valueList())) {
            boolean removed = false;
            for (Item it : h.items.toArray(new Item[0])) {
                if (it instanceof Dandelion.DandelionBombItem) { h.items.remove(it); removed = true; }
            }
            if (removed) {
                if (h.isEmpty()) h.destroy(); else if (h.sprite != null) { h.sprite.view(h).place(h.pos); }
            }
        }
        for (Actor a : Actor.all().toArray(new Actor[0])) {
            if (a instanceof GiantDandelionBomb) {
                GiantDandelionBomb b = (GiantDandelionBomb)a;
                // Each cancelled bomb the hero can see leaves a small puff instead of a blast.
                if (Dungeon.level.heroFOV[b.pos]) {
                    CellEmitter.center(b.pos).burst(DandelionFluffParticle.BURST_FACTORY, 4);
                }
                Actor.remove(b);
            }
        }
    }

    private static final String COOLDOWN = "cooldown";
    private static final String CHARGING = "charging";

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(COOLDOWN, cooldown);
        // Saving charging keeps a burst armed before a save pending after the reload.
        bundle.put(CHARGING, charging);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        cooldown = bundle.getInt(COOLDOWN);
        charging = bundle.getInt(CHARGING);
    }
}
