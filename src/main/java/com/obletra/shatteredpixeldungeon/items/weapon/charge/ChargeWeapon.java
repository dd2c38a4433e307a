/*
 * Base class for melee weapons with a charge-then-release cycle, where "charged" means the hero
 * carries the ChargedBuff subclass named by getChargedBuffClass. onSpecialAction handles both
 * steps: with no such buff it runs doCharge, which attaches the buff and spends the hook-adjusted
 * chargeTime. With a buff it asks for a cell through chargedReleaseTargeter or releases at once,
 * as requiresTarget decides. Equipping adds the shared ChargeBuff; unequipping removes it and any
 * charged buff. chargeTime is saved with the item.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.charge;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.ChargeBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.ChargedBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MeleeWeapon;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.ChargeType;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewColdWeapons;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;

import java.util.ArrayList;

public abstract class ChargeWeapon extends MeleeWeapon implements com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture {
	public static final String AC_CHARGE  = "CHARGE";
	public static final String AC_RELEASE = "RELEASE";

	/**
	 * The item image comes from this sheet, cut by NewColdWeapons.film.
	 */
	@Override
	public Object itemTexture() { return "fpd/png/new_melee_weapons.png"; }

	@Override
	public com.watabou.noosa.TextureFilm itemFilm() { return NewColdWeapons.film; }
	
	public float    chargeTime     = 1f;
	/**
	 * When true, release goes through a cell picker; when false, it fires with a null target.
	 */
	public boolean  requiresTarget = true;
	
	{
		addWeaponType(new ChargeType());
		// Fallback default; defaultAction() computes the default from charge state while equipped.
		defaultAction = AC_CHARGE;
		usesTargeting = true;
	}
	
	protected CellSelector.Listener chargedReleaseTargeter = new CellSelector.Listener() {
		@Override
		public void onSelect(Integer target) {
			// Cancelling the picker does nothing. If the buff is gone by the time a cell is
			// picked, only the UI is refreshed.
			if (target == null || Dungeon.hero == null) return;
			
			Hero hero = Dungeon.hero;
			Class<? extends ChargedBuff> buffClass = getChargedBuffClass();
			ChargedBuff charged = (buffClass != null) ? hero.buff(buffClass) : null;
			if (charged != null) {
				charged.executeChargedAction(hero, target);
			}
			
			ChargeBuff.updateWeaponBuffUI();
			Item.updateQuickslot();
		}
		
		@Override
		public String prompt() {
			return releasePrompt();
		}
	};
	
	/**
	 * May return null: isCharged then gives false and doCharge attaches no buff.
	 */
	public abstract Class<? extends ChargedBuff> getChargedBuffClass();
	
	public boolean isCharged(Hero hero) {
		if (hero == null) return false;
		Class<? extends ChargedBuff> buffClass = getChargedBuffClass();
		return buffClass != null && hero.buff(buffClass) != null;
	}
	
	@Override
	public ArrayList<String> actions(Hero hero) {
		ArrayList<String> actions = super.actions(hero);
		
		if (isEquipped(hero)) {
			// Exactly one of charge or release is offered, never both.
			actions.add(isCharged(hero) ? AC_RELEASE : AC_CHARGE);
		}
		
		return actions;
	}
	
	@Override
	public String actionName(String action, Hero hero) {
		if (AC_CHARGE.equals(action)) {
			return Messages.get(ChargeWeapon.class, "ac_charge");
		} else if (AC_RELEASE.equals(action)) {
			return Messages.get(ChargeWeapon.class, "ac_release");
		}
		return super.actionName(action, hero);
	}
	
	@Override
	public void execute(Hero hero, String action) {
		// In this class actionName(hero) equals one of the two constants; the extra check matters
		// for subclasses that return localized labels.
		if (AC_CHARGE.equals(action) || AC_RELEASE.equals(action) || action.equals(actionName(hero))) {
			curUser = hero;
			curItem = this;
			onSpecialAction(hero);
		} else {
			super.execute(hero, action);
		}
	}
	
	@Override
	public String defaultAction() {
		if (isEquipped(Dungeon.hero)) {
			return actionName(Dungeon.hero);
		}
		return super.defaultAction();
	}
	
	public void onSpecialAction(Hero hero) {
		if (hero == null) return;
		
		curUser = hero;
		curItem = this;
		
		Class<? extends ChargedBuff> buffClass = getChargedBuffClass();
		ChargedBuff charged = (buffClass != null) ? hero.buff(buffClass) : null;
		if (charged != null) {
			if (requiresTarget) {
				GameScene.selectCell(chargedReleaseTargeter);
			} else {
				charged.executeChargedAction(hero, null);
				ChargeBuff.updateWeaponBuffUI();
				updateQuickslot();
			}
		} else {
			doCharge(hero);
		}
	}
	
	public void doCharge(Hero hero) {
		// No null check: callers must pass a hero, as onSpecialAction does after its own check.
		hero.busy();
		hero.sprite.operate(hero.pos);
		Sample.INSTANCE.play("sounds/chargeup.mp3");
		CellEmitter.center(hero.pos).burst(Speck.factory(1), 7);
		
		Class<? extends ChargedBuff> buffClass = getChargedBuffClass();
		if (buffClass != null) {
			ChargedBuff buff = Buff.affect(hero, buffClass);
			// weapon is set so the buff knows which item created it.
			buff.weapon = this;
		}
		
		// Hooks may change the charge time before it is spent.
		float actualChargeTime = GameHooks.triggerWeaponChargeTime(hero, this, chargeTime);
		hero.spendAndNext(actualChargeTime);
		
		GLog.p(Messages.get(ChargeWeapon.class, "charged_msg", name()));
		
		ChargeBuff.updateWeaponBuffUI();
		updateQuickslot();
	}
	
	public String actionName(Hero hero) {
		return isCharged(hero) ? AC_RELEASE : AC_CHARGE;
	}
	
	public String actionName() {
		return actionName(Dungeon.hero);
	}
	
	public String getOverlayText(Hero hero) {
		if (isCharged(hero)) {
			return Messages.get(ChargeWeapon.class, "overlay_ready");
		}
		// Shown in whole turns, rounded: 1.4 shows "1T", and 0.4 rounds to 0 and shows nothing.
		int t = Math.round(chargeTime);
		return t > 0 ? t + "T" : "";
	}
	
	public String getOverlayText() {
		return getOverlayText(Dungeon.hero);
	}
	
	public String releasePrompt() {
		return Messages.get(ChargeWeapon.class, "prompt_release");
	}
	
	@Override
	public boolean doEquip(Hero hero) {
		boolean res = super.doEquip(hero);
		if (res) {
			// ChargeBuff is added only when equipping succeeded.
			ChargeBuff.addTo(hero);
			ChargeBuff.updateWeaponBuffUI();
		}
		return res;
	}
	
	@Override
	public boolean doUnequip(Hero hero, boolean collect, boolean single) {
		boolean res = super.doUnequip(hero, collect, single);
		
		// The charged buff is removed whether or not unequipping succeeded.
		Class<? extends ChargedBuff> buffClass = getChargedBuffClass();
		if (buffClass != null && hero != null) {
			ChargedBuff b = hero.buff(buffClass);
			if (b != null) b.detach();
		}
		
		// ChargeBuff is removed only on success, but the UI is refreshed either way.
		if (res) ChargeBuff.removeFrom(hero);
		ChargeBuff.updateWeaponBuffUI();
		return res;
	}
	
	private static final String CHARGE_TIME_KEY = "charge_time";
	
	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(CHARGE_TIME_KEY, chargeTime);
	}
	
	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		// Restores the saved charge time, replacing the value set by the subclass initializer.
		chargeTime = bundle.getFloat(CHARGE_TIME_KEY);
	}
}
