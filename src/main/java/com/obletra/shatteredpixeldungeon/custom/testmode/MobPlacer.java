/*
 * Places a mob of a chosen class on a map cell for testing. The constructor hands the MOBS list
 * and the "mob" key to KindPlacer, and place receives a cell and one of those classes. place
 * refuses cells outside the level, solid cells and occupied cells with a warning; otherwise it
 * builds the mob by reflection, puts it at the cell wandering, adds it to the scene and logs its
 * name.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.mobs.*;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.*;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.*;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.*;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Reflection;

/**
 * Sandbox tool: "set" picks a mob kind from a list, "place" puts one of it on a chosen free cell.
 */
public class MobPlacer extends KindPlacer {

	/**
	 * Every entry must be a Mob subclass, because place casts the built object to Mob.
	 */
	private static final Class<?>[] MOBS = {
			Snake.class, Shaman.class, Eye.class, Golem.class, Spinner.class, Warlock.class, Monk.class,
			Ghoul.class, Necromancer.class, CrystalWisp.class, Mimic.class, DM100.class, DM200.class, DM300.class,
			Yuhuaqi.class,
			Dandelion.class, GiantDandelion.class, GiantMushroom.class, Mole.class, MoleMiner.class, Treant.class, Vine.class,
			JungleCroc.class, AlbinoCroc.class, RainNewt.class, FireNewt.class, HowlerMonkey.class, MudBoar.class,
			StranglerFig.class, TermiteMound.class, TermiteSoldier.class, TermiteWorker.class, WhistleBaboon.class,
			MudAnaconda.class,
			ChandelierSpider.class, ClocktowerWraith.class, DialBallista.class, HourglassGolem.class, ShieldGuard.class,
			SpiritDoll.class, DraftPaperSpirit.class, PenNibSpirit.class
	};

	{
		image = ItemSpriteSheet.MOB_HOLDER;
	}

	public MobPlacer() {
		super(MOBS, "mob");
	}

	@Override
	protected void place(int cell, Class<?> kind) {
		// The bounds test runs first so the solid lookup never indexes outside the array; any char
		// already on the cell, the hero included, also blocks it.
		if (cell < 0 || cell >= Dungeon.level.length() || Dungeon.level.solid[cell]
				|| Actor.findChar(cell) != null) {
			GLog.w(Messages.get(MobPlacer.class, "blocked"));
			return;
		}
		Mob mob = (Mob) Reflection.newInstance(kind);
		// A class that reflection cannot build leaves the cell empty and logs nothing.
		if (mob == null) return;
		mob.pos = cell;
		// Position and state are set before GameScene.add, so the mob joins the level already on
		// the chosen cell and wandering.
		mob.state = mob.WANDERING;
		GameScene.add(mob);
		GLog.i(Messages.get(MobPlacer.class, "placed", mob.name()));
	}
}
