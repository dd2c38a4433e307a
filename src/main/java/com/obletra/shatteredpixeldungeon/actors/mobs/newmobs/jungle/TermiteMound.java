/*
 * Implements a stationary neutral mob that takes no damage from non-fire sources and is destroyed
 * outright by fire sources. Every hit, fire or not, goes through culprit() to find the responsible
 * character and then through trigger(), which points every mound on the level at that character.
 * The soldier and worker classes also call these static helpers when they are hurt. A triggered
 * mound's act() follows its target and spawns a TermiteSoldier beside itself every second turn
 * while the target is within 10 cells. scorch() removes a mound and leaves embers, and the last
 * unburnt mound also drops a QueenJelly.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.bombs.Bomb;
import com.obletra.shatteredpixeldungeon.items.food.newfood.QueenJelly;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfFireblast;
import com.obletra.shatteredpixeldungeon.items.weapon.enchantments.Blazing;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.jungle.JungleLevel;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.BlocksItems;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.jungle.TermiteMoundSprite;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

import java.util.ArrayList;

/**
 * 白蚁巢（Termite Mound）—— 丛林新怪，不移动。
 *
 * 行为：
 * - 不具备任何主动攻击（canAttack / heroShouldInteract 全 false）。
 * - 对非火来源的伤害免疫：不掉血，但会触发所有白蚁巢。
 * - 受到火来源（燃烧/火焰/炸弹/火焰魔杖/烈焰附魔）伤害时立即被烧毁，
 *   地形变为 9；烧光所有白蚁巢时掉落蚁后王浆。
 * - 被触发后，目标在 10 格以内时每 2 回合生成 1 只兵蚁（全场上限 8）；
 *   目标远离且场上无兵蚁持续超过 12 回合后，解除触发状态。
 */
public class TermiteMound extends Mob implements BlocksItems {

    // 同一场上白蚁兵的上限（跨蚁巢共享计数）
    public static final int MAX_SOLDIERS = 8;

    public boolean scorched;           // 已烧毁；读档后若为 true，act() 会重新执行摧毁
    private int targetId = -1;         // 被触发后锁定的目标 id；未触发时 -1
    private int spawnTimer = 0;        // 生成计数，满 2 回合生成一只
    private int calmTimer = 0;         // 目标已远离 + 无白蚁的连续回合数

    // 静止：不可移动、非生物，物理伤害免疫，火属性弱点
    public TermiteMound() {
        spriteClass = TermiteMoundSprite.class;
        HT = HP = 20;
        defenseSkill = 0;
        EXP = 0;
        maxLvl = -2;
        alignment = Alignment.NEUTRAL;
        state = PASSIVE;
		properties.add(Property.IMMOVABLE);
		properties.add(Property.INORGANIC);
        setElementalResistance("BLUNT_TYPE", 1.00f);
		setElementalResistance("PIERCE_TYPE", 1.00f);
		setElementalResistance("CHOP_TYPE", 1.00f);
		setElementalResistance("SLASH_TYPE", 1.00f);
		setElementalResistance("FIRE_ELEMENT", -1.00f);
    }

    @Override
    public float spawningWeight() {
        return 0f; // 不参与随机生成
    }

    // —— 不具备任何主动攻击语义 ——
    @Override public int defenseSkill(Char enemy) { return 0; }
    @Override protected boolean getCloser(int target) { return false; }
    @Override protected boolean getFurther(int target) { return false; }
    @Override protected boolean canAttack(Char enemy) { return false; }
    @Override public void onAttackComplete() {}
    @Override public boolean heroShouldInteract() { return false; }

    // —— 火脆弱 + 物理免疫 ——
    @Override
    public void damage(int dmg, Object src) {
        // Later hits on a scorched or dead mound neither scorch it again nor trigger the colony
        // again.
        if (scorched || !isAlive()) return;
        // The culprit is resolved before scorch() removes the mound, and both branches pass it to
        // trigger(), so a fire kill still alerts the other mounds.
        Char culprit = culprit(src, pos);
        if (src instanceof Burning || src instanceof Fire || src instanceof Bomb
                || src instanceof WandOfFireblast || src instanceof Blazing) {
            scorch();                    // 秒杀
            trigger(culprit);
            return;
        }
        // 其他来源：免疫（不掉血），但是受到攻击会触发战斗
        trigger(culprit);
        if (sprite != null && ((CharSprite) sprite).visible) {
            sprite.flash();
            sprite.showStatus(0xFFFF00, Messages.get(TermiteMound.class, "immune_phys"));
        }
        if (culprit == Dungeon.hero) {
            GLog.i(Messages.get(TermiteMound.class, "immune_phys_hint"));
        }
    }

    /**
     * 把伤害来源映射到一个触发者角色。
     * - 角色来源直接返回。
     * - 英雄来源或炸弹返回英雄。
     * - 其他来源：取与该格相邻、距离最近的存活角色（不含白蚁），没有则 null。
     */
    public static Char culprit(Object src, int bombPos) {
        // Sources resolve in this order: a Char is itself, hero-owned sources and any Bomb become
        // the hero, and anything else falls back to a search around the given cell. A Bomb
        // resolves to the hero whoever placed it.
        if (src instanceof Char) return (Char) src;
        if (GameHooks.isHeroSource(src) || src instanceof Bomb)
            return Dungeon.hero;
        Char best = null;
        for (Char ch : Actor.chars()) {
            if (!ch.isAlive()) continue;
            if (ch instanceof TermiteSoldier || ch instanceof TermiteWorker
                    || ch instanceof TermiteMound) continue;
            // Only characters on the eight cells around bombPos count, and termite kinds are
            // skipped so the colony never blames itself.
            if (!Dungeon.level.adjacent(ch.pos, bombPos)) continue;
            // 取距离最近者
            if (best == null || Dungeon.level.trueDistance(ch.pos, bombPos)
                    < Dungeon.level.trueDistance(best.pos, bombPos)) {
                best = ch;
            }
        }
        return best;
    }

    /**
     * 把所有白蚁巢切换为“盯住 culprit”。
     */
    public static void trigger(Char culprit) {
        // Returns early for a null, dead or termite culprit, so a colony member can never become
        // the target.
        if (culprit == null || !culprit.isAlive()
                || culprit instanceof TermiteSoldier || culprit instanceof TermiteWorker
                || culprit instanceof TermiteMound) return;
        boolean newly = false;
        // Iterates over a snapshot of the mob list rather than the live list.
        for (Mob m : Dungeon.level.mobs.toArray(new Mob[0])) {
            if (m instanceof TermiteMound) {
                TermiteMound t = (TermiteMound) m;
                // newly is set when any mound was idle (-1) or aimed at someone else, so the
                // warning appears for a new target and not for repeat hits on the same one.
                if (t.targetId != culprit.id()) newly = true;
                t.targetId = culprit.id();
                t.calmTimer = 0;     // 重置脱战计数
            }
        }
        if (newly && culprit == Dungeon.hero)
            GLog.w(Messages.get(TermiteMound.class, "triggered"));
    }

    /** 被烧毁：播声、移除、地形变为 9；若全部白蚁巢已烧毁则掉落蚁后王浆。 */
    public void scorch() {
        // This guard makes scorch() run once; act() clears the flag before calling it again after
        // a load.
        if (scorched) return;
        scorched = true;
        // 需在销毁本巢前统计“其余是否均已烧毁”
        boolean allBurnt = true;
        for (Mob m : Dungeon.level.mobs) {
            if (m != this && (m instanceof TermiteMound) && !((TermiteMound) m).scorched) {
                allBurnt = false;
                break;
            }
        }
        // Visibility and position are read before destroy(), so the sound, the ember tile and the
        // drop still use the mound's former cell.
        boolean seen = Dungeon.level.heroFOV[pos];
        int cell = pos;
        if (seen) Sample.INSTANCE.play("fpd/mp3/mobs/jungle/jm_termite_scorch.mp3", 1, Random.Float(0.96f, 1.04f));
        HP = 0;
        destroy();
        if (sprite != null) sprite.killAndErase();
        // 记录到丛林层的烧毁巢穴集合
        if (Dungeon.level instanceof JungleLevel) {
            ((JungleLevel) Dungeon.level).addBurntMound(cell);
        }
        Level.set(cell, Terrain.EMBERS);
        GameScene.updateMap(cell);
        // With three mounds, the first two log "burnt" only when the hero sees them. The third
        // finds no unburnt peer and drops the jelly on its own cell whether or not it is seen.
        if (allBurnt) {
            // 所有白蚁巢被毁：掉落蚁后王浆
            Heap drop = Dungeon.level.drop(new QueenJelly(), cell);
            if (drop != null && drop.sprite != null) drop.sprite.drop();
            GLog.p(Messages.get(TermiteMound.class, "queen_dead"));
        } else if (seen) {
            GLog.i(Messages.get(TermiteMound.class, "burnt"));
        }
    }

    /**
     * 把白蚁巢所在格上的普通物品堆拾起后重新丢下，让它们被推到别处。
     */
    private void pushAwayItems() {
        // Only ordinary heaps are moved; heaps of other types stay on the mound's cell.
        Heap h = Dungeon.level.heaps.get(pos);
        if (h == null || h.type != Heap.Type.HEAP) return;
        ArrayList<Item> items = new ArrayList<>();
        Item it;
        // All items are taken out before any is dropped again, so the drop loop never reads from
        // the heap it is emptying.
        while ((it = h.pickUp()) != null) {
            items.add(it);
        }
        for (Item i : items) {
            Heap n = Dungeon.level.drop(i, pos);
            if (n.sprite != null) n.sprite.drop(pos);
        }
    }

    /**
     * Counts soldiers across the whole level, not just this mound's, so MAX_SOLDIERS is one cap
     * shared by all mounds.
     */
    public static int soldierCount() {
        int n = 0;
        for (Mob m : Dungeon.level.mobs)
            if (m instanceof TermiteSoldier) n++;
        return n;
    }

    @Override
    protected boolean act() {
        // A mound saved with scorched set is finished off on its first turn after loading. The
        // flag is cleared first, or scorch() would return at once.
        if (scorched) {
            scorched = false;
            scorch();
            return true;
        }
        // Runs every turn, so items dropped onto the mound are moved on its next turn.
        pushAwayItems();

        if (targetId != -1) {
            Actor a = Actor.findById(targetId);
            Char t = (a instanceof Char) ? (Char) a : null;
            if (t == null || !t.isAlive()) {
                targetId = -1;     // 目标不存在或已死 → 解除触发
                calmTimer = 0;
            } else if (Dungeon.level.distance(pos, t.pos) > 10) {
                // 目标远离：仅在场上没有兵蚁时累计，超过 12 回合后解除触发
                if (soldierCount() == 0 && ++calmTimer > 12) {
                    targetId = -1;
                    calmTimer = 0;
                }
            } else {
                calmTimer = 0;
                // spawnTimer advances only while the target is in range, and it keeps its value
                // while the target is away. From 0, the first in-range turn makes it 1; the second
                // makes it 2, which spawns a soldier and resets it.
                if (++spawnTimer >= 2) {
                    spawnTimer = 0;
                    spawnSoldier(t);
                }
            }
        }
        spend(Actor.TICK);
        return true;
    }

    private void spawnSoldier(Char t) {
        // The caller has already reset the timer, so a spawn blocked by the cap or by a crowded
        // neighbourhood waits two more turns.
        if (soldierCount() >= MAX_SOLDIERS) return;
        int best = -1;
        for (int o : PathFinder.NEIGHBOURS8) {
            int c = pos + o;
            // Candidates are free, walkable, non-solid neighbours. The one nearest the target
            // wins, and on a tie the earlier NEIGHBOURS8 entry is kept.
            if (!Dungeon.level.passable[c] || Dungeon.level.solid[c]) continue;
            if (Actor.findChar(c) != null) continue;
            if (best == -1 || Dungeon.level.trueDistance(c, t.pos)
                    < Dungeon.level.trueDistance(best, t.pos)) best = c;
        }
        if (best == -1) return;
        TermiteSoldier s = new TermiteSoldier();
        s.pos = best;
        s.setTarget(t);
        // The soldier is handed the target directly, so it starts hunting without first having to
        // notice anyone.
        GameScene.add(s, 1f);
    }

    private static final String SCORCHED = "scorched";
    private static final String TARGET   = "target_id";
    private static final String SPAWN    = "spawn_timer";
    private static final String CALM     = "calm_timer";

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(SCORCHED, scorched);
        bundle.put(TARGET, targetId);
        bundle.put(SPAWN, spawnTimer);
        bundle.put(CALM, calmTimer);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        scorched = bundle.getBoolean(SCORCHED);
        targetId = bundle.getInt(TARGET);
        spawnTimer = bundle.getInt(SPAWN);
        calmTimer = bundle.getInt(CALM);
    }
}
