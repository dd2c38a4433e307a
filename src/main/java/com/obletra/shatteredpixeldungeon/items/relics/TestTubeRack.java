package com.obletra.shatteredpixeldungeon.items.relics;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.potions.Potion;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Random;
import com.watabou.utils.Reflection;

import java.util.ArrayList;

public class TestTubeRack extends Relic {

	{ image = 10; }

	// number of unknown potion types identified and handed over on obtain.
	public static final int COUNT = 3;

	@Override
	public boolean keepAfterObtain() {
		// spent once used.
		return false;
	}

	@Override
	protected void onObtain(Hero hero) {
		// Copied, so removing entries here leaves Potion's unknown set untouched.
		ArrayList<Class<? extends Potion>> unknown = new ArrayList<>(Potion.getUnknown());
		// With nothing unknown, no potion is given and the vanish message is skipped.
		if (unknown.isEmpty()) {
			GLog.i(Messages.get(this, "nothing"));
			return;
		}

		// give up to COUNT distinct potion types; each identified and handed over (or dropped at
		// the hero's feet if they can't carry it).
		int n = 0;
		while (n < COUNT && !unknown.isEmpty()) {
			// Removing the drawn type keeps every potion type distinct.
			Class<? extends Potion> c = unknown.remove(Random.Int(unknown.size()));
			Potion p = Reflection.newInstance(c);
			// A failed instance doesn't count toward COUNT, but its class is already removed, so
			// the loop still ends.
			if (p == null) continue;
			p.identify();
			if (!p.collect()) {
				Heap h = Dungeon.level.drop(p, hero.pos);
				if (h != null && h.sprite != null) h.sprite.drop();
			}
			GLog.p(Messages.get(this, "gave", p.name()));
			n++;
		}
		GLog.i(Messages.get(this, "vanish"));
	}
}
