package com.obletra.shatteredpixeldungeon.sprites.jungle;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.MudBoar;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.TuskKing;
import com.watabou.utils.Callback;

/**
 * The boar, from boar.png (52x30 frames): idle, run, windup, charge, attack,
 * stunned, mud-coated idles and death, one row each.
 */
public class MudBoarSprite extends JungleSprite {

	/** Seconds of dash per cell of distance. */
	public static final float DASH_TIME_PER_CELL = 0.07f;

	private Animation baseIdle, windup, charge, chargeRun, stunned;
	private final Animation[] mudIdle = new Animation[3];

	// a boar linked while winding up re-shows its windup on a later frame
	private boolean restoreWindup = false;

	public MudBoarSprite() {
		super();

		sheet("boar.png", 52, 30);
		displayScale(0.75f);

		baseIdle  = frames(4f, true, 0, 0, 1, 2, 1); // breath in, back down
		idle = baseIdle;
		run       = row(13f, true, 1, 4);
		windup    = row(4f, true, 2, 2);              // the brace
		// Being one-shot, the held hit frame returns to idle when it completes.
		charge    = oneShot(row(10f, false, 3, 2));   // the hit frame, held
		chargeRun = row(14f, true, 3, 2);             // the dash
		attack    = row(8f, false, 4, 3);
		stunned   = row(3f, true, 5, 2);              // disoriented
		die       = row(4f, false, 7, 3);

		// encrusted idle: same pose, dirtier coat.
		for (int i = 0; i < 3; i++) {
			// Row 6 holds three mud levels of three frames each. Level i uses frames 3i..3i+2,
			// played 0,1,2,1.
			mudIdle[i] = frames(4f, true, 6, 3*i, 3*i + 1, 3*i + 2, 3*i + 1);
		}

		play(idle);
	}

	@Override
	public void linkVisuals(Char ch) {
		super.linkVisuals(ch);
		// This replaces the 0.75 display scale for the larger mob.
		if (ch instanceof TuskKing) scale.set(0.86249995f);
		// the coat shows the mob's current mud level.
		if (ch instanceof MudBoar) setMud(((MudBoar)ch).mud);
	}

	@Override
	public void link(Char ch) {
		super.link(ch);
		// a boar already winding up gets its windup pose and warning back in update()
		if (ch instanceof MudBoar) restoreWindup = ((MudBoar)ch).windingUp();
	}

	@Override
	public void update() {
		super.update();
		// wait until the sprite is in a scene and the level's FOV exists
		if (restoreWindup
				&& ch instanceof MudBoar
				&& parent != null
				&& Dungeon.level != null
				&& Dungeon.level.heroFOV != null) {
			// The flag is cleared first, so the restore happens at most once per link.
			restoreWindup = false;
			MudBoar b = (MudBoar)ch;
			if (b.windingUp() && b.isAlive()) {
				int target = b.chargeFacingCell();
				// A target of -1 means no facing cell. The warning is still shown.
				if (target != -1) windup(target);
				b.showChargeWarning();
			}
		}
	}

	/** Picks the idle loop for the coat's mud level. */
	public void setMud(int mud) {
		// Mud 0 or below uses the base coat, and anything above 2 clamps to the last loop.
		Animation next = mud <= 0 ? baseIdle : mudIdle[Math.min(2, mud)];
		// Only an idle that is already playing is swapped, so a run or attack is not cut short.
		boolean wasIdle = (curAnim == idle);
		idle = next;
		if (wasIdle) play(idle);
	}

	/** The brace, turned to face the target cell. */
	public void windup(int toward) {
		if (ch != null) turnTo(ch.pos, toward);
		play(windup, true);
	}

	/** The hit frame. */
	public void charge() {
		play(charge, true);
	}

	/** Dashes from one cell to another, then holds the charge frame. */
	public void dash(int from, int to, final Callback onArrive) {
		float dist = Math.max(1f, Dungeon.level.trueDistance(from, to));
		play(chargeRun, true);
		jump(from, to, 0, dist * DASH_TIME_PER_CELL, new Callback() {
			@Override
			public void call() {
				play(charge, true);
				if (onArrive != null) onArrive.call();
			}
		});
	}

	@Override
	public void add(State state) {
		super.add(state);
		if (state == State.PARALYSED && ch != null && ch.isAlive()) {
			// paused is cleared so the stunned loop animates while paralysed.
			paused = false;
			play(stunned, true);
		}
	}

	@Override
	public void remove(State state) {
		super.remove(state);
		// The sprite returns to idle only if the stun loop is still showing.
		if (state == State.PARALYSED && curAnim == stunned) play(idle, true);
	}

	@Override
	public void idle() {
		// While paralysed and alive, any return to idle shows the stun loop instead.
		if (ch != null && ch.paralysed > 0 && ch.isAlive()) {
			play(stunned);
			return;
		}
		super.idle();
	}
}
