/*
 * Implements a colony member that does no damage and is driven entirely by its WORKING state,
 * which loading a save also restores. Each turn it keeps chewing a remembered adjacent barricade,
 * starts on a barricade found next to it, or walks toward a goal cell chosen by pickGoal(). That
 * goal is a random non-adjacent mound or, one time in three, a random barricade reachable within 6
 * steps. goal, chewCell and chewTurns carry this progress across turns and saves. stopChew()
 * clears the chewing state together with the sprite's chewing animation.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.jungle.TermiteSprite;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

import java.util.ArrayList;

/**
 * 白蚁工蚁（Termite Worker）：不攻击。
 * 相邻有障碍（地形 13）时原地啃 10 回合将其拆为地形 1；
 * 否则在白蚁巢之间游走，有时改为前往附近的障碍。
 * 受伤时会触发白蚁巢。
 */
public class TermiteWorker extends Mob {

    /** 拆除一个障碍所需的回合数。 */
    public static final int CHEW_TURNS = 10;

    private int goal;       // 当前移动目标格子（白蚁巢或障碍）；-1=无目标
    private int chewCell;   // 正在啃的障碍格子；-1=未啃
    private int chewTurns;  // 啃这个格子已花的回合数

    public TermiteWorker() {
        spriteClass = TermiteSprite.Worker.class;
        HT = HP = 4;
        defenseSkill = 2;
        EXP = 0;
        maxLvl = -2;
        alignment = Alignment.NEUTRAL;
        setElementalResistance("BLUNT_TYPE", -0.50f);
		setElementalResistance("PIERCE_TYPE", -0.20f);
		setElementalResistance("CHOP_TYPE", -0.20f);
		setElementalResistance("SLASH_TYPE", -0.20f);
		setElementalResistance("FIRE_ELEMENT", -0.80f);
		setElementalResistance("ICE_ELEMENT", -0.50f);
		setElementalResistance("CORROSION_ELEMENT", -0.50f);
		setElementalResistance("LIGHT_ELEMENT", -0.30f);
		setElementalResistance("DARK_ELEMENT", 0.30f);
		WORKING = new Working();
		state = WORKING;
        goal = -1;
        chewCell = -1;
        chewTurns = 0;
    }

    /** 是否正在啃障碍。 */
    public boolean isChewing() {
        return chewCell != -1;
    }

	// 工作 AI：啃障碍或在白蚁巢之间游走。
	public AiState WORKING;

    @Override
    public float spawningWeight() {
        return 0f; // 不参与随机生成
    }

    @Override
    public int damageRoll() {
        return 0;  // TermiteWorker 不攻击，故伤害始终为 0
    }

    // 受伤时触发白蚁巢
    @Override
    public void damage(int dmg, Object src) {
        super.damage(dmg, src);
        TermiteMound.trigger(TermiteMound.culprit(src, pos));
    }

    // 忽略召唤
    @Override
    public void beckon(int cell) {
    }

    /**
     * 工作状态 AI：
     * - 相邻有障碍：啃（不移动，累计 10 回），满 10 后拆除（地形变 1）。
     * - 否则朝随机选定的白蚁巢或附近障碍走；走不到时下次重选。
     */
    private class Working implements AiState {
        @Override
        public boolean act(boolean enemyInFOV, boolean justAlerted) {
            enemySeen = false;

            // 正在啃一个格子：原地啃，满 CHEW_TURNS 回合后拆除
            if (chewCell != -1) {
                // Each turn re-checks that the cell is still a barricade and still adjacent. If the
                // worker was moved or the tile changed, chewing stops.
                if (Dungeon.level.map[chewCell] == Terrain.BARRICADE
                        && Dungeon.level.adjacent(pos, chewCell)) {
                    // Chewing starts with chewTurns at 0 on the turn the barricade is found. The
                    // next ten turns raise it to 10, and the tenth replaces the barricade with
                    // empty ground, so one barricade takes eleven turns in all.
                    chewTurns++;
                    if (chewTurns >= CHEW_TURNS) {
                        // 拆除：障碍变为地形 1
                        Level.set(chewCell, Terrain.EMPTY);
                        GameScene.updateMap(chewCell);
                        // Observes again only when the hero can see the cell, so the hero's view
                        // updates at once through the opened tile.
                        if (Dungeon.level.heroFOV[chewCell]) Dungeon.observe();
                        stopChew();
                    }
                } else {
                    // 障碍已不在或不再相邻，放弃啃
                    stopChew();
                }
                // Both branches cost one turn, including the turn on which chewing is abandoned.
                spend(1f);
                return true;
            }

            // 相邻有障碍 → 开始啃
            for (int o : PathFinder.NEIGHBOURS8) {
                int c = pos + o;
                if (Dungeon.level.map[c] == Terrain.BARRICADE) {
                    chewCell = c;
                    chewTurns = 0;
                    if (sprite != null) sprite.turnTo(pos, c);
                    if (sprite instanceof TermiteSprite.Worker) ((TermiteSprite.Worker) sprite).chew(true);
                    spend(1f);
                    return true;
                }
            }

			// 无可啃的近邻：无目标、已到达或已在目标旁时重选目标，然后朝目标走。
			if (goal == -1 || pos == goal || Dungeon.level.adjacent(pos, goal)) {
				pickGoal();
			}
            int old = pos;
            // A failed step clears the goal, so the next free turn calls pickGoal() again; the
            // turn is still spent.
            if (goal != -1 && getCloser(goal)) {
                spend(1 / speed());
                return moveSprite(old, pos);
            } else {
                goal = -1;       // 走不到 → 下次重选
                spend(1f);
                return true;
            }
        }
    }

    private void stopChew() {
        chewCell = -1;
        chewTurns = 0;
        if (sprite instanceof TermiteSprite.Worker) ((TermiteSprite.Worker) sprite).chew(false);
    }

    /** 随机选一个不相邻的白蚁巢作为目标；有 1/3 概率改为附近的障碍。 */
	private void pickGoal() {
		ArrayList<Integer> mounds = new ArrayList<>();
		for (Mob m : Dungeon.level.mobs) {
			// Mounds beside the worker are left out. If none remain, goal is -1 unless the
			// barricade roll below supplies one.
			if (m instanceof TermiteMound && !Dungeon.level.adjacent(pos, m.pos)) {
				mounds.add(m.pos);
			}
		}
		goal = mounds.isEmpty() ? -1 : Random.element(mounds);

		// 1/3 概率改为前往 6 格内的障碍
		if (Random.Int(3) == 0) {
			int b = nearbyBarricade(6);
			if (b != -1) goal = b;
		}
	}

	/**
	 * 在 {@code maxDist} 步内可到达的障碍中随机选一个；无则 -1。
	 */
	private int nearbyBarricade(int maxDist) {
		Level l = Dungeon.level;
		boolean[] pass = new boolean[l.length()];
		for (int i = 0; i < pass.length; i++) {
			// Barricades count as passable here only so the distance map can reach those cells.
			// The actual walking is done by getCloser().
			pass[i] = (l.passable[i] && !l.solid[i]) || l.map[i] == Terrain.BARRICADE;
		}
		// Distances are counted in steps from the worker over the pass mask, bounded by maxDist.
		PathFinder.buildDistanceMap(pos, pass, maxDist);
		ArrayList<Integer> found = new ArrayList<>();
		for (int i = 0; i < l.length(); i++) {
			// Only barricades that the distance map reached within maxDist steps are kept.
			if (l.map[i] == Terrain.BARRICADE && PathFinder.distance[i] <= maxDist) {
				found.add(i);
			}
		}
		return found.isEmpty() ? -1 : Random.element(found);
	}

    private static final String GOAL      = "goal";
    private static final String CHEW      = "chew_cell";
    private static final String CHEWT     = "chew_turns";

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(GOAL, goal);
        bundle.put(CHEW, chewCell);
        bundle.put(CHEWT, chewTurns);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        goal = bundle.getInt(GOAL);
        // A save without a chew entry loads as not chewing.
        chewCell = bundle.contains(CHEW) ? bundle.getInt(CHEW) : -1;
        chewTurns = bundle.getInt(CHEWT);
        // 读档后始终回到工作状态
        state = WORKING;
    }
}
