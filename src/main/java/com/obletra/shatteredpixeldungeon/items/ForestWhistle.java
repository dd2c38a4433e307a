package com.obletra.shatteredpixeldungeon.items;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.VineLash;
import com.obletra.shatteredpixeldungeon.items.crystal.CrystalCraft;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfBlastWave;
import com.obletra.shatteredpixeldungeon.journal.Catalog;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.VineLashGeometry;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WorldAndDropHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewItemsSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;
import com.watabou.utils.Random;

import java.util.ArrayList;

/**
 * Forest Whistle: a vine lashes a visible character and throws it up to {@value #PUSH_DISTANCE} cells,
 * in a direction chosen by {@link VineLashGeometry}. The throw itself is {@link WandOfBlastWave#throwChar};
 * the visual is a {@link VineLash}.
 *
 * <p>Holds up to {@value #MAX_CHARGES} charges, regaining one per {@value #RECHARGE_TURNS} turns of the
 * {@link CrystalCraft#clockNow()} clock, settled in {@link #onHeroAct}. After {@value #MAX_USES} lifetime
 * uses the whistle is exhausted for good.
 */
public class ForestWhistle extends Item implements CustomItemTexture, WorldAndDropHook {

	public static final String AC_BLOW = "BLOW";

	public static final int MAX_CHARGES = 3;

	/** One charge regained per this many turns. */
	public static final float RECHARGE_TURNS = 100f;

	/** Max cells the lashed character is thrown. */
	public static final int PUSH_DISTANCE = 3;

	public static final boolean COLLIDE_DAMAGE = false;

	/** Time spent per lash. */
	public static final float TIME_TO_BLOW = 1f;

	//lifetime uses before the whistle wears out
	public static final int MAX_USES = 9;

	private int charges = MAX_CHARGES;
	/** regen clock anchor; -1 when no clock is running */
	private float chargeStart = -1f;
	/** lifetime uses */
	private int uses = 0;

	private final CellSelector.Listener targeter = new CellSelector.Listener() {
		@Override
		public void onSelect(Integer cell) {
			// A null cell means the selection was cancelled.
			if (cell == null || curUser == null) return;

			Char target = Actor.findChar(cell);
			// Target, exhaustion and charges are checked again at selection time, not only in
			// execute.
			if (target == null || target == curUser || !Dungeon.level.heroFOV[cell]) {
				GLog.w( Messages.get(ForestWhistle.class, "no_target") );
			} else if (exhausted()) {
				GLog.w( Messages.get(ForestWhistle.class, "exhausted") );
			} else if (charges() <= 0) {
				GLog.w( Messages.get(ForestWhistle.class, "no_charge") );
			} else {
				lash(curUser, target);
			}
		}

		@Override
		public String prompt() {
			return Messages.get(ForestWhistle.class, "prompt");
		}
	};

	private static final String CHARGES = "charges";
	private static final String CHARGE_START = "charge_start";
	private static final String USES = "uses";

	{
		image = 51;

		stackable = false;
		unique = true;

		defaultAction = AC_BLOW;
	}

	@Override
	public Object itemTexture() {
		return "fpd/png/new_items.png";
	}

	@Override
	public TextureFilm itemFilm() {
		return NewItemsSpriteSheet.film;
	}

	// ======================= charge clock =========================

	/** Regen: charges cap at {@link #MAX_CHARGES}. Returns {charges, chargeStart}. */
	public static float[] settle(int charges, float chargeStart, float now) {
		// Regen only runs below the cap with a clock anchored. Example: charges 0, start 50, now
		// 175 gives 1 charge and start 150, so the 25 spare turns carry over.
		if (charges < MAX_CHARGES && !(chargeStart < 0)) {
			int gained = (int) ((now - chargeStart) / RECHARGE_TURNS);
			if (gained > 0) {
				charges += gained;
				// Advance by whole periods only, so partial progress toward the next charge is
				// kept.
				chargeStart += gained * RECHARGE_TURNS;
				if (charges >= MAX_CHARGES) {
					charges = MAX_CHARGES;
					// At the cap the anchor moves to now, so turns spent full never count toward
					// later regen.
					chargeStart = now;
				}
			}
		} else {
			//full or no clock: nothing to settle (also clamps a count above the cap down to it)
			charges = Math.min(charges, MAX_CHARGES);
			// This branch also starts an idle clock (-1) at now when charges are below the cap.
			chargeStart = now;
		}
		return new float[]{charges, chargeStart};
	}

	/** Settle the clock up to "now". True iff the visible charge count changed. */
	private boolean updateCharges() {
		return updateCharges(CrystalCraft.clockNow());
	}

	boolean updateCharges(float now) {
		if (exhausted()) {
			//exhausted whistles hold zero charges forever; no regen clock may settle them upward
			boolean changed = charges != 0;
			charges = 0;
			return changed;
		}
		float[] settled = settle(charges, chargeStart, now);
		// The count travels as a float; the cast is exact for counts this small.
		boolean changed = (int) settled[0] != charges;
		charges = (int) settled[0];
		chargeStart = settled[1];
		return changed;
	}

	public int charges() {
		updateCharges();
		return charges;
	}

	/** Charges at an explicit clock value. */
	int chargesAt(float now) {
		updateCharges(now);
		return charges;
	}

	// ======================= degradation =========================

	public int uses() {
		return uses;
	}

	public int usesLeft() {
		return Math.max(0, MAX_USES - uses);
	}

	public boolean exhausted() {
		return uses >= MAX_USES;
	}

	/**
	 * One lifetime use: spends a charge. Returns true iff the whistle is now exhausted — charges zeroed,
	 * clock stopped. Otherwise the clock anchors at "now" if it was idle or the whistle was full.
	 */
	boolean consumeUse(float now) {
		uses++;
		charges--;
		if (exhausted()) {
			charges = 0;
			chargeStart = -1f;
			return true;
		}
		// Callers settle charges first, as onSelect does through charges(). A whistle that was
		// just full restarts its period here; otherwise the running anchor keeps its partial
		// progress.
		if (chargeStart < 0 || charges == MAX_CHARGES - 1) chargeStart = now;
		return false;
	}

	@Override
	public void onHeroAct(Hero hero) {
		// The quickslot is refreshed only when the count actually changed.
		if (updateCharges()) updateQuickslot();
	}

	@Override
	public String status() {
		if (exhausted()) return "0";
		updateCharges();
		return charges + "/" + MAX_CHARGES;
	}

	@Override
	public ArrayList<String> actions(Hero hero) {
		ArrayList<String> actions = super.actions(hero);
		actions.add(AC_BLOW);
		return actions;
	}

	@Override
	public void execute(Hero hero, String action) {

		super.execute(hero, action);

		if (action.equals(AC_BLOW)) {

			curUser = hero;
			curItem = this;

			if (exhausted()) {
				GLog.w( Messages.get(this, "exhausted") );
			} else if (charges() <= 0) {
				GLog.w( Messages.get(this, "no_charge") );
			} else {
				GameScene.selectCell(targeter);
			}

		}
	}

	@Override
	public boolean isUpgradable() {
		return false;
	}

	@Override
	public boolean isIdentified() {
		return true;
	}

	@Override
	public int value() {
		//worthless once exhausted
		return exhausted() ? 0 : 60;
	}

	@Override
	public String desc() {
		String desc = Messages.get(this, "desc",
				MAX_CHARGES,
				Math.round(RECHARGE_TURNS),
				PUSH_DISTANCE,
				MAX_USES);

		//remaining uses are always shown
		desc += "\n\n" + Messages.get(this, "uses_left", usesLeft(), MAX_USES);

		if (exhausted()) {
			desc += "\n" + Messages.get(this, "exhausted_desc");
		}

		return desc;
	}

	// ======================= the pull =========================

	/**
	 * How many cells the character can actually be pushed along the trajectory, up to power:
	 * large characters stop before cells without open space, and the last cell must be free.
	 */
	static int pushableCells(Char ch, Ballistica trajectory, int power) {
		int dist = Math.min(trajectory.dist, power);
		if (Char.hasProp(ch, Char.Property.LARGE)) {
			for (int i = 1; i <= dist; i++) {
				if (!Dungeon.level.openSpace[trajectory.path.get(i)]) {
					// Large characters stop on the last open-space cell before the first one that
					// is not. Example: if path cell 2 is not open space, dist becomes 1.
					dist = i - 1;
					break;
				}
			}
		}
		// Only the final cell is checked for an occupant; the character then stops one cell short
		// of it.
		if (dist > 0 && Actor.findChar(trajectory.path.get(dist)) != null) {
			dist--;
		}
		return Math.max(0, dist);
	}

	/**
	 * The vine: picks a throw direction with {@link VineLashGeometry}, spends a use, then throws the
	 * target along that trajectory once the vine effect finishes.
	 */
	private void lash(Hero hero, Char target) {
		int width = Dungeon.level.width();
		int targetPos = target.pos;
		// Cell index is x + y * width. Example: width 32 and pos 70 give x 6, y 2.
		int targetX = targetPos % width;
		int targetY = targetPos / width;

		// Each candidate end point is scored by how far the target could be pushed toward it. A
		// random 1 or -1 is passed as the last argument.
		VineLashGeometry.Result dir = VineLashGeometry.choose(
				hero.pos % width, hero.pos / width, targetX, targetY, width, Dungeon.level.height(),
				(tx, ty, ex, ey) -> pushableCells(target,
						new Ballistica(targetPos, ex + ey * width, Ballistica.MAGIC_BOLT), PUSH_DISTANCE),
				Random.Int(2) == 0 ? 1 : -1);

		Ballistica trajectory = new Ballistica(targetPos, dir.endX + dir.endY * width, Ballistica.MAGIC_BOLT);

		int moved = pushableCells(target, trajectory, PUSH_DISTANCE);

		//the vine roots one cell beyond where the target stops
		int rootIdx = Math.min(Math.max(1, moved + 1), trajectory.path.size() - 1);
		int root = trajectory.path.get(rootIdx);

		final Char fTarget = target;
		final Ballistica fTrajectory = trajectory;
		final ForestWhistle whistle = this;

		// The use is spent before the animation, so it counts even if the throw is later skipped.
		boolean wornOut = consumeUse(CrystalCraft.clockNow());
		Catalog.countUse(getClass());
		updateQuickslot();
		if (wornOut) GLog.w( Messages.get(ForestWhistle.class, "worn_out") );

		hero.sprite.operate(hero.pos);
		Sample.INSTANCE.play("sounds/plant.mp3");
		Sample.INSTANCE.play("sounds/trample.mp3", 1f, Random.Float(0.8f, 0.9f));

		//guarded so the throw only happens once
		Callback doThrow = new Callback() {
			private boolean done = false;

			@Override
			public void call() {
				if (done) return;
				done = true;
				// The trajectory starts at targetPos, so the throw happens only if the target is
				// alive and has not moved.
				if (fTarget.isAlive() && fTarget.pos == targetPos) {
					WandOfBlastWave.throwChar(fTarget, fTrajectory, PUSH_DISTANCE, false, false, whistle);
				}
				// The hero spends the turn whether or not the throw happened.
				hero.spendAndNext(TIME_TO_BLOW);
			}
		};

		// The hero stays busy until doThrow calls spendAndNext.
		hero.busy();
		VineLash vine = null;
		// The vine is shown only when the target's sprite is in the scene; the vine calls doThrow
		// when it finishes.
		if (fTarget.sprite != null && ((CharSprite) fTarget.sprite).parent != null) {
			vine = new VineLash(root, fTarget, fTrajectory.path.get(moved), doThrow);
			GameScene.effectGroup(vine);
		}

		//no visual effect -> immediately run callback
		if (vine == null || vine.parent == null) {
			doThrow.call();
		}
	}

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(CHARGES, charges);
		bundle.put(CHARGE_START, chargeStart);
		bundle.put(USES, uses);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		charges = bundle.getInt(CHARGES);
		chargeStart = bundle.getFloat(CHARGE_START);
		uses = bundle.getInt(USES);
		// Exhausted whistles are restored with zero charges whatever was stored.
		if (exhausted()) {
			charges = 0;
		}
	}

}
