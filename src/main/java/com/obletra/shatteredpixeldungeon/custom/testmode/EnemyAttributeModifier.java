/*
 * Test item that lets the player pick a character and change it. adjust opens cell selection, then
 * a three-option window, then, for the first two options, a number input. Each step is a nested
 * callback that holds the chosen Char. The Char is checked again before any change, because it may
 * die while the windows are open. Entered values are raised to at least 1, and HP never ends above
 * HT.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.WndOptions;
import com.obletra.shatteredpixeldungeon.windows.WndTextInput;

import java.util.ArrayList;

/**
 * Debug tool: "adjust" picks a character on the floor and changes it: its health, its maximum
 * health, or kills it.
 */
public class EnemyAttributeModifier extends TestItem {

	public static final String AC_ADJUST = "adjust";

	{
		image = ItemSpriteSheet.MOB_HOLDER;
		defaultAction = AC_ADJUST;
	}

	@Override
	public ArrayList<String> actions(Hero hero) {
		ArrayList<String> actions = super.actions(hero);
		actions.add(AC_ADJUST);
		return actions;
	}

	@Override
	public void execute(Hero hero, String action) {
		super.execute(hero, action);
		if (action.equals(AC_ADJUST)) {
			GameScene.selectCell(new CellSelector.Listener() {
				@Override
				public void onSelect(Integer cell) {
					if (cell == null) return;
					Char ch = Actor.findChar(cell);
					// Rejects empty cells and the hero, so only other characters can be edited.
					if (ch == null || ch == hero) {
						GLog.w(Messages.get(EnemyAttributeModifier.class, "no_target"));
						return;
					}
					adjust(ch);
				}

				@Override
				public String prompt() {
					return Messages.get(EnemyAttributeModifier.class, "prompt");
				}
			});
		}
	}

	private static void adjust(Char ch) {
		GameScene.show(new WndOptions(ch.name(),
				Messages.get(EnemyAttributeModifier.class, "stats", ch.HP, ch.HT),
				Messages.get(EnemyAttributeModifier.class, "opt_hp"),
				Messages.get(EnemyAttributeModifier.class, "opt_ht"),
				Messages.get(EnemyAttributeModifier.class, "opt_kill")) {
			@Override
			protected void onSelect(int index) {
				// The index follows the option order: 0 sets HP, 1 sets HT, 2 kills.
				if (index == 2) {
					// Avoids killing a character that already died while the window was open.
					if (ch.isAlive()) ch.die(EnemyAttributeModifier.class);
					return;
				}
				final boolean max = index == 1;
				GameScene.show(new WndTextInput(ch.name(),
						Messages.get(EnemyAttributeModifier.class, max ? "ask_ht" : "ask_hp"),
						String.valueOf(max ? ch.HT : ch.HP), 6, false,
						Messages.get(EnemyAttributeModifier.class, "ok"),
						Messages.get(EnemyAttributeModifier.class, "cancel")) {
					@Override
					public void onSelect(boolean positive, String text) {
						if (!positive || !ch.isAlive()) return;
						int v;
						try {
							// trim allows spaces around the number. Empty or non-numeric text, or
							// a number outside the int range, throws and only logs a warning.
							v = Integer.parseInt(text.trim());
						} catch (NumberFormatException e) {
							GLog.w(Messages.get(EnemyAttributeModifier.class, "bad_number"));
							return;
						}
						// Zero or negative input becomes 1.
						if (v < 1) v = 1;
						if (max) {
							ch.HT = v;
							// Lowering HT pulls HP down with it: with HP 50 and HT 80, a new HT of
							// 30 gives HP 30. Raising HT leaves HP as it is.
							ch.HP = Math.min(ch.HP, v);
						} else {
							// HP is capped at HT: entering 200 with HT 80 sets HP to 80.
							ch.HP = Math.min(v, ch.HT);
						}
						GLog.i(Messages.get(EnemyAttributeModifier.class, "stats", ch.HP, ch.HT));
					}
				});
			}
		});
	}
}
