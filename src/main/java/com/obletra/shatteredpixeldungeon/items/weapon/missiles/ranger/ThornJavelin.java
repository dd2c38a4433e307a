/*
 * Javelin that briefly roots the target on hit, for less time on bosses and minibosses. proc calls
 * applyThorns, which first checks canRoot and then prolongs Roots for the length rootTurns picks
 * from isBossLike. proc ignores the boolean that applyThorns returns. statsInfo shows both
 * durations straight from the constants.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.missiles.ranger;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Roots;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.Javelin;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewItemsSpriteSheet;
import com.watabou.noosa.TextureFilm;

public class ThornJavelin extends Javelin implements CustomItemTexture {

    public static final float ROOT_TURNS = 2f;
    public static final float BOSS_ROOT_TURNS = 1f;

    {
        image = 53;
        bones = false;
    }

    @Override
    public Object itemTexture(){
        return "fpd/png/new_items.png";
    }

    @Override
    public TextureFilm itemFilm(){
        return NewItemsSpriteSheet.film;
    }

    public static float rootTurns(boolean bossLike){
        return bossLike ? BOSS_ROOT_TURNS : ROOT_TURNS;
    }

    public static boolean isBossLike(Char ch){
        return Char.hasProp(ch, Char.Property.BOSS) || Char.hasProp(ch, Char.Property.MINIBOSS);
    }

    public static boolean canRoot(Char ch){
        // Null, dead, flying and immovable characters never get roots.
        return ch != null && ch.isAlive() && !ch.flying && !Char.hasProp(ch, Char.Property.IMMOVABLE);
    }

    public static boolean applyThorns(Char defender){
        if (!canRoot(defender)) return false;
        // Reports true only if prolong returned a buff and the defender still holds Roots
        // afterwards. Roots that do not stick count as a failure.
        return Buff.prolong(defender, Roots.class, rootTurns(isBossLike(defender))) != null
                && defender.buff(Roots.class) != null;
    }

    @Override
    public int proc(Char attacker, Char defender, int damage){
        applyThorns(defender);
        return super.proc(attacker, defender, damage);
    }

    @Override
    public String statsInfo(){
        // The float constants are rounded for display, giving 2 and 1.
        return Messages.get(this, "stats_desc", Math.round(ROOT_TURNS), Math.round(BOSS_ROOT_TURNS));
    }
}
