package com.obletra.shatteredpixeldungeon.items.bombs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.MudAnaconda;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.particles.BlastParticle;
import com.obletra.shatteredpixeldungeon.effects.particles.SmokeParticle;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

import java.util.ArrayList;

/**
 * A bomb. Thrown with its fuse lit, it explodes two turns after landing and hurts everything
 * around it; picked up again, the fuse is snuffed. Kinds of bomb add their own effect to the
 * explosion.
 */
public class Bomb extends Item {

	{
		image = ItemSpriteSheet.BOMB;

		defaultAction = AC_LIGHTTHROW;
		usesTargeting = true;

		stackable = true;
	}

	public Fuse fuse;

	//only used to communicate between methods
	private static boolean lightingFuse = false;

	private static final String AC_LIGHTTHROW = "LIGHTTHROW";

	@Override
	public boolean isSimilar(Item item) {
		return super.isSimilar(item) && this.fuse == ((Bomb) item).fuse;
	}

	//whether the blast hurts (ordinary bombs do; some kinds only spread their effect)
	public boolean explodesDestructively() {
		return true;
	}

	protected int explosionRange() {
		return 1;
	}

	@Override
	public ArrayList<String> actions(Hero hero) {
		ArrayList<String> actions = super.actions(hero);
		actions.add(AC_LIGHTTHROW);
		return actions;
	}

	@Override
	public void execute(Hero hero, String action) {

		if (action.equals(AC_LIGHTTHROW)) {
			lightingFuse = true;
			action = AC_THROW;
		} else {
			lightingFuse = false;
		}

		super.execute(hero, action);
	}

	protected Fuse createFuse() {
		return new Fuse();
	}

	@Override
	protected void onThrow(int cell) {
		if (!Dungeon.level.pit[cell] && lightingFuse) {
			Actor.addDelayed(fuse = createFuse().ignite(this), 2);
		}
		super.onThrow(cell);
	}

	@Override
	public boolean doPickUp(Hero hero, int pos) {
		if (fuse != null) {
			GLog.w(Messages.get(this, "snuff_fuse"));
			fuse.snuff();
			fuse = null;
		}
		return super.doPickUp(hero, pos);
	}

	public void explode(int cell) {
		//We're blowing up, so no need for a fuse anymore.
		this.fuse = null;

		Sample.INSTANCE.play("sounds/blast.mp3");

		if (explodesDestructively()) {

			ArrayList<Char> affected = new ArrayList<>();

			if (Dungeon.level.heroFOV[cell]) {
				CellEmitter.center(cell).burst(BlastParticle.FACTORY, 30);
			}

			for (int i : cellsAround(cell, explosionRange())) {
				if (Dungeon.level.heroFOV[i]) {
					CellEmitter.get(i).burst(SmokeParticle.FACTORY, 4);
				}

				Heap heap = Dungeon.level.heaps.get(i);
				if (heap != null) {
					heap.burn();
				}

				Char ch = Actor.findChar(i);
				if (ch != null) {
					affected.add(ch);
				}
			}

			for (Char ch : affected) {

				//if they have already been killed by another bomb
				if (!ch.isAlive()) {
					continue;
				}

				int dmg = blastDamage();
				dmg -= ch.drRoll();

				if (dmg > 0) {
					ch.damage(dmg, this);
				}

				if (ch == Dungeon.hero && !ch.isAlive()) {
					Dungeon.fail(this);
				}
			}
		}
	}

	//the cells within range steps of the blast, going round walls
	protected static ArrayList<Integer> cellsAround(int cell, int range) {
		PathFinder.buildDistanceMap(cell, com.watabou.utils.BArray.not(Dungeon.level.solid, null), range);
		ArrayList<Integer> cells = new ArrayList<>();
		for (int i = 0; i < PathFinder.distance.length; i++) {
			if (PathFinder.distance[i] < Integer.MAX_VALUE) {
				cells.add(i);
			}
		}
		return cells;
	}

	//the living characters within range steps of the blast
	protected static ArrayList<Char> charsAround(int cell, int range) {
		ArrayList<Char> chars = new ArrayList<>();
		for (int i : cellsAround(cell, range)) {
			Char ch = Actor.findChar(i);
			if (ch != null && ch.isAlive()) {
				chars.add(ch);
			}
		}
		return chars;
	}

	//the damage of a blast before armour, growing with the depth
	protected static int blastDamage() {
		return Random.NormalIntRange(4 + Dungeon.scalingDepth(), 12 + 3 * Dungeon.scalingDepth());
	}

	@Override
	public boolean isUpgradable() {
		return false;
	}

	@Override
	public boolean isIdentified() {
		return true;
	}

	@Override
	public int value() {
		return 20 * quantity;
	}

	private static final String FUSE = "fuse";

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(FUSE, fuse);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		if (bundle.contains(FUSE)) {
			Actor.add(fuse = ((Fuse) bundle.get(FUSE)).ignite(this));
		}
	}

	/** The burning fuse of a thrown bomb: when its time comes it sets off the bomb where it lies. */
	public static class Fuse extends Actor {

		{
			actPriority = BLOB_PRIO + 1; //after hero, before other actors
		}

		protected Bomb bomb;

		public Fuse ignite(Bomb bomb) {
			this.bomb = bomb;
			return this;
		}

		@Override
		protected boolean act() {

			//something caused our bomb to explode early, or be defused. Do nothing.
			if (bomb.fuse != this) {
				Actor.remove(this);
				return true;
			}

			//look for our bomb, remove it from its heap, and blow it up.
			for (Heap heap : Dungeon.level.heaps.valueList()) {
				if (heap.items.contains(bomb)) {

					heap.remove(bomb);

					trigger(heap);
					return true;
				}
			}

			//can't find our bomb, something must have removed it, do nothing.
			bomb.fuse = null;
			Actor.remove(this);
			return true;
		}

		protected void trigger(Heap heap) {
			bomb.fuse = null;
			if (!MudAnaconda.bellyBomb(bomb, heap.pos)) bomb.explode(heap.pos);
			Actor.remove(this);
		}

		public void snuff() {
			bomb = null;
			Actor.remove(this);
		}
	}

	/** A bomb conjured by magic: it is worth nothing. */
	public static class ConjuredBomb extends Bomb {

		{
			stackable = false;
		}

		@Override
		public int value() {
			return 0;
		}
	}
}
