/*
 * Active ability that strikes around the hero with no target selection: every living hostile
 * character inside a disc around the hero and in sight takes depth-scaled damage, is rooted and
 * gains BloomBleed stacks. Radius, damage multiplier, root length, bleed stacks and cooldown all
 * scale with buffedLvl. Every cell in the disc and every character hit go to CompassFX together.
 * The cooldown counter ticks down in onTrinketTurn, shows as status and is saved in the bundle
 * under "cooldown".
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u.dynamictype;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Roots;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.BloomBleed;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.CompassFX;
import com.obletra.shatteredpixeldungeon.items.trinket_u.DynamicTrinket;
import com.obletra.shatteredpixeldungeon.items.trinket_u.EquipTrinket;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.TrinketUDSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;

import java.util.ArrayList;

public class Compass extends DynamicTrinket {

    public int cooldown = 0;

    public Compass() {
        image = 3;
    }

    /**
     * Level 3 and above waits 18 turns; lower levels wait 22.
     */
    public int cooldownLimit() {
        return buffedLvl() >= 3 ? 18 : 22;
    }

    @Override
    public void onTrinketTurn(Hero hero) {
        if (cooldown > 0) {
            cooldown--;
            updateQuickslot();
        }
    }

    @Override
    public void executeActiveAbility(Hero hero) {
        if (!isEquipped(hero)) {
            GLog.i(Messages.get(this, "need_to_equip"));
            return;
        }
        if (cooldown > 0) {
            GLog.w(Messages.get(this, "cooldown", cooldown));
            return;
        }

        int lvl = buffedLvl();
        // Level table: lvl 0 gives radius 2, x1 damage, 1 root turn, 2 stacks; lvl 1 radius 3,
        // x1.3, 1, 3; lvl 2 radius 3, x1.6, 2, 3; lvl 3+ radius 4, x2, 2, 4.
        int radius = lvl == 0 ? 2 : (lvl <= 2 ? 3 : 4);
        float dmgMult = lvl == 0 ? 1f : (lvl == 1 ? 1.3f : (lvl == 2 ? 1.6f : 2f));
        float rootTurns = lvl <= 1 ? 1f : 2f;
        int bleedStacks = lvl == 0 ? 2 : (lvl <= 2 ? 3 : 4);

        int w = Dungeon.level.width();
        int h = Dungeon.level.height();
        int cx = hero.pos % w;
        int cy = hero.pos / w;
        boolean hitAny = false;
        ArrayList<Integer> fxCells = new ArrayList<>();
        ArrayList<Char> fxHits = new ArrayList<>();

        // Walks the bounding square and then keeps only the disc cells inside the map.
        for (int x = cx - radius; x <= cx + radius; x++) for (int y = cy - radius; y <= cy + radius; y++) {
            if (x < 0 || x >= w || y < 0 || y >= h) continue;
            // Euclidean test on squared distances; with radius 2, (2,0) is kept and (2,1) is
            // dropped (5 > 4), leaving 13 cells.
            if ((x - cx) * (x - cx) + (y - cy) * (y - cy) > radius * radius) continue;
            int cell = x + y * w;
            // Every disc cell is recorded for the effect, occupied or not, including the hero's
            // own cell.
            fxCells.add(cell);
            Char ch = Actor.findChar(cell);
            // Uses EquipTrinket.isHostileTarget instead of alignment, so which characters are hit
            // follows that shared rule.
            if (ch == null || ch == hero || !ch.isAlive() || !EquipTrinket.isHostileTarget(ch)) continue;
            if (!inLineOfSight(hero, cell)) continue;
            hitAny = true;
            fxHits.add(ch);
            // Damage grows with dungeon depth, e.g. depth 7 at level 1 gives round(7 * 1.3) = 9.
            int dmg = Math.round(Dungeon.depth * dmgMult);
            ch.damage(dmg, this);
            Buff.affect(ch, Roots.class, rootTurns);
            // An existing bleed gains the new stacks, and its duration is raised to at least 5
            // without ever being shortened.
            BloomBleed bleed = ch.buff(BloomBleed.class);
            if (bleed != null) {
                bleed.stacks += bleedStacks;
                bleed.duration = Math.max(bleed.duration, 5f);
            } else {
                bleed = Buff.affect(ch, BloomBleed.class);
                bleed.stacks = bleedStacks;
                bleed.duration = 5f;
            }
        }
        CompassFX.show(hero.pos, radius, fxCells, fxHits);
        Sample.INSTANCE.play("sounds/alert.mp3");
        // Cooldown and the turn cost apply even when nothing was hit.
        cooldown = cooldownLimit();
        hero.spendAndNext(1f);
    }

    /**
     * Reports a cell as in sight if the hero's field of view already marks it; otherwise a
     * Ballistica from the hero that stops at the target or at solid terrain must end exactly on
     * that cell.
     */
    private static boolean inLineOfSight(Hero hero, int cell) {
        if (hero.fieldOfView != null && cell < hero.fieldOfView.length && hero.fieldOfView[cell])
            return true;
        Ballistica line = new Ballistica(hero.pos, cell, Ballistica.STOP_TARGET | Ballistica.STOP_SOLID);
        return line.collisionPos != null && line.collisionPos == cell;
    }

    @Override
    public Image activeAbilityIcon() {
        Image img = new Image("fpd/png/trinket_u_d.png");
        img.frame(TrinketUDSpriteSheet.film.get(3));
        return img;
    }

    @Override
    public String activeAbilityName() {
        return Messages.get(this, "ability_name");
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put("cooldown", cooldown);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        cooldown = bundle.getInt("cooldown");
    }

    @Override
    public String status() {
        return cooldown > 0 ? Integer.toString(cooldown) : null;
    }
}
