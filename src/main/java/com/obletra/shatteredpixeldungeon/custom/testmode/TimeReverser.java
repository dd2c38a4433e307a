package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.ObleTraDungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.InterlevelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;

import java.util.ArrayList;

/**
 * Debug tool: "reverse_time" turns the run back to its last save (made on arriving at the floor or
 * on leaving the game) by loading that save again.
 */
public class TimeReverser extends TestItem {

	public static final String AC_REVERSE = "reverse_time";

	{
		image = ItemSpriteSheet.SUNDIAL;
		defaultAction = AC_REVERSE;
	}

	@Override
	public ArrayList<String> actions(Hero hero) {
		ArrayList<String> actions = super.actions(hero);
		actions.add(AC_REVERSE);
		return actions;
	}

	@Override
	public void execute(Hero hero, String action) {
		super.execute(hero, action);
		if (action.equals(AC_REVERSE)) {
			if (!Dungeon.hasSavedGame()) {
				GLog.w(Messages.get(this, "no_save"));
				return;
			}
			InterlevelScene.mode = InterlevelScene.Mode.CONTINUE;
			ObleTraDungeon.switchScene(InterlevelScene.class);
		}
	}
}
