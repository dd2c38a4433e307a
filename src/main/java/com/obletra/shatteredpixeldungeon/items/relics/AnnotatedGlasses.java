/*
 * When the hero reads a scroll that was unidentified, a half chance identifies one other random
 * unidentified scroll type and logs its name; the call arrives through RelicHooks.onScrollRead for
 * each owned relic.
 */
package com.obletra.shatteredpixeldungeon.items.relics;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.scrolls.Scroll;
import com.obletra.shatteredpixeldungeon.items.scrolls.exotic.ExoticScroll;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Random;
import com.watabou.utils.Reflection;

import java.util.ArrayList;

public class AnnotatedGlasses extends Relic {
	
	public static final float CHANCE = 0.5f;
	
	{
		image = 0;
	}
	
	@Override
	public void onScrollRead(Hero hero, Scroll scroll, boolean wasUnknown) {
		// Only a roll below 0.5 goes on, so 0.49 proceeds while 0.5 stops; a scroll that was
		// already known never triggers.
		if (!wasUnknown || Random.Float() >= CHANCE) return;
		
		Class<?> read = scroll.getClass();
		// An exotic scroll is mapped to its regular class so the removal below targets that class.
		if (scroll instanceof ExoticScroll && ExoticScroll.exoToReg.containsKey(read)){
			read = ExoticScroll.exoToReg.get(read);
		}
		
		ArrayList<Class<? extends Scroll>> unknown = new ArrayList<>(Scroll.getUnknown());
		unknown.remove(read); //this is already identified.
		if (unknown.isEmpty()) return;
		
		Scroll other = Reflection.newInstance(Random.element(unknown));
		if (other == null) return;
		other.identify();
		GLog.p(Messages.get(this, "identified", other.name()));
	}
}
