/*
 * A body segment of the anaconda that never attacks or moves; it copies the head's HT and HP each
 * turn and sends any damage it takes into the head's HP pool. head() caches the head and looks it
 * up again through MudAnaconda.find whenever the cached one is null, dying or no longer among the
 * level's mobs. capHPLoss first lets this segment's scale soak damage and then passes what is left
 * to the head. Death is handed to the head, and only dieWithHead truly removes a segment. Diluted
 * control buffs landing here are queued for a ControlTransfer actor that moves them to the head.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Amok;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Charm;
import com.obletra.shatteredpixeldungeon.actors.buffs.Corruption;
import com.obletra.shatteredpixeldungeon.actors.buffs.Dread;
import com.obletra.shatteredpixeldungeon.actors.buffs.Terror;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.jungle.AnacondaPartSprite;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

/** A body segment of the Mud Anaconda. It mirrors the head's HP and routes damage into the head's pool. */
public class AnacondaSegment extends Mob {
    public int index;
    public int scale;
    /**
     * Cached head reference; read it through head() rather than directly, because head() refreshes
     * it when stale.
     */
    private MudAnaconda head;
    /**
     * Set only by dieWithHead. Once it is true, die() does nothing and isAlive() reports false.
     */
    private boolean withHead;
    /**
     * Keeps at most one ControlTransfer pending for this segment. The actor clears it when it
     * runs.
     */
    private boolean transferQueued;
    /**
     * One-slot out-parameter that lets absorbByScale return the new scale alongside the overflow
     * it returns.
     */
    private final int[] scaleTmp = new int[1];
    private static final String INDEX = "index", SCALE = "scale";

    @Override public float getElementalResistance( String element, boolean withNecklace ) {
        return MudAnaconda.adjustForScale(scale, element, super.getElementalResistance(element, withNecklace));
    }

    {
        spriteClass = AnacondaPartSprite.class;
        HT = HP = 300;
        EXP = 0;
        defenseSkill = 6;
        properties.add(Property.BOSS); properties.add(Property.BEAST); properties.add(Property.AQUATIC); properties.add(Property.IMMOVABLE);
        MudAnaconda.applySharedResistances(this);
        state = PASSIVE;
        immunities.add(Charm.class); immunities.add(Terror.class); immunities.add(Dread.class); immunities.add(Corruption.class); immunities.add(Amok.class);
    }

    /**
     * These defaults skip setIndex, so scale is a flat 20 here. The index constructor and
     * restoreFromBundle both call setIndex.
     */
    public AnacondaSegment() { index = 1; scale = 20; withHead = false; transferQueued = false; }
    public AnacondaSegment( int index ) { this(); setIndex(index); }

    public void setIndex( int index ) {
        // Any setIndex call refills scale to the maximum for this index, so restoreFromBundle
        // writes the saved scale back afterwards.
        this.index = index; scale = AnacondaRules.scaleMax(index);
        if (isTail()) defenseSkill = 10;
    }
    /**
     * Index 9 and above counts as the tail, which uses the tail name and a defenseSkill of 10.
     */
    public boolean isTail() { return index >= 9; }

    public MudAnaconda head() {
        if ((head == null || head.dying || !Dungeon.level.mobs.contains(head))) head = MudAnaconda.find();
        return head;
    }
    @Override public String name() { return Messages.get(this, isTail()?"tail_name":"name"); }
    @Override public String description() {
        String scaleInfo = scale > 0 ? Messages.get(MudAnaconda.class, "scale_status", scale, AnacondaRules.scaleMax(index))
                : Messages.get(MudAnaconda.class, "scale_broken");
        return Messages.get(this, "desc") + "\n\n" + scaleInfo;
    }
    @Override public int damageRoll() { return 0; }
    @Override public int attackSkill(Char target) { return 0; }
    @Override public int drRoll() { return super.drRoll() + Random.NormalIntRange(0, 2); }
    @Override public int defenseSkill( Char enemy ) {
        // Attackers inside the anaconda always hit, hidden segments can't be hit, and any other
        // attack reports this index to the head on every defense roll, hit or miss.
        if (enemy != null && AnacondaSwallowed.inside(enemy)) return 0;
        if (enemy != null && MudAnaconda.hiddenFrom(this, enemy)) return INFINITE_EVASION;
        MudAnaconda h = head(); if (h != null) h.onAttacked(index, enemy); return super.defenseSkill(enemy);
    }
    @Override public boolean surprisedBy( Char enemy, boolean attacking ) {
        MudAnaconda h = head(); return h != null ? h.surprisedBy(enemy, attacking) : super.surprisedBy(enemy, attacking);
    }

    @Override protected boolean act() {
        MudAnaconda h = head();
        if (h != null) {
            // HP is clamped at zero so a head driven negative never gives the segment negative HP.
            HT = h.HT; HP = Math.max(0, h.HP);
            // Also catches diluted buffs that were added while this segment was not yet in
            // Actor.chars(), because add() only queues a transfer for a registered actor.
            if (!transferQueued) { for (Buff b : buffs()) if (MudAnaconda.isDiluted(b.getClass())) { transferQueued = true; Actor.add(new ControlTransfer(this)); break; } }
        }
        spend(TICK); return true;
    }
    /**
     * While the head is molting (moltStage above 0), every segment is invulnerable to every
     * effect.
     */
    @Override public boolean isInvulnerable( Class effect ) { MudAnaconda h = head(); return (h != null && h.moltStage > 0) || super.isInvulnerable(effect); }
    public void slideSprite( int from, int to ) {
        if (sprite == null) return;
        ((CharSprite) sprite).visible = Dungeon.level.heroFOV[to] || Dungeon.level.heroFOV[from];
        moveSprite(from, to);
    }
    @Override public void damage( int dmg, Object src ) {
        if (MudAnaconda.hiddenFromEffects(this, src)) return;
        super.damage(dmg, src);
    }
    @Override protected int capHPLoss( int dmg, Object src ) {
        MudAnaconda h = head(); if (h == null) return super.capHPLoss(dmg, src);
        if (h.moltStage > 0) return 0;
        // Belly damage skips the scale and goes straight to the head's belly pool. HP is reset to
        // the head's HP from before the call.
        if (h.bellySource(src)) { if (dmg > 0 && sprite != null) sprite.flash(); int beforeHP = h.HP; int applied = h.bellyPool(dmg); h.creditLockedFloor(dmg, src); HP = beforeHP; return applied; }
        if (MudAnaconda.hiddenFromEffects(this, src)) return 0;
        if (dmg > 0 && GameHooks.isHeroSource(src)) h.onAttacked(index, Dungeon.hero);
        // Scale takes damage first, and only the overflow continues on to HP.
        int before = scale; int overflow = MudAnaconda.absorbByScale(this, scale, dmg, scaleTmp); scale = scaleTmp[0];
        // onScaleBroken fires once, on the hit that takes scale from positive to zero. For example
        // 5 going to 0 triggers it, but 0 staying at 0 does not.
        if (before > 0 && scale == 0) h.onScaleBroken(index);
        if (dmg > 0 && sprite != null) sprite.flash(); h.creditLockedFloor(dmg, src);
        // The overflow is capped by the normal rules, then charged to the head's pool. This
        // segment's HP is pinned to the head's earlier value, and act() catches it up.
        int beforeHP = h.HP; overflow = super.capHPLoss(overflow, src); int applied = h.poolDamage(overflow); HP = beforeHP;
        return applied;
    }
    @Override public void die( Object cause ) {
        if (withHead) return;
        MudAnaconda h = head();
        // If the head still has HP, the death is cancelled by restoring HP. If the head's HP is
        // gone, the head's death is triggered instead. With no head, or a head already dying, the
        // segment removes itself.
        if (h != null && !h.dying) { if (h.HP > 0) { HP = h.HP; return; } h.die(cause); }
        else dieWithHead();
    }
    /**
     * Guarded so repeated calls destroy the segment and play the death animation only once.
     */
    void dieWithHead() { if (withHead) return; withHead = true; alignment = Alignment.NEUTRAL; HP = 0; destroy(); if (sprite != null) sprite.die(); }
    @Override public boolean isAlive() { return !withHead && super.isAlive(); }
    /**
     * Diluted effects have their resistance value multiplied by AnacondaRules.dilutedDuration(1f).
     */
    @Override public float resist( Class effect ) { float r = super.resist(effect); return MudAnaconda.isDiluted(effect) ? r * AnacondaRules.dilutedDuration(1f) : r; }
    @Override public synchronized boolean add( Buff buff ) {
        if (MudAnaconda.blockBuff(this, buff, false)) return false;
        boolean ok = super.add(buff);
        // A transfer is queued only for a segment that is already a scheduled actor. Otherwise
        // act() queues it later.
        if (ok && MudAnaconda.isDiluted(buff.getClass()) && !transferQueued && Actor.chars().contains(this)) {
            transferQueued = true;
            Actor.add(new ControlTransfer(this));
        }
        return ok;
    }
    /** Moves diluted control buffs from this segment over to the head. */
    private static class ControlTransfer extends Actor {
        private final AnacondaSegment seg;
        /**
         * The high actPriority makes this actor run ahead of lower-priority actors that are due at
         * the same time.
         */
        ControlTransfer( AnacondaSegment seg ) { actPriority = 120; this.seg = seg; }
        @Override protected boolean act() {
            // The actor removes itself first so it runs once. It clears the flag before the loop,
            // so a buff added later can queue a new transfer.
            Actor.remove(this);
            seg.transferQueued = false;
            MudAnaconda h = seg.head();
            // The buffs are iterated over an array copy because detach() changes the buff set
            // during the loop.
            for (Buff b : seg.buffs().toArray(new Buff[0])) {
                if (MudAnaconda.isDiluted(b.getClass())) {
                    float rem = b.cooldown();
                    b.detach();
                    // The head gets the buff's remaining cooldown. With no head, the detached
                    // buffs are simply dropped.
                    if (h != null) h.receiveControl(b.getClass(), rem);
                }
            }
            return true;
        }
    }
    @Override public void storeInBundle( Bundle b ) { super.storeInBundle(b); b.put(INDEX, index); b.put(SCALE, scale); }
    /**
     * The state is forced back to PASSIVE after loading, whatever state was saved.
     */
    @Override public void restoreFromBundle( Bundle b ) { super.restoreFromBundle(b); setIndex(b.getInt(INDEX)); if (b.contains(SCALE)) scale = b.getInt(SCALE); state = PASSIVE; }
}
