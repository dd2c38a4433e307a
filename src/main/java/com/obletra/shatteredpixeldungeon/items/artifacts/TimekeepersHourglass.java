package com.obletra.shatteredpixeldungeon.items.artifacts;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.WndOptions;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;

import java.util.ArrayList;

/**
 * Bends time around the wearer: either stops the wearer's own time (stasis: untouchable but
 * unable to act) or freezes everything else while the wearer moves on. Each turn of either costs a
 * charge. Bags of magic sand found in the dungeon raise its level and its charges.
 */
public class TimekeepersHourglass extends Artifact {

	public static final String AC_ACTIVATE = "ACTIVATE";

	{
		levelCap = 5;
		charge = 5;
		chargeCap = 5;
		defaultAction = AC_ACTIVATE;
	}

	@Override
	public ArrayList<String> actions(Hero hero) {
		ArrayList<String> actions = super.actions(hero);
		if (isEquipped(hero) && charge > 0 && !cursed) {
			actions.add(AC_ACTIVATE);
		}
		return actions;
	}

	@Override
	public void execute(final Hero hero, String action) {
		super.execute(hero, action);
		if (action.equals(AC_ACTIVATE)) {
			if (!isEquipped(hero)) {
				GLog.i(Messages.get(Artifact.class, "need_to_equip"));
			} else if (activeBuff != null) {
				GLog.i(Messages.get(this, "in_use"));
			} else if (charge <= 0) {
				GLog.i(Messages.get(this, "no_charge"));
			} else if (cursed) {
				GLog.i(Messages.get(this, "cursed"));
			} else {
				GameScene.show(new WndOptions(Messages.get(this, "name"), Messages.get(this, "prompt"),
						Messages.get(this, "stasis"), Messages.get(this, "freeze")) {
					@Override
					protected void onSelect(int index) {
						if (index == 0) {
							GLog.i(Messages.get(TimekeepersHourglass.class, "onstasis"));
							activeBuff = new timeStasis();
						} else if (index == 1) {
							GLog.i(Messages.get(TimekeepersHourglass.class, "onfreeze"));
							activeBuff = new timeFreeze();
						} else {
							return;
						}
						Sample.INSTANCE.play(Assets.Sounds.TELEPORT);
						activeBuff.attachTo(hero);
						hero.spendAndNext(1f);
					}
				});
			}
		}
	}

	@Override
	public Item upgrade() {
		chargeCap++;
		charge = Math.min(charge + 1, chargeCap);
		return super.upgrade();
	}

	@Override
	protected ArtifactBuff passiveBuff() {
		return new hourglassRecharge();
	}

	/** A charge comes back every 90 turns while worn and not in use. */
	public class hourglassRecharge extends ArtifactBuff {
		@Override
		public boolean act() {
			if (charge < chargeCap && !isCursed() && activeBuff == null) {
				partialCharge += chargeRate(target) / 90f;
				if (partialCharge >= 1f) {
					partialCharge--;
					charge++;
					updateQuickslot();
				}
			}
			spend(TICK);
			return true;
		}
	}

	/**
	 * The wearer is lifted out of time: invisible and unable to act or be reached, one turn per
	 * charge.
	 */
	public class timeStasis extends ArtifactBuff {

		{
			type = buffType.POSITIVE;
		}

		@Override
		public boolean attachTo(Char target) {
			if (super.attachTo(target)) {
				target.invisible++;
				target.paralysed++;
				spend(charge);
				charge = 0;
				updateQuickslot();
				return true;
			}
			return false;
		}

		@Override
		public boolean act() {
			detach();
			return true;
		}

		@Override
		public void detach() {
			if (target.invisible > 0) target.invisible--;
			if (target.paralysed > 0) target.paralysed--;
			super.detach();
			activeBuff = null;
		}
	}

	/**
	 * Everything but the wearer stands still: each turn that passes, every other character is set
	 * back by that turn. One charge is spent per turn; it ends when the charges run out. Danmaku
	 * fired meanwhile is held back and released all at once when time starts again.
	 */
	public class timeFreeze extends ArtifactBuff {

		{
			type = buffType.POSITIVE;
		}

		//queued danmaku fires: {from cell, target cell, pact slot}
		private final ArrayList<int[]> danmakuQueue = new ArrayList<>();

		public void queueDanmakuFire(int from, int cell, int slot) {
			danmakuQueue.add(new int[]{from, cell, slot});
		}

		@Override
		public boolean act() {
			if (charge <= 0) {
				detach();
				return true;
			}
			charge--;
			updateQuickslot();
			for (Char ch : Actor.chars()) {
				if (ch != target && ch.isAlive()) {
					ch.spendConstant(TICK);
				}
			}
			spend(TICK);
			return true;
		}

		@Override
		public void detach() {
			Char owner = target;
			super.detach();
			activeBuff = null;
			if (!danmakuQueue.isEmpty() && owner != null) {
				DanmakuPactBuff pact = owner.buff(DanmakuPactBuff.class);
				if (pact != null) {
					pact.releaseFrozenDanmaku(new ArrayList<>(danmakuQueue));
				}
				danmakuQueue.clear();
			}
		}
	}

	/** A bag of magic sand: picking it up restores the hero's hourglass by a level. */
	public static class sandBag extends Item {

		{
			image = ItemSpriteSheet.SOMETHING;
		}

		@Override
		public boolean doPickUp(Hero hero, int pos) {
			TimekeepersHourglass hourglass = hero.belongings.getItem(TimekeepersHourglass.class);
			if (hourglass != null && !hourglass.cursed && hourglass.level() < hourglass.levelCap) {
				hourglass.upgrade();
				GLog.p(Messages.get(this, "levelup"));
			} else {
				GLog.i(Messages.get(this, "no_hourglass"));
			}
			hero.spendAndNext(TIME_TO_PICK_UP);
			return true;
		}

		@Override
		public boolean isUpgradable() {
			return false;
		}

		@Override
		public boolean isIdentified() {
			return true;
		}
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		chargeCap = 5 + level();
	}
}
