package com.obletra.shatteredpixeldungeon.items.wands;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.MagicImmune;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.NPC;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.MagicMissile;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MagesStaff;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.sprites.WardSprite;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;

/**
 * Places stationary wards that shoot at enemies. Zapping an existing ward heals it, or upgrades it
 * while the wand still has ward energy to spare. The wards together may use at most
 * maxWardEnergy() of the wand's energy.
 */
public class WandOfWarding extends Wand {

	{
		image = ItemSpriteSheet.SOMETHING;
		collisionProperties = Ballistica.STOP_TARGET | Ballistica.STOP_SOLID;
	}

	/** Whether the cast that is about to happen may place a new ward or upgrade one. */
	protected boolean wardAvailable = true;

	public int maxWardEnergy() {
		return 2 + buffedLvl();
	}

	/** Ward energy used by the living allied wards. */
	public static int usedWardEnergy() {
		int used = 0;
		for (Char ch : Actor.chars()) {
			if (ch instanceof Ward && ch.isAlive() && ch.alignment == Char.Alignment.ALLY) {
				used += ((Ward) ch).energyCost();
			}
		}
		return used;
	}

	@Override
	public boolean tryToZap(Hero owner, int target) {
		wardAvailable = usedWardEnergy() + 1 <= maxWardEnergy();
		Char ch = Actor.findChar(target);
		if (!wardAvailable && !(ch instanceof Ward) && Dungeon.level.heroFOV[target]) {
			GLog.w(Messages.get(this, "no_more_wards", usedWardEnergy(), maxWardEnergy()));
			return false;
		}
		if (owner.buff(MagicImmune.class) != null) {
			GLog.w(Messages.get(Wand.class, "no_magic"));
			return false;
		}
		return super.tryToZap(owner, target);
	}

	@Override
	public void onZap(Ballistica bolt) {
		int target = bolt.collisionPos;
		Char ch = Actor.findChar(target);

		if (ch != null && !(ch instanceof Ward) && ch.alignment == Char.Alignment.ENEMY) {
			// A warding bolt at an enemy only stings it.
			int dmg = zapDamage();
			ch.damage(dmg, this);
			wandProc(ch, chargesPerCast());
			onEnemyHit(ch, dmg);
			return;
		}
		if (ch != null && !(ch instanceof Ward) && bolt.dist > 1) {
			// Stopped by someone else: the ward goes on the cell before them.
			target = bolt.path.get(bolt.dist - 1);
			ch = Actor.findChar(target);
		}

		if (ch instanceof Ward) {
			if (wardAvailable) {
				((Ward) ch).upgrade(buffedLvl());
			} else {
				((Ward) ch).wandHeal(buffedLvl());
			}
			((Ward) ch).spawnBurstParticles();
		} else if (ch != null || !Dungeon.level.passable[target]) {
			GLog.w(Messages.get(this, "bad_location"));
			Dungeon.level.pressCell(target);
		} else if (!wardAvailable) {
			GLog.w(Messages.get(this, "no_more_wards", usedWardEnergy(), maxWardEnergy()));
			Dungeon.level.pressCell(target);
		} else {
			Ward ward = newWard();
			ward.pos = target;
			GameScene.add(ward, 1);
			Dungeon.level.occupyCell(ward);
			ward.spawnBurstParticles();
			Dungeon.level.pressCell(target);
		}
	}

	/** A new level-appropriate ward, not yet placed. */
	protected Ward newWard() {
		Ward ward = new Ward();
		ward.wandLevel = buffedLvl();
		return ward;
	}

	/** Bolt type used for this wand's own zap. */
	protected int zapMissileType() {
		return MagicMissile.SHADOW;
	}

	/** Damage of this wand's bolt when it strikes an enemy directly. */
	protected int zapDamage() {
		return Hero.heroDamageIntRange(1 + buffedLvl(), 3 + buffedLvl());
	}

	/** Effects when this wand's bolt strikes an enemy. */
	protected void onEnemyHit(Char enemy, int dmg) {
		CellEmitter.center(enemy.pos).burst(Speck.factory(Speck.STAR), 3);
		Sample.INSTANCE.play(Assets.Sounds.HIT_MAGIC, 0.8f);
	}

	@Override
	public void fx(Ballistica bolt, Callback callback) {
		MagicMissile.boltFromChar(curUser.sprite.parent, zapMissileType(), curUser.sprite, bolt.collisionPos, callback);
		Sample.INSTANCE.play(Assets.Sounds.ZAP);
	}

	@Override
	public void onHit(MagesStaff staff, Char attacker, Char defender, int damage) {
		// A staff hit heals every allied ward a little.
		for (Char ch : Actor.chars()) {
			if (ch instanceof Ward && ch.alignment == Char.Alignment.ALLY) {
				onStaffProc((Ward) ch, staff, attacker, defender);
			}
		}
	}

	/** What a staff hit does to one of this wand's wards. */
	protected void onStaffProc(Ward ward, MagesStaff staff, Char attacker, Char defender) {
		ward.wandHeal(staff.buffedLvl(), 0.25f);
	}

	@Override
	public String statsDesc() {
		return Messages.get(this, "stats_desc", levelKnown ? maxWardEnergy() : 2);
	}

	@Override
	public String upgradeStat1(int level) {
		return Integer.toString(2 + level);
	}

	/**
	 * A stationary allied ward: it shoots at enemies in its sight, and each shot wears it down.
	 * Higher tiers shoot harder and last longer.
	 */
	public static class Ward extends NPC {

		public int tier = 1;
		public int wandLevel = 1;
		public int totalZaps = 0;

		{
			spriteClass = WardSprite.class;
			alignment = Alignment.ALLY;
			properties.add(Property.IMMOVABLE);
			properties.add(Property.INORGANIC);
			viewDistance = 4;
			state = HUNTING;
		}

		public Ward() {
			super();
			HT = HP = 1;
		}

		/** Raises the tier by one (up to 6) and matches the wand's level. */
		public void upgrade(int wandLevel) {
			if (this.wandLevel < wandLevel) {
				this.wandLevel = wandLevel;
			}
			if (tier < 6) {
				tier++;
				viewDistance++;
				totalZaps = 0;
			}
			HT = 5 * tier + 5 * this.wandLevel;
			HP = HT;
			if (sprite != null) sprite.showStatus(com.obletra.shatteredpixeldungeon.sprites.CharSprite.POSITIVE, Messages.get(this, "upgraded"));
		}

		public void wandHeal(int wandLevel) {
			wandHeal(wandLevel, 1f);
		}

		public void wandHeal(int wandLevel, float healFactor) {
			int heal = Math.round((5 + wandLevel * 2) * healFactor);
			HP = Math.min(HT, HP + Math.max(1, heal));
			if (sprite != null) sprite.emitter().burst(Speck.factory(Speck.HEALING), 1);
		}

		/** Ward energy this ward takes from the wand: its tier. */
		public int energyCost() {
			return tier;
		}

		public void spawnBurstParticles() {
			if (sprite != null && Dungeon.level.heroFOV[pos]) {
				CellEmitter.center(pos).burst(Speck.factory(Speck.LIGHT), 4);
			}
		}

		@Override
		protected boolean canAttack(Char enemy) {
			return new Ballistica(pos, enemy.pos, Ballistica.MAGIC_BOLT).collisionPos == enemy.pos
					&& Dungeon.level.distance(pos, enemy.pos) <= viewDistance;
		}

		@Override
		protected boolean doAttack(Char enemy) {
			this.enemy = enemy;
			boolean visible = sprite != null && Dungeon.level.heroFOV != null
					&& (Dungeon.level.heroFOV[pos] || Dungeon.level.heroFOV[enemy.pos]);
			if (visible) {
				// The sprite's zap animation calls onZapComplete when it lands.
				sprite.zap(enemy.pos);
				return false;
			}
			zap();
			return true;
		}

		public void onZapComplete() {
			zap();
			next();
		}

		protected int calcZapDamage() {
			return Hero.heroDamageIntRange(2 + wandLevel, 8 + 4 * wandLevel);
		}

		protected void zap() {
			spend(1f);
			Char target = enemy;
			if (target != null && target.isAlive()) {
				int dmg = calcZapDamage();
				target.damage(dmg, this);
				if (target.isAlive()) {
					Wand.wandProc(target, wandLevel, 1);
				}
				onZapHit(target, dmg);
			}
			totalZaps++;
			// Each shot costs the ward some of its own life.
			int self = zapSelfDamage();
			if (self > 0) {
				damage(self, this);
			}
		}

		/** Effects after a shot struck its target. */
		protected void onZapHit(Char enemy, int dmg) {
			if (Dungeon.level.heroFOV[enemy.pos]) {
				CellEmitter.center(enemy.pos).burst(Speck.factory(Speck.STAR), 2);
			}
		}

		/** Life a shot costs the ward: the low tiers wear out after a few shots. */
		protected int zapSelfDamage() {
			return tier <= 2 ? HT : Math.max(1, HT / (tier + 1));
		}

		/** The cause of death shown when a ward's shot kills the hero. */
		protected Class<?> getDeathCause() {
			return WandOfWarding.class;
		}

		@Override
		protected boolean getCloser(int target) {
			return false;
		}

		@Override
		protected boolean getFurther(int target) {
			return false;
		}

		@Override
		public boolean interact(Char c) {
			return true;
		}

		@Override
		public String description() {
			return Messages.get(this, "desc_" + tier, wandLevel);
		}

		private static final String TIER = "tier";
		private static final String WAND_LEVEL = "wand_level";
		private static final String TOTAL_ZAPS = "total_zaps";

		@Override
		public void storeInBundle(Bundle bundle) {
			super.storeInBundle(bundle);
			bundle.put(TIER, tier);
			bundle.put(WAND_LEVEL, wandLevel);
			bundle.put(TOTAL_ZAPS, totalZaps);
		}

		@Override
		public void restoreFromBundle(Bundle bundle) {
			super.restoreFromBundle(bundle);
			tier = bundle.getInt(TIER);
			wandLevel = bundle.getInt(WAND_LEVEL);
			totalZaps = bundle.getInt(TOTAL_ZAPS);
		}
	}
}
