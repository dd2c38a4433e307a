package com.obletra.shatteredpixeldungeon.items.spells;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

import java.util.ArrayList;

/** A spell made at the alchemy pot: cast once for its effect. */
public abstract class Spell extends Item {

	public static final String AC_CAST = "CAST";

	{
		image = ItemSpriteSheet.SPELL_HOLDER;
		stackable = true;
		defaultAction = AC_CAST;
	}

	@Override
	public ArrayList<String> actions(Hero hero) {
		ArrayList<String> actions = super.actions(hero);
		actions.add(AC_CAST);
		return actions;
	}

	@Override
	public void execute(Hero hero, String action) {
		super.execute(hero, action);
		if (action.equals(AC_CAST)) {
			curUser = hero;
			curItem = this;
			onCast(hero);
		}
	}

	/** The casting; spells that take effect call spent() when they have been used up. */
	protected abstract void onCast(Hero hero);

	/** Uses up one of this spell and ends the caster's turn. */
	protected void spent(Hero hero) {
		detach(hero.belongings.backpack);
		hero.spend(1f);
		hero.busy();
		hero.sprite.operate(hero.pos);
		updateQuickslot();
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
		return 40 * quantity;
	}
}
