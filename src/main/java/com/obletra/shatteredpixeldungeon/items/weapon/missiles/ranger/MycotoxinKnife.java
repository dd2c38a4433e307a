/*
 * Throwing knife that poisons whatever it hits. The poison length grows with the knife's level and
 * doubles when the hero surprises a mob. proc works out the level and whether the hit is a
 * surprise, and applyMycotoxin attaches Poison through Buff.affect with a length from poisonTurns.
 * statsInfo calls the same poisonTurns, so the numbers shown match the ones applied. The helpers
 * are static and read no instance state.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.missiles.ranger;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Poison;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.ThrowingKnife;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewItemsSpriteSheet;
import com.watabou.noosa.TextureFilm;

public class MycotoxinKnife extends ThrowingKnife implements CustomItemTexture {

    public static final int BASE_POISON = 3;
    public static final int SURPRISE_MULTIPLIER = 2;

    {
        // Index into the film returned by itemFilm, not the default item sheet.
        image = 52;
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

    public static int poisonTurns(int lvl, boolean surprise){
        // Negative levels are clamped to 0, so the shortest poison is 3 turns. Level 2 gives 5
        // turns, or 10 on a surprise.
        int turns = BASE_POISON + Math.max(0, lvl);
        return surprise ? turns * SURPRISE_MULTIPLIER : turns;
    }

    public static boolean isSurprise(Char attacker, Char defender){
        // Only a hero hitting a mob can count as a surprise, and the instanceof check guards the
        // Mob cast.
        return attacker instanceof Hero && defender instanceof Mob && ((Mob)defender).surprisedBy(attacker);
    }

    public static void applyMycotoxin(Char defender, int lvl, boolean surprise){
        // Null or dead targets are ignored, so no Poison is attached to them.
        if (defender == null || !defender.isAlive()) return;
        Buff.affect(defender, Poison.class).set(poisonTurns(lvl, surprise));
    }

    @Override
    public int proc(Char attacker, Char defender, int damage){
        applyMycotoxin(defender, buffedLvl(), isSurprise(attacker, defender));
        return super.proc(attacker, defender, damage);
    }

    @Override
    public String statsInfo(){
        // Unidentified knives show level-0 numbers under the typical-stats key, so the real level
        // stays hidden. The normal and surprise turn counts are passed in that order.
        int lvl = isIdentified() ? buffedLvl() : 0;
        String key = isIdentified() ? "stats_desc" : "typical_stats_desc";
        return Messages.get(this, key, poisonTurns(lvl, false), poisonTurns(lvl, true));
    }
}
