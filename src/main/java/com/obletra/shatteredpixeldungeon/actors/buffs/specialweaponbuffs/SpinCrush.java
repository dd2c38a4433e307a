package com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.ObleTraDungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.BindBuff;
import com.obletra.shatteredpixeldungeon.effects.skillfx.SpinCrushFx;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.ScytheType;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;

/**
 * Charges up to 3 spins. Each spin binds the hero harder, and the next hit releases them as a
 * stronger blunt slam.
 */
public class SpinCrush extends SpecialWeaponBuffs {

	/**
	 * Kept between 0 and 3, and reset to 0 by the slam.
	 */
	public int spins = 0;
	/** True only while the spin call is consuming its turn (one swing). */
	public boolean isSpinningNow = false;
	/**
	 * Not saved, so after a restore act recreates it through ensureFx.
	 */
	private transient SpinCrushFx fx;

	public SpinCrush(){
		super();
		iconNum = 6;
	}

	/**
	 * Starts a new effect only when spins is above 0, the current effect is missing, ended or
	 * slamming, the hero has a sprite, and the scene is a GameScene. Otherwise it returns the
	 * existing effect, which may be null.
	 */
	private SpinCrushFx ensureFx() {
		if ((!(spins > 0)) || !(this.fx == null || this.fx.ended() || this.fx.slamming())) {
			// nothing to do
		} else if (!(Dungeon.hero == null || Dungeon.hero.sprite == null)) {
			if (!(ObleTraDungeon.scene() instanceof GameScene)) {
				// not in game scene
			} else {
				// The supplier reads spins live, so the effect follows later charges.
				this.fx = new SpinCrushFx(Dungeon.hero, () -> spins);
				this.fx.play();
			}
		}
		return this.fx;
	}

	@Override
	public boolean act() {
		ensureFx();
		return super.act();
	}
	
	@Override
	public String actionName() {
		return Messages.get( this, "action_name");
	}
	
	@Override
	public String getOverlayText() {
		if ((spins > 0)) {
			return spins >= 3 ? "MAX" : String.valueOf(spins);
		}
		return super.getOverlayText();
	}
	
	@Override
	public void doAction() {
		// Max 3 spins
		if ((spins >= 3)) {
			GLog.w( Messages.get(this, "max_spins") );
			return;
		}
		// Enter spinning state
		spins++;
		// Spinning sound, pitch rises with each spin
		Sample.INSTANCE.play("sounds/chains.mp3", 1f, 1f, 0.9f + 0.1f * spins);

		// Trigger hero cast animation
		Dungeon.hero.sprite.operate( Dungeon.hero.pos );

		// Ensure spin visual is around hero
		SpinCrushFx sf = ensureFx();
		if (sf != null){
			sf.stack();
		}

		// Bind intensity: 1x=15%, 2x=35%, 3x=50%
		int intensityVal = spins == 1 ? 15 : (spins == 2 ? 35 : 50);
		BindBuff bind = Buff.affect( Dungeon.hero, BindBuff.class );
		if (bind != null) bind.setIntensity( intensityVal );

		// The finally block clears the flag even if spending the turn throws. A spin costs half an
		// attack delay.
		isSpinningNow = true;
		try { Dungeon.hero.spendAndNext(Dungeon.hero.attackDelay() * 0.5f); }
		finally { isSpinningNow = false; }
		GLog.i( Messages.get(this, "spinning", spins) );
		// Update icon/text immediately so spins counter reflects charges
		updateWeaponBuffUI();
	}
	
	/**
	 * Returns false and changes nothing when there are no spins or the target is null or dead.
	 */
	public boolean applySpinCrushAttack(Char target, int baseDamage) {
		if (!(spins > 0)) return false;
		if (target == null || !target.isAlive()) return false;
		
		// Captured because spins is reset to 0 below, while the slam effect still needs the count.
		final int currentSpins = spins;
		final boolean canPlayFx = !(target.sprite == null || Dungeon.hero == null || Dungeon.hero.sprite == null);
		if (canPlayFx) {
			SpinCrushFx sf = ensureFx();
			if (sf == null || sf.ended() || sf.slamming()) {
				sf = new SpinCrushFx(Dungeon.hero, () -> currentSpins);
				sf.play();
			}
			// Ensure dynamic spin stops and a single slam hit fx is played exactly once
			sf.slam(target);
			// Dropping the reference lets the next spin start a new effect instead of reusing the
			// slamming one.
			this.fx = null;
		}
		
		spins = 0;
		if (Dungeon.hero != null) {
			BindBuff bind = Dungeon.hero.buff( BindBuff.class );
			if (bind != null) bind.detach();
		}
		
		// Update icon/text to clear spins counter immediately
		updateWeaponBuffUI();
		
		if (Dungeon.hero != null && Dungeon.hero.belongings != null && Dungeon.hero.belongings.weapon() instanceof Weapon) {
			Weapon equippedWeapon = (Weapon) Dungeon.hero.belongings.weapon();
			equippedWeapon.setDamageTypeId("BLUNT_TYPE");
		}
		
		// Example: base 10 with 3 spins gives a multiplier of 1.7, so 17. A DR roll of 6 removes
		// round(2.1) = 2, leaving 15. The result is never below 1.
		float mult = 1.1f + 0.2f * currentSpins;
		int bonusDmg = Math.round(baseDamage * mult);
		int targetDR = target.drRoll();
		int finalDmg = Math.max(1, bonusDmg - Math.round(targetDR * 0.35f));
		
		// Stronger impact sound on slam
		Sample.INSTANCE.play("sounds/hit_strong.mp3", 1.2f, 0.8f);
		
		// Screen shake scales with the number of spins
		PixelScene.shake(1 + currentSpins, 0.14f);
		
		target.damage(finalDmg, new ScytheType.CustomDamageSource("BLUNT_TYPE"));
		GLog.h( Messages.get(this, "unleash", currentSpins, finalDmg) );
		return true;
	}

	@Override
	public void detach() {
		// Ensure we clean up dynamic spin FX unless a slam hit is currently waiting to play
		if (!(fx == null || fx.slamming())) {
			fx.end();
		}
		fx = null;
		// Unbind hero when buff detaches externally
		if (target != null) {
			BindBuff bind = target.buff( BindBuff.class );
			if (bind != null) bind.detach();
		}
		super.detach();
	}

	private static final String SPINS_KEY = "spins_count";

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(SPINS_KEY, spins);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		spins = bundle.getInt(SPINS_KEY);
	}

}
