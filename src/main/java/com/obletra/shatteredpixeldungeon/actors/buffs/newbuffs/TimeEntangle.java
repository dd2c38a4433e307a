/*
 * Snapshots a character's position, facing, HP, shield, hero hunger and other buffs when attached,
 * and puts them back when the duration ends, when the buff is detached early, or when the target
 * dies. attachTo calls recordState once, and act, detach and onCharDie all lead into revert.
 * revert teleports the character to the free cell nearest the recorded position, detaches buffs
 * gained since, rebuilds the recorded ones from their bundles, then detaches this buff. The
 * hasReverted and isReverting flags let revert run only once and let its closing detach reach the
 * parent. Snapshots are saved through the bundle methods, with class names passed through save
 * aliases.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.SaveAliases;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.AllyBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Hunger;
import com.obletra.shatteredpixeldungeon.actors.buffs.LostInventory;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfTeleportation;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;
import com.watabou.utils.Reflection;

import java.util.ArrayList;

/**
 * Time rewind effect - revert position and buff state after a delay.
 */
public class TimeEntangle extends FlavourBuff implements CombatHook {

    {
        type = buffType.NEUTRAL;
        announced = true;
    }

    // State snapshot
    private boolean hasSnapshot = false;
    private boolean hasReverted = false;
    /**
     * Set only while revert runs, so a nested detach or onCharDie during the restore returns at
     * once instead of starting revert over.
     */
    private boolean isReverting = false;
    public int recordedPos = -1;
    public boolean recordedFacing = false;
    public int recordedHP = 0;
    public int recordedShield = 0;

    // Buff snapshots
    public boolean hasHunger = false;
    public com.watabou.utils.Bundle hungerData = new com.watabou.utils.Bundle();
    public ArrayList<BuffSnapshot> buffSnapshots = new ArrayList<>();

    /**
     * Holds one buff's class name, its bundled fields and the cooldown it had left at record time.
     */
    public static class BuffSnapshot implements Bundlable {
        public String className;
        public com.watabou.utils.Bundle data = new com.watabou.utils.Bundle();
        public float remainingCooldown;
        public boolean diactivated;

        public BuffSnapshot() {}

        public BuffSnapshot(Buff b) {
            this.className = b.getClass().getName();
            b.storeInBundle(data);
            this.remainingCooldown = b.cooldown();
            // A cooldown above 100000 marks the buff as not scheduled, and revert then skips
            // rescheduling it.
            this.diactivated = b.cooldown() > 100000f;
        }

        @Override
        public void storeInBundle(com.watabou.utils.Bundle bundle) {
            bundle.put("class", className);
            bundle.put("data", data);
            bundle.put("cooldown", remainingCooldown);
            bundle.put("diactivated", diactivated);
        }

        @Override
        public void restoreFromBundle(com.watabou.utils.Bundle bundle) {
            SaveAliases.register();
            String cn = bundle.getString("class");
            // Null or empty names are kept as they are and never passed to resolveAlias.
            this.className = (cn != null && !cn.isEmpty()) ? SaveAliases.resolveAlias(cn) : cn;
            this.data = bundle.getBundle("data");
            this.remainingCooldown = bundle.getFloat("cooldown");
            this.diactivated = bundle.getBoolean("diactivated");
        }

        /**
         * Returns null for a null or empty name. When the alias maps to a different name, that
         * name is loaded by reflection; otherwise the name is put in a throwaway bundle and read
         * back with Bundle.getClass.
         */
        public Class<?> resolveClass() {
            if (className != null && !className.isEmpty()) {
                SaveAliases.register();
                String resolved = SaveAliases.resolveAlias(className);
                if (!resolved.equals(className)) {
                    return Reflection.forName(resolved);
                }
                com.watabou.utils.Bundle tempBundle = new com.watabou.utils.Bundle();
                tempBundle.put("class", resolved);
                return tempBundle.getClass("class");
            }
            return null;
        }
    }

    @Override
    public boolean attachTo(Char target) {
        // The snapshot is taken only after the parent accepts the attach, and only once. An
        // instance restored from a save already has hasSnapshot set, so it keeps the saved state.
        if (super.attachTo(target)) {
            if (!hasSnapshot) {
                recordState(target);
            }
            return true;
        }
        return false;
    }

    public void recordState(Char ch) {
        if (ch == null || hasSnapshot) return;
        hasSnapshot = true;
        recordedPos = ch.pos;
        if (ch.sprite != null) {
            // Without a sprite, recordedFacing stays false.
            recordedFacing = ch.sprite.flipHorizontal;
        }
        recordedHP = ch.HP;
        recordedShield = ch.shielding();

        // Hunger is saved apart from the snapshot list because revert restores the existing Hunger
        // buff in place rather than detaching or recreating it.
        if (ch instanceof Hero) {
            Hunger hunger = ch.buff(Hunger.class);
            if (hunger != null) {
                hasHunger = true;
                hungerData = new com.watabou.utils.Bundle();
                hunger.storeInBundle(hungerData);
            }
        }

        buffSnapshots.clear();
        for (Buff b : ch.buffs()) {
            // revert skips the same four kinds of buff, so they are never detached or rebuilt.
            if (b == this || b instanceof Hunger || b instanceof AllyBuff || b instanceof LostInventory) continue;
            buffSnapshots.add(new BuffSnapshot(b));
        }
    }

    public synchronized void revert() {
        if (hasReverted || isReverting) return;
        if (target == null) return;
        isReverting = true;

        Char ch = target;
        // A recordedPos of -1 means no position was recorded, and the character is not moved.
        if (Dungeon.level != null && recordedPos >= 0) {
            int destPos = findNearestEmptyCell(ch, recordedPos);
            ScrollOfTeleportation.appear(ch, destPos);
            Dungeon.level.occupyCell(ch);
            // For the hero, the view and fog are refreshed at the new cell and any queued action
            // is interrupted.
            if (ch == Dungeon.hero) {
                Dungeon.observe();
                GameScene.updateFog();
                Dungeon.hero.interrupt();
            }
        }

        // HP is capped at the current HT. For example, if 30 HP was recorded and HT is now 25, HP
        // becomes 25. A recorded 0 leaves HP unchanged.
        if (recordedHP > 0) {
            ch.HP = Math.min(ch.HT, recordedHP);
        }

        if (hasHunger && ch instanceof Hero) {
            Hunger hunger = ch.buff(Hunger.class);
            if (hunger != null && hungerData != null) {
                hunger.restoreFromBundle(hungerData);
            }
        }

        SaveAliases.register();

        // Stage 1: Detach buffs NOT in snapshot
        Buff[] currentBuffs = ch.buffs().toArray(new Buff[0]);
        for (Buff b : currentBuffs) {
            if (b == this || b instanceof Hunger || b instanceof AllyBuff || b instanceof LostInventory) continue;
            boolean inSnapshot = false;
            for (BuffSnapshot snap : buffSnapshots) {
                Class<?> resolvedClass = snap.resolveClass();
                // Matches on the resolved class or on the raw class name. Because the match is by
                // class only, every current buff of a recorded class is kept.
                if ((resolvedClass != null && resolvedClass == b.getClass()) ||
                    (snap.className != null && snap.className.equals(b.getClass().getName()))) {
                    inSnapshot = true;
                    break;
                }
            }
            if (!inSnapshot) {
                b.detach();
            }
        }

        // Stage 2: Restore buff states from snapshot
        for (BuffSnapshot snap : buffSnapshots) {
            // Each recorded buff reuses an existing buff of the same class, or gets a new instance
            // attached. Its fields are then overwritten from the snapshot bundle, and any
            // exception skips that snapshot.
            if (snap.className == null) continue;
            try {
                Class<?> resolvedClass = snap.resolveClass();
                if (resolvedClass != null && Buff.class.isAssignableFrom(resolvedClass)) {
                    Class<? extends Buff> cls = (Class<? extends Buff>) resolvedClass;
                    Buff b = ch.buff(cls);
                    if (b == null) {
                        b = Reflection.newInstance(cls);
                        if (b != null) {
                            b.attachTo(ch);
                        }
                    }
                    if (b != null) {
                        if (snap.data != null) {
                            b.restoreFromBundle(snap.data);
                        }
                        // timeToNow followed by spend reschedules the buff so it acts after the
                        // delay it had left. With 3.5 remaining, it next acts 3.5 turns after the
                        // revert.
                        if (!snap.diactivated && snap.remainingCooldown > 0) {
                            b.timeToNow();
                            b.spend(snap.remainingCooldown);
                        }
                    }
                }
            } catch (Throwable t) {
                // snapshots that cannot be restored are skipped
            }
        }

        if (ch.sprite != null) {
            ch.sprite.showStatus(0x00FF00, Messages.get(this, "status_revert"));
            ch.sprite.centerEmitter().burst(Speck.factory(2), 10);
            ch.sprite.flipHorizontal = recordedFacing;
        }

        Sample.INSTANCE.play("fpd/mp3/eiv/eiv_time_rewind.mp3", 1, Random.Float(0.97f, 1.03f));
        GameScene.flash(0x6000FFFF);

        // The hero always gets a warning. A mob's revert is logged only when its cell is within
        // bounds and visible to the hero.
        if (ch == Dungeon.hero) {
            GLog.w(Messages.get(this, "reverted_hero"));
        } else if (Dungeon.level != null && Dungeon.level.heroFOV != null &&
                   ch.pos >= 0 && ch.pos < Dungeon.level.heroFOV.length &&
                   Dungeon.level.heroFOV[ch.pos]) {
            GLog.i(Messages.get(this, "reverted_mob", ch.name()));
        }

        com.obletra.shatteredpixeldungeon.ui.BuffIndicator.refreshHero();
        // Both flags are updated before detach, so the overridden detach goes to the parent
        // instead of calling revert again.
        hasReverted = true;
        isReverting = false;
        detach();
    }

    /**
     * Uses centerPos itself when it holds no other character, is passable (or the character flies)
     * and is not secret. Otherwise it builds a distance map and picks the closest free, non-secret
     * reachable cell. It falls back to the character's own cell when the position is out of range
     * or no cell qualifies, and returns centerPos unchanged when there is no level.
     */
    public static int findNearestEmptyCell(Char ch, int centerPos) {
        if (Dungeon.level == null) return centerPos;
        if (centerPos < 0 || centerPos >= Dungeon.level.length()) return ch.pos;
        Char occupant = Actor.findChar(centerPos);
        if ((occupant == null || occupant == ch) &&
            (Dungeon.level.passable[centerPos] || ch.flying) &&
            !Dungeon.level.secret[centerPos]) return centerPos;
        // Works on a copy, so opening chasms for fliers leaves the level's passable array
        // untouched.
        boolean[] passable = Dungeon.level.passable.clone();
        if (ch.flying && Dungeon.level.avoid != null) {
            for (int i = 0; i < passable.length; i++) {
                if (Dungeon.level.map[i] == Terrain.CHASM) passable[i] = true;
            }
        }
        PathFinder.buildDistanceMap(centerPos, passable);
        int bestCell = -1;
        int bestDist = Integer.MAX_VALUE;
        for (int i = 0; i < Dungeon.level.length(); i++) {
            // The strict comparison keeps the lowest-index cell when distances tie.
            if (PathFinder.distance[i] < bestDist &&
                Actor.findChar(i) == null &&
                !Dungeon.level.secret[i] &&
                (passable[i] || ch.flying && Dungeon.level.map[i] == Terrain.CHASM)) {
                bestDist = PathFinder.distance[i];
                bestCell = i;
            }
        }
        return bestCell != -1 ? bestCell : ch.pos;
    }

    @Override
    public boolean onCharDie(Char c, Object source) {
        // Reverts only on the target's own death before any revert, and returns true only in that
        // case.
        if (c == target && !hasReverted) {
            revert();
            return true;
        }
        return false;
    }

    @Override
    public boolean act() {
        // Runs when the duration expires. revert ends by detaching this buff.
        revert();
        return true;
    }

    @Override
    public void detach() {
        // An early detach runs the full revert first. revert's own final detach then finds
        // hasReverted set and reaches the parent.
        if (!hasReverted && !isReverting && target != null) {
            revert();
            return;
        }
        super.detach();
    }

    @Override
    public void storeInBundle(com.watabou.utils.Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put("has_snapshot", hasSnapshot);
        bundle.put("has_reverted", hasReverted);
        bundle.put("recorded_pos", recordedPos);
        bundle.put("recorded_facing", recordedFacing);
        bundle.put("recorded_hp", recordedHP);
        bundle.put("recorded_shield", recordedShield);
        bundle.put("has_hunger", hasHunger);
        if (hasHunger && hungerData != null) {
            bundle.put("hunger_data", hungerData);
        }
        bundle.put("buff_snapshots", buffSnapshots);
    }

    @Override
    public void restoreFromBundle(com.watabou.utils.Bundle bundle) {
        super.restoreFromBundle(bundle);
        hasSnapshot = bundle.getBoolean("has_snapshot");
        hasReverted = bundle.getBoolean("has_reverted");
        recordedPos = bundle.getInt("recorded_pos");
        recordedFacing = bundle.getBoolean("recorded_facing");
        recordedHP = bundle.getInt("recorded_hp");
        recordedShield = bundle.getInt("recorded_shield");
        hasHunger = bundle.getBoolean("has_hunger");
        // Without recorded hunger, hungerData keeps the empty bundle from construction.
        if (hasHunger) {
            hungerData = bundle.getBundle("hunger_data");
        }
        buffSnapshots.clear();
        // Entries that did not restore as BuffSnapshot are dropped.
        for (com.watabou.utils.Bundlable b : bundle.getCollection("buff_snapshots")) {
            if (b instanceof BuffSnapshot) {
                buffSnapshots.add((BuffSnapshot) b);
            }
        }
    }

    @Override
    public int icon() {
        return 7;
    }

    @Override
    public void tintIcon(Image icon) {
        icon.texture("fpd/png/newbuffs.png");
        icon.frame(NewBuffsSpriteSheet.getFilm().get(9));
        // Small icons are scaled to 14/32, and large ones are shown at full size.
        if (icon instanceof BuffIcon && !((BuffIcon) icon).isLarge()) {
            icon.scale.set(14f/32f);
        } else {
            icon.scale.set(1f);
        }
    }

    @Override
    public String iconTextDisplay() {
        // Shows the remaining turns as a whole number, truncated.
        return Integer.toString((int) visualcooldown());
    }

    @Override
    public String name() {
        return Messages.get(this, "name");
    }

    @Override
    public String desc() {
        return Messages.get(this, "desc", dispTurns());
    }
}
