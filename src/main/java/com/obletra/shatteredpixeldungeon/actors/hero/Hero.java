package com.obletra.shatteredpixeldungeon.actors.hero;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.newblobs.Steam;
import com.obletra.shatteredpixeldungeon.actors.buffs.Barkskin;
import com.obletra.shatteredpixeldungeon.actors.buffs.Berserk;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Combo;
import com.obletra.shatteredpixeldungeon.actors.buffs.Fury;
import com.obletra.shatteredpixeldungeon.actors.buffs.Hunger;
import com.obletra.shatteredpixeldungeon.actors.buffs.Invisibility;
import com.obletra.shatteredpixeldungeon.actors.buffs.Light;
import com.obletra.shatteredpixeldungeon.actors.buffs.MindVision;
import com.obletra.shatteredpixeldungeon.actors.buffs.MonkEnergy;
import com.obletra.shatteredpixeldungeon.actors.buffs.Regeneration;
import com.obletra.shatteredpixeldungeon.actors.buffs.Weakness;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.PhaseVectorBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.ShadowWalk;
import com.obletra.shatteredpixeldungeon.actors.hero.abilities.ArmorAbility;
import com.obletra.shatteredpixeldungeon.actors.hero.abilities.warrior.Endure;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.TimeErosion;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.ArmorBite;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.KindOfWeapon;
import com.obletra.shatteredpixeldungeon.items.armor.Armor;
import com.obletra.shatteredpixeldungeon.items.keys.IronKey;
import com.obletra.shatteredpixeldungeon.items.potions.elixirs.ElixirOfMight;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfForce;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfMight;
import com.obletra.shatteredpixeldungeon.items.traits.DustManipulationTrait;
import com.obletra.shatteredpixeldungeon.items.traits.FogStalkerTrait;
import com.obletra.shatteredpixeldungeon.items.traits.KeenSearchTrait;
import com.obletra.shatteredpixeldungeon.items.trinket_u.EquipTrinket;
import com.obletra.shatteredpixeldungeon.items.trinket_u.TrinketTurnTicker;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.CrystalNecklace;
import com.obletra.shatteredpixeldungeon.items.trinkets.EyeOfNewt;
import com.obletra.shatteredpixeldungeon.items.trinkets.FerretTuft;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Flail;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.RoundShield;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.features.Chasm;
import com.obletra.shatteredpixeldungeon.levels.features.LevelTransition;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.mechanics.rules.MovementRules;
import com.obletra.shatteredpixeldungeon.mechanics.stats.HeroStatPipeline;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.plants.Swiftthistle;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.ui.StatusPane;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.weather.WeatherManager;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherType;
import com.obletra.shatteredpixeldungeon.windows.WndAlchemy;
import com.watabou.noosa.Game;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The player's character. It acts when it has an action to carry out (walk, attack, pick up,
 * take the stairs, interact) and otherwise waits for the player; it earns experience and levels,
 * carries its belongings, traits, relics and trinkets, and ends the run when it dies.
 */
public class Hero extends Char {

	/** A source of death that has its own way of ending the run. */
	public interface Doom {
		void onDeath();
	}

	{
		actPriority = HERO_PRIO;
		alignment = Alignment.ALLY;
	}

	public static final int MAX_LEVEL = 30;

	public static final int STARTING_STR = 10;

	private static final float TIME_TO_REST    = 1f;
	private static final float TIME_TO_SEARCH  = 2f;

	public HeroClass heroClass = HeroClass.ROGUE;
	public HeroSubClass subClass = HeroSubClass.NONE;
	public ArmorAbility armorAbility = null;
	public ArrayList<LinkedHashMap<Talent, Integer>> talents = new ArrayList<>();

	public int attackSkill = 10;
	public int defenseSkill = 5;

	public boolean ready = false;
	public boolean resting = false;
	public boolean damageInterrupt = true;
	public HeroAction curAction = null;
	public HeroAction lastAction = null;

	public Char enemy;

	public Belongings belongings;

	public int STR;

	public int lvl = 1;
	public int exp = 0;

	public int HTBoost = 0;

	private final ArrayList<Mob> visibleEnemies = new ArrayList<>();

	//mobs the hero senses through walls or out of view
	public ArrayList<Mob> mindVisionEnemies = new ArrayList<>();

	//firearm aiming: the last enemy shot at, and whether the last action was a firearm one
	private Mob lastFirearmTargetEnemy = null;
	public boolean lastFirearmTargetEnemyInFOV = false;
	public boolean lastFirearmTargetEnemyHit = false;
	public boolean lastActionWasFirearm = false;
	public boolean settingLastActionWasFirearm = false;

	public Hero() {
		super();

		HP = HT = 20;
		STR = STARTING_STR;

		belongings = new Belongings( this );
	}

	// *** Level, HP, strength ***

	public static int hpPerLevel( HeroClass cls ) {
		return 5;
	}

	/** A damage roll of the hero's own attacks and effects: weighted towards the middle. */
	public static int heroDamageIntRange( int min, int max ) {
		return Random.NormalIntRange( min, max );
	}

	public void updateHT( boolean boostHP ) {
		int curHT = HT;

		HT = 20 + hpPerLevel( heroClass ) * (lvl - 1) + HTBoost;
		float multiplier = RingOfMight.HTMultiplier( this );
		HT = Math.round( multiplier * HT );

		ElixirOfMight.HTBoost elixir = buff( ElixirOfMight.HTBoost.class );
		if (elixir != null) {
			HT += elixir.boost();
		}

		if (boostHP) {
			HP += Math.max( HT - curHT, 0 );
		}
		HP = Math.min( HP, HT );
	}

	public int STR() {
		return Math.round( HeroStatPipeline.evaluateStrength( this ).finalValue );
	}

	public int maxExp() {
		return maxExp( lvl );
	}

	public static int maxExp( int lvl ) {
		return 5 + lvl * 5;
	}

	public void earnExp( int exp, Class source ) {

		this.exp += exp;

		boolean levelUp = false;
		while (this.exp >= maxExp()) {
			this.exp -= maxExp();
			if (lvl < MAX_LEVEL) {
				lvl++;
				levelUp = true;

				updateHT( true );
				attackSkill++;
				defenseSkill++;

				//each new talent tier also awakens one trait to choose (hero window, traits tab)
				for (int tier = 1; tier <= Talent.MAX_TALENT_TIERS; tier++) {
					if (lvl == Talent.tierLevelThresholds[tier]) {
						belongings.pendingTraitPicks++;
						GLog.p( Messages.get( Hero.class, "trait_pick" ) );
					}
				}
			} else {
				this.exp = 0;
			}
		}

		if (levelUp) {
			if (sprite != null) {
				GLog.p( Messages.get( Hero.class, "new_level", lvl ) );
				sprite.showStatus( CharSprite.POSITIVE, Messages.get( Hero.class, "level_up" ) );
			}
			for (int tier = 1; tier <= Talent.MAX_TALENT_TIERS; tier++) {
				if (talentPointsAvailable( tier ) > 0) {
					StatusPane.talentBlink = 10f;
					break;
				}
			}
		}
	}

	public void boostAttackSkill( int amount ) {
		attackSkill += amount;
	}

	public void boostDefenseSkill( int amount ) {
		defenseSkill += amount;
	}

	public void boostCombatSkills( int amount ) {
		attackSkill += amount;
		defenseSkill += amount;
	}

	public int baseAttackSkill() {
		return attackSkill;
	}

	public int baseDefenseSkill() {
		return defenseSkill;
	}

	public float baseSpeed() {
		return baseSpeed;
	}

	/** The armour tier the sprite is drawn in. */
	public int tier() {
		Armor armor = belongings.armor();
		return armor == null ? 0 : armor.tier;
	}

	public boolean isStarving() {
		Hunger hunger = buff( Hunger.class );
		return hunger != null && hunger.isStarving();
	}

	// *** Talents ***

	public int pointsInTalent( Talent talent ) {
		for (LinkedHashMap<Talent, Integer> tier : talents) {
			Integer points = tier.get( talent );
			if (points != null) return points;
		}
		return 0;
	}

	public boolean hasTalent( Talent talent ) {
		return pointsInTalent( talent ) > 0;
	}

	public void upgradeTalent( Talent talent ) {
		for (LinkedHashMap<Talent, Integer> tier : talents) {
			if (tier.containsKey( talent )) {
				tier.put( talent, tier.get( talent ) + 1 );
			}
		}
		Talent.onTalentUpgraded( this, talent );
	}

	public int talentPointsSpent( int tier ) {
		int total = 0;
		if (tier - 1 < talents.size()) {
			for (int points : talents.get( tier - 1 ).values()) {
				total += points;
			}
		}
		return total;
	}

	/** Points earned in a tier by level, less those spent there. */
	public int talentPointsAvailable( int tier ) {
		if (lvl < (Talent.tierLevelThresholds[tier] - 1)
				|| (tier == 3 && subClass == HeroSubClass.NONE)
				|| (tier == 4 && armorAbility == null)) {
			return 0;
		} else if (lvl >= Talent.tierLevelThresholds[tier + 1]) {
			return Talent.tierLevelThresholds[tier + 1] - Talent.tierLevelThresholds[tier] - talentPointsSpent( tier );
		} else {
			return 1 + lvl - Talent.tierLevelThresholds[tier] - talentPointsSpent( tier );
		}
	}

	// *** Saving ***

	private static final String CLASS       = "class";
	private static final String SUBCLASS    = "subClass";
	private static final String ABILITY     = "armorAbility";
	private static final String ATTACK      = "attackSkill";
	private static final String DEFENSE     = "defenseSkill";
	private static final String STRENGTH    = "STR";
	private static final String LEVEL       = "lvl";
	private static final String EXPERIENCE  = "exp";
	private static final String HTBOOST     = "htboost";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );

		bundle.put( CLASS, heroClass );
		bundle.put( SUBCLASS, subClass );
		bundle.put( ABILITY, armorAbility );
		Talent.storeTalentsInBundle( bundle, this );

		bundle.put( ATTACK, attackSkill );
		bundle.put( DEFENSE, defenseSkill );

		bundle.put( STRENGTH, STR );

		bundle.put( LEVEL, lvl );
		bundle.put( EXPERIENCE, exp );

		bundle.put( HTBOOST, HTBoost );

		belongings.storeInBundle( bundle );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {

		lvl = bundle.getInt( LEVEL );
		exp = bundle.getInt( EXPERIENCE );

		HTBoost = bundle.getInt( HTBOOST );

		super.restoreFromBundle( bundle );

		heroClass = bundle.getEnum( CLASS, HeroClass.class );
		subClass = bundle.getEnum( SUBCLASS, HeroSubClass.class );
		Bundlable ability = bundle.get( ABILITY );
		armorAbility = ability instanceof ArmorAbility ? (ArmorAbility) ability : null;
		talents.clear();
		Talent.restoreTalentsFromBundle( bundle, this );

		attackSkill = bundle.getInt( ATTACK );
		defenseSkill = bundle.getInt( DEFENSE );

		STR = bundle.getInt( STRENGTH );

		belongings.restoreFromBundle( bundle );
	}

	/** Starts the hero's ongoing processes: regeneration, hunger and the trinket ticks. */
	public void live() {
		if (buff( Regeneration.class ) == null) {
			Buff.affect( this, Regeneration.class );
		}
		if (buff( Hunger.class ) == null) {
			Buff.affect( this, Hunger.class );
		}
		if (buff( TrinketTurnTicker.class ) == null) {
			Buff.affect( this, TrinketTurnTicker.class );
		}
	}

	// *** Combat ***

	@Override
	public int attackSkill( Char target ) {
		return HeroCombatResolver.attackSkill( this, target );
	}

	@Override
	public int defenseSkill( Char enemy ) {
		//a parry, a guard or a focused dodge turns the attack aside; defenseVerb uses it up
		if (buff( Combo.ParryTracker.class ) != null
				|| buff( RoundShield.GuardTracker.class ) != null
				|| buff( MonkEnergy.MonkAbility.Focus.FocusBuff.class ) != null) {
			return INFINITE_EVASION;
		}
		Talent.LiquidAgilEVATracker liqEva = buff( Talent.LiquidAgilEVATracker.class );
		if (liqEva != null && pointsInTalent( Talent.LIQUID_AGILITY ) == 2) {
			liqEva.detach();
			return INFINITE_EVASION;
		}

		float evasion = HeroStatPipeline.evaluateDefenseSkill( this ).finalValue;
		FerretTuft tuft = belongings.getItem( FerretTuft.class );
		evasion *= FerretTuft.evasionMultiplier( tuft != null ? tuft.buffedLvl() : -1 );
		return Math.round( evasion );
	}

	@Override
	public String defenseVerb() {
		String verb = HeroCombatResolver.defenseVerb( this );
		return verb != null ? verb : super.defenseVerb();
	}

	@Override
	public int drRoll() {
		int dr = HeroCombatResolver.drRoll( this, Random.NormalIntRange( 0, Barkskin.currentLevel( this ) ) );
		dr = Math.max( 0, dr - ArmorBite.reduction( this ) );
		dr = TimeErosion.apply( this, dr );
		//firearm modules (e.g. an aimed optical sight) change the wielder's armour
		return GameHooks.triggerFirearmDR( this, dr );
	}

	@Override
	public int damageRoll() {
		float dmg = HeroCombatResolver.damageRoll( this );

		Berserk berserk = buff( Berserk.class );
		if (berserk != null) dmg = berserk.damageFactor( Math.round( dmg ) );

		if (buff( Fury.class ) != null) dmg *= 1.5f;

		Endure.EndureTracker endure = buff( Endure.EndureTracker.class );
		if (endure != null) dmg = endure.damageFactor( dmg );

		if (buff( Weakness.class ) != null) dmg *= 0.67f;

		if (WeatherManager.has( WeatherType.FOG ) && FogStalkerTrait.has( this )) dmg *= 1.1f;

		return Math.max( 0, Math.round( dmg ) );
	}

	@Override
	public float speed() {
		return HeroStatPipeline.evaluateMoveSpeed( this ).finalValue;
	}

	//the same figure the hero window shows (slow, chill, speed, sticky, bind, stat providers)
	@Override
	protected float actionTimeScale() {
		return HeroStatPipeline.evaluateActionTimeScale( this ).finalValue;
	}

	@Override
	public float attackDelay() {
		return HeroCombatResolver.attackDelay( this );
	}

	@Override
	public int attackProc( Char enemy, int damage ) {
		damage = HeroCombatResolver.attackProc( this, enemy, damage );
		damage = GameHooks.triggerDamageDealt( this, enemy, damage );
		GameHooks.triggerHeroDealtDamage( this, enemy, damage );
		return damage;
	}

	@Override
	public int defenseProc( Char enemy, int damage ) {
		return HeroCombatResolver.defenseProc( this, enemy, damage );
	}

	@Override
	public boolean attack( Char enemy, float dmgMulti, float dmgBonus, float accMulti ) {
		//thrown and fired weapons go through shoot(), which sets the thrown weapon slot
		boolean melee = belongings.thrownWeapon == null;
		boolean hit = super.attack( enemy, dmgMulti, dmgBonus, accMulti );
		DustManipulationTrait.onHeroMeleeFinished( this, enemy, hit, melee );
		return hit;
	}

	public boolean canAttack( Char enemy ) {
		return HeroCombatResolver.canAttack( this, enemy );
	}

	/** The hero can open a fight with a surprise attack unless its weapon is too heavy or a flail. */
	public boolean canSurpriseAttack() {
		KindOfWeapon wep = belongings.attackingWeapon();
		if (wep == null || RingOfForce.fightingUnarmed( this )) return true;
		if (wep instanceof Weapon && STR() < ((Weapon) wep).STRReq()) return false;
		return !(wep instanceof Flail);
	}

	/** Attacks an enemy with a thrown or fired weapon. */
	public boolean shoot( Char enemy, KindOfWeapon wep ) {
		this.enemy = enemy;
		KindOfWeapon prev = belongings.thrownWeapon;
		belongings.thrownWeapon = wep;
		boolean hit = attack( enemy );
		Invisibility.dispel();
		belongings.thrownWeapon = prev;
		return hit;
	}

	/** Resolves the melee attack on the current enemy within the turn of another effect. */
	public boolean resolveSyncedMeleeAttack() {
		return HeroCombatResolver.resolveSyncedMeleeAttack( this );
	}

	/** Spends the time of an action; the turn is then handed on by whoever started it. */
	public void spendAction( float time ) {
		spend( time );
	}

	@Override
	public float stealth() {
		float stealth = super.stealth();
		Armor armor = belongings.armor();
		if (armor != null) {
			stealth = armor.stealthFactor( this, stealth );
		}
		return stealth;
	}

	/** How many buffs the hero carries (part of the hook cache key). */
	public int buffCount() {
		return buffs().size();
	}

	public boolean hasCrystalNecklace() {
		for (EquipTrinket t : belongings.activeTrinkets()) {
			if (t instanceof CrystalNecklace) return true;
		}
		return false;
	}

	@Override
	public void damage( int dmg, Object src ) {
		Endure.EndureTracker endure = buff( Endure.EndureTracker.class );
		if (endure != null) {
			dmg = endure.adjustDamageTaken( dmg );
		}

		if (!(src instanceof Hunger) && damageInterrupt) {
			interrupt();
			resting = false;
		}

		super.damage( dmg, src );
	}

	@Override
	public void die( Object cause ) {

		curAction = null;
		ready = false;

		Actor.fixTime();
		super.die( cause );

		if (cause instanceof Doom) {
			((Doom) cause).onDeath();
		}

		//the run is over, whatever killed the hero: no save to continue, the end window leads back to the title
		if (this == Dungeon.hero) {
			Dungeon.deleteGame();
			GameScene.gameOver();
		}
	}

	// *** Turns ***

	@Override
	public void spend( float time ) {
		//inside a time bubble the hero's actions use up the bubble instead of passing time
		Swiftthistle.TimeBubble bubble = buff( Swiftthistle.TimeBubble.class );
		if (bubble != null && bubble.processTime( time )) {
			return;
		}
		super.spend( time );
	}

	public void spendAndNext( float time ) {
		busy();
		spend( time );
		next();
	}

	public void busy() {
		ready = false;
	}

	private void ready() {
		if (sprite != null && sprite.looping()) sprite.idle();
		curAction = null;
		damageInterrupt = true;
		ready = true;
	}

	/** Stops the current action; it can be taken up again with resume(). */
	public void interrupt() {
		if (isAlive() && curAction != null
				&& ((curAction instanceof HeroAction.Move && curAction.dst != pos)
				|| curAction instanceof HeroAction.LvlTransition
				|| curAction instanceof HeroAction.InteractTile)) {
			lastAction = curAction;
		}
		curAction = null;
	}

	/** Carries on with the interrupted (or just set) action. */
	public void resume() {
		if (curAction == null) curAction = lastAction;
		lastAction = null;
		damageInterrupt = false;
		next();
	}

	public void rest( boolean fullRest ) {
		spendAndNext( TIME_TO_REST );
		if (!fullRest && sprite != null) {
			sprite.showStatus( CharSprite.DEFAULT, Messages.get( this, "wait" ) );
		}
		resting = fullRest;
	}

	@Override
	protected boolean act() {

		//Dungeon.observe computes the hero's field of view (what Char.act does for other chars)
		//and refreshes the level's view with it
		updateViewDistance();
		Dungeon.observe();

		GameHooks.triggerHeroAct( this );

		if (paralysed > 0) {
			curAction = null;
			spendAndNext( TICK );
			return false;
		}

		checkVisibleMobs();

		if (curAction == null) {
			//a full rest goes on until the hero is healed (or can't heal) or something interrupts it
			if (resting && (HP >= HT || isStarving() || !GameHooks.canNaturalRegen( this ))) {
				resting = false;
			}
			if (resting) {
				//the player may still give an order, which ends the rest
				ready = true;
				spendConstant( TIME_TO_REST );
				//one rest turn per frame, so the screen keeps up and input can interrupt it
				Game.runOnRenderThread( new Callback() {
					@Override
					public void call() {
						Actor.next();
					}
				} );
			} else {
				ready();
			}
			return false;
		}

		resting = false;
		ready = false;

		if (curAction instanceof HeroAction.Move) {
			return actMove( (HeroAction.Move) curAction );
		} else if (curAction instanceof HeroAction.Interact) {
			return actInteract( (HeroAction.Interact) curAction );
		} else if (curAction instanceof HeroAction.PickUp) {
			return actPickUp( (HeroAction.PickUp) curAction );
		} else if (curAction instanceof HeroAction.OpenChest) {
			return actOpenChest( (HeroAction.OpenChest) curAction );
		} else if (curAction instanceof HeroAction.Unlock) {
			return actUnlock( (HeroAction.Unlock) curAction );
		} else if (curAction instanceof HeroAction.LvlTransition) {
			return actTransition( (HeroAction.LvlTransition) curAction );
		} else if (curAction instanceof HeroAction.InteractTile) {
			return actInteractTile( (HeroAction.InteractTile) curAction );
		} else if (curAction instanceof HeroAction.Alchemy) {
			return actAlchemy( (HeroAction.Alchemy) curAction );
		} else if (curAction instanceof HeroAction.Attack) {
			return actAttack( (HeroAction.Attack) curAction );
		}

		//an action the hero has no way to carry out
		ready();
		return false;
	}

	/** The view distance the level's sight gives the hero, before hooks and stat providers. */
	private void updateViewDistance() {
		float dist = Dungeon.level.viewDistance;
		if (buff( Light.class ) != null && dist < 6) dist = 6;
		if (Steam.volumeAt( pos, Steam.class ) > 0) dist /= 2f;
		if (WeatherManager.has( WeatherType.FOG )) dist *= 0.67f;
		if (hasTalent( Talent.FARSIGHT )) dist *= 1f + 0.25f * pointsInTalent( Talent.FARSIGHT );
		EyeOfNewt newt = belongings.getItem( EyeOfNewt.class );
		dist *= EyeOfNewt.visionRangeMultiplier( newt != null ? newt.buffedLvl() : -1 );
		viewDistance = Math.max( 1, Math.round( dist ) );
	}

	private boolean actMove( HeroAction.Move action ) {
		return approach( true, action.dst );
	}

	private boolean actInteract( HeroAction.Interact action ) {
		Char ch = action.ch;
		if (ch.isAlive() && ch.canInteract( this )) {
			ready();
			if (sprite != null) sprite.turnTo( pos, ch.pos );
			return ch.interact( this );
		} else {
			return approach( fieldOfView[ch.pos], ch.pos );
		}
	}

	private boolean actPickUp( HeroAction.PickUp action ) {
		int dst = action.dst;
		if (pos == dst) {
			Heap heap = Dungeon.level.heaps.get( pos );
			if (heap != null && heap.type == Heap.Type.HEAP) {
				Item item = heap.peek();
				if (item != null && item.doPickUp( this )) {
					heap.pickUp();
					curAction = null;
				} else {
					if (item != null) {
						GLog.n( Messages.get( this, "you_cant_have", item.name() ) );
					}
					ready();
				}
			} else {
				ready();
			}
			return false;
		} else {
			return approach( true, dst );
		}
	}

	private boolean actOpenChest( HeroAction.OpenChest action ) {
		int dst = action.dst;
		if (Dungeon.level.adjacent( pos, dst ) || pos == dst) {
			Heap heap = Dungeon.level.heaps.get( dst );
			if (heap != null && heap.type != Heap.Type.HEAP) {
				//opening takes a turn; the items then lie there as a plain heap
				heap.type = Heap.Type.HEAP;
				if (heap.sprite != null) heap.sprite.view( heap ).place( dst );
				sprite.operate( dst );
				curAction = null;
				spendAndNext( 1f );
			} else {
				ready();
			}
			return false;
		} else {
			return approach( true, dst );
		}
	}

	//next to a locked door: one iron key of this depth opens it for good
	private boolean actUnlock( HeroAction.Unlock action ) {
		int door = action.dst;
		if (Dungeon.level.adjacent( pos, door )) {
			IronKey key = null;
			for (IronKey k : belongings.getAllItems( IronKey.class )) {
				if (k.depth == Dungeon.depth) key = k;
			}
			if (key != null && Dungeon.level.map[door] == Terrain.LOCKED_DOOR) {
				key.detach( belongings.backpack );
				Level.set( door, Terrain.DOOR );
				GameScene.updateMap( door );
				if (sprite != null) sprite.operate( door );
				curAction = null;
				spendAndNext( 1f );
			} else {
				GLog.w( Messages.get( this, "locked_door" ) );
				ready();
			}
			return false;
		} else {
			return approach( true, door );
		}
	}

	private boolean actTransition( HeroAction.LvlTransition action ) {
		int dst = action.dst;
		LevelTransition transition = Dungeon.level.getTransition( dst );
		if (transition != null && (pos == dst || transition.inside( Dungeon.level.cellToPoint( pos ) ))) {
			curAction = null;
			if (!Dungeon.level.activateTransition( this, transition )) {
				GLog.w( Messages.get( this, "leave" ) );
				ready();
			}
			return false;
		} else {
			return approach( true, dst );
		}
	}

	private boolean actInteractTile( HeroAction.InteractTile action ) {
		int dst = action.dst;
		if (Dungeon.level.distance( pos, dst ) <= 1) {
			//next to the tile: its hook does the interaction
			curAction = null;
			ready();
			GameHooks.triggerTileInteract( this, dst );
			return false;
		} else {
			return approach( true, dst );
		}
	}

	private boolean actAlchemy( HeroAction.Alchemy action ) {
		int dst = action.dst;
		if (Dungeon.level.adjacent( pos, dst )) {
			//next to the pot: its window takes the ingredients
			curAction = null;
			ready();
			GameScene.show( new WndAlchemy() );
			return false;
		} else {
			return approach( true, dst );
		}
	}

	private boolean actAttack( HeroAction.Attack action ) {
		enemy = action.target;

		if (enemy.isAlive() && canAttack( enemy ) && !isCharmedBy( enemy )) {
			//a ready dust form plays its own synced attack and ends the turn itself
			if (DustManipulationTrait.tryStartAttackFx( this, enemy )) {
				return false;
			}
			if (sprite != null) {
				//the hit is resolved when the sprite's swing completes (onAttackComplete)
				sprite.attack( enemy.pos );
				return false;
			}
			HeroCombatResolver.resolveSyncedMeleeAttack( this );
			return true;
		} else {
			return approach( fieldOfView[enemy.pos], enemy.pos );
		}
	}

	//the sprite has shown the swing: the hit is resolved and the turn handed on
	@Override
	public void onAttackComplete() {
		HeroCombatResolver.resolveSyncedMeleeAttack( this );
		super.onAttackComplete();
	}

	/** An action's way to its cell: one step when the cell is in reach, else the hero waits for orders. */
	private boolean approach( boolean inReach, int target ) {
		if (inReach && getCloser( target )) {
			return true;
		}
		ready();
		return false;
	}

	/** A cell the hero may go through though it is not passable: a phase hook or Shadow Walk lets it. */
	private boolean canPhaseThrough( int cell ) {
		return GameHooks.canHeroPhaseThrough( this, cell )
				|| (buff( ShadowWalk.class ) != null && ShadowWalk.canPassCell( Dungeon.level, cell ));
	}

	/** One step towards a cell; false when there is no step to take. */
	private boolean getCloser( final int target ) {

		if (target == pos) {
			return false;
		}

		if (rooted) {
			return false;
		}

		int step = -1;

		if (Dungeon.level.adjacent( pos, target )) {

			if (Actor.findChar( target ) == null) {
				if (Dungeon.level.passable[target] || Dungeon.level.avoid[target] || canPhaseThrough( target )) {
					step = target;
				}
			}

		} else {

			int len = Dungeon.level.length();
			boolean[] p = Dungeon.level.passable;
			boolean[] v = Dungeon.level.visited;
			boolean[] m = Dungeon.level.mapped;
			boolean[] passable = new boolean[len];
			for (int i = 0; i < len; i++) {
				passable[i] = (p[i] || canPhaseThrough( i )) && (v[i] || m[i]);
			}
			passable[target] = p[target] || Dungeon.level.avoid[target] || canPhaseThrough( target );

			for (Char c : Actor.chars()) {
				if (c != this && c.pos != target && fieldOfView != null && c.pos < len && fieldOfView[c.pos]) {
					passable[c.pos] = false;
				}
			}

			PathFinder.Path path = PathFinder.find( pos, target, passable );
			if (path != null && !path.isEmpty()) {
				step = path.removeFirst();
			}
		}

		//a movement rule (e.g. no diagonal steps in a tower zone) may forbid the step: go round it
		//through a free orthogonal neighbour that is next to the wanted cell
		if (step != -1 && MovementRules.isStepBlocked( pos, step )) {
			int detour = -1;
			for (int n : PathFinder.NEIGHBOURS4) {
				int c = pos + n;
				if (c >= 0 && c < Dungeon.level.length() && c != step
						&& Dungeon.level.passable[c] && Actor.findChar( c ) == null
						&& Dungeon.level.adjacent( c, step ) && !MovementRules.isStepBlocked( pos, c )) {
					detour = c;
					break;
				}
			}
			step = detour;
		}

		if (step == -1) {
			return false;
		}

		if (Dungeon.level.pit[step] && !flying && !Dungeon.level.solid[step]) {
			if (!Dungeon.level.interceptHeroChasmStep( this, step )) {
				int from = pos;
				move( step );
				if (sprite != null) sprite.move( from, step );
				Chasm.heroFall( step );
			}
			return false;
		}

		float delay = 1 / speed();
		if (!Dungeon.level.passable[step]) {
			delay = GameHooks.onHeroPhaseStep( this, step, delay );
		}

		int from = pos;
		//a dust wanderer dashing along a phase vector moves faster
		delay *= PhaseVectorBuff.tryConsumeMoveFactor( this, from, step );
		int w = Dungeon.level.width();
		GameHooks.lastMovedDx = step % w - from % w;
		GameHooks.lastMovedDy = step / w - from / w;
		move( step );
		if (sprite != null) sprite.move( from, step );

		spend( delay );

		GameHooks.triggerHeroMoved( this );
		GameHooks.triggerStep( this );

		search( false );

		return true;
	}

	/**
	 * Decides what a tap on a cell means and sets it as the current action. Returns true when the
	 * hero has something to do; the caller then hands the turn on with next().
	 */
	public boolean handle( int cell ) {

		if (cell == -1 || Dungeon.level == null || cell < 0 || cell >= Dungeon.level.length()) {
			return false;
		}

		if (fieldOfView == null || fieldOfView.length != Dungeon.level.length()) {
			fieldOfView = new boolean[Dungeon.level.length()];
			Dungeon.level.updateFieldOfView( this, fieldOfView );
		}

		//tile features (anvil, cauldron, shelves, wells ...) take the tap first
		if (GameHooks.triggerTileInteract( this, cell )) {
			return curAction != null;
		}

		Char ch = Actor.findChar( cell );
		Heap heap = Dungeon.level.heaps.get( cell );

		if (fieldOfView[cell] && ch instanceof Mob) {

			if (((Mob) ch).heroShouldInteract()) {
				curAction = new HeroAction.Interact( ch );
			} else {
				curAction = new HeroAction.Attack( ch );
			}

		} else if (heap != null && (Dungeon.level.visited[cell] || Dungeon.level.mapped[cell])) {

			if (heap.type == Heap.Type.HEAP) {
				curAction = new HeroAction.PickUp( cell );
			} else {
				curAction = new HeroAction.OpenChest( cell );
			}

		} else if (Dungeon.level.getTransition( cell ) != null
				&& (Dungeon.level.visited[cell] || Dungeon.level.mapped[cell])) {

			curAction = new HeroAction.LvlTransition( cell );

		} else if (Dungeon.level.map[cell] == Terrain.ALCHEMY) {

			curAction = new HeroAction.Alchemy( cell );

		} else if (Dungeon.level.map[cell] == Terrain.LOCKED_DOOR) {

			curAction = new HeroAction.Unlock( cell );

		} else if (cell == pos) {

			//a tap on the hero itself: search around
			search( true );
			return false;

		} else {

			curAction = new HeroAction.Move( cell );
			lastAction = null;

		}

		return true;
	}

	/** The enemies the hero can see now, nearest first. */
	public ArrayList<Mob> getVisibleEnemies() {
		return new ArrayList<>( visibleEnemies );
	}

	public Mob getLastFirearmTargetEnemy() {
		return lastFirearmTargetEnemy;
	}

	public void setLastFirearmTargetEnemy( Mob target ) {
		lastFirearmTargetEnemy = target;
	}

	private void checkVisibleMobs() {
		ArrayList<Mob> visible = new ArrayList<>();
		boolean newMob = false;

		if (fieldOfView != null) {
			for (Mob m : Dungeon.level.mobs.toArray( new Mob[0] )) {
				if (m.pos >= 0 && m.pos < fieldOfView.length && fieldOfView[m.pos]
						&& m.alignment == Alignment.ENEMY && m.isAlive()) {
					visible.add( m );
					if (!visibleEnemies.contains( m )) {
						newMob = true;
					}
				}
			}
		}

		visible.sort( (a, b) -> Dungeon.level.distance( pos, a.pos ) - Dungeon.level.distance( pos, b.pos ) );

		if (newMob && !(curAction instanceof HeroAction.Attack)) {
			interrupt();
			if (resting) {
				resting = false;
			}
		}

		visibleEnemies.clear();
		visibleEnemies.addAll( visible );

		//mind vision senses every mob out of sight
		mindVisionEnemies.clear();
		if (buff( MindVision.class ) != null) {
			for (Mob m : Dungeon.level.mobs.toArray( new Mob[0] )) {
				if (fieldOfView == null || m.pos < 0 || m.pos >= fieldOfView.length || !fieldOfView[m.pos]) {
					mindVisionEnemies.add( m );
				}
			}
		}

		if (lastFirearmTargetEnemy != null && !lastFirearmTargetEnemy.isAlive()) {
			lastFirearmTargetEnemy = null;
		}
		if (!settingLastActionWasFirearm) {
			lastActionWasFirearm = false;
		}
	}

	/**
	 * Looks for hidden doors and traps around the hero. A deliberate search looks further and finds
	 * everything in range, and takes time; the passive search on each step has a chance per cell.
	 */
	public boolean search( boolean intentional ) {

		if (!isAlive()) return false;

		boolean found = false;
		int distance = intentional ? 2 : 1;

		int cx = pos % Dungeon.level.width();
		int cy = pos / Dungeon.level.width();
		for (int y = Math.max( 0, cy - distance ); y <= Math.min( Dungeon.level.height() - 1, cy + distance ); y++) {
			for (int x = Math.max( 0, cx - distance ); x <= Math.min( Dungeon.level.width() - 1, cx + distance ); x++) {
				int cell = x + y * Dungeon.level.width();
				if (!Dungeon.level.secret[cell]) continue;
				if (fieldOfView != null && !fieldOfView[cell]) continue;

				float chance;
				if (intentional) {
					chance = 1f;
				} else {
					chance = KeenSearchTrait.has( this ) ? 0.4f : 0.2f;
				}
				if (Random.Float() < chance) {
					Dungeon.level.discover( cell );
					found = true;
				}
			}
		}

		if (intentional) {
			if (sprite != null) {
				sprite.showStatus( CharSprite.DEFAULT, Messages.get( this, "search" ) );
				sprite.operate( pos );
			}
			if (!found) {
				GLog.i( Messages.get( this, "search_distracted" ) );
			}
			spendAndNext( TIME_TO_SEARCH );
		}

		if (found) {
			GLog.w( Messages.get( this, "noticed_smth" ) );
			interrupt();
		}

		return found;
	}

	//the hero's steps do not hold up the turn queue, so the end of a step's animation hands on
	//nothing: only the view is refreshed
	@Override
	public void onMotionComplete() {
		Dungeon.observe();
	}

	@Override
	public String name() {
		return heroClass.title();
	}
}
