package com.obletra.shatteredpixeldungeon.items;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.GameTestSupport;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Paralysis;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.actors.mobs.MobSpawner;
import com.obletra.shatteredpixeldungeon.actors.mobs.Snake;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.UiTestSupport;
import com.obletra.shatteredpixeldungeon.windows.WndBag;
import com.watabou.noosa.Game;
import com.watabou.utils.PathFinder;

import java.util.List;
import java.util.concurrent.Callable;

/** Shared steps of the item and weapon tests: a quiet run, a target to hit, the hero's turn, open windows. */
public final class ItemsTestSupport {

	private ItemsTestSupport() {}

	/**
	 * A warrior's run (one per test JVM) whose floor has no mobs and spawns none, so that only the
	 * test acts near the hero.
	 */
	public static void inAGame() {
		GameTestSupport.start();
		if (!GameTestSupport.onGameThread(() -> Game.scene() instanceof GameScene && Dungeon.hero.isAlive())) {
			ConsumablesTestSupport.newQuietRun(HeroClass.WARRIOR);
			GameTestSupport.onGameThread(() -> {
				for (Actor a : Actor.all()) {
					if (a instanceof MobSpawner) Actor.remove(a);
				}
			});
		}
	}

	//the last target made, taken off the map when the next one is made
	private static Mob lastTarget;

	/**
	 * A target that cannot dodge or block, held still on the first free cell next to the hero
	 * with no item on it; it never acts, so it never strikes back once a test lifts its
	 * paralysis. The target made before it is taken away, so that each test finds a free cell.
	 */
	public static Mob target() {
		if (lastTarget != null) {
			lastTarget.destroy();
			if (lastTarget.sprite != null) lastTarget.sprite.killAndErase();
		}
		Mob m = new Snake() {
			@Override
			protected boolean act() {
				spend(TICK);
				return true;
			}

			@Override
			public int defenseSkill(Char enemy) {
				return 0;
			}

			@Override
			public int drRoll() {
				return 0;
			}
		};
		m.pos = freeCellNextToHero();
		lastTarget = m;
		GameScene.add(m);
		m.HP = m.HT = 1000;
		Buff.prolong(m, Paralysis.class, 1000f);
		return m;
	}

	/** The first cell next to the hero with nobody and no item on it (call on the game thread). */
	public static int freeCellNextToHero() {
		for (int n : PathFinder.NEIGHBOURS8) {
			int cell = Dungeon.hero.pos + n;
			if (Dungeon.level.passable[cell] && !Dungeon.level.avoid[cell] && Actor.findChar(cell) == null
					&& Dungeon.level.heaps.get(cell) == null) {
				return cell;
			}
		}
		throw new AssertionError("no free cell next to the hero");
	}

	/** Runs the action on the hero's turn, when the map takes taps (as a player's input comes then). */
	public static <T> T onHerosTurn(Callable<T> action) {
		for (int i = 0; i < 500; i++) {
			Object[] result = GameTestSupport.onGameThread(() ->
					Dungeon.hero.ready && GameScene.cellSelector.enabled ? new Object[]{action.call()} : null);
			if (result != null) {
				@SuppressWarnings("unchecked") T t = (T) result[0];
				return t;
			}
			GameTestSupport.sleep(20);
		}
		throw new AssertionError("the hero's turn never came: " + GameTestSupport.onGameThread(() ->
				"hp " + Dungeon.hero.HP + ", ready " + Dungeon.hero.ready + ", window " + shown(com.obletra.shatteredpixeldungeon.ui.Window.class)
				+ ", time " + Actor.now() + ", buffs " + Dungeon.hero.buffs() + ", mobs " + Dungeon.level.mobs));
	}

	/** Waits (ten seconds at most) for a window of the class to come on the screen, and hands it back. */
	public static <T> T waitForShown(Class<T> c) {
		ConsumablesTestSupport.waitFor(() -> shown(c) != null);
		T found = GameTestSupport.onGameThread(() -> shown(c));
		if (found == null) throw new AssertionError("no " + c.getSimpleName() + " came on the screen");
		return found;
	}

	/** The open window (or other gizmo) of the class in the scene, or null. Call on the game thread. */
	public static <T> T shown(Class<T> c) {
		List<T> found = UiTestSupport.collect(Game.scene(), c);
		return found.isEmpty() ? null : found.get(0);
	}

	/** Picks the item in the item selector the bag window was opened with, as a tap on its slot does. */
	public static boolean pick(WndBag wnd, Item item) {
		try {
			java.lang.reflect.Field f = WndBag.class.getDeclaredField("selector");
			f.setAccessible(true);
			WndBag.ItemSelector selector = (WndBag.ItemSelector) f.get(wnd);
			if (!selector.itemSelectable(item)) return false;
			wnd.hide();
			selector.onSelect(item);
			return true;
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
