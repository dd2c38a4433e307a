/*
 * Test item with five actions for moving around the dungeon. teleport and interlevel_tp open a
 * selector whose callback does the work. ascend and descend call travelTo directly, which builds a
 * LevelTransition from the current floor and hands it to Dungeon.travel. view maps every cell.
 * teleportToLocation is public and checks the target cell before it moves the hero.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfTeleportation;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.features.LevelTransition;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;

import java.util.ArrayList;

/**
 * Sandbox tool for moving the hero: to a chosen cell ("teleport"), to a chosen floor
 * ("interlevel_tp"), one floor up or down ("ascend", "descend"), and revealing the whole floor
 * ("view").
 */
public class LevelTeleporter extends TestItem {

	public static final String AC_TELEPORT = "teleport";
	public static final String AC_INTERLEVEL = "interlevel_tp";
	public static final String AC_ASCEND = "ascend";
	public static final String AC_DESCEND = "descend";
	public static final String AC_VIEW = "view";

	// the floors offered by the floor list
	private static final int MAX_DEPTH = 15;

	{
		image = ItemSpriteSheet.ARTIFACT_BEACON;
		defaultAction = AC_TELEPORT;
	}

	@Override
	public ArrayList<String> actions(Hero hero) {
		ArrayList<String> actions = super.actions(hero);
		actions.add(AC_TELEPORT);
		actions.add(AC_INTERLEVEL);
		actions.add(AC_ASCEND);
		actions.add(AC_DESCEND);
		actions.add(AC_VIEW);
		return actions;
	}

	@Override
	public void execute(Hero hero, String action) {
		super.execute(hero, action);
		curUser = hero;
		switch (action) {
			case AC_TELEPORT:
				GameScene.selectCell(new CellSelector.Listener() {
					@Override
					public void onSelect(Integer cell) {
						if (cell != null) teleportToLocation(hero, cell);
					}

					@Override
					public String prompt() {
						return Messages.get(LevelTeleporter.class, "prompt");
					}
				});
				break;
			case AC_INTERLEVEL:
				// Labels run from depth 1 to MAX_DEPTH. List index i means depth i + 1, so picking
				// the third entry travels to depth 3.
				String[] labels = new String[MAX_DEPTH];
				for (int i = 0; i < MAX_DEPTH; i++) {
					labels[i] = Messages.get(LevelTeleporter.class, "depth", i + 1);
				}
				GameScene.show(new WndPickList(Messages.get(this, "pick_depth"), labels,
						Dungeon.depth - 1, i -> travelTo(hero, i + 1)));
				break;
			case AC_ASCEND:
				// Nothing lies above depth 1 for this tool, so ascending from there only gives a
				// warning.
				if (Dungeon.depth <= 1) {
					GLog.w(Messages.get(this, "no_up"));
				} else {
					travelTo(hero, Dungeon.depth - 1);
				}
				break;
			case AC_DESCEND:
				// Descending always goes exactly one floor deeper.
				travelTo(hero, Dungeon.depth + 1);
				break;
			case AC_VIEW:
				reveal();
				break;
		}
	}

	// puts the hero on a cell of this floor, if it can stand there
	public static void teleportToLocation(Hero hero, int cell) {
		Level level = Dungeon.level;
		// Refuses cells off the map, impassable cells, cells the level marks as invalid for the
		// hero, and occupied cells. The bounds checks come first, so the later array lookups stay
		// in range.
		if (level == null || cell < 0 || cell >= level.length() || !level.passable[cell]
				|| level.invalidHeroPos(cell) || Actor.findChar(cell) != null) {
			GLog.w(Messages.get(LevelTeleporter.class, "cant_go"));
			return;
		}
		ScrollOfTeleportation.appear(hero, cell);
		// After appear moves the hero, the level is told that the hero now stands on this cell.
		level.occupyCell(hero);
	}

	private static void travelTo(Hero hero, int depth) {
		// Travelling to the same depth would be an empty trip, so it only logs a message.
		if (depth == Dungeon.depth) {
			GLog.i(Messages.get(LevelTeleporter.class, "already_there"));
			return;
		}
		// Going up arrives at the target floor's exit, and going down at its entrance, as a normal
		// staircase would. For example, from 5 to 3 the transition starts as an entrance here and
		// ends at an exit on floor 3.
		boolean up = depth < Dungeon.depth;
		LevelTransition t = new LevelTransition(Dungeon.level, hero.pos,
				up ? LevelTransition.Type.REGULAR_ENTRANCE : LevelTransition.Type.REGULAR_EXIT,
				depth, Dungeon.resolveBranch(depth, Dungeon.branch),
				up ? LevelTransition.Type.REGULAR_EXIT : LevelTransition.Type.REGULAR_ENTRANCE);
		Dungeon.travel(hero, t);
	}

	// maps the whole floor and uncovers its secrets
	private static void reveal() {
		Level level = Dungeon.level;
		if (level == null) return;
		for (int i = 0; i < level.length(); i++) {
			level.mapped[i] = true;
			level.visited[i] = true;
			// Secret cells go through discover, so their hidden features are revealed and not just
			// marked as seen.
			if (level.secret[i]) level.discover(i);
		}
		// Fog and the hero's view are refreshed once after the loop, so the whole map shows at
		// once.
		GameScene.updateFog();
		Dungeon.observe();
		GLog.i(Messages.get(LevelTeleporter.class, "revealed"));
	}
}
