package com.obletra.shatteredpixeldungeon.items.scrolls;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.NPC;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.MirrorSprite;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

import java.util.ArrayList;

/** Calls up mirror images of the reader that fight beside it until struck. */
public class ScrollOfMirrorImage extends Scroll {

	private static final int NIMAGES = 2;

	@Override
	public void doRead() {
		read();
		int spawned = spawnImages(curUser, NIMAGES);
		GLog.i(Messages.get(this, spawned > 0 ? "appear" : "no_room"));
		readAnimation();
	}

	/** Places up to nImages images on free cells next to the hero; returns how many appeared. */
	public static int spawnImages(Hero hero, int nImages) {
		ArrayList<Integer> free = new ArrayList<>();
		for (int offset : PathFinder.NEIGHBOURS8) {
			int c = hero.pos + offset;
			if (Dungeon.level.passable[c] && Actor.findChar(c) == null) {
				free.add(c);
			}
		}
		int spawned = 0;
		while (nImages > 0 && !free.isEmpty()) {
			int cell = free.remove(Random.Int(free.size()));
			MirrorImage image = new MirrorImage();
			GameScene.add(image);
			ScrollOfTeleportation.appear(image, cell);
			Dungeon.level.occupyCell(image);
			nImages--;
			spawned++;
		}
		return spawned;
	}

	/** An allied image of the hero: it strikes like the hero but breaks at the first hit. */
	public static class MirrorImage extends NPC {

		{
			spriteClass = MirrorSprite.class;
			alignment = Alignment.ALLY;
			state = HUNTING;
			HP = HT = 1;
			properties.add(Property.INORGANIC);
		}

		@Override
		public int damageRoll() {
			// Half of what the hero itself would deal.
			return Dungeon.hero != null ? Dungeon.hero.damageRoll() / 2 : 1;
		}

		@Override
		public int attackSkill(Char target) {
			return Dungeon.hero != null ? Dungeon.hero.attackSkill(target) : 10;
		}

		@Override
		public int defenseSkill(Char enemy) {
			return 0;
		}

		@Override
		public boolean interact(Char c) {
			// The hero steps through the image by swapping places with it.
			int curPos = pos;
			moveSprite(pos, c.pos);
			move(c.pos);
			c.sprite.move(c.pos, curPos);
			c.move(curPos);
			return true;
		}
	}
}
