/*
 * A stationary allied objective for the JungleAlchemist quest. It stays passive, cannot move,
 * accepts no buffs and takes damage only from enemy-aligned characters. Each turn it refreshes its
 * field of view, gives the hero BrewGuard if the quest is active and the buff is missing, and
 * advances the quest through Quest.tick. Death leaves toxic gas and fails the quest, while finish
 * removes it with only a steam effect.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.npcs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.ToxicGas;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.AlchemistCauldronSprite;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.obletra.shatteredpixeldungeon.utils.GLog;

public class AlchemistCauldron extends Mob {

	{
		spriteClass = AlchemistCauldronSprite.class;

		HT = 50;
		HP = 50;
		defenseSkill = 0;
		EXP = 0;
		maxLvl = -2;
		lootChance = 0;

		alignment = Alignment.ALLY;
		state = PASSIVE;

		properties.add(Property.IMMOVABLE);
		properties.add(Property.INORGANIC);
		properties.add(Property.STATIC);
	}

	/**
	 * Returns the first cauldron among the current level's mobs, or null when there is no level or
	 * no cauldron.
	 */
	public static AlchemistCauldron find() {
		if (Dungeon.level == null) return null;
		for (Mob m : Dungeon.level.mobs) {
			if (m instanceof AlchemistCauldron) return (AlchemistCauldron) m;
		}
		return null;
	}

	@Override
	protected boolean act() {
		// The view array is reallocated whenever the level's size changes, so updateFieldOfView
		// never gets a wrongly sized array.
		if (fieldOfView == null || fieldOfView.length != Dungeon.level.length()){
			fieldOfView = new boolean[Dungeon.level.length()];
		}
		Dungeon.level.updateFieldOfView( this, fieldOfView );

		// The buff is affected only when missing, so it is not re-applied every turn.
		if (JungleAlchemist.Quest.active() && Dungeon.hero != null && Dungeon.hero.isAlive()
				&& Dungeon.hero.buff(JungleAlchemist.BrewGuard.class) == null) {
			Buff.affect(Dungeon.hero, JungleAlchemist.BrewGuard.class);
		}

		JungleAlchemist.Quest.tick(this);

		BuffIndicator.refreshHero();
		spend( TICK );
		return true;
	}

	@Override
	public int defenseSkill(Char enemy) {
		return 0;
	}

	@Override
	public boolean getCloser(int target) {
		return false;
	}

	@Override
	public boolean getFurther(int target) {
		return false;
	}

	@Override
	public boolean add(Buff buff) {
		// Returning false rejects every buff, whether helpful or harmful.
		return false;
	}

	@Override
	public void damage(int dmg, Object src) {
		// Damage is dropped entirely unless its source is an enemy-aligned Char. Hero attacks and
		// non-Char sources such as gas leave HP untouched.
		if (src instanceof Char && ((Char) src).alignment == Alignment.ENEMY) {
			super.damage(dmg, src);
			BuffIndicator.refreshHero();
			if (isAlive()) {
				if (sprite instanceof AlchemistCauldronSprite) {
					((AlchemistCauldronSprite) sprite).updateState();
				}
				// The warning with current and max HP is shown only when the hero cannot see the
				// cauldron.
				if (Dungeon.level != null && !Dungeon.level.heroFOV[pos]) {
					GLog.w(Messages.get(this, "under_attack", HP, HT));
				}
			}
		}
	}

	@Override
	public void die(Object cause) {
		// The cell is saved before super.die so the gas is seeded where the cauldron stood.
		int cell = pos;
		super.die(cause);
		GameScene.add(Blob.seed(cell, 300, ToxicGas.class));
		JungleAlchemist.Quest.fail();
	}

	/**
	 * Removes the cauldron without calling die, so no gas is released and Quest.fail is not
	 * called.
	 */
	public void finish() {
		if (Dungeon.level.heroFOV[pos]) {
			CellEmitter.get(pos).burst(Speck.factory( Speck.STEAM ), 8);
		}
		destroy();
		if (sprite != null) sprite.killAndErase();
	}

	@Override
	public boolean interact(Char c) {
		if (c == Dungeon.hero) {
			GLog.i(Messages.get(this, "status", JungleAlchemist.Quest.turnsLeft(), HP, HT));
			return true;
		}
		return super.interact(c);
	}

	@Override
	public String description() {
		return Messages.get(this, "desc", JungleAlchemist.Quest.turnsLeft(), HP, HT);
	}
}
