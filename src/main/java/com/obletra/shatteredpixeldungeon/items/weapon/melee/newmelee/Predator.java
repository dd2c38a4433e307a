/*
 * Defines a tier-3 rapier-type piercing weapon with a default PREDATE action and a stacking hit
 * counter. The action opens a cell selector whose listener calls predate. predate traces a dash of
 * up to 6 cells, gathers characters in a cone ahead of it, and passes them to a PredatorEffect
 * whose callback ends the hero's turn. Separately, each proc adds a stack until there are five;
 * then accuracyFactor returns infinite accuracy and the next proc spends the stacks on a doubled
 * damage roll.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.PredatorEffect;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MeleeWeapon;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.RapierType;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewColdWeapons;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Callback;

import java.util.ArrayList;
import java.util.HashMap;

public class Predator extends MeleeWeapon implements CustomItemTexture {

    {
        image = NewColdWeapons.PREDATOR;
        hitSound = Assets.Sounds.HIT_STAB;
        hitSoundPitch = 1.2f;

        tier = 3;

        setDamageTypeId("PIERCE_TYPE");
        addWeaponType(new RapierType());
    }

    @Override
    public Object itemTexture() {
        return "fpd/png/new_melee_weapons.png";
    }

    @Override
    public TextureFilm itemFilm() {
        return NewColdWeapons.film;
    }

    /**
     * Hit counter shared by accuracyFactor, proc and hasMaxStacks; this class never writes it to a
     * bundle.
     */
    private int stacks = 0;

    public static final String AC_PREDATE = "PREDATE";

    {
        defaultAction = AC_PREDATE;
    }

    @Override
    public ArrayList<String> actions(Hero hero) {
        ArrayList<String> actions = super.actions(hero);
        // The action is listed only while the weapon is equipped, although it stays the default
        // action.
        if (isEquipped(hero)) {
            actions.add(AC_PREDATE);
        }
        return actions;
    }

    @Override
    public void execute(Hero hero, String action) {
        if (action.equals(AC_PREDATE)) {
            // curUser must be set before selection because the listener reads it when a cell is
            // chosen.
            curUser = hero;
            curItem = this;
            GameScene.selectCell(predatorTargeter);
        } else {
            super.execute(hero, action);
        }
    }

    private CellSelector.Listener predatorTargeter = new CellSelector.Listener() {
        @Override
        public void onSelect(Integer target) {
            if (target != null) {
                predate(curUser, target);
            }
        }

        @Override
        public String prompt() {
            return Messages.get(Predator.class, "prompt");
        }
    };

    private void predate(final Hero hero, final int target) {
        if (target == hero.pos) return;
        hero.busy();

        Ballistica ray = new Ballistica(hero.pos, target, Ballistica.STOP_SOLID);
        // The dash runs to the first solid cell and is capped at 6; the loop starts at index 1,
        // which skips the hero's own cell.
        int dist = Math.min(ray.dist, 6);

        ArrayList<Integer> trajectory = new ArrayList<>();
        for (int i = 1; i <= dist; i++) {
            trajectory.add(ray.path.get(i));
        }

        int tx = trajectory.isEmpty() ? hero.pos % Dungeon.level.width() : trajectory.get(trajectory.size() - 1) % Dungeon.level.width();
        int ty = trajectory.isEmpty() ? hero.pos / Dungeon.level.width() : trajectory.get(trajectory.size() - 1) / Dungeon.level.width();
        int hx = hero.pos % Dungeon.level.width();
        int hy = hero.pos / Dungeon.level.width();
        // With an empty trajectory the end point is the hero's cell, so atan2(0,0) gives 0 and the
        // cone faces along positive x.
        float centralAngle = (float) Math.atan2(ty - hy, tx - hx);

        // The cone's apex is two cells along the ray, falling back to the first cell or to the
        // hero's cell on shorter paths.
        int apexCell = ray.path.size() > 2 ? ray.path.get(2) : (ray.path.size() > 1 ? ray.path.get(1) : hero.pos);
        int ax = apexCell % Dungeon.level.width();
        int ay = apexCell / Dungeon.level.width();

        ArrayList<Char> coneTargets = new ArrayList<>();
        HashMap<Char, Float> targetDistances = new HashMap<>();

        // collect characters inside a cone opening from the apex cell along the dash direction
        for (int i = 0; i < Dungeon.level.length(); i++) {
            if (i != hero.pos && Dungeon.level.distance(apexCell, i) <= 5) {
                int ix = i % Dungeon.level.width();
                int iy = i / Dungeon.level.width();
                float angle = (float) Math.atan2(iy - ay, ix - ax);
                float diff = Math.abs(angle - centralAngle);
                while (diff > Math.PI) diff = (float) (2 * Math.PI - diff);
                // The apex cell is always included; every other cell must fall within the fixed
                // radian limit.
                if (diff <= 1.0571975509730802 || i == apexCell) {
                    Char enemy = Actor.findChar(i);
                    if (enemy != null && enemy != hero) {
                        coneTargets.add(enemy);
                        // Stores the sideways offset from the cone axis; a cell 4 away at a
                        // difference of 0.5 gives about 1.92.
                        float d = (float) Dungeon.level.distance(apexCell, i) * (float) Math.sin(diff);
                        targetDistances.put(enemy, d);
                    }
                }
            }
        }

        PredatorEffect effect = new PredatorEffect(hero, trajectory, coneTargets, targetDistances, this, new Callback() {
            @Override
            public void call() {
                // The dash costs 2 turns, which are spent only when the effect finishes.
                hero.spendAndNext(2f);
            }
        });
        ((CharSprite) hero.sprite).parent.add(effect);
    }

    public boolean hasMaxStacks() {
        return stacks >= 5;
    }

    @Override
    public int max(int lvl) {
        // The maximum grows by tier+1 = 4 per level, so level 2 gives a range of 6 to 26.
        return 18 + lvl * (tier + 1);
    }

    @Override
    public int min(int lvl) {
        return 4 + lvl;
    }

    @Override
    public float accuracyFactor(Char owner, Char target) {
        // Ensures the hit that spends the stacks always lands.
        if (stacks >= 5) {
            return Char.INFINITE_ACCURACY;
        }
        return super.accuracyFactor(owner, target);
    }

    @Override
    public int proc(Char attacker, Char defender, int damage) {
        // every sixth hit consumes the stacks for a doubled strike
        if (stacks >= 5) {
            stacks = 0;
            // Doubles a fresh damage roll, ignores the incoming damage and skips super.proc; with
            // no attacker, the base of 10 gives 20.
            int rawDmg = Math.round((attacker != null ? attacker.damageRoll() : 10) * 2f);
            Sample.INSTANCE.play(Assets.Sounds.HIT_STRONG);
            return rawDmg;
        } else {
            // Hits one through five only add a stack and go through the normal proc.
            stacks++;
            return super.proc(attacker, defender, damage);
        }
    }

}
