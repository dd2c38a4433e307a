/*
 * Models a creature on the level and settles its combat: attack() rolls a hit through hit(),
 * scales the damage roll by champion buffs and Weakness, runs the defender's defenseProc, takes
 * off its armour roll and then calls damage() on it. damage() runs the amount through
 * interceptors, resistances, elemental and damage-type resistance and buff multipliers, then
 * through the mitigation pipeline that spends shields and extra HP before HP. Buffs live in an
 * ordered set that backs cached totals for shields and incoming DOT, and adding or removing a buff
 * marks both caches stale. Saving stores position, health, buffs and elemental resistances.
 * Restoring reattaches buffs with RESTORING_BUFFS set, so no attach hooks or status text run.
 */
package com.obletra.shatteredpixeldungeon.actors;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.actors.blobs.ToxicGas;
import com.obletra.shatteredpixeldungeon.actors.buffs.Bleeding;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Frost;
import com.obletra.shatteredpixeldungeon.actors.buffs.Poison;
import com.obletra.shatteredpixeldungeon.actors.buffs.Bless;
import com.obletra.shatteredpixeldungeon.actors.buffs.ChampionEnemy;
import com.obletra.shatteredpixeldungeon.actors.buffs.Charm;
import com.obletra.shatteredpixeldungeon.actors.buffs.Daze;
import com.obletra.shatteredpixeldungeon.actors.buffs.Doom;
import com.obletra.shatteredpixeldungeon.actors.buffs.Hex;
import com.obletra.shatteredpixeldungeon.actors.buffs.Invulnerability;
import com.obletra.shatteredpixeldungeon.actors.buffs.Vulnerable;
import com.obletra.shatteredpixeldungeon.actors.buffs.Weakness;
import com.obletra.shatteredpixeldungeon.actors.buffs.Cripple;
import com.obletra.shatteredpixeldungeon.actors.buffs.Haste;
import com.obletra.shatteredpixeldungeon.actors.buffs.Paralysis;
import com.obletra.shatteredpixeldungeon.actors.buffs.ShieldBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Slow;
import com.obletra.shatteredpixeldungeon.actors.buffs.Speed;
import com.obletra.shatteredpixeldungeon.actors.buffs.Stamina;
import com.obletra.shatteredpixeldungeon.actors.buffs.Adrenaline;
import com.obletra.shatteredpixeldungeon.actors.buffs.Dread;
import com.obletra.shatteredpixeldungeon.actors.buffs.FrostStiff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Levitation;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.BindBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Vertigo;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.FrostBarrier;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.IceResistBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.Weightlessness;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.custom.testmode.TestModeBridge;
import com.obletra.shatteredpixeldungeon.effects.Wound;
import com.obletra.shatteredpixeldungeon.effects.trinketfx.CrystalNecklaceFX;
import com.obletra.shatteredpixeldungeon.elemental.DamageType;
import com.obletra.shatteredpixeldungeon.elemental.Elements;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Chill;
import com.obletra.shatteredpixeldungeon.levels.features.Chasm;
import com.obletra.shatteredpixeldungeon.items.armor.Armor;
import com.obletra.shatteredpixeldungeon.items.armor.glyphs.AntiMagic;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfElements;
import com.obletra.shatteredpixeldungeon.items.traits.DustManipulationTrait;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.CrystalNecklace;
import com.obletra.shatteredpixeldungeon.mechanics.combat.DamageMitigationPipeline;
import com.obletra.shatteredpixeldungeon.mechanics.combat.DamageVisualResolver;
import com.obletra.shatteredpixeldungeon.mechanics.combat.ElementalAdhesionService;
import com.obletra.shatteredpixeldungeon.mechanics.damagedis.DamageBreakdown;
import com.obletra.shatteredpixeldungeon.mechanics.damagedis.DamageDispatcher;
import com.obletra.shatteredpixeldungeon.mechanics.damagedis.DamageInterceptor;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.weather.WeatherManager;
import com.obletra.shatteredpixeldungeon.weather.visual.SnowFootprintManager;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * A creature on the level: the hero, mobs and NPCs. Holds position, health, buffs, properties and
 * resistances, and resolves attacks and damage through the content's damage pipeline.
 */
public abstract class Char extends Actor {

	/**
	 * Cell index on the current level; hit(), move() and the visibility checks all read heroFOV
	 * and level arrays at this index.
	 */
	public int pos = 0;

	public CharSprite sprite;

	/**
	 * Maximum health; reduceMaxHP never lowers it below 1, and extraHPLimit() builds on it.
	 */
	public int HT;
	/**
	 * Current health; isAlive() is HP > 0, and damage() clamps it to 0 after a lethal hit.
	 */
	public int HP;

	/**
	 * Starting value for speed(), which multiplies it by the movement buffs.
	 */
	protected float baseSpeed = 1;

	/**
	 * Any positive value makes interact() refuse the swap.
	 */
	public int paralysed = 0;
	public boolean rooted = false;
	public boolean flying = false;
	public int invisible = 0;

	/** Set while a swallowing boss holds this char inside it. */
	public boolean engulfed = false;

	public enum Alignment {
		ENEMY,
		NEUTRAL,
		ALLY
	}
	public Alignment alignment;

	public int viewDistance = 8;

	/**
	 * Rebuilt in act() whenever its length no longer matches the level, e.g. after a move to a
	 * level of another size.
	 */
	public boolean[] fieldOfView = null;

	/** Set while buffs are being restored from a save, so attach effects are not replayed. */
	public static boolean RESTORING_BUFFS = false;

	/**
	 * hit() compares the raw skills against these before any buff factor, and evasion is checked
	 * first, so infinite evasion beats infinite accuracy.
	 */
	public static final int INFINITE_ACCURACY = 1_000_000;
	public static final int INFINITE_EVASION = 1_000_000;

	/**
	 * Insertion order is kept, so buff(Class) returns the earliest attached buff of a class.
	 */
	private final LinkedHashSet<Buff> buffs = new LinkedHashSet<>();

	// *** Elemental layer ***

	/** Adhesion count per element, kept by the elemental adhesion buffs. */
	public final HashMap<String, Float> ElementAhesion = new HashMap<>();

	/** Resistance per element or damage type key: 0.2 takes 20% less, -0.3 takes 30% more. */
	private final HashMap<String, Float> elementalResistances = new HashMap<>();

	/**
	 * Per-char damage interceptors; registerInterceptor keeps out duplicates and getInterceptors
	 * hands out this live list.
	 */
	private final ArrayList<DamageInterceptor> interceptors = new ArrayList<>();

	/** Per-source parts of the next damage number, filled by interceptors. */
	public DamageBreakdown nextDamageBreakdown = null;

	/** The damage of the last attack taken from another char. */
	public int LastAttacker = 0;

	/** Health above HT, soaked before HP. */
	public int extraHP = 0;

	/**
	 * Scales drRoll() in effectiveDefenseRoll; 1 leaves armour unchanged.
	 */
	private float defenseMultiplier = 1f;

	/**
	 * Set by add, remove and damage; shielding() sums the ShieldBuffs again only while this is
	 * true.
	 */
	public boolean needsShieldUpdate = true;
	private int cachedShield = 0;

	/**
	 * Same stale-cache scheme as the shield, for incomingDOT(); add and remove set it.
	 */
	public boolean needsIncomingDOTUpdate = true;
	private int cachedIncomingDOT = 0;

	@Override
	protected boolean act() {
		// The array is only reallocated on a size change; otherwise the level refills the existing
		// one.
		if (fieldOfView == null || fieldOfView.length != Dungeon.level.length()) {
			fieldOfView = new boolean[Dungeon.level.length()];
		}
		Dungeon.level.updateFieldOfView( this, fieldOfView );
		return false;
	}

	public String name() {
		return Messages.get( this, "name" );
	}

	public boolean canInteract( Char c ) {
		return Dungeon.level.adjacent( pos, c.pos );
	}

	/** Swaps places with an ally the hero walks into. */
	public boolean interact( Char c ) {
		// Returns true even when no swap happens, so a char that is not in the actor list, is
		// paralysed or is rooted stays put.
		if (!Actor.chars().contains( this ) || paralysed > 0 || rooted) return true;

		// Kept because move() overwrites pos before the other char is sent here.
		int curPos = pos;
		moveSprite( pos, c.pos );
		move( c.pos );

		c.sprite.move( c.pos, curPos );
		c.move( curPos );

		// Only the other char pays time: one move at its speed, e.g. speed 2 spends 0.5 before
		// actionTimeScale.
		c.spend( 1 / c.speed() );
		return true;
	}

	/**
	 * Animates the step when either end is in the hero's view or the sprite is shown; otherwise it
	 * just turns and places the sprite. Returns true whenever a sprite exists.
	 */
	public boolean moveSprite( int from, int to ) {
		if (sprite == null) return false;
		if (sprite.isVisible() || Dungeon.level.heroFOV[from] || Dungeon.level.heroFOV[to]) {
			sprite.move( from, to );
			return true;
		} else {
			sprite.turnTo( from, to );
			sprite.place( to );
			return true;
		}
	}

	private static final String POS = "pos";
	private static final String TAG_HP = "HP";
	private static final String TAG_HT = "HT";
	private static final String TAG_EXTRA = "extraHP";
	private static final String BUFFS = "buffs";
	private static final String ELEM_KEYS = "elemResistKeys";
	private static final String ELEM_VALS = "elemResistValues";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );

		bundle.put( POS, pos );
		bundle.put( TAG_HP, HP );
		bundle.put( TAG_HT, HT );
		bundle.put( TAG_EXTRA, extraHP );
		bundle.put( BUFFS, buffs );

		// The resistance map is saved as two parallel arrays, keys and values at the same index.
		String[] keys = elementalResistances.keySet().toArray( new String[0] );
		float[] vals = new float[keys.length];
		for (int i = 0; i < keys.length; i++) vals[i] = elementalResistances.get( keys[i] );
		bundle.put( ELEM_KEYS, keys );
		bundle.put( ELEM_VALS, vals );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );

		pos = bundle.getInt( POS );
		HP = bundle.getInt( TAG_HP );
		HT = bundle.getInt( TAG_HT );
		extraHP = bundle.getInt( TAG_EXTRA );

		// A bundle without the key leaves the resistance map as it is.
		if (bundle.contains( ELEM_KEYS )) {
			String[] keys = bundle.getStringArray( ELEM_KEYS );
			float[] vals = bundle.getFloatArray( ELEM_VALS );
			// Stops at the shorter array, so a length mismatch drops the unpaired entries instead
			// of throwing.
			for (int i = 0; i < keys.length && i < vals.length; i++) {
				elementalResistances.put( keys[i], vals[i] );
			}
		}

		// add() checks this flag to skip the buff-add hook and the status text; the finally block
		// clears it even if an attach throws.
		RESTORING_BUFFS = true;
		try {
			for (Bundlable b : bundle.getCollection( BUFFS )) {
				if (b != null) {
					((Buff)b).attachTo( this );
				}
			}
		} finally {
			RESTORING_BUFFS = false;
		}
	}

	// *** Attack ***

	public boolean attack( Char enemy ) {
		return attack( enemy, 1f, 0f, 1f );
	}

	/**
	 * Order matters: invulnerability, hit roll, ranged intercept, armour roll, damage roll,
	 * defenseProc, armour subtraction, attackProc, then damage(). Example: damageRoll 10 with
	 * Weakness gives 6.7, with dmgMulti 1.5 it gives 10.05, rounded to 10; drRoll 4 with ratio
	 * 0.25 gives dr 3; defenseProc leaves 10, so 7 is dealt.
	 */
	public boolean attack( Char enemy, float dmgMulti, float dmgBonus, float accMulti ) {

		if (enemy == null) return false;

		// Sounds, status text and the failure call only happen when either fighter stands in the
		// hero's view.
		boolean visibleFight = Dungeon.level.heroFOV[pos] || Dungeon.level.heroFOV[enemy.pos];

		if (enemy.isInvulnerable( getClass() )) {
			if (visibleFight && enemy.sprite != null) {
				enemy.sprite.showStatus( CharSprite.POSITIVE, Messages.get( this, "invulnerable" ) );
			}
			return false;
		}

		// accMulti scales only the accuracy roll inside hit(), not the attack skill itself.
		if (hit( this, enemy, accMulti, false )) {

			// a hit on the hero from afar may be turned back on its attacker
			if (enemy instanceof Hero && !Dungeon.level.adjacent( pos, enemy.pos )
					&& GameHooks.tryInterceptEnemyRangedPhysical( this, (Hero)enemy, dmgMulti, dmgBonus )) {
				return false;
			}

			// Rounded after the ignore share, e.g. a roll of 5 with ratio 0.5 gives 2.5, rounded
			// to 3.
			int dr = Math.round( effectiveDefenseRoll( enemy ) * (1f - armorIgnoreRatio()) );

			float dmgRoll = damageRoll();
			for (ChampionEnemy champ : buffs( ChampionEnemy.class )) {
				dmgRoll *= champ.meleeDamageFactor();
			}
			if (buff( Weakness.class ) != null) {
				dmgRoll *= 0.67f;
			}
			int dmg = Math.round( dmgRoll * dmgMulti + dmgBonus );

			// Kept set for hooks that run inside defenseProc, attackProc and damage(); the finally
			// block clears it on every exit.
			GameHooks.setCurrentAttacker( this );
			try {
				if (alignment == Alignment.ALLY && !(this instanceof Hero)) {
					dmg = GameHooks.triggerAllyAttack( this, enemy, dmg );
				}

				int effectiveDamage = enemy.defenseProc( this, dmg );
				// Armour applies after defenseProc and floors at 0, so heavy armour can zero a hit
				// but never heal.
				effectiveDamage = Math.max( effectiveDamage - dr, 0 );

				effectiveDamage = attackProc( enemy, effectiveDamage );
				for (ChampionEnemy champ : buffs( ChampionEnemy.class )) {
					champ.onAttackProc( enemy );
				}

				// a dust strike plays its own sound instead
				if (visibleFight && !(this instanceof Hero
						&& DustManipulationTrait.consumeDustSoundSuppression( (Hero)this ))) {
					Sample.INSTANCE.play( Assets.Sounds.HIT, 1, Random.Float( 0.8f, 1.25f ) );
				}

				// the attack may have killed or moved the enemy already
				if (!enemy.isAlive()) {
					return true;
				}

				// Kept to measure the HP the ally actually removed, after shields and extra HP.
				int hpBefore = enemy.HP;
				// Set before damage() so the blood burst and Wound below see the amount; note it
				// holds the amount before the defender's own reductions.
				enemy.LastAttacker = effectiveDamage;
				enemy.damage( effectiveDamage, this );

				// Returns before the blood effects and the failure check for an intercepted hit.
				if (GameHooks.consumeInterceptedHit( enemy )) {
					// the hero's defences took the whole hit: no follow-up on it
					return true;
				}

				if (alignment == Alignment.ALLY && !(this instanceof Hero)) {
					GameHooks.triggerAllyDealtDamage( this, enemy, Math.max( 0, hpBefore - enemy.HP ) );
				}
			} finally {
				GameHooks.setCurrentAttacker( null );
			}

			if (enemy.sprite != null) {
				// Bursts from the attacker's centre, or from the enemy's own when the attacker has
				// no sprite.
				enemy.sprite.bloodBurstA( sprite != null ? sprite.center() : enemy.sprite.center(), effectiveDamageShown( enemy ) );
				enemy.sprite.flash();
				if (enemy.sprite.visible && enemy.LastAttacker > 0) {
					Wound.hit( enemy );
				}
			}

			if (!enemy.isAlive() && visibleFight) {
				if (enemy == Dungeon.hero) {
					// Only a death the hero could see ends the run from here.
					Dungeon.fail( this );
				}
			}

			return true;

		} else {

			if (visibleFight && enemy.sprite != null) {
				String defense = enemy.defenseVerb();
				enemy.sprite.showStatus( CharSprite.NEUTRAL, defense );
			}

			// The dodge hook runs after the miss text, for any attacker.
			if (enemy instanceof Hero) {
				GameHooks.triggerHeroDodge( (Hero)enemy, this );
			}

			return false;
		}
	}

	/**
	 * Never below 1, so a zero-damage hit still shows a minimal blood burst.
	 */
	private static int effectiveDamageShown( Char enemy ) {
		return Math.max( 1, enemy.LastAttacker );
	}

	public static boolean hit( Char attacker, Char defender, boolean magic ) {
		// Magic attacks get double accuracy, e.g. an accuracy roll of 6 counts as 12.
		return hit( attacker, defender, magic ? 2f : 1f, magic );
	}

	/**
	 * Each side rolls uniformly up to its skill after buff factors, and the attacker wins ties.
	 * Example: accuracy 20 with Bless becomes 25, evasion 10 with Hex becomes 8; rolls of 7 and
	 * 7.5 miss, but with accMulti 2 the 7 counts as 14 and hits.
	 */
	public static boolean hit( Char attacker, Char defender, float accMulti, boolean magic ) {
		// A guaranteed hook hit skips every roll, infinite evasion included.
		if (GameHooks.isInterceptHitGuaranteed( attacker, defender )) return true;

		float acuStat = attacker.attackSkill( defender );
		float defStat = defender.defenseSkill( attacker );

		if (defStat >= INFINITE_EVASION) {
			return false;
		} else if (acuStat >= INFINITE_ACCURACY) {
			return true;
		}

		acuStat *= statFactor( attacker ) * Weightlessness.accuracyFactor( attacker );
		defStat *= statFactor( defender ) * Weightlessness.evasionFactor( defender );

		float acuRoll = Random.Float( acuStat );
		float defRoll = Random.Float( defStat );
		// With the defence roll at 0, a paralysed defender is always hit once past the infinite
		// checks.
		if (defender.buff( Paralysis.class ) != null) defRoll = 0;

		return (acuRoll * accMulti) >= defRoll;
	}

	/** Accuracy and evasion multiplier from buffs. */
	private static float statFactor( Char ch ) {
		float factor = 1f;
		if (ch.buff( Bless.class ) != null) factor *= 1.25f;
		if (ch.buff( Hex.class ) != null) factor *= 0.8f;
		if (ch.buff( Daze.class ) != null) factor *= 0.5f;
		for (ChampionEnemy champ : ch.buffs( ChampionEnemy.class )) {
			factor *= champ.evasionAndAccuracyFactor();
		}
		return factor;
	}

	public int attackSkill( Char target ) {
		return 0;
	}

	public int defenseSkill( Char enemy ) {
		return 0;
	}

	public String defenseVerb() {
		return Messages.get( this, "def_verb" );
	}

	public int drRoll() {
		return 0;
	}

	/** The defender's armour roll as a plain hit would meet it. */
	public static int effectiveDefenseRoll( Char defender ) {
		// Zero for a null defender; the product is rounded and floored at 0, e.g. drRoll 5 × 1.5 =
		// 7.5 gives 8.
		return defender == null ? 0 : Math.max( 0, Math.round( defender.drRoll() * defender.defenseMultiplier ) );
	}

	public int damageRoll() {
		return 1;
	}

	/** Share of the defender's armour this char's attacks ignore. */
	public float armorIgnoreRatio() {
		return 0f;
	}

	public int attackProc( Char enemy, int damage ) {
		return damage;
	}

	public int defenseProc( Char enemy, int damage ) {
		return damage;
	}

	/**
	 * Movement buffs stack by multiplication, e.g. base 1 with Cripple and Haste gives 0.5 × 3 =
	 * 1.5. Levitation only counts when it speeds up, and the result never falls below 0.1.
	 */
	public float speed() {
		float speed = baseSpeed;
		if (buff( Cripple.class ) != null) speed /= 2f;
		if (buff( FrostStiff.class ) != null) speed *= 0.9f;
		if (buff( Stamina.class ) != null) speed *= 1.5f;
		if (buff( Adrenaline.class ) != null) speed *= 2f;
		if (buff( Haste.class ) != null) speed *= 3f;
		if (buff( Dread.class ) != null) speed *= 2f;
		Levitation lev = buff( Levitation.class );
		if (lev != null && lev.speedFactor > 1f) speed *= lev.speedFactor;
		BindBuff bind = buff( BindBuff.class );
		if (bind != null) speed *= bind.speedFactor();
		return Math.max( 0.1f, speed );
	}

	public float attackDelay() {
		return 1f;
	}

	/** How much faster than normal this char's actions go: below 1 they take longer. */
	protected float actionTimeScale() {
		float scale = 1f;
		Chill chill = buff( Chill.class );
		if (buff( Slow.class ) != null) {
			scale *= 0.5f;
		} else if (chill != null) {
			scale *= chill.speedFactor();
		}
		if (buff( Speed.class ) != null) scale *= 2f;
		// sticky and bind factors are applied by the action time hook
		return Math.max( 0.01f, GameHooks.triggerActionTimeScale( this, scale ) );
	}

	@Override
	public void spend( float time ) {
		super.spend( time / actionTimeScale() );
	}

	// *** Defense multiplier ***

	public float getDefenseMultiplier() {
		return defenseMultiplier;
	}

	public void setDefenseMultiplier( float multiplier ) {
		defenseMultiplier = multiplier;
	}

	public void multiplyDefenseMultiplier( float factor ) {
		defenseMultiplier *= factor;
	}

	// *** Shields, extra HP, DOT ***

	public int shielding() {
		// The sum of the ShieldBuffs is cached, but the hook runs on every call, so its change is
		// never cached.
		if (needsShieldUpdate) {
			int shield = 0;
			for (ShieldBuff s : buffs( ShieldBuff.class )) {
				shield += s.shielding();
			}
			cachedShield = shield;
			needsShieldUpdate = false;
		}
		return GameHooks.triggerShieldingValue( this, cachedShield );
	}

	/** Shield held by a frost barrier, which absorbs after the other shields. */
	public int frostBarrier() {
		FrostBarrier fb = buff( FrostBarrier.class );
		return fb == null ? 0 : fb.shielding();
	}

	public int extraHP() {
		return extraHP;
	}

	/** Extra HP can reach HT plus what the hooks add to that limit. */
	public int extraHPLimit() {
		// HT plus the hook bonus, floored at 0, e.g. HT 20 with a bonus of 5 allows 25 extra HP.
		return Math.max( 0, HT + GameHooks.getExtraHP( this ) );
	}

	/**
	 * Clamps to the room left under the limit, e.g. limit 20, extraHP 15 and amount 10 add only 5;
	 * the hook only hears of a positive gain.
	 */
	public void addExtraHP( int amount ) {
		if (amount <= 0) return;
		int added = Math.min( amount, Math.max( 0, extraHPLimit() - extraHP ) );
		if (added <= 0) return;
		extraHP += added;
		GameHooks.triggerExtraHPAdded( this, added );
	}

	/**
	 * Negative amounts count as 0; returns what was actually taken, at most the current extraHP.
	 */
	public int reduceExtraHP( int amount ) {
		int lost = Math.min( Math.max( 0, amount ), extraHP );
		if (lost <= 0) return 0;
		extraHP -= lost;
		GameHooks.triggerExtraHPLost( this, lost );
		return lost;
	}

	/** Lowers HT (and HP with it), returning how much HT was taken. */
	public int reduceMaxHP( int amount ) {
		// HT never drops below 1, e.g. HT 10 reduced by 20 takes 9 and leaves HT 1, with HP
		// clamped down to it.
		int reduced = Math.min( Math.max( 0, amount ), Math.max( 0, HT - 1 ) );
		if (reduced <= 0) return 0;
		HT -= reduced;
		HP = Math.min( HP, HT );
		GameHooks.triggerMaxHPReduced( this, reduced );
		return reduced;
	}

	/** Damage the DOT buffs on this char are still going to deal. */
	public int incomingDOT() {
		if (needsIncomingDOTUpdate) {
			int total = 0;
			for (Buff b : buffs()) {
				// Only buffs that implement DOTbuff count; the total is cached until the next add
				// or remove.
				if (b instanceof Buff.DOTbuff) {
					total += ((Buff.DOTbuff)b).totalIncomingDMG();
				}
			}
			cachedIncomingDOT = total;
			needsIncomingDOTUpdate = false;
		}
		return cachedIncomingDOT;
	}

	// *** Damage ***

	public void registerInterceptor( DamageInterceptor interceptor ) {
		// A repeated registration is ignored, so an interceptor runs once per hit.
		if (!interceptors.contains( interceptor )) interceptors.add( interceptor );
	}

	public void unregisterInterceptor( DamageInterceptor interceptor ) {
		interceptors.remove( interceptor );
	}

	/**
	 * The live list, not a copy; changes made through it apply directly.
	 */
	public List<DamageInterceptor> getInterceptors() {
		return interceptors;
	}

	/** Sources shown as physical damage that no armour blocked. */
	protected static final HashSet<Class> NO_ARMOR_PHYSICAL_SOURCES = new HashSet<>();

	/** Lets a subclass cap how much HP one hit may take. */
	protected int capHPLoss( int dmg, Object src ) {
		return dmg;
	}

	/**
	 * A public entry to the protected capHPLoss, for code outside the class hierarchy.
	 */
	public int applyCapHPLoss( int dmg, Object src ) {
		return capHPLoss( dmg, src );
	}

	/**
	 * Stages in order: guards, invulnerability, interceptors, immunity and resist, element and
	 * damage type, anti-magic, necklace, Doom, Vulnerable and champion factors, the hero hook,
	 * adhesion, mitigation, loss hooks, the number, death. Shields and extra HP only soak what
	 * survives every multiplier.
	 */
	public void damage( int dmg, Object src ) {

		if (!isAlive() || dmg < 0) {
			return;
		}

		// src may be a Class or an instance; a null source skips the invulnerability, immunity and
		// resist checks.
		Class<?> srcClass = src instanceof Class ? (Class<?>)src : (src == null ? null : src.getClass());

		if (srcClass != null && isInvulnerable( srcClass )) {
			if (sprite != null) sprite.showStatus( CharSprite.POSITIVE, Messages.get( this, "invulnerable" ) );
			return;
		}

		// interceptors (global and this char's own) may change the amount and its breakdown
		dmg = DamageDispatcher.dispatch( this, src, dmg );

		if (srcClass != null) {
			if (isImmune( srcClass )) {
				dmg = 0;
			} else {
				// Each matching resistance halves the damage, e.g. two matches give 0.25, so 10
				// becomes 2.5, rounded to 3.
				dmg = Math.round( dmg * resist( srcClass ) );
			}
		}

		// a hero's hit carries the element and damage type of the weapon it attacks with
		Object carrier = src;
		// When the hero is the source, its weapon supplies the element and damage type.
		if (src instanceof Hero && ((Hero)src).belongings != null) {
			carrier = ((Hero)src).belongings.attackingWeapon();
		}
		String element = carrier instanceof Elements ? ((Elements)carrier).getElement() : null;
		String damageType = carrier instanceof DamageType ? ((DamageType)carrier).getDamageType() : null;

		// Physical element and NONE type are left out; other keys scale by 1 minus resistance,
		// e.g. 0.2 turns 10 into 8 and -0.3 turns 10 into 13. An element and a type of 0.2 each
		// turn 10 into 8, then 6.
		if (element != null && !Elements.PHYSICAL_ELEMENT.equals( element )) {
			dmg = Math.round( dmg * (1f - getElementalResistance( element )) );
		}
		if (damageType != null && !DamageType.NONE_TYPE.equals( damageType )) {
			dmg = Math.round( dmg * (1f - getElementalResistance( damageType )) );
		}
		if (this instanceof Hero && srcClass != null && ((Hero)this).belongings != null) {
			// the anti-magic glyph wards off magic sources
			Armor armor = ((Hero)this).belongings.armor();
			if (armor != null && armor.hasGlyph( AntiMagic.class, this )) {
				// The break makes the glyph subtract once, however many magic classes match.
				for (Class c : AntiMagic.RESISTS) {
					if (c.isAssignableFrom( srcClass )) {
						dmg -= AntiMagic.drRoll( this, armor.buffedLvl() );
						break;
					}
				}
			}
		}
		if (this instanceof Hero && GameHooks.isCrystalNecklaceEquippedAndHighEnergy( (Hero)this, src )) {
			// the crystal necklace takes half of any high-energy damage
			dmg = Math.round( dmg * 0.5f );
			CrystalNecklaceFX.show( this, src );
		}
		// Doom then Vulnerable, e.g. 10 doubles to 20, then 20 × 1.33 = 26.6, rounded to 27.
		if (buff( Doom.class ) != null) dmg *= 2;
		if (buff( Vulnerable.class ) != null) dmg = Math.round( dmg * 1.33f );
		for (ChampionEnemy champ : buffs( ChampionEnemy.class )) {
			dmg = Math.round( dmg * champ.damageTakenFactor() );
		}
		// Needed because the anti-magic subtraction can push the amount below 0.
		dmg = Math.max( 0, dmg );

		if (this instanceof Hero) {
			// the intercept mark now tells of this hit only; the attacker reads it afterwards
			GameHooks.clearHeroDamageIntercepted();
			dmg = GameHooks.triggerDamageTaken( (Hero)this, src, dmg );
			// A hit fully taken by the hero's defences ends here: no number, no mitigation and no
			// death check.
			if (dmg <= 0 && GameHooks.isHeroDamageIntercepted()) {
				return;
			}
			dmg = Math.max( 0, dmg );
		}

		// floating number: icon and colour of the source, elemental adhesion on the way
		DamageVisualResolver.VisualStyle style = DamageVisualResolver.resolveBaseVisual(
				this, src, srcClass, damageType, NO_ARMOR_PHYSICAL_SOURCES );
		// Only a source carrying an element applies adhesion; it may change the style used for the
		// number.
		if (element != null) {
			ElementalAdhesionService.applyAdhesionAndUpdateVisual( this, src, dmg, element, style );
		}

		// Checked again because the steps above may already have ended this char.
		if (!isAlive()) return;

		DamageMitigationPipeline.MitigationResult result =
				DamageMitigationPipeline.applyMitigationAndHpLoss( this, src, dmg );
		// The pipeline may have used up shield buffs, so the cached total is marked stale.
		needsShieldUpdate = true;

		// HP is floored at 0 here, so overkill is not counted, e.g. 5 HP before and -3 after gives
		// 5 lost.
		int hpLost = Math.max( 0, result.hpBeforeLoss - Math.max( HP, 0 ) );

		if (this instanceof Hero && hpLost > 0) {
			GameHooks.triggerHeroHPLost( (Hero)this, src, hpLost );
		}
		if (src instanceof Hero && hpLost > 0) {
			GameHooks.triggerHeroRemovedHP( (Hero)src, this, hpLost );
		}

		// The shown number covers damage soaked by shields and extra HP as well as HP lost.
		int shown = result.remainingDmg + result.shielded + result.extraLost;
		if (sprite != null && shown > 0) {
			int color = DamageVisualResolver.finalizeIconAndResolveColor( style, -1 );
			DamageBreakdown bd = nextDamageBreakdown;
			String text = bd != null ? bd.format( shown ) : Integer.toString( shown );
			// A colour of -1 means the default colour for the icon.
			if (color == -1) {
				sprite.showStatusWithIcon( CharSprite.NEGATIVE, text, style.icon );
			} else {
				sprite.showStatusWithIconColor( CharSprite.NEGATIVE, text, style.icon, color );
			}
		}
		// Cleared once per damage() call that gets this far; the early returns above leave it set.
		nextDamageBreakdown = null;

		if (HP < 0) HP = 0;

		if (!isAlive()) {
			// a hook that claims the death keeps this char going (it sets the health itself)
			if (!GameHooks.triggerCharDie( this, src )) {
				die( src );
			}
		}
	}

	/**
	 * Besides leaving the actor list, any Charm on another char that points at this char's id is
	 * detached.
	 */
	public void destroy() {
		HP = 0;
		Actor.remove( this );

		for (Char ch : Actor.chars()) {
			if (ch.buff( Charm.class ) != null && ch.buff( Charm.class ).object == id()) {
				ch.buff( Charm.class ).detach();
			}
		}
	}

	public void die( Object src ) {
		destroy();
		// A fall into a chasm plays no death animation.
		if (src != Chasm.class) {
			if (sprite != null) sprite.die();
		}
	}

	public boolean isAlive() {
		return HP > 0;
	}

	public boolean isActive() {
		return isAlive();
	}

	// *** Buffs ***

	public synchronized LinkedHashSet<Buff> buffs() {
		// A copy, so callers can detach buffs while iterating.
		return new LinkedHashSet<>( buffs );
	}

	@SuppressWarnings("unchecked")
	public synchronized <T extends Buff> HashSet<T> buffs( Class<T> c ) {
		// Includes subclasses of c; the HashSet does not keep attach order.
		HashSet<T> filtered = new HashSet<>();
		for (Buff b : buffs) {
			if (c.isInstance( b )) {
				filtered.add( (T)b );
			}
		}
		return filtered;
	}

	@SuppressWarnings("unchecked")
	public synchronized <T extends Buff> T buff( Class<T> c ) {
		// The first match in attach order, or null.
		for (Buff b : buffs) {
			if (c.isInstance( b )) {
				return (T)b;
			}
		}
		return null;
	}

	public synchronized boolean isCharmedBy( Char ch ) {
		int chID = ch.id();
		for (Buff b : buffs) {
			if (b instanceof Charm && ((Charm)b).object == chID) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns false for null, duplicates and hook vetoes; the veto is skipped while restoring. The
	 * buff only joins the actor list when this char is already in it.
	 */
	public synchronized boolean add( Buff buff ) {

		if (buff == null || buffs.contains( buff )) return false;

		if (!RESTORING_BUFFS && GameHooks.triggerBuffAdd( this, buff )) {
			return false;
		}

		buffs.add( buff );
		if (Actor.chars().contains( this )) Actor.add( buff );

		needsShieldUpdate = true;
		needsIncomingDOTUpdate = true;
		GameHooks.invalidateListenerCache();

		if (sprite != null && buff.announced && !RESTORING_BUFFS) {
			// Only announced buffs show their name, and never while restoring.
			switch (buff.type) {
				case POSITIVE:
					sprite.showStatus( CharSprite.POSITIVE, buff.name() );
					break;
				case NEGATIVE:
					sprite.showStatus( CharSprite.NEGATIVE, buff.name() );
					break;
				case NEUTRAL:
				default:
					sprite.showStatus( CharSprite.NEUTRAL, buff.name() );
					break;
			}
		}

		return true;
	}

	public synchronized boolean remove( Buff buff ) {

		// Actor.remove runs even if the buff was not in the set; the caches are only marked stale
		// on a real removal.
		boolean removed = buffs.remove( buff );
		Actor.remove( buff );

		if (removed) {
			needsShieldUpdate = true;
			needsIncomingDOTUpdate = true;
			GameHooks.invalidateListenerCache();
		}
		return removed;
	}

	/** Detaches every buff of the class. */
	public synchronized void remove( Class<? extends Buff> buffClass ) {
		// buffs(Class) returns a separate set, so detach() can call remove(Buff) without breaking
		// this loop.
		for (Buff buff : buffs( buffClass )) {
			buff.detach();
		}
	}

	/** A char leaving the queue takes its buffs out with it; they come back when it is added again. */
	@Override
	protected synchronized void onRemove() {
		// Buffs stay in this char's set and only leave the actor list.
		for (Buff buff : buffs.toArray( new Buff[0] )) {
			Actor.remove( buff );
		}
	}

	public synchronized void updateSpriteState() {
		for (Buff buff : buffs) {
			buff.fx( true );
		}
	}

	// *** Resistances ***

	protected final HashSet<Class> resistances = new HashSet<>();

	/** Damage (or effect) multiplier against a source: 1 = full, 0.5 = halved. */
	public float resist( Class effect ) {
		// Each resistance class that matches the effect, from the char, its properties and its
		// buffs, halves the result. The hero then applies the ring and the hook, e.g. one match
		// with a ring factor of 0.8 gives 0.4.
		HashSet<Class> resists = new HashSet<>( resistances );
		for (Property p : properties()) {
			resists.addAll( p.resistances() );
		}
		for (Buff b : buffs()) {
			resists.addAll( b.resistances() );
		}

		float result = 1f;
		for (Class c : resists) {
			if (c.isAssignableFrom( effect )) {
				result *= 0.5f;
			}
		}
		if (this instanceof Hero) {
			result *= RingOfElements.resist( this, effect );
			result = GameHooks.triggerResistModifier( (Hero)this, effect, result );
		}
		return result;
	}

	protected final HashSet<Class> immunities = new HashSet<>();

	/**
	 * Matches on superclasses too, through isAssignableFrom, across the char's own set, its
	 * properties and its buffs.
	 */
	public boolean isImmune( Class effect ) {
		HashSet<Class> immunes = new HashSet<>( immunities );
		for (Property p : properties()) {
			immunes.addAll( p.immunities() );
		}
		for (Buff b : buffs()) {
			immunes.addAll( b.immunities() );
		}

		for (Class c : immunes) {
			if (c.isAssignableFrom( effect )) {
				return true;
			}
		}
		return false;
	}

	/** Invulnerable chars ignore damage from the given source entirely. */
	public boolean isInvulnerable( Class effect ) {
		return buff( Invulnerability.class ) != null || TestModeBridge.hasImmortalShield( this );
	}

	public float baseElementalResistance( String element ) {
		Float v = elementalResistances.get( element );
		// Unset keys count as 0, meaning no change to damage.
		return v == null ? 0f : v;
	}

	public float getElementalResistance( String element ) {
		return getElementalResistance( element, true );
	}

	/**
	 * The resistance to an element or damage type key. With the necklace, an equipped crystal
	 * necklace weakens it; an ice-resist buff halves the ice damage still let through.
	 */
	public float getElementalResistance( String element, boolean withNecklace ) {
		// Positive values cut damage and negative values add to it, as applied in damage().
		float res = baseElementalResistance( element );
		if (withNecklace && this instanceof Hero && ((Hero)this).hasCrystalNecklace()) {
			res = CrystalNecklace.applyResist( element, res );
		}
		if (Elements.ICE_ELEMENT.equals( element ) && buff( IceResistBuff.class ) != null) {
			// Halves the share let through, e.g. 0.2 becomes 1 - 0.8 × 0.5 = 0.6, and -0.3 becomes
			// 0.35.
			res = 1f - (1f - res) * 0.5f;
		}
		return res;
	}

	public void setElementalResistance( String element, float value ) {
		elementalResistances.put( element, value );
	}

	public float getElementAhesion( String element ) {
		Float v = ElementAhesion.get( element );
		return v == null ? 0f : v;
	}

	// *** Movement ***

	public void move( int step ) {
		move( step, true );
	}

	public void move( int step, boolean travelling ) {

		// Only an adjacent step while travelling can be thrown off by Vertigo.
		if (travelling && Dungeon.level.adjacent( step, pos ) && buff( Vertigo.class ) != null) {
			if (sprite != null) sprite.interruptMotion();
			// A random neighbour; if it is blocked, needs open space for a LARGE char or is
			// occupied, the char does not move at all.
			int newPos = pos + PathFinder.NEIGHBOURS8[Random.Int( 8 )];
			if (!(Dungeon.level.passable[newPos] || Dungeon.level.avoid[newPos])
					|| (properties().contains( Property.LARGE ) && !Dungeon.level.openSpace[newPos])
					|| Actor.findChar( newPos ) != null) {
				return;
			} else {
				if (sprite != null) sprite.move( pos, newPos );
				step = newPos;
			}
		}

		// These two see the old pos, since pos changes after them; the step hook below gets both
		// ends.
		GameHooks.triggerCharMove( this, step );
		SnowFootprintManager.onCharStep( this, pos, step );

		int from = pos;
		pos = step;

		GameHooks.onEiffelStep( this, from, step );

		// Other chars' sprites follow the hero's view of the new cell.
		if (this != Dungeon.hero && sprite != null) {
			sprite.visible = Dungeon.level.heroFOV[pos];
		}

		// Lets the level react to the char on its new cell.
		Dungeon.level.occupyCell( this );
	}

	public int distance( Char other ) {
		return Dungeon.level.distance( pos, other.pos );
	}

	public static Char findChar( int pos ) {
		return Actor.findChar( pos );
	}

	/** A water cell frozen over by the weather. */
	public static boolean isIceCell( int cell ) {
		// False without a level, off the map, or when the weather keeps water unfrozen.
		return Dungeon.level != null && cell >= 0 && cell < Dungeon.level.length()
				&& Dungeon.level.water[cell] && WeatherManager.isWaterFrozen();
	}

	/** A walk has ended on screen. Walks don't hold the turn queue, so there is nothing to resume. */
	public void onMotionComplete() {
	}

	public void onAttackComplete() {
		// Hands control back to the actor queue once the attack animation ends.
		next();
	}

	public void onOperateComplete() {
		next();
	}

	/** Higher is harder to notice. */
	public float stealth() {
		return 0;
	}

	// *** Properties ***

	protected final HashSet<Property> properties = new HashSet<>();

	public HashSet<Property> properties() {
		// A copy; subclasses change the protected set itself.
		return new HashSet<>( properties );
	}

	public static boolean hasProp( Char ch, Property p ) {
		return (ch != null && ch.properties().contains( p ));
	}

	public enum Property {
		BOSS,
		MINIBOSS,
		UNDEAD,
		DEMONIC,
		/**
		 * Each of INORGANIC, FIERY and ICY grants only immunities, which isImmune() reads through
		 * immunities().
		 */
		INORGANIC( new Class[0],
				new Class[]{ Bleeding.class, ToxicGas.class, Poison.class } ),
		FIERY( new Class[0],
				new Class[]{ Burning.class, Fire.class } ),
		ICY( new Class[0],
				new Class[]{ Frost.class, Chill.class } ),
		LARGE,
		IMMOVABLE,
		STATIC,
		BEAST,
		AQUATIC;

		private final HashSet<Class> resistances = new HashSet<>();
		private final HashSet<Class> immunities = new HashSet<>();

		Property() {
		}

		/**
		 * The arrays are copied into sets, and the getters return copies again.
		 */
		Property( Class[] resistances, Class[] immunities ) {
			this.resistances.addAll( Arrays.asList( resistances ) );
			this.immunities.addAll( Arrays.asList( immunities ) );
		}

		public HashSet<Class> resistances() {
			return new HashSet<>( resistances );
		}

		public HashSet<Class> immunities() {
			return new HashSet<>( immunities );
		}
	}
}
