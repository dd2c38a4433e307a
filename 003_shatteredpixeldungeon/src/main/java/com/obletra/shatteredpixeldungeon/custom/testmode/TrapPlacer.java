package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.traps.*;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundle;
import com.watabou.utils.Reflection;

import java.util.ArrayList;

/**
 * Sandbox tool: "set" picks a trap kind from a list, "place" lays a visible trap of it on a chosen
 * floor cell. The kind picked is kept with the tool.
 */
public class TrapPlacer extends TestItem {

	public static final String AC_PLACE = "place";
	public static final String AC_SET = "set";

	private static final Class<?>[] TRAPS = {
			AlarmTrap.class, BurningTrap.class, ConfusionTrap.class, FlashingTrap.class, FlockTrap.class,
			FrostTrap.class, GatewayTrap.class, GeyserTrap.class, GrimTrap.class, GrippingTrap.class,
			StormTrap.class, SummoningTrap.class, TeleportationTrap.class, TenguDartTrap.class, ToxicTrap.class,
			WornDartTrap.class
	};

	private int selected = 0;

	{
		image = ItemSpriteSheet.SEAL;
		defaultAction = AC_PLACE;
	}

	@Override
	public String name() {
		return Messages.get(this, "name", TRAPS[selected].getSimpleName());
	}

	@Override
	public String desc() {
		return Messages.get(this, "desc");
	}

	@Override
	public ArrayList<String> actions(Hero hero) {
		ArrayList<String> actions = super.actions(hero);
		actions.add(AC_PLACE);
		actions.add(AC_SET);
		return actions;
	}

	@Override
	public String actionName(String action, Hero hero) {
		if (action.equals(AC_PLACE)) return Messages.get(this, "ac_place");
		if (action.equals(AC_SET)) return Messages.get(this, "ac_set");
		return super.actionName(action, hero);
	}

	@Override
	public void execute(Hero hero, String action) {
		super.execute(hero, action);
		curUser = hero;
		if (action.equals(AC_PLACE)) {
			GameScene.selectCell(placer);
		} else if (action.equals(AC_SET)) {
			String[] labels = new String[TRAPS.length];
			for (int i = 0; i < TRAPS.length; i++) labels[i] = TRAPS[i].getSimpleName();
			GameScene.show(new WndPickList(Messages.get(this, "pick"), labels, selected, i -> selected = i));
		}
	}

	private final CellSelector.Listener placer = new CellSelector.Listener() {
		@Override
		public void onSelect(Integer cell) {
			Level level = Dungeon.level;
			if (cell == null || level == null) return;
			if (cell < 0 || cell >= level.length() || !isPlainFloor(level.map[cell])
					|| level.traps.get(cell) != null || cell == curUser.pos) {
				GLog.w(Messages.get(TrapPlacer.class, "blocked"));
				return;
			}
			Trap trap = (Trap) Reflection.newInstance(TRAPS[selected]);
			if (trap == null) return;
			level.setTrap(trap, cell).reveal();
			Level.set(cell, Terrain.TRAP);
			GameScene.updateMap(cell);
			GLog.i(Messages.get(TrapPlacer.class, "placed", trap.name()));
		}

		@Override
		public String prompt() {
			return Messages.get(TrapPlacer.class, "prompt");
		}
	};

	// floor a trap can be laid on: bare, grassy, decorated or burnt ground
	private static boolean isPlainFloor(int terrain) {
		switch (terrain) {
			case Terrain.EMPTY: case Terrain.EMPTY_SP: case Terrain.EMPTY_DECO: case Terrain.EMBERS:
			case Terrain.GRASS: case Terrain.HIGH_GRASS: case Terrain.FURROWED_GRASS:
				return true;
			default:
				return false;
		}
	}

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put("trap", selected);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		selected = Math.max(0, Math.min(TRAPS.length - 1, bundle.getInt("trap")));
	}
}
