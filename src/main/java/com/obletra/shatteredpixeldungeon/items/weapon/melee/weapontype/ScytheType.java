/*
 * Runs a six-hit combo for scythes, with attStep counting this instance's processed hits. Steps 1,
 * 3 and 5 add a sweep, a forward chop, or both in turn. The sweep damages enemies next to both
 * attacker and defender for 75% of the hit; the chop damages characters along the line from
 * attacker toward defender for 85%. Each step gathers the characters it damaged into a list that
 * ScytheFx receives to draw the hit. Because the counter lives on the instance, any code sharing
 * one ScytheType object advances the same cycle.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.skillfx.ScytheFx;
import com.obletra.shatteredpixeldungeon.effects.skillfx.WeaponTypeFx;
import com.obletra.shatteredpixeldungeon.elemental.DamageType;
import com.obletra.shatteredpixeldungeon.elemental.Elements;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.PathFinder;

import java.util.ArrayList;

public class ScytheType implements WeaponType {

    /**
     * Scratch list reused by chop and cleared at the start of each call.
     */
    private ArrayList<Char> targets = new ArrayList<>();

    /**
     * Position in the six-hit cycle, always 0 to 5.
     */
    private int attStep = 0;

    /**
     * If damage dealt by chop or verticalChop leads back here, this flag makes the nested call
     * return without advancing attStep.
     */
    private boolean processing = false;

    @Override
    public void triggerEffect(Char attacker, Char defender, int damage) {
        if (processing || defender == null || attacker == null) return;
        processing = true;
        try {
            switch (attStep) {
                case 1: {
                    ArrayList<Char> hit = new ArrayList<>();
                    boolean show = WeaponTypeFx.visible(attacker, defender);
                    if (show) Sample.INSTANCE.play(Assets.Sounds.HIT_SLASH, 1.1f, 1f);
                    chop(attacker, defender, damage, hit);
                    if (show) new ScytheFx(attacker, defender, ScytheFx.Mode.SWEEP, hit).start();
                    break;
                }
                case 3: {
                    ArrayList<Char> hit = new ArrayList<>();
                    boolean show = WeaponTypeFx.visible(attacker, defender);
                    if (show) Sample.INSTANCE.play(Assets.Sounds.HIT_STRONG, 1.15f, 0.95f);
                    verticalChop(attacker, defender, damage, hit);
                    if (show) new ScytheFx(attacker, defender, ScytheFx.Mode.CHOP, hit).start();
                    break;
                }
                case 5: {
                    ArrayList<Char> hit = new ArrayList<>();
                    boolean show = WeaponTypeFx.visible(attacker, defender);
                    if (show) Sample.INSTANCE.play(Assets.Sounds.HIT_STRONG, 1.2f, 0.9f);
                    chop(attacker, defender, damage, hit);
                    if (defender.isAlive()) {
                        verticalChop(attacker, defender, damage, hit);
                    }
                    if (show) new ScytheFx(attacker, defender, ScytheFx.Mode.CROSS, hit).start();
                    break;
                }
                default:
                    break;
            }
            // Advanced on every processed hit, including steps 0, 2 and 4 that do nothing, so the
            // cycle runs 0 through 5 and wraps.
            attStep = (attStep + 1) % 6;
        } finally {
            processing = false;
        }
    }

    /**
     * Finds cells adjacent to both attacker and defender by intersecting their neighbour lists.
     * With the attacker at (0,0) and the defender at (1,0), that leaves four cells above and below
     * the pair; for a diagonal pair at (0,0) and (1,1), it leaves only (1,0) and (0,1). A
     * candidate must be an ENEMY that has not charmed the attacker, inside the hero's field of
     * view, and attackable. A hero checks canAttack; anyone else needs plain adjacency.
     */
    private void chop(Char attacker,Char defender,int damage,ArrayList<Char> hitOut) {
        if (attacker == null || defender == null || Dungeon.level == null) return;

        targets.clear();

        ArrayList<Integer> defenderCells = new ArrayList<>();
        ArrayList<Integer> heroCells = new ArrayList<>();

        for (int i = 0; i < 8; i++) {
            defenderCells.add(defender.pos + PathFinder.NEIGHBOURS8[i]);
            heroCells.add(attacker.pos + PathFinder.NEIGHBOURS8[i]);
        }

        heroCells.retainAll(defenderCells);

        for (Integer cell : heroCells) {
            if (cell == null || cell < 0 || cell >= Dungeon.level.length()) continue;
            Char ch = Actor.findChar(cell);

            if (ch == null || ch == defender) continue;

            boolean canAtk;
            if (attacker instanceof Hero)
                canAtk = ((Hero) attacker).canAttack(ch);
            else
                canAtk = Dungeon.level.adjacent(attacker.pos, ch.pos);

            if (ch.alignment == Char.Alignment.ENEMY && !attacker.isCharmedBy(ch)
                    && Dungeon.level.heroFOV[ch.pos]
                    && canAtk) {
                targets.add(ch);
            }
        }

        if (targets.isEmpty()) return;

        // Each sweep gets a fresh SLASH_TYPE source. Damage is rounded, so a 9-damage hit deals
        // round(6.75) = 7.
        CustomDamageSource slashSource = new CustomDamageSource("SLASH_TYPE");

        for (Char ch : targets) {
            // On step 5, chop and verticalChop share hitOut, so the contains check lists a
            // character hit by both only once for the effect. Each call still applies its own
            // damage.
            if (hitOut != null && !hitOut.contains(ch)) hitOut.add(ch);
            ch.damage(Math.round(0.75f * damage), slashSource);
        }
    }

    /**
     * Traces from attacker toward defender, stopping at solid terrain, and scans from index 1 of
     * the path up to maxIndex, which is capped at 3. A path of one cell or fewer has nothing
     * beyond the attacker.
     */
    private void verticalChop(Char attacker,Char defender,int damage,ArrayList<Char> hitOut) {
        if (attacker == null || defender == null || Dungeon.level == null) return;

        Ballistica trajectory = new Ballistica(attacker.pos, defender.pos, Ballistica.STOP_SOLID);
        if (trajectory.path.isEmpty() || trajectory.path.size() <= 1) return;

        int maxIndex = Math.min(3, trajectory.path.size());
        ArrayList<Char> chars = new ArrayList<>();

        for (int c : trajectory.subPath(1, maxIndex)) {
            Char ch;
            if ((ch = Actor.findChar(c)) != null) {
                if (ch == defender) continue;
                // Non-mobs always qualify. A mob qualifies unless it is PASSIVE on a cell that is
                // neither mapped nor visited.
                if (!(ch instanceof Mob)
                        || ((Mob) ch).state != ((Mob) ch).PASSIVE
                        || Dungeon.level.mapped[c]
                        || Dungeon.level.visited[c]) {
                    chars.add(ch);
                }
            }

            // Flammable terrain in reach is destroyed and redrawn even on cells with no character.
            if (Dungeon.level.flamable[c]) {
                Dungeon.level.destroy(c);
                GameScene.updateMap(c);
            }
        }

        CustomDamageSource chopSource = new CustomDamageSource("CHOP_TYPE");

        for (Char ch : chars) {
            if (hitOut != null && !hitOut.contains(ch)) hitOut.add(ch);
            ch.damage(Math.round(0.85f * damage), chopSource);
        }
    }

    /**
     * Damage source for the extra hits. It carries the given type tag and always reports
     * PHYSICAL_ELEMENT as its element.
     */
    public static class CustomDamageSource implements Elements, DamageType {
        private final String damageType;
        public CustomDamageSource(String type) { damageType = type; }
        @Override public String getDamageType() { return damageType; }
        @Override public String getElement() { return "PHYSICAL_ELEMENT"; }
    }
}
