package com.obletra.shatteredpixeldungeon.actors.hero.abilities;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.obletra.shatteredpixeldungeon.items.armor.ClassArmor;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;

/**
 * The ability a hero chooses for its class armour. Using it costs armour charge; each ability
 * opens its own row of tier-4 talents.
 */
public abstract class ArmorAbility implements Bundlable {

	protected float baseChargeUse = 35;

	/** Uses the ability through the class armour, if the armour holds enough charge. */
	public void use( ClassArmor armor, Hero hero ){
		if (armor.charge < chargeUse(hero)){
			GLog.w( Messages.get(ArmorAbility.class, "low_charge") );
			return;
		}
		activate(armor, hero, null);
	}

	/** Each point of heroic energy makes the ability about 12% cheaper. */
	public float chargeUse( Hero hero ){
		float chargeUse = baseChargeUse;
		if (hero.hasTalent(Talent.HEROIC_ENERGY)){
			chargeUse *= Math.pow(0.88f, hero.pointsInTalent(Talent.HEROIC_ENERGY));
		}
		return chargeUse;
	}

	protected abstract void activate( ClassArmor armor, Hero hero, Integer target );

	public String name(){
		return Messages.get(this, "name");
	}

	public String desc(){
		return Messages.get(this, "desc");
	}

	public int icon(){
		return 0;
	}

	public abstract Talent[] talents();

	@Override
	public void storeInBundle( Bundle bundle ) {
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
	}
}
