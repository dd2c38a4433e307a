/*
 * A short negative buff that marks a character as prey. mark() attaches it for DURATION turns and
 * records which character placed it. damageFactor() gives the damage multiplier for an attack on a
 * marked defender, with the marking character itself exempt. The marker id is saved with the buff,
 * so the exemption survives a reload.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;

/**
 * 猎物印记。被野兽标记过的目标身上会短暂留下印记，
 * 其他敌对野兽攻击它时 +25% 伤害，留下印记的那只野兽不受加成。
 */
public class PreyMark extends FlavourBuff {

	public static final float DURATION  = 3f;
	public static final float DAMAGE    = 1.25f;

	/** 留下印记的野兽 id，该野兽自身不享受加成。 */
	public int markerId = -1;

	private static final String MARKER = "marker_id";

	{
		type = buffType.NEGATIVE;
		announced = true;
	}

	/** 给指定目标留下印记，已有印记时不覆盖。 */
	public static void mark( Char marker, Char target ) {
		// Because an existing mark returns early, re-marking neither refreshes the three-turn
		// duration nor changes which character is exempt.
		if (target.buff( PreyMark.class ) != null) return;
		PreyMark m = Buff.affect( target, PreyMark.class, DURATION );
		// The marker id is only recorded when Buff.affect actually returned a buff.
		if (m != null) m.markerId = marker.id();
	}

	/** 被印记的目标被其他敌对野兽攻击时承受的伤害倍率。 */
	public static float damageFactor( Char attacker, Char defender ) {
		// Each check falls back to the neutral factor 1, so only an ENEMY-aligned BEAST attacker
		// gets the bonus.
		if (defender == null || attacker == null) return 1f;
		if (attacker.alignment != Char.Alignment.ENEMY) return 1f;
		if (!Char.hasProp( attacker, Char.Property.BEAST )) return 1f;
		PreyMark m = defender.buff( PreyMark.class );
		// Example: a defender marked by the character with id 3 takes 1.25 times damage from an
		// enemy beast with id 5, but 1 times from the marker itself.
		if (m != null && m.markerId != attacker.id()) {
			return DAMAGE;
		}
		return 1f;
	}

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( MARKER, markerId );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		// A bundle without the key restores the same default -1 the field starts with.
		markerId = bundle.contains( MARKER ) ? bundle.getInt( MARKER ) : -1;
	}

	@Override
	public int icon() {
		return 7;
	}

	@Override
	public void tintIcon( Image icon ) {
		NewBuffsSpriteSheet.applyIcon( icon, 23 );
	}

	@Override
	public float iconFadePercent() {
		// Fades linearly over the duration: 3 turns left gives 0, 1.5 gives 0.5; max clamps the
		// value at 0 if the remaining time exceeds DURATION.
		return Math.max( 0, (DURATION - visualcooldown()) / DURATION );
	}
}
