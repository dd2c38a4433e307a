/*
 * Attacks from a tag whose target is kept in a static field, so it outlives the tag. updateState
 * runs checkEnemies, which picks the target from visible enemies the hero can attack and sets
 * visibility. target records the enemy the hero last acted on. Each frame, update dims the picture
 * while the hero is not ready. A click makes the hero act on the target's cell and advances the
 * actors.
 */
package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;

import java.util.ArrayList;

/**
 * The tag beside the toolbar that attacks the last target (or the nearest visible enemy); it
 * shows that enemy's picture and hides while no enemy is in sight.
 */
public class AttackIndicator extends Tag {

	private static final float ENABLED = 1.0f;
	private static final float DISABLED = 0.3f;

	private static AttackIndicator instance;

	private static Mob lastTarget;
	/**
	 * Reused between checks and cleared at the start of each one.
	 */
	private final ArrayList<Mob> candidates = new ArrayList<>();

	private CharSprite sprite = null;

	public AttackIndicator() {
		super(0xFF4C4C);

		instance = this;
		visible = false;
		enable(false);
	}

	@Override
	public void destroy() {
		super.destroy();
		if (instance == this) instance = null;
	}

	@Override
	protected void layout() {
		super.layout();

		if (sprite != null) center(sprite);
	}

	@Override
	public synchronized void update() {
		super.update();

		if (Dungeon.hero == null) return;
		if (!bg.visible) {
			enable(false);
		} else if (Dungeon.hero.isAlive()) {
			enable(Dungeon.hero.ready);
		}
	}

	private synchronized void checkEnemies() {

		candidates.clear();
		for (Mob mob : Dungeon.hero.getVisibleEnemies()) {
			if (Dungeon.hero.canAttack(mob)) {
				candidates.add(mob);
			}
		}

		// A previous target that can still be attacked keeps priority. With candidates [A, B] and
		// lastTarget B, B stays; if B is gone, A is picked.
		if (lastTarget == null || !candidates.contains(lastTarget)) {
			if (candidates.isEmpty()) {
				lastTarget = null;
			} else {
				lastTarget = candidates.get(0);
				updateImage();
			}
		}

		boolean show = lastTarget != null && Dungeon.hero.isAlive();
		if (visible != show) {
			visible = show;
			GameScene.updateTags = true;
		}
	}

	private synchronized void updateImage() {

		if (sprite != null) {
			sprite.killAndErase();
			sprite = null;
		}

		if (lastTarget != null) {
			// The sprite is paused on its idle pose so it works as a still portrait.
			sprite = lastTarget.sprite();
			sprite.idle();
			sprite.paused = true;
			add(sprite);
		}
		layout();
	}

	private boolean enabled = true;

	private synchronized void enable(boolean value) {
		enabled = value;
		if (sprite != null) {
			// Each frame update calls this, so a sprite added in between gets its alpha on the
			// next frame.
			sprite.alpha(value ? ENABLED : DISABLED);
		}
	}

	@Override
	protected void onClick() {
		if (enabled && lastTarget != null && Dungeon.hero.ready) {
			// The actors advance only when handle accepted the cell as an action.
			if (Dungeon.hero.handle(lastTarget.pos)) {
				Actor.next();
			}
		}
	}

	/** Makes an enemy the tag's target (the last one the hero acted on). */
	public static void target(Char target) {
		// Allies and non-mobs never become the target.
		if (target instanceof Mob && target.alignment != Char.Alignment.ALLY) {
			lastTarget = (Mob) target;
			if (instance != null) instance.updateImage();
		}
	}

	/** Looks again at which enemies can be attacked. */
	public static void updateState() {
		if (instance != null && Dungeon.hero != null) {
			instance.checkEnemies();
		}
	}
}
