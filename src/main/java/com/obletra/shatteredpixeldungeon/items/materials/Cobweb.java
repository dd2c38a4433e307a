/*
 * Organic crafting material that, when thrown, roots any character standing on the landing cell
 * and logs a message naming it. The base throw handling runs first, and only then is the cell
 * checked for a character.
 */
package com.obletra.shatteredpixeldungeon.items.materials;

import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Roots;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;

public class Cobweb extends MaterialItem {

	{
		image = 4;
	}

	@Override
	public Category materialCategory() {
		return Category.ORGANIC;
	}

	@Override
	protected void onThrow(int cell) {
		super.onThrow(cell);
		// An empty cell gives null, and then nothing is rooted or logged.
		Char ch = Actor.findChar(cell);
		if(ch != null){
			// Prolong extends the roots by 3 rather than replacing the current time.
			Buff.prolong( ch, Roots.class, 3 );
			GLog.i( Messages.get(this, "entangle", ch.name()) );
		}

	}
}
