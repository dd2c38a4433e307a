/*
 * Lets the hero eat a stackable item. The eat action detaches the item from the backpack, feeds
 * hunger through satisfy, logs and plays the eating sound, then spends eatingTime() turns.
 * Subclasses change the outcome by setting energy in their initializer and overriding eatingTime,
 * satisfy and value.
 */
package com.obletra.shatteredpixeldungeon.items.food;

import com.obletra.shatteredpixeldungeon.Challenges;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Hunger;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;

import java.util.ArrayList;

/**
 * Something the hero eats: eating takes eatingTime(), removes one from the stack and satisfies
 * hunger by its energy.
 */
public class Food extends Item {

	public static final float TIME_TO_EAT = 3f;

	public static final String AC_EAT = "EAT";

	/**
	 * Hunger restored before any challenge cut. A subclass's own initializer block runs after this
	 * field is set, so a subclass value replaces the 300.
	 */
	public float energy = 300f;

	{
		stackable = true;
		image = ItemSpriteSheet.OVERPRICED;
		defaultAction = AC_EAT;
		bones = true;
	}

	@Override
	public ArrayList<String> actions(Hero hero) {
		ArrayList<String> actions = super.actions(hero);
		actions.add(AC_EAT);
		return actions;
	}

	@Override
	public void execute(Hero hero, String action) {
		super.execute(hero, action);

		if (action.equals(AC_EAT)) {
			// The item leaves the backpack before its effect applies, so the stack shrinks before
			// the hero is fed.
			detach(hero.belongings.backpack);

			satisfy(hero);
			GLog.i(Messages.get(Food.class, "eat_msg"));

			hero.sprite.operate(hero.pos);
			hero.busy();
			Sample.INSTANCE.play("sounds/eat.mp3");

			// The turn cost comes from eatingTime(), so a subclass that returns 1f takes a third
			// of the default 3 turns.
			hero.spend(eatingTime());

			updateQuickslot();
		}
	}

	protected float eatingTime() {
		return TIME_TO_EAT;
	}

	protected void satisfy(Hero hero) {
		float foodVal = energy;
		if (Dungeon.isChallenged(Challenges.NO_FOOD)) {
			// Under the no-food challenge a 300-energy ration restores only 100.
			foodVal /= 3f;
		}
		Buff.affect(hero, Hunger.class).satisfy(foodVal);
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
		return 10 * quantity;
	}
}
