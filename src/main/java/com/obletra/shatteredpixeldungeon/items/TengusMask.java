/*
 * Wearing the mask opens a window listing the subclasses of the hero's class, and picking one
 * calls choose. choose uses up the mask, costs a turn, sets the subclass and may hand out an extra
 * item. execute stores the hero in curUser because choose runs later, from the window callback,
 * and reads the wearer from there.
 */
package com.obletra.shatteredpixeldungeon.items;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroSubClass;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.CrochetNeedle;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.WndOptions;

import java.util.ArrayList;

/**
 * A boss's mask. Worn by a hero without a subclass, it lets the hero choose one of the subclasses
 * of its class; the mask is used up.
 */
public class TengusMask extends Item {

	private static final String AC_WEAR = "WEAR";

	{
		stackable = false;
		image = ItemSpriteSheet.MASK;

		defaultAction = AC_WEAR;

		unique = true;
	}

	@Override
	public ArrayList<String> actions(Hero hero) {
		ArrayList<String> actions = super.actions(hero);
		actions.add(AC_WEAR);
		return actions;
	}

	@Override
	public void execute(Hero hero, String action) {

		super.execute(hero, action);

		// A hero who already has a subclass gets no window, so the mask cannot replace a chosen
		// subclass.
		if (action.equals(AC_WEAR) && hero.subClass == HeroSubClass.NONE) {

			curUser = hero;

			final HeroSubClass[] choices = hero.heroClass.subClasses();
			// names[i] is the title of choices[i], so the option index picked in the window maps
			// straight back to the subclass array.
			String[] names = new String[choices.length];
			for (int i = 0; i < choices.length; i++) {
				names[i] = choices[i].title();
			}

			GameScene.show(new WndOptions(null,
					Messages.get(this, "name"),
					Messages.get(this, "message"),
					names) {
				@Override
				protected void onSelect(int index) {
					// An index outside the choice array selects nothing and leaves the mask in the
					// backpack.
					if (index >= 0 && index < choices.length) {
						choose(choices[index]);
					}
				}
			});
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

	public void choose(HeroSubClass way) {

		// The mask leaves the backpack before the subclass is set, whichever subclass is picked.
		detach(curUser.belongings.backpack);

		curUser.spend(1f);
		curUser.busy();

		curUser.subClass = way;

		curUser.sprite.operate(curUser.pos);

		GLog.p(Messages.get(this, "used", way.title()));

		//the dust strider lays its threads with a crochet needle
		if (way == HeroSubClass.DUST_STRIDER) {
			CrochetNeedle needle = new CrochetNeedle();
			// If the backpack does not take the needle, it is dropped on the hero's cell instead.
			if (!needle.collect(curUser.belongings.backpack)) {
				Dungeon.level.drop(needle, curUser.pos).sprite.drop();
			}
		}
	}
}
