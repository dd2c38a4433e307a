/*
 * A debuff that marks a character as swallowed by the anaconda. Attaching it sets the engulfed
 * flag, and detaching it clears the flag and makes the sprite visible again. Each tick it detaches
 * itself if the head is gone or dead, or if the target has left the recorded cell. As a
 * WorldAndDropHook it turns every tile tap by the swallowed hero into an attack on the head's
 * belly wall. The icon and description show dealt against a fixed 40 and the turns left before
 * expulsion.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroAction;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WorldAndDropHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;

/** Buff for a swallowed character. Its attach/detach toggles the engulfed flag. */
public class AnacondaSwallowed extends Buff implements WorldAndDropHook {
    public int dealt;
    public int turns;
    /**
     * A value of -1 turns off the position check in act() and onTileInteract.
     */
    public int cell;

    private static final String DEALT = "dealt", TURNS = "turns", CELL = "cell";

    {
        type = buffType.NEGATIVE;
        announced = false;
        dealt = 0; turns = 0; cell = -1;
    }

    @Override public boolean attachTo( Char target ) {
        if (super.attachTo(target)) { target.engulfed = true; return true; }
        return false;
    }
    @Override public void detach() {
        if (target != null) {
            target.engulfed = false;
            if (target.sprite != null) ((CharSprite) target.sprite).visible = true;
        }
        super.detach();
    }
    @Override public boolean act() {
        MudAnaconda h = MudAnaconda.find();
        // Detaching here also refreshes the hero's buff bar so the icon disappears right away.
        if (h == null || !h.isAlive() || (cell >= 0 && target.pos != cell)) { detach(); BuffIndicator.refreshHero(); return true; }
        spend(TICK); return true;
    }
    @Override public boolean onTileInteract( Hero hero, int clicked ) {
        if (hero != target) return false;
        MudAnaconda h = MudAnaconda.find();
        // After detaching it returns false, so the tap goes through normal hero handling.
        if (h == null || !h.isAlive() || (cell >= 0 && hero.pos != cell)) { detach(); BuffIndicator.refreshHero(); return false; }
        Char wall = h.bellyWall();
        if (wall == null) return false;
        // Whatever cell was tapped, the hero's action becomes an attack on the belly wall.
        hero.curAction = new HeroAction.Attack(wall);
        return true;
    }
    @Override public int icon() { return 11; }
    @Override public void tintIcon( Image icon ) { NewBuffsSpriteSheet.applyIcon(icon, 38); }
    @Override public String iconTextDisplay() { return dealt + "/40"; }
    /**
     * For example, 20 dealt gives 20/40 = 0.5. The value is capped at 1 once 40 or more is dealt.
     */
    @Override public float iconFadePercent() { return Math.min(1f, dealt / 40f); }
    @Override public String name() { return Messages.get(this, "name"); }
    @Override public String desc() {
        // The shown turns never drop below 1, even after turns reaches expelTurns().
        int turnsLeft = Math.max(1, AnacondaRules.expelTurns() - turns);
        return Messages.get(this, "desc", dealt, 40, turnsLeft);
    }
    @Override public void storeInBundle( Bundle b ) { super.storeInBundle(b); b.put(DEALT, dealt); b.put(TURNS, turns); b.put(CELL, cell); }
    @Override public void restoreFromBundle( Bundle b ) { super.restoreFromBundle(b); dealt = b.getInt(DEALT); turns = b.getInt(TURNS); cell = b.getInt(CELL); }

    public static boolean inside( Char ch ) { return ch != null && ch.buff(AnacondaSwallowed.class) != null; }
    static AnacondaSwallowed of( Char ch ) { return ch == null ? null : ch.buff(AnacondaSwallowed.class); }
    static Hero hero() { return Dungeon.hero; }
}
