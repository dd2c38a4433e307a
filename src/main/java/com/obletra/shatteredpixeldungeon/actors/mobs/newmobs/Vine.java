/*
 * Models an immobile ambush plant that stays camouflaged until the hero attacks it, anything
 * damages it, or it attacks. reveal is the single place that sets revealed, plays leaf and sound
 * effects when seen and tells the sprite to show itself; defenseSkill, defenseProc, damage and
 * doAttack all call it. If the vine attacks the hero while still hidden, firstAttackBuff makes
 * that one attack deal a flat 5 and cripple, and attack clears the flag afterwards. The camouflage
 * alpha, revealed state and pending ambush flag are saved with the bundle.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Cripple;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.particles.LeafParticle;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.materials.VineMaterial;
import com.obletra.shatteredpixeldungeon.sprites.VineSprite;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

/**
 * 藤蔓怪：无法移动的伏击型生物。
 * 初始处于伪装状态，被攻击或主动攻击时现身。
 */
public class Vine extends Mob {

	/** 是否已现身 */
	public boolean revealed = false;
	
	/** 是否还拥有首击致残效果 */
	private boolean firstAttackBuff = false;

	/** 藤蔓精灵伪装时的半透明程度 */
	public float camouflageAlpha = Random.Float(0.1f, 0.3f);
	
	private static final String REVEALED = "revealed";
	private static final String CAMOUFLAGE_ALPHA = "camouflage_alpha";
	private static final String FIRST_ATTACK_BUFF = "first_attack_buff";

	public Vine() {
		setElementalResistance("FIRE_ELEMENT", -1f);
		setElementalResistance("ICE_ELEMENT", 0.3f);
		setElementalResistance("ELECTRICITY_ELEMENT", -0.3f);
		setElementalResistance("LIGHT_ELEMENT", 0.3f);
		setElementalResistance("BLUNT_TYPE", 0.5f);
		setElementalResistance("CHOP_TYPE", -0.5f);
		setElementalResistance("SLASH_TYPE", -1f);

		spriteClass = VineSprite.class;

		HT = 12;
		HP = HT;
		defenseSkill = 2;

		EXP = 2;
		maxLvl = 8;
		
		// IMMOVABLE together with getCloser and getFurther returning false keeps the vine on its
		// spawn cell.
		properties.add(Char.Property.IMMOVABLE);
	}

	@Override
	public int damageRoll() {
		// An ambush hit skips the 2–5 roll, so a normal average of 3.5 becomes a certain 5.
		if (firstAttackBuff) {
			// 伏击的首击固定造成 5 点伤害
			return 5;
		}
		return Random.NormalIntRange(2, 5);
	}

	@Override
	public int attackSkill(Char target) {
		return 9;
	}

	@Override
	public int drRoll() {
		return super.drRoll() + Random.NormalIntRange(0, 2);
	}

	@Override
	protected boolean act() {
		return super.act();
	}

	@Override
	public int attackProc(Char enemy, int damage) {
		damage = super.attackProc(enemy, damage);
		// Cripples for 1 turn, only on the ambush hit, since attack clears the flag right after.
		if (firstAttackBuff) {
			Buff.affect(enemy, Cripple.class, 1f);
		}
		return damage;
	}
	
	@Override
	public boolean attack(Char enemy, float dmgMulti, float dmgBonus, float accMulti) {
		boolean result = super.attack(enemy, dmgMulti, dmgBonus, accMulti);
		// Cleared whether the attack hit or missed, so a missed ambush loses its bonus for good.
		firstAttackBuff = false; 
		return result;
	}
	
	@Override
	public int defenseProc(Char enemy, int damage) {
		// Only the hero's attacks reveal here; other attackers reveal the vine only once damage
		// reaches damage().
		if (enemy == Dungeon.hero) {
			reveal();
		}
		return super.defenseProc(enemy, damage);
	}
	
	@Override
	public int defenseSkill(Char enemy) {
		// Revealing on this defense query as well as in damage means a hero attack can uncover the
		// vine even when it deals no damage.
		if (enemy == Dungeon.hero) {
			reveal();
		}
		return super.defenseSkill(enemy);
	}
	
	@Override
	public void damage(int dmg, Object src) {
		// Any damage from any source reveals, before super.damage applies it.
		reveal();
		super.damage(dmg, src);
	}
	
	@Override
	protected boolean doAttack(Char enemy) {
		// Must come before reveal(), which sets revealed and would make this check fail.
		if (!revealed && enemy == Dungeon.hero) {
			firstAttackBuff = true;
		}
		reveal();
		return super.doAttack(enemy);
	}
	
	public void reveal() {
		// Guarded so repeat calls play no effects twice.
		if (!revealed) {
			revealed = true;
			if (Dungeon.level != null && Dungeon.level.heroFOV[pos]) {
				CellEmitter.center(pos).burst(LeafParticle.GENERAL, 6);
				Sample.INSTANCE.play("fpd/mp3/mobs/forest/fm_vine_ambush.mp3", 0.95f, Random.Float(0.95f, 1.05f));
			}
			// The instanceof test also covers a null sprite.
			if (sprite instanceof VineSprite) ((VineSprite) sprite).revealSelf();
		}
	}

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(REVEALED, revealed);
		bundle.put(FIRST_ATTACK_BUFF, firstAttackBuff);
		bundle.put(CAMOUFLAGE_ALPHA, camouflageAlpha);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		revealed = bundle.getBoolean(REVEALED);
		firstAttackBuff = bundle.getBoolean(FIRST_ATTACK_BUFF);
		camouflageAlpha = bundle.getFloat(CAMOUFLAGE_ALPHA);
		// A stored alpha of zero or below is rerolled into 0.1–0.3, so the sprite never goes fully
		// invisible.
		if (camouflageAlpha <= 0f) camouflageAlpha = Random.Float(0.1f, 0.3f);
	}
	
	@Override
	protected boolean getCloser(int target) {
		// Refusing every approach or retreat makes the vine fight only from where it stands.
		return false;
	}

	@Override
	protected boolean getFurther(int target) {
		return false;
	}

	@Override
	public void die(Object cause) {
		super.die(cause);
		// A seed drop is attempted on every death; VineMaterial is a separate 10% roll.
		Item seed = Generator.random( Generator.Category.SEED );
		if (seed != null) {
			Dungeon.level.drop(seed, pos).sprite.drop();
		}
		if (Random.Float() < 0.1f) {
			Dungeon.level.drop(new VineMaterial(), pos).sprite.drop();
		}
	}
}
