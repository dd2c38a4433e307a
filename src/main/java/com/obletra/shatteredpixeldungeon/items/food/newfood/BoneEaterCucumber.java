/*
 * Berry that restores a berry's hunger and then poisons the eater, and that can also be spent to
 * give a weapon a BoneEaterCoating. The coat action opens an item picker limited to weapons that
 * accept coatings. If the chosen weapon already has a coating, a confirm window appears before it
 * is replaced. Both paths end in the Hero overload of applyToWeapon, which runs the Bag overload
 * and then plays the animation and spends the hero's turn only when coating succeeded.
 */
package com.obletra.shatteredpixeldungeon.items.food.newfood;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Poison;
import com.obletra.shatteredpixeldungeon.actors.hero.Belongings;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.bags.Bag;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.items.weapon.coating.BoneEaterCoating;
import com.obletra.shatteredpixeldungeon.items.weapon.coating.WeaponCoating;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon;
import com.obletra.shatteredpixeldungeon.journal.Catalog;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.WndBag;
import com.obletra.shatteredpixeldungeon.windows.WndOptions;
import com.watabou.noosa.audio.Sample;

import java.util.ArrayList;

public class BoneEaterCucumber extends DungeonBerry {

	/**
	 * Number of turns of Poison that satisfy passes to set after the hunger gain.
	 */
	public static final float POISON_DURATION = 10f;

	public static final String AC_COAT = "COAT";

	private static final float TIME_TO_COAT = 1f;

	{
		image = 54;
	}

	/**
	 * One selector per cucumber. Its callbacks run after the picker closes, so they read curUser,
	 * which execute sets just before opening the picker.
	 */
	private final WndBag.ItemSelector coatSelector = new WndBag.ItemSelector() {
		@Override
		public String textPrompt() {
			return Messages.get(BoneEaterCucumber.class, "prompt");
		}

		@Override
		public Class<? extends Bag> preferredBag() {
			return Belongings.Backpack.class;
		}

		@Override
		public boolean itemSelectable(Item item) {
			return item instanceof Weapon && ((Weapon) item).canApplyCoating();
		}

		@Override
		public void onSelect(Item item) {
			// A cancelled picker passes null, which fails this instanceof check and ends the
			// selection with no effect.
			if (!(item instanceof Weapon)) return;
			Weapon weapon = (Weapon) item;
			if (weapon.coating != null) {
				BoneEaterCoating preview = new BoneEaterCoating();
				GameScene.show(new WndOptions(new ItemSprite(BoneEaterCucumber.this),
						Messages.titleCase(Messages.get(BoneEaterCucumber.class, "replace_title")),
						Messages.get(BoneEaterCucumber.class, "replace_desc",
								weapon.trueName(), weapon.coating.name(), preview.name()),
						Messages.get(BoneEaterCucumber.class, "replace_yes"),
						Messages.get(BoneEaterCucumber.class, "replace_no")) {
					@Override
					protected void onSelect(int index) {
						// Index 0 is the first button, replace_yes. Any other choice leaves the
						// weapon and its old coating as they were.
						if (index == 0) applyToWeapon(curUser, weapon);
					}
				});
			} else {
				applyToWeapon(curUser, weapon);
			}
		}
	};

	public BoneEaterCucumber() {
		super();
	}

	@Override
	public ArrayList<String> actions(Hero hero) {
		ArrayList<String> actions = super.actions(hero);
		actions.add(AC_COAT);
		return actions;
	}

	@Override
	public void execute(Hero hero, String action) {
		// The parent runs first and handles its own actions; COAT is handled only by the branch
		// below.
		super.execute(hero, action);
		if (action.equals(AC_COAT)) {
			curUser = hero;
			GameScene.selectItem(coatSelector);
		}
	}

	@Override
	protected void satisfy(Hero hero) {
		super.satisfy(hero);
		// Hunger is restored by DungeonBerry before the poison is applied.
		Buff.affect(hero, Poison.class).set(POISON_DURATION);
	}

	public Weapon applyToWeapon(Hero hero, Weapon weapon) {
		// A missing hero or belongings yields null, and no turn is spent.
		if (hero == null || hero.belongings == null) return null;

		// The backpack is the container the cucumber is detached from. Time and effects apply only
		// on a non-null result.
		Weapon result = applyToWeapon(hero, hero.belongings.backpack, weapon);
		if (result != null) {
			if (hero.sprite != null) {
				hero.sprite.operate(hero.pos);
				Sample.INSTANCE.play(Assets.Sounds.PUFF);
			}
			hero.spend(TIME_TO_COAT);
			hero.busy();
		}
		return result;
	}

	public Weapon applyToWeapon(Char user, Bag otherItemContainer, Weapon weapon) {
		// The coating check is repeated here because this overload can be called without the
		// picker's filter.
		if (user == null || weapon == null || !weapon.canApplyCoating()) return null;

		// The cucumber is removed and its use counted before the coating is built. With a null
		// container, nothing is detached.
		if (otherItemContainer != null) detach(otherItemContainer);
		Catalog.countUse(getClass());

		BoneEaterCoating newCoating = new BoneEaterCoating();
		// The name is read before applyToStack runs, so the message uses the weapon as it was
		// selected.
		String cleanWeaponName = Messages.titleCase(weapon.trueName());
		// The result may be a different Weapon object from the argument. The message is built from
		// this result.
		Weapon product = WeaponCoating.applyToStack(newCoating, user, otherItemContainer, weapon);
		if (product == null) return null;

		// Missile stacks get a message that includes the stack quantity. Other weapons get one
		// without a count.
		if (product instanceof MissileWeapon) {
			GLog.p(Messages.get(this, "coated_missiles",
					product.quantity(),
					cleanWeaponName,
					newCoating.name(),
					newCoating.uses));
		} else {
			GLog.p(Messages.get(this, "coated",
					cleanWeaponName,
					newCoating.name(),
					newCoating.uses));
		}

		return product;
	}
}
