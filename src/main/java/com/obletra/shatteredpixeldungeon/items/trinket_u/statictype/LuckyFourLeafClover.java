/*
 * A passive trinket whose only effect is answering the world-and-drop clover check. onCloverCheck
 * returns true exactly when this trinket is equipped by the given hero, so any luck effect the
 * callers apply turns on by wearing it.
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u.statictype;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.trinket_u.StaticTrinket;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WorldAndDropHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;

public class LuckyFourLeafClover extends StaticTrinket implements WorldAndDropHook {
    public LuckyFourLeafClover() { image = 2; }
    @Override public void activate(Char ch) {}
    @Override public String desc() { return Messages.get(this, "desc"); }

    @Override
    public boolean onCloverCheck(Hero hero) { return isEquipped(hero); }
}
