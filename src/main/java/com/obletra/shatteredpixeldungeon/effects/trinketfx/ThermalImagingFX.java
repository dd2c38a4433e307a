package com.obletra.shatteredpixeldungeon.effects.trinketfx;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.SimpleThermalImaging;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.noosa.Game;

import java.util.ArrayList;

// Thermal Imaging target mark, drawn over the fog at the target's cell. Several targets can be
// marked at once; ACTIVE tracks the live marks. A mark dismisses itself once it is no longer valid
// and erases itself after a level change.
public class ThermalImagingFX extends RasterFX {

	/**
	 * Read and changed only inside render-thread tasks and onFinish.
	 */
	private static final ArrayList<ThermalImagingFX> ACTIVE = new ArrayList<>();

	private final SimpleThermalImaging owner;
	private final Char target;
	private final Level level;
	private final int targetId;
	/**
	 * Last cell the mark glided to; syncToCell skips a repeat.
	 */
	private int lastCell;

	// Keeps the effect time bounded: past the threshold, time and raster timestamps shift back.
	private static final float WRAP_THRESHOLD = 57.87f;
	private static final float WRAP_SHIFT = 57.6f;

	private ThermalImagingFX(SimpleThermalImaging owner, Char target, Level level) {
		super(new ThermalImagingRaster());
		this.owner = owner;
		this.target = target;
		this.level = level;
		// The id, not the reference, is what findActive matches on.
		this.targetId = target.id();
		this.lastCell = target.pos;
		int w = level.width(), ts = 16;
		((ThermalImagingRaster) raster).reset(lastCell % w * ts + ts / 2, lastCell / w * ts + ts / 2);
	}

	@Override
	protected void addVisualToScene() {
		GameScene.addOverFogVisual(this);
	}

	// Starts a mark on the target, or refreshes the existing one; pulse triggers a pulse on an existing mark.
	public static void markOrSustain(final SimpleThermalImaging owner, final Char target, final boolean pulse) {
		if (owner == null || target == null) return;
		if (Dungeon.level == null) return;
		// Level, id and cell are read now; the task checks the level is still current before using
		// them.
		final Level lvl = Dungeon.level;
		final int id = target.id();
		final int cell = target.pos;
		Game.runOnRenderThread(() -> {
			if (Dungeon.level != lvl || GameScene.scene == null) return;
			// Clear dead entries before searching so the list does not grow.
			pruneOrphaned();
			ThermalImagingFX ex = findActive(owner, id, lvl);
			if (ex != null) {
				ex.syncToCell(cell);
				// A mark that is already fading out gets no pulse.
				if (pulse && !((ThermalImagingRaster) ex.raster).isDismissing())
					((ThermalImagingRaster) ex.raster).triggerPulse(ex.time);
				return;
			}
			// At most one live mark per owner, target id and level.
			ThermalImagingFX fx = new ThermalImagingFX(owner, target, lvl);
			ACTIVE.add(fx);
			fx.start();
		});
	}

	// Moves an existing mark to the target's current cell.
	public static void syncMovedTarget(final SimpleThermalImaging owner, final Char target) {
		if (owner == null || target == null || Dungeon.level == null) return;
		final Level lvl = Dungeon.level;
		final int id = target.id();
		final int cell = target.pos;
		Game.runOnRenderThread(() -> {
			// Only moves a live mark; never creates one.
			ThermalImagingFX fx = findActive(owner, id, lvl);
			if (fx != null) fx.syncToCell(cell);
		});
	}

	public static void dismissAll(final SimpleThermalImaging owner) {
		if (owner == null) return;
		Game.runOnRenderThread(() -> {
			// Marks are only told to fade here; they stay in ACTIVE until onFinish or
			// pruneOrphaned removes them.
			for (int i = ACTIVE.size() - 1; i >= 0; i--) {
				ThermalImagingFX fx = ACTIVE.get(i);
				if (fx.owner == owner) ((ThermalImagingRaster) fx.raster).dismiss(fx.time);
			}
		});
	}

	private static ThermalImagingFX findActive(SimpleThermalImaging owner, int id, Level lvl) {
		for (int i = ACTIVE.size() - 1; i >= 0; i--) {
			ThermalImagingFX fx = ACTIVE.get(i);
			// Erased or killed marks don't match, so markOrSustain starts a new one.
			if (fx.owner == owner && fx.targetId == id && fx.level == lvl && fx.parent != null && fx.alive) return fx;
		}
		return null;
	}

	// Drops marks that were erased or killed.
	private static void pruneOrphaned() {
		for (int i = ACTIVE.size() - 1; i >= 0; i--) {
			ThermalImagingFX fx = ACTIVE.get(i);
			if (fx.parent == null || !fx.alive) ACTIVE.remove(i);
		}
	}

	private void syncToCell(int cell) {
		// The same cell and cells outside the level are ignored.
		if (cell == lastCell || level == null || cell < 0 || cell >= level.length()) return;
		lastCell = cell;
		int w = level.width(), ts = 16;
		((ThermalImagingRaster) raster).glideTo(time, cell % w * ts + ts / 2, cell / w * ts + ts / 2);
	}

	// Valid only while the owner is equipped and the target is alive, within 6 tiles, and NOT seen.
	private boolean stillValid() {
		// Any failing check starts the fade in onTime, e.g. the hero gaining sight of the target.
		return Dungeon.level == level && Dungeon.hero != null
				&& owner != null && owner.isEquipped(Dungeon.hero)
				&& target != null && target.isAlive()
				&& target.pos >= 0 && target.pos < level.length()
				&& !level.heroFOV[target.pos]
				&& level.distance(Dungeon.hero.pos, target.pos) <= 6;
	}

	@Override
	protected void onTime(float t) {
		// Erase after a level change.
		if (Dungeon.level != level) {
			// Erased rather than faded: its cell belongs to the old level.
			killAndErase();
			return;
		}
		ThermalImagingRaster r = (ThermalImagingRaster) raster;
		if (stillValid()) {
			if (target.pos != lastCell) syncToCell(target.pos);
		} else if (!r.isDismissing()) {
			// Dismissed once, stamped with the current time.
			r.dismiss(t);
		}
		// Shift time back instead of letting it grow without bound; never while dismissing.
		if (!r.isDismissing() && time > WRAP_THRESHOLD) {
			time -= WRAP_SHIFT;
			// Timestamps shift by the same amount, so pulses and glides keep their offsets from
			// time.
			r.shiftTimestamps(WRAP_SHIFT);
		}
	}

	@Override
	protected void onFinish() {
		ACTIVE.remove(this);
	}
}
