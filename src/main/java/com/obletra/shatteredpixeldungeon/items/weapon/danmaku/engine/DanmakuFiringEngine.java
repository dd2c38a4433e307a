package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Levitation;
import com.obletra.shatteredpixeldungeon.effects.danmakufx.DanmakuFxLayer;
import com.obletra.shatteredpixeldungeon.effects.danmakufx.DanmakuLook;
import com.obletra.shatteredpixeldungeon.effects.danmakufx.DanmakuShotStyle;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Chill;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Corrosion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.DarkAdhesion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.DisintegrateAdhesion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.ElectricalAdhesion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.HighEnergyAdhesion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.LightAdhesion;
import com.obletra.shatteredpixeldungeon.items.artifacts.TimekeepersHourglass;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfBlastWave;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.BoomerangSpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.CCWRightAngleEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.ClockwiseRightAngleEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.ConditionEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.ContainerEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.EchoBounceHookCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.JumpEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.PhasingPassEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpecularRefractionEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.UTurnEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactAffix;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui.DanmakuText;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.scenes.DungeonScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.DanmakuMissileSprite;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Game;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Callback;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Central danmaku firing engine. Executes SpellCard actions (range, hook, effector)
 * and runs shot/chain simulation. Instantiated per-pact.
 */
public class DanmakuFiringEngine {

    /**
     * Per-cast state lives in CastContext. Apart from nextSegmentScale and the static zero-time
     * counters, the engine keeps none of its own.
     */
    final DanmakuPactBuff pact;

    public DanmakuFiringEngine(DanmakuPactBuff pact) {
        this.pact = pact;
    }

    /**
     * Extract the base firing angle for rotational effectors.
     *
     * Homing projectiles use the direction from their homing start to their homing target.
     * Other projectiles use the direction from the segment start to the trigger cell,
     * falling back to the destination or the pact's fire angle when the segment hasn't moved.
     *
     * @param fromX - start X
     * @param fromY - start Y
     * @param trigX - trigger cell X (where effector activates)
     * @param trigY - trigger cell Y
     * @param destX - intended destination X
     * @param destY - intended destination Y
     * @param fireDir - player's firing direction (unused)
     * @param projSprite - the projectile sprite, used to read homing data
     * @return base angle in radians
     */
    private double extractBaseAngle(int fromX, int fromY, int trigX, int trigY, int destX, int destY, int fireDir, DanmakuMissileSprite projSprite) {
        boolean isActuallyHoming = false;
        if (projSprite != null && projSprite.item instanceof DanmakuProjectile) {
            isActuallyHoming = ((DanmakuProjectile)projSprite.item).isHoming;
            if (isActuallyHoming) {
                PointF start = ((DanmakuProjectile)projSprite.item).homingStart;
                PointF target = ((DanmakuProjectile)projSprite.item).homingTarget;
                if (start != null && target != null) {
                    float dx = target.x - start.x;
                    float dy = target.y - start.y;
                    return Math.atan2(dy, dx);
                }
            }
        }

        if (trigX == fromX && trigY == fromY) {
            // Segment hasn't moved yet (e.g. firing into a wall right at the start)
            if (destX == fromX && destY == fromY) {
                // No direction available -> use the fire angle directly
                return pact.getFireAngle();
            }
            return Math.atan2(destY - fromY, destX - fromX);
        } else {
            return Math.atan2(trigY - fromY, trigX - fromX);
        }
    }

    private void incrementActive(CastContext ctx) {
        // Marks that finishCast will be called by the last decrementActive. After this,
        // fireInternal and releaseFrozenDanmaku must not call it themselves.
        ctx.launched = true;
        ctx.activeProjectiles.incrementAndGet();
    }

    private void decrementActive(CastContext ctx) {
        if (ctx.activeProjectiles.decrementAndGet() == 0) {
            finishCast(ctx);
        }
    }

    /** Global count of active 0-delay projectiles. Actors stay frozen while > 0. */
    private static final AtomicInteger ZERO_TIME_IN_FLIGHT = new AtomicInteger(0);
    
    /** Timestamp (ms) when ZERO_TIME_IN_FLIGHT first incremented. */
    private static volatile long zeroTimeSince = 0;

    /**
     * Returns true if any 0-delay projectile is still in flight.
     * While true, the actor loop should skip execution.
     */
    public static boolean holdActorThread() {
        if (ZERO_TIME_IN_FLIGHT.get() <= 0) return false;
        // Safety: if counter has been > 0 for more than 4 seconds, force reset
        if (System.currentTimeMillis() - zeroTimeSince > 4000) {
            ZERO_TIME_IN_FLIGHT.set(0);
            return false;
        }
        return true;
    }

    private void finishCast(CastContext ctx) {
        if (ctx.simulate) return;

        // Release zero-time hold
        if (ctx.holdsActors) {
            ctx.holdsActors = false;
            if (ZERO_TIME_IN_FLIGHT.decrementAndGet() < 0) {
                ZERO_TIME_IN_FLIGHT.set(0);
            }
        }

        // Grouped casts never spend the hero's time themselves. The group spends it once its
        // counter reaches zero.
        if (ctx.group != null) {
            decrementActive(ctx.group);
            return;
        }
        // Zero-delay pursuit fires never took the hero's turn, so there is no time to spend.
        if (ctx.isPursuit && ctx.totalDelay <= 0) return;

        if (ctx.instant && ctx.totalDelay <= 0) {
            // Instant action, consume turn without spending time
            Dungeon.hero.spendAndNext(0);
            return;
        }

        // Default to 1 turn when no delay was accumulated, capped at 10
        float totalDelay = ctx.totalDelay > 0 ? ctx.totalDelay : 1f;
        if (totalDelay > 10f) totalDelay = 10f;

        // Instant Catch: BoomerangCatchBuff reduces delay to 0
        BoomerangSpellCard.BoomerangCatchBuff brBuff =
                Dungeon.hero.buff(BoomerangSpellCard.BoomerangCatchBuff.class);
        // The catch buff is used up by one cast. It zeroes the delay after the cap, so even a
        // 10-turn cast costs 0.
        if (brBuff != null) {
            brBuff.detach();
            totalDelay = 0;
            if (Dungeon.hero.sprite != null) {
                Dungeon.hero.sprite.showStatus(0x00FF00, DanmakuText.get("instant"));
            }
        }

        Dungeon.hero.spendAndNext(totalDelay);
    }

    // ==================== PUBLIC ENTRY POINTS ====================

    /**
     * Entry point for the fire action.
     * Uses the currently prepared slot and advances the preparation index
     * after firing.
     *
     * Cards on cooldown are not fired — a warning is logged instead.
     */
    public void fire(int cell) {
        fireInternal(cell, false, false, 0, -1, null);
    }

    /** Fire with full parameter control. Single decision point for all channels. */
    public void fireInternal(int cell, boolean isPursuit, boolean isFreeShot, float fixedDelay, int overrideSlot, String statusMsg) {
        int toFire;
        // An override slot is honoured only inside maxSlots, and only if it holds a card or a
        // sub-danmaku. Otherwise the normal prepared slot is used.
        if (overrideSlot >= 0 && overrideSlot < pact.maxSlots &&
            (pact.slots[overrideSlot] != null || (overrideSlot < pact.subDanmakus.length && pact.subDanmakus[overrideSlot] != null))) {
            toFire = overrideSlot;
        } else {
            toFire = pact.findNextIndependentSlot(pact.preparedIndex);
        }

        if (toFire == -1 || toFire >= pact.maxSlots) {
            // No independent slot found
            if (!isPursuit) {
                GLog.w(DanmakuText.get("no_cards"));
            }
            // A caller that passes a fixed delay still pays it when nothing fires, so its turn is
            // not left open.
            if (fixedDelay > 0) Dungeon.hero.spendAndNext(fixedDelay);
            return;
        }
        SpellCard cardToFire = pact.slots[toFire];

        // The slot can be empty when the override was accepted because of a sub-danmaku at that
        // index. In that case the sub-danmaku card is fired.
        if (cardToFire == null) {
            if (overrideSlot >= 0 && overrideSlot < pact.subDanmakus.length && pact.subDanmakus[overrideSlot] != null) {
                cardToFire = pact.subDanmakus[overrideSlot];
            } else {
                // Slot is empty — nothing to fire
                if (fixedDelay > 0) Dungeon.hero.spendAndNext(fixedDelay);
                return;
            }
        }

        // Cooldown check: skipped only for free shots without a fixed delay.
        if (!(isFreeShot && !(fixedDelay > 0)) && cardToFire.cooldown > 0) {
            GLog.w(DanmakuText.get("on_cooldown", cardToFire.name(), cardToFire.cooldown));
            if (fixedDelay > 0) Dungeon.hero.spendAndNext(fixedDelay);
            return;
        }

        // Freeze check: if Time Freeze is active, queue the fire for later.
        // Pursuit fires always execute immediately.
        TimekeepersHourglass.timeFreeze freeze = Dungeon.hero.buff(TimekeepersHourglass.timeFreeze.class);
        if (freeze != null && cardToFire.isDanmaku() && !isPursuit) {
            // Still run the spell's action on a throwaway context
            if (cardToFire.getAction() != null) {
                // The card's action still runs now, so changes to the card itself, such as its
                // cooldown, happen at queue time. This context is thrown away; the real one is
                // built when the queue is released.
                cardToFire.getAction().execute(new CastContext());
            }
            freeze.queueDanmakuFire(Dungeon.hero.pos, cell, toFire);
            // The prepared index advances as if the shot had fired, so the next queued fire uses
            // the following slot.
            int nextSlot2 = pact.findNextIndependentSlot((toFire + 1) % pact.maxSlots);
            if (nextSlot2 != -1) pact.preparedIndex = nextSlot2;
            return;
        }

        CastContext ctx = buildCastContext(toFire, cardToFire, isPursuit, isFreeShot, fixedDelay);

        if (isPursuit && !(fixedDelay > 0)) {
            ctx.holdsActors = true;
            // Pursuit fires without a fixed delay freeze actors instead of marking the hero busy.
            // finishCast releases the hold. The start time is stamped only when the count rises
            // from zero.
            if (ZERO_TIME_IN_FLIGHT.getAndIncrement() <= 0) {
                zeroTimeSince = System.currentTimeMillis();
            }
        } else {
            Dungeon.hero.busy(); // Block player input immediately
        }
        fireChannel(Dungeon.hero.pos, cell, ctx, toFire);
        // Closes the cast here when no segment was ever launched, because no decrement will reach
        // zero. This happens with no base card.
        if (!ctx.launched) finishCast(ctx);
        if (Dungeon.hero != null && Dungeon.hero.sprite != null) {
            Dungeon.hero.sprite.zap(cell);
            if (statusMsg != null) {
                Dungeon.hero.sprite.showStatus(0x00FF00, statusMsg);
            }
        }
        playDanmakuFireSound(cardToFire, ctx);

        // Override fires leave the prepared index untouched.
        if (overrideSlot < 0) {
            if (!ctx.jumpOccurred) {
                int nextSlot = pact.findNextIndependentSlot((toFire + 1) % pact.maxSlots);
                if (nextSlot != -1) pact.preparedIndex = nextSlot;
            } else {
                // Skip slots that a JUMP chain has already consumed
                int nextSlot = pact.findNextIndependentSlot((ctx.lastJumpTarget + 1) % pact.maxSlots);
                if (nextSlot != -1) pact.preparedIndex = nextSlot;
            }
        }
    }

    /** Build a CastContext by running the full pipeline: mutation, delay, hook, effector. */
    private CastContext buildCastContext(int toFire, SpellCard cardToFire, boolean isPursuit, boolean isFreeShot, float fixedDelay) {
        // Compute mutation
        DanmakuPactBuff.MutationType mut = pact.mutatedSlots.get(toFire);
        if (mut == null) mut = DanmakuPactBuff.MutationType.NONE;
        if (mut == DanmakuPactBuff.MutationType.CHAOS) {
            DanmakuPactBuff.MutationType[] vals = DanmakuPactBuff.MutationType.values();
            // Random.Int(n) yields 0 to n-1, so the pick is from index 1 to length-2. It is never
            // the first or the last MutationType constant; with 10 constants, indices 1 to 8.
            mut = vals[1 + Random.Int(vals.length - 2)];
        }
        final DanmakuPactBuff.MutationType finalMut = mut;

        CastContext ctx = new CastContext();
        ctx.mutation = finalMut;
        ctx.isPursuit = isPursuit;
        ctx.instant = isFreeShot; // Only free shots can be instant
        ctx.totalDelay = isFreeShot ? fixedDelay : 0f; // Reset base delay (consumed fires must use 0 as base)
        // All multipliers below compound. For example, IMPACT ×1.5 together with a 2-charge Big
        // Shot (×1.3) gives ×1.95.
        if (finalMut == DanmakuPactBuff.MutationType.OVERCLOCK) ctx.damageMultiplier *= 1.3f;
        else if (finalMut == DanmakuPactBuff.MutationType.IMPACT) ctx.damageMultiplier *= 1.5f;

        // Big Shot damage bonus
        if (!isPursuit && cardToFire.isBigShot() && pact.bigShotCharge > 0) {
            // For example, 4 charges give ×1.6. The charge is spent at build time, whether or not
            // anything is hit.
            ctx.damageMultiplier *= 1f + 0.15f * pact.bigShotCharge;
            pact.bigShotCharge = 0;
        }

        int cdBefore = cardToFire.cooldown;
        if (cardToFire.getAction() != null) cardToFire.getAction().execute(ctx);
        // Free shots without a fixed delay don't consume cooldown
        if (isFreeShot && fixedDelay <= 0) cardToFire.cooldown = cdBefore;

        // The last slot never carries a hook/effector pair. The same guard appears everywhere
        // hooks and effectors are read.
        boolean activeTransition = toFire < pact.maxSlots - 1 && pact.hooks[toFire] != null && pact.effectors[toFire] != null;
        if (activeTransition) {
            if (pact.hooks[toFire].getAction() != null) pact.hooks[toFire].getAction().execute(ctx);
            // At build time the effector only adds lasting changes such as delay. Its changes to
            // damage, projectile count, phasing and refraction are rolled back. Its real behaviour
            // runs when the hook triggers in flight.
            executeEffectorDeferred(pact.effectors[toFire], ctx);
        }

        // Modifiers
        if (!isFreeShot) {
            // Round modifiers (only apply for Consumed Turn to prevent Free Action cost skipping)
            int lfTier = pact.getAffixTier(DanmakuPactAffix.ROUND_LIGHT_FRAME);
            // For example, tier 3 turns 1.0 into 0.7. The 0.2 floor also raises a zero delay to
            // 0.2 whenever this affix is present.
            if (lfTier > 0) ctx.totalDelay = Math.max(0.2f, ctx.totalDelay * (1f - 0.1f * lfTier));

            int ovTier = pact.getAffixTier(DanmakuPactAffix.ROUND_OVERLOAD);
            if (ovTier > 0 && pact.overloadStacks > 0) {
                // For example, 5 stacks divide the delay by 1.5, so 1.5 becomes 1.0.
                ctx.totalDelay /= (1f + 0.1f * pact.overloadStacks);
            }

            // Buff modifiers
            boolean isFlying = Dungeon.hero != null && (Dungeon.hero.flying || Dungeon.hero.buff(Levitation.class) != null);
            if (isFlying) {
                int lrTier = pact.getAffixTier(DanmakuPactAffix.BUFF_LEVITATION_FIRERATE);
                if (lrTier > 0) {
                    ctx.totalDelay /= (1f + 0.1f * lrTier);
                }
            }
        } else {
            // Free shots use the fixed delay
            ctx.totalDelay = fixedDelay;
        }

        int ovTier = pact.getAffixTier(DanmakuPactAffix.ROUND_OVERLOAD);
        if (ovTier > 0 && pact.overloadStacks > 0) {
            // The damage side of Overload also applies to free shots. For example, 5 stacks give
            // ×1.25.
            ctx.damageMultiplier *= (1f + 0.05f * pact.overloadStacks);
        }

        boolean isFlying = Dungeon.hero != null && (Dungeon.hero.flying || Dungeon.hero.buff(Levitation.class) != null);
        if (isFlying) {
            int ldTier = pact.getAffixTier(DanmakuPactAffix.BUFF_LEVITATION_DMG);
            if (ldTier > 0) ctx.damageMultiplier *= (1f + 0.1f * ldTier);
        }

        pact.firedDanmakuLastTurn = true;

        // Potential Resonance: bonus damage per point of STR above 10
        if (Dungeon.hero != null && Dungeon.hero.STR() > 10) {
            int extraSTR = Dungeon.hero.STR() - 10;
            int prTier = pact.getAffixTier(DanmakuPactAffix.DMG_POTENTIAL_RESONANCE);
            // For example, STR 15 at tier 2 gives 1 + 0.02·2·5 = ×1.2.
            if (prTier > 0) ctx.damageMultiplier *= (1f + 0.02f * prTier * extraSTR);
        }

        // Graze Momentum: consume accumulated graze stacks for damage bonus
        int gmTier = pact.getAffixTier(DanmakuPactAffix.DEF_GRAZE_MOMENTUM);
        if (gmTier > 0 && pact.grazeMomentumStacks > 0) {
            // For example, 3 stacks at tier 1 give ×1.45. The stacks are used up by this cast.
            ctx.damageMultiplier *= (1f + pact.grazeMomentumStacks * 0.15f * gmTier);
            pact.grazeMomentumStacks = 0;
        }
        // Calm Mind: +10% dmg per tier when Focus is full
        int cmTier = pact.getAffixTier(DanmakuPactAffix.FOC_CALM_MIND);
        if (cmTier > 0 && pact.focus >= pact.maxFocus) {
            ctx.damageMultiplier *= (1f + 0.1f * cmTier);
        }
        // Last Stand: +25% dmg per tier when Focus ≤ 3
        int lsTier = pact.getAffixTier(DanmakuPactAffix.FOC_LAST_STAND);
        // Calm Mind and Last Stand both apply only when maxFocus is 3 or less and Focus is full.
        if (lsTier > 0 && pact.focus <= 3) {
            ctx.damageMultiplier *= (1f + 0.25f * lsTier);
        }

        // Rhythm: every N non-pursuit shots fires instantly
        if (!isPursuit) {
            int rhTier = pact.getAffixTier(DanmakuPactAffix.ROUND_RHYTHM);
            if (rhTier > 0) {
                pact.rhythmShotCount++;
                // Every (10 - tier) shots, minimum every 5 shots.
                int targetShots = Math.max(5, 10 - rhTier);
                if (pact.rhythmShotCount >= targetShots) {
                    pact.rhythmShotCount = 0;
                    // Consume turn but with 0 delay (instant)
                    ctx.instant = true;
                    // Rhythm runs last, so it zeroes the delay after every reduction above.
                    // finishCast then spends 0, because instant is set.
                    ctx.totalDelay = 0;
                    if (Dungeon.hero != null && Dungeon.hero.sprite != null) {
                        Dungeon.hero.sprite.showStatus(0x00FF00, DanmakuText.get("rhythm_instant"));
                    }
                }
            }
        }

        return ctx;
    }

    /** Per-segment size multiplier propagated through the split chain. */
    private float nextSegmentScale = 1f;

    // ==================== CHANNEL DISPATCH ====================

    /** Run effector action with saved/restored state. Prevents execution-time mutations. */
    private static void executeEffectorDeferred(SpellCard effector, CastContext ctx) {
        if (effector == null || effector.getAction() == null) return;
        float dm = ctx.damageMultiplier;
        int ptf = ctx.projectilesToFire;
        int ph = ctx.phasingSteps;
        boolean sr = ctx.specularRefraction;
        // Fields the action changes other than the four saved here, such as totalDelay, are kept.
        effector.getAction().execute(ctx);
        ctx.damageMultiplier = dm;
        ctx.projectilesToFire = ptf;
        ctx.phasingSteps = ph;
        ctx.specularRefraction = sr;
    }

    /** Fire a pre-built context using the card in the given slot. */
    private void fireChannel(int startCell, int cell, CastContext ctx, int slotIdx) {
        this.nextSegmentScale = 1f; // Reset to prevent propagation leakage from a split's logic
        SpellCard baseCard = (slotIdx >= 0 && slotIdx < pact.maxSlots && pact.slots[slotIdx] != null) ? pact.slots[slotIdx] :
                             (slotIdx >= 0 && slotIdx < pact.subDanmakus.length ? pact.subDanmakus[slotIdx] : null);
        if (baseCard != null) {
            int range = baseCard.range();
            if (ctx.mutation == DanmakuPactBuff.MutationType.ACCELERATION) range += 2;
            // For example, range 10 at chain depth 2 gives 10·0.49 = 4.9, truncated to 4. The
            // result is never below 1.
            if (ctx.chainDepth > 0) range = Math.max(1, (int)(range * Math.pow(0.7, ctx.chainDepth)));

            // Roll shot count. Only on real shots, not preview.
            int targetCell = cell;
            int numProjectiles = 1;
            if (!ctx.simulate) {
                baseCard.prepareLaunch();
                // Previews always show a single shot and never call prepareLaunch. Real shots are
                // clamped to 1–3.
                numProjectiles = Math.max(1, Math.min(3, baseCard.rollShotCount()));
            }

            // Fire the primary shot (same direction, same range, same logic). The extra count held
            // here keeps the cast open until every pellet has been launched.
            incrementActive(ctx);
            fireSegment(startCell, targetCell, range, 0, ctx, baseCard, slotIdx, false, null, 0, 0);

            // If we rolled 2-3 shots, compute 3-pellet spread endpoints
            if (numProjectiles > 1) {
                int w = Dungeon.level.width();
                int h = Dungeon.level.height();
                int sX = startCell % w, sY = startCell / w;
                int tX = targetCell % w, tY = targetCell / w;

                // Side pellets aim one cell to either side of the target, perpendicular to the
                // shot. Firing east at (5,3) gives (5,2) and (5,4). Coordinates are clamped to the
                // level.
                double angle = Math.atan2(tY - sY, tX - sX);
                double leftAngle = angle - Math.PI / 2;
                int leftCell = (int) Math.max(0, Math.min(w - 1, Math.round(tX + Math.cos(leftAngle)))) +
                               (int) Math.max(0, Math.min(h - 1, Math.round(tY + Math.sin(leftAngle)))) * w;
                double rightAngle = angle + Math.PI / 2;
                int rightCell = (int) Math.max(0, Math.min(w - 1, Math.round(tX + Math.cos(rightAngle)))) +
                                (int) Math.max(0, Math.min(h - 1, Math.round(tY + Math.sin(rightAngle)))) * w;

                if (numProjectiles == 2) {
                    // Two shots: one side pellet, picked at random
                    int sideCell = Random.Float() < 0.5f ? leftCell : rightCell;
                    // A side pellet is skipped when clamping put it on the start or the target
                    // cell, for example at the map edge.
                    if (sideCell != startCell && sideCell != targetCell) {
                        // All pellets share one context, so the cast ends only after every
                        // pellet's chain has landed.
                        fireSegment(startCell, sideCell, range, 0, ctx, baseCard, slotIdx, false, null, 0, 0);
                    }
                } else {
                    if (leftCell != startCell && leftCell != targetCell) {
                        fireSegment(startCell, leftCell, range, 0, ctx, baseCard, slotIdx, false, null, 0, 0);
                    }
                    if (rightCell != startCell && rightCell != targetCell) {
                        fireSegment(startCell, rightCell, range, 0, ctx, baseCard, slotIdx, false, null, 0, 0);
                    }
                }
            }
            decrementActive(ctx);
        }
    }

    // ==================== FROZEN FIRE RELEASE ====================

    /**
     * Release queued danmaku fires after time freeze.
     *
     * All queued fires are launched together under a shared group CastContext;
     * finishCast() on the group spends the hero's turn once all of them complete.
     */
    public void releaseFrozenDanmaku(List<int[]> queue) {

        CastContext group = new CastContext();
        // A positive delay keeps finishCast on its normal path. The whole volley then costs the
        // hero 0.01 time instead of the 1-turn default used when no delay was accumulated.
        group.totalDelay = 0.01f;
        // Starts at 1 as a placeholder. Children that finish during the loop cannot bring the
        // group to zero before every queued fire is added. The decrementActive at the end removes
        // the placeholder.
        group.activeProjectiles.set(1);

        Dungeon.hero.busy();

        for (int[] entry : queue) {
            int slotIdx = entry[2];
            if (slotIdx < 0 || slotIdx >= pact.maxSlots || pact.slots[slotIdx] == null) continue;

            SpellCard card = pact.slots[slotIdx];
            CastContext ctx = buildCastContext(slotIdx, card, false, true, 0f);
            ctx.group = group;
            // Each child's finishCast decrements the group and returns. The hero's time is
            // therefore spent once, by the group, not once per queued fire.
            group.activeProjectiles.incrementAndGet();

            if (Dungeon.hero.sprite != null) Dungeon.hero.sprite.zap(entry[1]);
            fireChannel(entry[0], entry[1], ctx, slotIdx);
            if (!ctx.launched) finishCast(ctx);
        }

        Sample.INSTANCE.play(Random.element(Assets.Sounds.FPD_DMK_VOLLEYS), 1f, Random.Float(0.96f, 1.04f));

        decrementActive(group);
    }

    private static void playDanmakuFireSound(SpellCard card, CastContext ctx) {
        if (card != null && (card.isBigShot() || (ctx != null && ctx.mutation == DanmakuPactBuff.MutationType.OVERCLOCK))) {
            Sample.INSTANCE.play(Random.element(Assets.Sounds.FPD_DMK_VOLLEYS), 0.95f, Random.Float(0.96f, 1.04f));
            return;
        }

        DanmakuShotStyle style = card != null ? card.shotStyle() : DanmakuShotStyle.BASIC;
        String[] pool;
        if (style == DanmakuShotStyle.HEART || style == DanmakuShotStyle.FLOWER) {
            pool = Assets.Sounds.FPD_DMK_BLOOMS;
        } else if (style == DanmakuShotStyle.SPEAR || style == DanmakuShotStyle.BLADE) {
            pool = Assets.Sounds.FPD_DMK_BLADES;
        } else if (style == DanmakuShotStyle.BOOMERANG || style == DanmakuShotStyle.LINE) {
            pool = Assets.Sounds.FPD_DMK_WHIRLS;
        } else {
            pool = Assets.Sounds.FPD_DMK_ORBS;
        }

        Sample.INSTANCE.play(Random.element(pool), 0.95f, Random.Float(0.95f, 1.05f));
    }

    // ==================== DIRECTION CHANNEL FIRING ====================

    /**
     * Extend the ray from @p from through @p dest by up to @p extra cells.
     * Used for Pierce: the projectile passes through and continues beyond.
     * Returns a clamped cell within level bounds, or @p dest if there is no
     * direction or nothing to extend.
     */
    private static int extendBeyond(int fromCell, int destCell, int extra) {
        int w = Dungeon.level.width();
        int h = Dungeon.level.height();
        int dx = (destCell % w) - (fromCell % w);
        int dy = (destCell / w) - (fromCell / w);
        // Distances are Chebyshev (king-move) lengths. For example, from (2,2) to (5,3) with extra
        // 3, the step (3,1) is scaled by 3/3, giving (8,4).
        int len = Math.max(Math.abs(dx), Math.abs(dy));
        if (len == 0 || extra <= 0) return destCell;
        int nx = (destCell % w) + Math.round((float) dx * extra / len);
        int ny = (destCell / w) + Math.round((float) dy * extra / len);
        nx = Math.max(0, Math.min(w - 1, nx));
        ny = Math.max(0, Math.min(h - 1, ny));
        return nx + ny * w;
    }

    /** Fire a single segment of the shot. Recursively spawns new segments at split/return points. */
    private void fireSegment(int fromCell, int destCell, int maxRange, int distance_traveled, CastContext ctx, SpellCard baseCard,
            int slotIdx, boolean effectorTriggered, DanmakuMissileSprite activeProj, int depth, int parentEchoCount) {
        // Segment budget — prevents runaway recursion from complex interactions
        if (--ctx.segmentBudget < 0) {
            // The budget is shared by every segment of the cast, so splits, bounces and jumps draw
            // from one pool. Preview sets it to PREVIEW_SEGMENT_BUDGET.
            endProj(ctx, baseCard, fromCell);
            return;
        }
        // Absolute recursion-depth limit, separate from segmentBudget
        if (depth > 100) {
            endProj(ctx, baseCard, fromCell);
            return;
        }

        try {
        int baseProjImage = baseCard.projectileImage();

        int remainingRange = maxRange - distance_traveled;
        if (remainingRange <= 0) {
            endProj(ctx, baseCard, fromCell);
            return;
        }

        // Homing mutation: search for a valid target to snap the projectile toward
        boolean foundHomingTarget = false;
        int targetCell = destCell;
        // Homing takes the nearest visible enemy within the remaining range (straight-line
        // distance) and within 60° of the firing direction. With no candidate, the shot keeps its
        // own destination. A zero direction counts as due east.
        if (ctx.mutation == DanmakuPactBuff.MutationType.HOMING) {
            int w = Dungeon.level.width();
            int dirX = (destCell % w) - (fromCell % w);
            int dirY = (destCell / w) - (fromCell / w);
            if (dirX == 0 && dirY == 0) dirX = 1;
            float baseAngle = (float) Math.atan2(dirY, dirX);

            Char target = null;
            float targetDist = Float.MAX_VALUE;
            for (Char c : Dungeon.level.mobs) {
                if (c == Dungeon.hero || c.alignment != Char.Alignment.ENEMY || c.invisible > 0)
                    continue;
                if (!Dungeon.level.heroFOV[c.pos])
                    continue;
                int cdx = (c.pos % w) - (fromCell % w);
                int cdy = (c.pos / w) - (fromCell / w);
                float dist = (float) Math.sqrt(cdx * cdx + cdy * cdy);
                if (dist > remainingRange)
                    continue;
                float angle = (float) Math.atan2(cdy, cdx);
                float diff = Math.abs(angle - baseAngle);
                // Normalises the angle gap into 0..π, so targets on either side of the ±π seam
                // compare correctly.
                while (diff > Math.PI)
                    diff -= 2 * Math.PI;
                diff = Math.abs(diff);
                if (diff <= Math.PI / 3 && dist < targetDist) {
                    target = c;
                    targetDist = dist;
                }
            }
            if (target != null) {
                targetCell = target.pos;
                foundHomingTarget = true;
            }
        }

        // Build ballistica path for this segment
        int params = Ballistica.STOP_TARGET | Ballistica.STOP_SOLID | Ballistica.STOP_CHARS;
        // Phasing drops the solid stop, so the path runs through walls.
        if (ctx.phasingSteps > 0) params = Ballistica.STOP_TARGET | Ballistica.STOP_CHARS;
        if (ctx.penetrateHero) params = params | 0x10;

        // While phasing, the segment is limited to the remaining phasing steps
        int phasingThisSegment = Math.min(remainingRange, ctx.phasingSteps);
        // While phasing, a segment ends when the steps run out, and the next segment stops at
        // solids again. For example, remaining 8 with 4 phasing steps gives a 4-cell segment.
        int segmentRange = ctx.phasingSteps > 0 ? phasingThisSegment : remainingRange;

        // A segment already produced by its slot's effector does not read that slot's hook and
        // effector again. This stops an effector from retriggering on its own output.
        SpellCard hookCard = (effectorTriggered || slotIdx >= pact.maxSlots - 1) ? null : pact.hooks[slotIdx];
        SpellCard effectorCard = (effectorTriggered || slotIdx >= pact.maxSlots - 1) ? null : pact.effectors[slotIdx];
        boolean activeTransition = hookCard != null && effectorCard != null;
        HookTrigger triggerPct = activeTransition ? hookCard.hookTrigger() : HookTrigger.END;

        // Echo forced first segment: Always trigger logic at the start (before moving)
        if (parentEchoCount == 1) {
            activeTransition = true;
            triggerPct = HookTrigger.START;
        }

        // If it's a periodic resonance segment, it's a single cell (scan 1 space).
        if (activeTransition && triggerPct.isResonance())
            segmentRange = 1;

        final int finalSegmentRange = segmentRange;

        Ballistica mainBall = new Ballistica(fromCell, targetCell, params);
        int finalDest = targetCell;
        if (mainBall.dist.intValue() > segmentRange) {
            // Path index 0 is the start cell, so index segmentRange is segmentRange steps away.
            // The path is rebuilt to that cell so collisionPos lies inside the truncated range.
            finalDest = mainBall.path.get(segmentRange);
        }

        int destVal = finalDest; // effectively final for anonymous classes
        Ballistica pathBall = new Ballistica(fromCell, destVal, params);
        int collisionCell = pathBall.collisionPos;
        int distance = pathBall.dist;

        // Determine where the effector triggers
        boolean triggerAtHalf = false;
        boolean isResonance = false;
        int triggerCell = collisionCell;
        int distToTrigger = distance;

        if (activeTransition) {
            if (triggerPct == HookTrigger.START) {
                triggerCell = fromCell;
                distToTrigger = 0;
                triggerAtHalf = true;
            } else if (triggerPct == HookTrigger.HALF) {
                // Segments of 0 or 1 cells do not trigger at half. They fall through to the
                // ordinary collision trigger at the end.
                if (distance > 1) {
                    // For example, distance 5 triggers on the cell 2 steps along.
                    triggerCell = pathBall.path.get(distance / 2);
                    distToTrigger = distance / 2;
                    triggerAtHalf = true;
                }
            } else if (triggerPct == HookTrigger.BOUNDARY) {
                // Triggers one cell before the limit, and only when the path ran its full length
                // of at least 2. A segment stopped short disables the transition.
                if (pathBall.dist == segmentRange && segmentRange >= 2) {
                    triggerCell = pathBall.path.get(segmentRange - 1);
                    distToTrigger = segmentRange - 1;
                    triggerAtHalf = true;
                } else {
                    activeTransition = false; // Never reached the range limit, so no boundary trigger.
                }
            } else if (triggerPct.isResonance()) {
                isResonance = true;
                triggerCell = collisionCell;
                distToTrigger = distance; // Normal dist
            } else if (triggerPct == HookTrigger.ECHO_BOUNCE) {
                // Counts as a wall only when the path stopped short of its range on an impassable
                // cell.
                boolean hitWall = pathBall.dist < segmentRange
                        && !Dungeon.level.passable[pathBall.collisionPos];
                if (hitWall) {
                    triggerCell = collisionCell;
                    distToTrigger = distance;
                } else {
                    activeTransition = false; // Never hit wall! Therefore never trigger bounce.
                }
            }
        }

        if (ctx.simulate && ctx.trace != null) {
            // Preview segments end at the trigger cell for mid-flight triggers and at the
            // collision otherwise.
            ctx.trace.segment(fromCell, triggerAtHalf ? triggerCell : collisionCell, distance_traveled, maxRange,
                    previewColor(baseCard));
        }

        // Build projectile
        DanmakuProjectile projectile = new DanmakuProjectile(baseProjImage);
        projectile.echoCount = parentEchoCount;
        // Read at creation time, so callers set nextSegmentScale just before calling fireSegment.
        projectile.splitScale = this.nextSegmentScale;
        
        if (foundHomingTarget) {
            int w = Dungeon.level.width();
            projectile.isHoming = true;
            float sPx = (fromCell % w + 0.5f) * DungeonScene.TILE_SIZE;
            float sPy = (fromCell / w + 0.5f) * DungeonScene.TILE_SIZE;
            // The homing end point is the collision of the path toward the target, so a wall in
            // between cuts it short.
            float tPx = (collisionCell % w + 0.5f) * DungeonScene.TILE_SIZE;
            float tPy = (collisionCell / w + 0.5f) * DungeonScene.TILE_SIZE;
            projectile.homingStart = new PointF(sPx, sPy);
            projectile.homingTarget = new PointF(tPx, tPy);
            float pxDist = PointF.distance(projectile.homingStart, projectile.homingTarget);
            int dirX = (destCell % w) - (fromCell % w);
            int dirY = (destCell / w) - (fromCell / w);
            if (dirX == 0 && dirY == 0) dirX = 1;
            float baseAngle = (float) Math.atan2(dirY, dirX);
            // For example, with a pixel distance of 64 firing east from (0,0), the control point
            // is (32,0). The curve leaves along the original aim before bending toward the target.
            float vx = (float) Math.cos(baseAngle) * pxDist;
            float vy = (float) Math.sin(baseAngle) * pxDist;
            // Control point halfway along the original firing direction
            projectile.homingControl = new PointF(sPx + 0.5f * vx, sPy + 0.5f * vy);
        }
        
        projectile.rotate = baseCard.rotateProjectile();
        if (baseCard.element != null) {
            projectile.elementColor = baseCard.element.color;
        }
        // Acceleration mutation: projectiles travel 2x as fast
        if (ctx.mutation == DanmakuPactBuff.MutationType.ACCELERATION) {
            projectile.speedMult *= 2f;
        }
        // Elemental mutation: give colorless cards a random elemental color
        if (ctx.mutation == DanmakuPactBuff.MutationType.ELEMENTAL && baseCard.element == null && !ctx.simulate) {
            int[] colors = {0xFF5500, 0x00FFFF, 0x00FF00, 0xCCCCFF, 0xFFFFFF, 0x333333, 0xFF00FF, 0xFFFF00};
            projectile.elementColor = colors[Random.Int(colors.length)];
        }
        // ONLY apply inherited homing override if we haven't found our own autonomous target:
        if (!foundHomingTarget) {
            // Inherited homing data applies only to segments continuing the same flight.
            // Effector-spawned segments without their own target fly straight.
            if (ctx.isHoming && !effectorTriggered) {
                projectile.isHoming = true;
                projectile.homingStart = ctx.homingStart;
                projectile.homingTarget = ctx.homingTarget;
                projectile.homingControl = ctx.homingControl;
            } else {
                projectile.isHoming = false;
            }
        }
        baseCard.styleProjectile(projectile);
        projectile.look = DanmakuLook.resolve(baseCard.shotStyle(), projectile.elementColor,
                baseCard.isBigShot() || pact.getAffixTier(DanmakuPactAffix.DMG_RANGE_CORRECTION) > 0);

        // Check if projectile will continue to next segment at the end of this one
        boolean willContinueAtEnd = !triggerAtHalf
                && effectorCard != null
                && activeTransition
                && !isResonance;

        // Obtain the projectile sprite per-segment.
        // Claimed sprites stay alive; unclaimed tip sprites are killed at the end.
        final DanmakuMissileSprite projSprite;
        // A continuing segment marks the inherited sprite as claimed, so the parent's end handler
        // does not kill it. A fresh sprite starts unclaimed as the tip. Preview never creates
        // sprites.
        if (!ctx.simulate) {
            if (activeProj != null) {
                // Continuing segment — keep the existing sprite
                projSprite = activeProj;
                projSprite.claimedBySegment = true;
            } else if (Dungeon.hero.sprite != null && ((CharSprite) Dungeon.hero.sprite).parent != null) {
                // First segment — obtain a new sprite (preserveAlive set below)
                projSprite = DanmakuMissileSprite.obtain(((CharSprite) Dungeon.hero.sprite).parent);
                if (projSprite != null)
                    projSprite.claimedBySegment = false; // tip, not yet claimed by a child
            } else {
                projSprite = null;
            }
        } else {
            projSprite = null;
        }

        // Set preserveAlive flag on the sprite
        if (projSprite != null) {
            // preserveAlive keeps the sprite alive after its flight ends, so a following segment
            // or resonance step can reuse it.
            projSprite.preserveAlive = (triggerAtHalf && effectorCard != null && activeTransition)
                    || willContinueAtEnd
                    || isResonance;
        }

        // Determine behavior when effector triggers (Mid-flight or End)
        // final local copies for anonymous Callback
        final boolean finalActiveTransition = activeTransition;
        final HookTrigger finalTriggerPct = triggerPct;
        final boolean finalIsResonance = isResonance;
        final int finalDistToTrigger = distToTrigger;
        final int finalTriggerCell = triggerCell;
        final boolean finalTriggerAtHalf = triggerAtHalf;
        final Callback triggerEffector = new Callback() {
            /** Set after the first nested effector of a container so later ones don't reuse the sprite. */
            private boolean freshSprite = false;
            /** True while running the nested effectors of a container. */
            private boolean inContainer = false;
            private void runEffector(SpellCard currentEffector) {
                if (currentEffector == null)
                    return;

                // Children fired from here inherit this projectile's size, unless a split sets a
                // new child scale.
                nextSegmentScale = projectile.splitScale;
                // Include the distance already traveled before the trigger point
                int totalTraveled = distance_traveled + finalDistToTrigger;
                int remaining = maxRange - totalTraveled;

                // Mutation echo: the projectile may re-trigger its effector once
                boolean allowEcho = ctx.mutation == DanmakuPactBuff.MutationType.ECHO
                        && projectile.echoCount < 1;
                // Echo lets the child run its slot's effector once more and gives it echoCount 1.
                // That forces the child's trigger onto its start cell. Without echo, only
                // resonance children may trigger again.
                boolean passEffectorTriggered = allowEcho ? false : !finalIsResonance;
                int nextEchoCount = allowEcho ? projectile.echoCount + 1 : projectile.echoCount;

                // Phasing: reduce remaining steps after each segment
                if (ctx.phasingSteps > 0) {
                    // Phasing is charged for the cells up to the trigger point.
                    int phasingUsed = finalDistToTrigger;
                    ctx.phasingSteps = Math.max(0, ctx.phasingSteps - phasingUsed);
                }

                // Sprite reused by continuing segments; not used for resonance or
                // later nested effectors (those create new sprites).
                final DanmakuMissileSprite targetProjSprite =
                        (!finalIsResonance && !freshSprite) ? projSprite : null;

                if (currentEffector instanceof ConditionEffectorCard) {
                    // ==== CONDITION EFFECTOR: compare hook value vs threshold ====
                    ConditionEffectorCard condCard = (ConditionEffectorCard) currentEffector;
                    boolean conditionMet = false;

                    boolean canEvaluate = condCard.conditionHook != null;
                    if (canEvaluate) {
                        int remainingRange = maxRange - distance_traveled;
                        // Hit-wall flag for the hook. It is true only for an end trigger that
                        // stopped short of the remaining range on an impassable cell.
                        boolean hw = !finalTriggerAtHalf && distance < remainingRange
                                && !Dungeon.level.passable[collisionCell];
                        // Evaluate the condition's own hook
                        Float val = condCard.conditionHook.evaluateCondition(
                                ctx, totalTraveled, maxRange, hw);
                        if (val != null) {
                            float fVal = val;
                            float tVal = condCard.targetValue;
                            // FIXED hooks compare against their own threshold and NONE hooks
                            // against 1. Both ignore the card's targetValue.
                            if (condCard.conditionHook.getHookParameterType()
                                    == SpellCard.HookParameterType.FIXED) {
                                tVal = condCard.conditionHook.getHookFixedThreshold();
                            } else if (condCard.conditionHook.getHookParameterType()
                                    == SpellCard.HookParameterType.NONE) {
                                tVal = 1;
                            }
                            // Operators 0–5 are ==, !=, >, <, >=, <=, with a 0.01 tolerance for
                            // equality. Any other operator, or a null value, leaves the condition
                            // false.
                            switch (condCard.operatorType) {
                                case 0: conditionMet = Math.abs(fVal - tVal) < 0.01f; break;
                                case 1: conditionMet = Math.abs(fVal - tVal) >= 0.01f; break;
                                case 2: conditionMet = fVal > tVal; break;
                                case 3: conditionMet = fVal < tVal; break;
                                case 4: conditionMet = fVal >= tVal; break;
                                case 5: conditionMet = fVal <= tVal; break;
                            }
                        }
                    }

                    if (conditionMet && condCard.nestedEffector != null) {
                        // Context modifiers (Phasing/Refraction) alter ctx state before
                        // the nested effector runs.
                        SpellCard nested = condCard.nestedEffector;
                        boolean isCtxModifier = nested instanceof PhasingPassEffectorCard
                                || nested instanceof SpecularRefractionEffectorCard;
                        // Discounted like chained jumps: added delay ×0.5^chainDepth. For example,
                        // +1.0 at depth 2 adds 0.25.
                        if (isCtxModifier && nested.getAction() != null) {
                            float beforeDelay = ctx.totalDelay;
                            nested.getAction().execute(ctx);
                            float addedDelay = ctx.totalDelay - beforeDelay;
                            if (addedDelay > 0) {
                                float discount = (float) Math.pow(0.5, ctx.chainDepth);
                                ctx.totalDelay = beforeDelay + addedDelay * discount;
                            }
                        }
                        runEffector(nested);
                    } else if (conditionMet) {
                        // A met condition with nothing nested ends the projectile at the trigger
                        // cell.
                        if (targetProjSprite != null) {
                            targetProjSprite.preserveAlive = false;
                            targetProjSprite.kill();
                        }
                        endProj(ctx, baseCard, finalTriggerCell);
                    } else if (!conditionMet && finalTriggerAtHalf && !inContainer && targetProjSprite != null && remaining > 0) {
                        // "打断" pattern: condition false + mid-flight hook → continue
                        // straight to original destination with same card and range.
                        fireSegment(finalTriggerCell, destCell, maxRange, totalTraveled,
                                ctx, baseCard, slotIdx, true, targetProjSprite, depth + 1, projectile.echoCount);
                    }

                } else if (currentEffector instanceof ContainerEffectorCard) {
                    // ==== CONTAINER: run all nested effectors at the same trigger point ====
                    ContainerEffectorCard container = (ContainerEffectorCard) currentEffector;
                    // Saved and restored so a nested container does not leave the outer
                    // container's flags changed.
                    boolean prevIn = inContainer, prevFresh = freshSprite;
                    inContainer = true;
                    if (container.nestedEffector1 != null) {
                        runEffector(container.nestedEffector1);
                        // After the first nested effector has had the sprite, later ones get none
                        // and obtain a new one.
                        freshSprite = true;
                    }
                    if (container.nestedEffector2 != null) {
                        runEffector(container.nestedEffector2);
                    }
                    inContainer = prevIn;
                    freshSprite = prevFresh;

                } else if (currentEffector instanceof ClockwiseRightAngleEffectorCard
                        || currentEffector instanceof CCWRightAngleEffectorCard) {
                    // ==== RIGHT ANGLE TURN ====
                    if (remaining > 0) {
                        int w = Dungeon.level.width();
                        int h = Dungeon.level.height();
                        int fromX = fromCell % w, fromY = fromCell / w;
                        int trigX = finalTriggerCell % w, trigY = finalTriggerCell / w;

                        int destX = destCell % w, destY = destCell / w;
                        double baseAngle = extractBaseAngle(fromX, fromY, trigX, trigY, destX, destY, pact.fireDirection, projSprite);

                        // Echo Bounce: if the trigger cell is a wall, mirror the approach angle off it
                        if (hookCard instanceof EchoBounceHookCard && !Dungeon.level.passable[finalTriggerCell]) {
                            // The approach direction is taken from the path cell two steps before
                            // the trigger, or from the segment start on short paths.
                            int sc = finalDistToTrigger > 1 ? pathBall.path.get(finalDistToTrigger - 2) : fromCell;
                            int sx = sc % w, sy = sc / w;
                            int dx = trigX - sx, dy = trigY - sy;
                            double vx = Math.cos(baseAngle);
                            double vy = Math.sin(baseAngle);
                            // A straight horizontal approach flips x and a vertical one flips y. A
                            // diagonal approach flips the axis whose neighbouring cell is solid,
                            // and flips both when both or neither are solid.
                            if (dx != 0 && dy == 0)       vx = -vx;
                            else if (dy != 0 && dx == 0)   vy = -vy;
                            else {
                                boolean solidX = !Dungeon.level.passable[trigX + sy * w];
                                boolean solidY = !Dungeon.level.passable[sx + trigY * w];
                                if (solidX && !solidY)        vx = -vx;
                                else if (solidY && !solidX)    vy = -vy;
                                else { vx = -vx; vy = -vy; }
                            }
                            baseAngle = Math.atan2(vy, vx);
                        }

                        // Rows grow downward, so adding π/2 turns clockwise on screen.
                        double turnAngle = (currentEffector instanceof ClockwiseRightAngleEffectorCard)
                                ? Math.PI / 2
                                : -Math.PI / 2;
                        double newAngle = baseAngle + turnAngle;

                        // Scales the step so its Chebyshev length equals remaining. At 45° the
                        // scale is √2, so remaining 4 lands 4 cells along each axis.
                        double chebyScale = 1.0 / Math.max(Math.abs(Math.cos(newAngle)),
                                Math.abs(Math.sin(newAngle)));
                        double targetX = trigX + remaining * chebyScale * Math.cos(newAngle);
                        double targetY = trigY + remaining * chebyScale * Math.sin(newAngle);
                        int clampX = (int) Math.max(0L, Math.min((long) (w - 1), (long) Math.round(targetX)));
                        int clampY = (int) Math.max(0L, Math.min((long) (h - 1), (long) Math.round(targetY)));
                        int newDest = clampX + clampY * w;

                        // When the trigger cell is a wall, the turn starts from the path cell
                        // before it.
                        int startCell = Dungeon.level.passable[finalTriggerCell] ? finalTriggerCell
                                : (finalDistToTrigger > 0 ? pathBall.path.get(finalDistToTrigger - 1) : fromCell);
                        // A destination equal to the start, for example after clamping at the map
                        // edge, leaves nothing to fly, so the projectile ends here.
                        if (newDest == startCell) {
                            if (targetProjSprite != null) {
                                targetProjSprite.preserveAlive = false;
                                targetProjSprite.kill();
                            }
                            endProj(ctx, baseCard, startCell);
                            return;
                        }
                        fireSegment(startCell, newDest, maxRange, totalTraveled,
                                ctx, baseCard, slotIdx, passEffectorTriggered, targetProjSprite, depth + 1, nextEchoCount);
                    } else {
                        if (targetProjSprite != null) {
                            targetProjSprite.preserveAlive = false;
                            targetProjSprite.kill();
                        }
                        endProj(ctx, baseCard, finalTriggerCell);
                    }

                } else if (currentEffector instanceof UTurnEffectorCard) {
                    // ==== U-TURN: penetrate the hero and head back the opposite way ====
                    if (remaining > 0) {
                        // Stays set on the context for every later segment of this cast, not only
                        // the return leg.
                        ctx.penetrateHero = true;

                        int w = Dungeon.level.width();
                        int h = Dungeon.level.height();
                        int fromX = fromCell % w, fromY = fromCell / w;
                        int trigX = finalTriggerCell % w, trigY = finalTriggerCell / w;

                        int destX = destCell % w, destY = destCell / w;
                        double baseAngle = extractBaseAngle(fromX, fromY, trigX, trigY, destX, destY, pact.fireDirection, projSprite);

                        // 180° U-turn: reverse the base angle
                        double newAngle = baseAngle + Math.PI;
                        double chebyScale = 1.0 / Math.max(Math.abs(Math.cos(newAngle)),
                                Math.abs(Math.sin(newAngle)));
                        double targetX = trigX + remaining * chebyScale * Math.cos(newAngle);
                        double targetY = trigY + remaining * chebyScale * Math.sin(newAngle);
                        int clampX = (int) Math.max(0L, Math.min((long) (w - 1), (long) Math.round(targetX)));
                        int clampY = (int) Math.max(0L, Math.min((long) (h - 1), (long) Math.round(targetY)));
                        int newDest = clampX + clampY * w;

                        int startCell = Dungeon.level.passable[finalTriggerCell] ? finalTriggerCell
                                : (finalDistToTrigger > 0 ? pathBall.path.get(finalDistToTrigger - 1) : fromCell);
                        if (newDest == startCell) {
                            if (targetProjSprite != null) {
                                targetProjSprite.preserveAlive = false;
                                targetProjSprite.kill();
                            }
                            endProj(ctx, baseCard, startCell);
                            return;
                        }
                        fireSegment(startCell, newDest, maxRange, totalTraveled,
                                ctx, baseCard, slotIdx,
                                passEffectorTriggered, targetProjSprite, depth + 1, nextEchoCount);
                    } else {
                        if (targetProjSprite != null) {
                            targetProjSprite.preserveAlive = false;
                            targetProjSprite.kill();
                        }
                        endProj(ctx, baseCard, finalTriggerCell);
                    }

                } else if (currentEffector.getSplitAngles(hookCard) != null) {
                    // ==== SPLIT: SPAWN CHILDREN AT ANGLES ====
                    double[] angles = currentEffector.getSplitAngles(hookCard);
                    int w = Dungeon.level.width();
                    int h = Dungeon.level.height();
                    int fromX = fromCell % w, fromY = fromCell / w;
                    int trigX = finalTriggerCell % w, trigY = finalTriggerCell / w;

                    int destX = destCell % w, destY = destCell / w;
                    double baseAngle = extractBaseAngle(fromX, fromY, trigX, trigY, destX, destY, pact.fireDirection, projSprite);

                    // Echo Bounce (边界反弹): if the trigger cell is not passable,
                    // mirror the approach angle off the wall it hit.
                    if (hookCard instanceof EchoBounceHookCard && !Dungeon.level.passable[finalTriggerCell]) {
                        int sc = finalDistToTrigger > 1 ? pathBall.path.get(finalDistToTrigger - 2) : fromCell;
                        int sx = sc % w, sy = sc / w;
                        int dx = trigX - sx, dy = trigY - sy;
                        // Reflect velocity: cardinal approaches reverse one axis;
                        // diagonal approaches pick the axis from the adjacent walls.
                        double vx = Math.cos(baseAngle);
                        double vy = Math.sin(baseAngle);
                        if (dx != 0 && dy == 0)       vx = -vx;
                        else if (dy != 0 && dx == 0)   vy = -vy;
                        else {
                            boolean solidX = !Dungeon.level.passable[trigX + sy * w];
                            boolean solidY = !Dungeon.level.passable[sx + trigY * w];
                            if (solidX && !solidY)        vx = -vx;
                            else if (solidY && !solidX)    vy = -vy;
                            else { vx = -vx; vy = -vy; }
                        }
                        baseAngle = Math.atan2(vy, vx);
                    }

                    boolean needsParam = currentEffector.needsParameter();
                    // Effectors that need a parameter take their child card from the next slot
                    // when it has one. Otherwise children reuse this slot's card.
                    int subSlotIdx = needsParam && (slotIdx < pact.maxSlots - 1) && pact.slots[slotIdx + 1] != null
                            ? slotIdx + 1 : slotIdx;
                    SpellCard subCard = pact.slots[subSlotIdx];

                    // Prepare the child card when it comes from another slot. Not in preview.
                    if (subSlotIdx != slotIdx && !ctx.simulate) subCard.prepareLaunch();

                    // A mid-flight trigger gives children the larger half of the child range, so
                    // range 7 becomes 4. The range never drops below 1.
                    int subRange = finalTriggerAtHalf
                            ? subCard.range() - subCard.range() / 2
                            : subCard.range();
                    if (subRange <= 0) subRange = 1;

                    // Propagate per-segment scale: child = parent × effector multiplier
                    float childScale = projectile.splitScale * currentEffector.splitChildScale();

                    // Origin hit: a character on the split origin takes one hit per split angle
                    int originCell = Dungeon.level.passable[finalTriggerCell] ? finalTriggerCell
                            : (finalDistToTrigger > 0 ? pathBall.path.get(finalDistToTrigger - 1) : fromCell);
                    Char originChar = Actor.findChar(originCell);
                    // The origin character takes one hit per split angle, stopping early if it
                    // dies. The parent's end hit skips this character (splitsHere), so it is not
                    // hit twice.
                    if (currentEffector.splitHitsOrigin() && originChar != null
                            && originChar != Dungeon.hero) {
                        if (!ctx.simulate && originChar.isAlive()) {
                            DanmakuFxLayer.onHit(projSprite, projectile, originChar,
                                    distance_traveled + finalDistToTrigger, maxRange);
                        }
                        // Per-split hit via applyHit (single dispatch point)
                        for (int a = 0; a < angles.length && originChar.isAlive(); a++) {
                            applyHit(ctx, subCard, childScale, originChar, 0, subRange);
                        }
                    }

                    // Fire one child segment per angle, relative to the base angle
                    for (double relAngle : angles) {
                    // Angles are relative to the base angle. Children start at distance 0 with
                    // their own range, not the parent's remainder.
                    double angle = baseAngle + relAngle;
                    double chebyScale = 1.0 / Math.max(Math.abs(Math.cos(angle)),
                            Math.abs(Math.sin(angle)));
                    double targetX = trigX + subRange * chebyScale * Math.cos(angle);
                    double targetY = trigY + subRange * chebyScale * Math.sin(angle);
                    int clampX = (int) Math.max(0L, Math.min((long) (w - 1), (long) Math.round(targetX)));
                    int clampY = (int) Math.max(0L, Math.min((long) (h - 1), (long) Math.round(targetY)));
                    int subDest = clampX + clampY * w;

                    int startCell = Dungeon.level.passable[finalTriggerCell] ? finalTriggerCell
                            : (finalDistToTrigger > 0 ? pathBall.path.get(finalDistToTrigger - 1)
                                    : fromCell);
                    if (subDest != startCell) {
                        // Children from the same slot are marked effector-triggered, so they
                        // cannot rerun this split. Children from the next slot use that slot's own
                        // hook and effector.
                        boolean subTriggered = (subSlotIdx == slotIdx);
                        // Set for each child, because a child's own effectors may change this
                        // field during its fireSegment.
                        nextSegmentScale = childScale;
                        fireSegment(startCell, subDest, subRange, 0, ctx,
                                subCard, subSlotIdx, subTriggered, null, depth + 1, nextEchoCount);
                    }
                    } // end for (double relAngle : angles)

                    // The parent projectile ends once its children are out, unless it is a
                    // resonance step or its sprite already carries another projectile.
                    if (!finalIsResonance && projSprite != null && projSprite.item == projectile) {
                        projSprite.preserveAlive = false;
                        projSprite.kill();
                    }

                } else if (currentEffector instanceof SpecularRefractionEffectorCard
                        || currentEffector instanceof PhasingPassEffectorCard) {
                    // ==== REFRACT/PHASE: Continue forward ====
                    if (currentEffector instanceof PhasingPassEffectorCard) {
                        // Never lowers a larger phasing count already in place.
                        ctx.phasingSteps = Math.max(ctx.phasingSteps, 4); // Phasing: at least 4 steps
                    } else {
                        ctx.specularRefraction = true; // Enables wall reflection
                    }
                    if (remaining > 0) {
                        // When the trigger is a wall, the next segment starts two path cells back
                        // from it.
                        int startCell = Dungeon.level.passable[finalTriggerCell] ? finalTriggerCell
                                : (finalDistToTrigger > 1 ? pathBall.path.get(finalDistToTrigger - 2) : fromCell);
                        int actualDest = destCell;

                        // REFRACT: Reflect velocity off the wall so it continues in a new direction
                        if (currentEffector instanceof SpecularRefractionEffectorCard
                                && !Dungeon.level.passable[finalTriggerCell]) {
                            int w = Dungeon.level.width();
                            int cx = finalTriggerCell % w, cy = finalTriggerCell / w; // wall cell
                            int sx = startCell % w, sy = startCell / w; // approach cell
                            int dx = cx - sx, dy = cy - sy;
                            // Recompute the base angle of the current projectile
                            int destX = destCell % w, destY = destCell / w;
                            double baseAngle = extractBaseAngle(sx, sy, cx, cy,
                                    destX, destY, pact.fireDirection, projSprite);
                            double vx = Math.cos(baseAngle), vy = Math.sin(baseAngle);
                            // Reflect off the wall surface based on approach direction
                            if (dx != 0 && dy == 0) {
                                vx = -vx; // Horizontal approach -> reverse X
                            } else if (dy != 0 && dx == 0) {
                                vy = -vy; // Vertical approach -> reverse Y
                            } else {
                                // Diagonal approach or corner hit: pick axis based on adjacent walls
                                boolean solidX = !Dungeon.level.passable[cx + sy * w];
                                boolean solidY = !Dungeon.level.passable[sx + cy * w];
                                if (solidX && !solidY)      vx = -vx;
                                else if (solidY && !solidX)  vy = -vy;
                                else { vx = -vx; vy = -vy; }
                            }
                            double newAngle = Math.atan2(vy, vx);
                            double chebyScale = 1.0 / Math.max(Math.abs(Math.cos(newAngle)),
                                    Math.abs(Math.sin(newAngle)));
                            // The reflected segment is aimed from the approach cell with the
                            // remaining range.
                            double targetX = sx + remaining * chebyScale * Math.cos(newAngle);
                            double targetY = sy + remaining * chebyScale * Math.sin(newAngle);
                            int clampX = (int) Math.max(0L, Math.min((long) (w - 1),
                                    (long) Math.round(targetX)));
                            int clampY = (int) Math.max(0L, Math.min(
                                    (long) (Dungeon.level.height() - 1),
                                    (long) Math.round(targetY)));
                            actualDest = clampX + clampY * w;
                        }

                        fireSegment(startCell, actualDest, maxRange, totalTraveled,
                                ctx, baseCard, slotIdx,
                                passEffectorTriggered, targetProjSprite, depth + 1, nextEchoCount);
                    } else {
                        if (targetProjSprite != null) {
                            targetProjSprite.preserveAlive = false;
                            targetProjSprite.kill();
                        }
                        endProj(ctx, baseCard, finalTriggerCell);
                    }

                } else if (currentEffector instanceof JumpEffectorCard) {
                    // ==== JUMP: end this projectile and chain into the target slot ====
                    JumpEffectorCard jec = (JumpEffectorCard) currentEffector;
                    // Moves the prepared index past the jump target, so the next normal fire does
                    // not repeat it. Preview leaves the index alone.
                    int afterJump = pact.findNextIndependentSlot((jec.targetSlot + 1) % pact.maxSlots);
                    if (!ctx.simulate) pact.preparedIndex = (afterJump != -1) ? afterJump : jec.targetSlot;
                    ctx.jumpOccurred = true;
                    ctx.lastJumpTarget = jec.targetSlot;

                    if (targetProjSprite != null) {
                        targetProjSprite.preserveAlive = false;
                        targetProjSprite.kill();
                    }
                    endProj(ctx, baseCard, finalTriggerCell);

                    // chainDepth caps jump chains at 100 per cast. Each level also shrinks the
                    // range by 0.7 in fireChannel.
                    if (ctx.chainDepth < 100) {
                        int nextSlot = jec.targetSlot;
                        if (pact.slots[nextSlot] != null) {
                            ctx.chainDepth++;
                            float beforeDelay = ctx.totalDelay;
                            // The target slot's action, hook and effector run on this same
                            // context, so its changes carry into the rest of the cast.
                            runAction(pact.slots[nextSlot], ctx);
                            boolean activeTransition = nextSlot < pact.maxSlots - 1
                                    && pact.hooks[nextSlot] != null
                                    && pact.effectors[nextSlot] != null;
                            if (activeTransition) {
                                runAction(pact.hooks[nextSlot], ctx);
                                int ecd = pact.effectors[nextSlot].cooldown;
                                executeEffectorDeferred(pact.effectors[nextSlot], ctx);
                                if (ctx.simulate) pact.effectors[nextSlot].cooldown = ecd;
                            }
                            // Diminishing delay for chain reaction: added delay halves per chain depth
                            float addedDelay = ctx.totalDelay - beforeDelay;
                            if (addedDelay > 0) {
                                // For example, depth 1 halves the added delay and depth 2 quarters
                                // it.
                                float discount = (float) Math.pow(0.5, ctx.chainDepth);
                                ctx.totalDelay = beforeDelay + addedDelay * discount;
                            }
                            int startCell = Dungeon.level.passable[finalTriggerCell] ? finalTriggerCell
                                    : (finalDistToTrigger > 0 ? pathBall.path.get(finalDistToTrigger - 1) : fromCell);
                            // The jumped-to slot fires toward the original destination, from the
                            // trigger point or from the cell before a wall.
                            fireChannel(startCell, destCell, ctx, nextSlot);
                        }
                    } else if (!ctx.simulate) {
                        GLog.w(DanmakuText.get("jump_limit"));
                    }
                }
            } // end runEffector

            @Override
            public void call() {
                // Trigger individual active transition card if present
                if (effectorCard != null) {
                    if (ctx.simulate && ctx.trace != null)
                        ctx.trace.hook(finalTriggerCell);

                    // Released before the effector runs. A child segment that reuses the sprite
                    // claims it again; otherwise the end handlers see it unclaimed and kill it.
                    if (projSprite != null && !finalIsResonance) {
                        projSprite.claimedBySegment = false;
                    }

                    runEffector(effectorCard);
                }
            }
        }; // end triggerEffector anonymous Callback

        if (triggerAtHalf) {
            Callback onHalfwayHit = new Callback() {
                @Override
                public void call() {
                    triggerEffector.call();
                    // If projectile stopped here, kill the tip sprite
                    if (projSprite != null && !projSprite.claimedBySegment
                            && projSprite.item == projectile) {
                        projSprite.preserveAlive = false;
                        projSprite.kill();
                    }
                    // Sprite now carries another projectile — release the reservation
                    if (projSprite != null && projSprite.item != projectile) {
                        // A child has reset the sprite for its own projectile, so this segment's
                        // reservation is dropped.
                        projSprite.reserved = false;
                    }
                    // Decrement only after the effector has run. Any child segment it spawned has
                    // already incremented the counter. So the count cannot reach zero and finish
                    // the cast while a child is still in flight.
                    decrementActive(ctx);
                }
            };
            // A trigger at distance 0, or a missing sprite as in preview, runs the handler at once
            // instead of animating.
            if (projSprite != null && distToTrigger > 0) {
                projectile.startTraveled = distance_traveled;
                projectile.segmentDistance = distance;
                projectile.maxRange = maxRange;
                // Increment before starting the flight, so the decrement in the handler is always
                // balanced.
                incrementActive(ctx);
                // Segments starting at the hero fly from the hero sprite
                if (fromCell == Dungeon.hero.pos)
                    projSprite.reset(Dungeon.hero.sprite, triggerCell, projectile, onHalfwayHit);
                else
                    projSprite.reset(fromCell, triggerCell, projectile, onHalfwayHit);
            } else {
                incrementActive(ctx);
                onHalfwayHit.call();
            }
        } else {
            Char targetChar = Actor.findChar(collisionCell);
            
            Callback onHit = new Callback() {
                @Override
                public void call() {
                    int totalTraveled = distance_traveled + distance;
                    // When the effector splits with origin hits, the split already
                    // hits the character at this cell, so don't hit it here too.
                    boolean splitsHere = effectorCard != null && finalActiveTransition
                            && !finalIsResonance && effectorCard.splitHitsOrigin();
                    if (targetChar != null && targetChar != Dungeon.hero && targetChar.isAlive()
                            && !splitsHere) {
                        if (!ctx.simulate) {
                            DanmakuFxLayer.onHit(projSprite, projectile, targetChar,
                                    totalTraveled, maxRange);
                        }
                        applyHit(ctx, baseCard, projectile.splitScale, targetChar, totalTraveled, maxRange);
                    }

                    if (ctx.phasingSteps > 0) {
                        // Charged for the full segment length.
                        ctx.phasingSteps = Math.max(0, ctx.phasingSteps - distance);
                    }

                    // Refraction bounce (反射): on wall hit, bounce into a new segment
                    boolean hitWall = distance < remainingRange && !Dungeon.level.passable[collisionCell];
                    if (hitWall && ctx.specularRefraction) {
                        int w = Dungeon.level.width();
                        int h = Dungeon.level.height();
                        // Wall cell and last-open cell
                        int idx = pathBall.path.indexOf(collisionCell);
                        int lastOpenCell = collisionCell;
                        int solidCell = collisionCell;
                        // If the collision cell is solid, the open cell is the one before it on
                        // the path. Otherwise the collision cell is the open one and the solid
                        // cell is the next, when there is one.
                        if (Dungeon.level.solid[collisionCell]) {
                            if (idx > 0) lastOpenCell = pathBall.path.get(idx - 1);
                        } else {
                            lastOpenCell = collisionCell;
                            if (idx + 1 < pathBall.path.size()) solidCell = pathBall.path.get(idx + 1);
                        }
                        int openX = lastOpenCell % w, openY = lastOpenCell / w;
                        int solidX = solidCell % w, solidY = solidCell / w;
                        int dx = solidX - openX, dy = solidY - openY;
                        // Reflect
                        int newDx = dx, newDy = dy;
                        // Flips each axis whose neighbouring cell is solid. With no solid
                        // neighbour, both axes flip and the shot goes straight back.
                        if (solidX != openX && Dungeon.level.solid[openX + dx + openY * w]) newDx = -dx;
                        if (solidY != openY && Dungeon.level.solid[openX + (openY + dy) * w]) newDy = -dy;
                        if (newDx == dx && newDy == dy) { newDx = -dx; newDy = -dy; }
                        int remaining = maxRange - totalTraveled;
                        if (remaining > 0) {
                            // Trace the refraction bounce direction
                            if (ctx.simulate && ctx.trace != null)
                                ctx.trace.bounce(lastOpenCell, solidCell);
                            // The new destination lies remaining steps along the reflected step,
                            // clamped to the level. For example, open (4,4) with step (-1,1) and
                            // remaining 3 gives (1,7).
                            int ndx = Math.max(0, Math.min(w - 1, openX + newDx * remaining));
                            int ndy = Math.max(0, Math.min(h - 1, openY + newDy * remaining));
                            int newDest = ndx + ndy * w;
                            // With an echo-bounce hook, trigger the effector at the wall
                            // instead of firing a new segment.
                            if (finalActiveTransition && finalTriggerPct == HookTrigger.ECHO_BOUNCE) {
                                triggerEffector.call();
                            } else {
                                fireSegment(lastOpenCell, newDest, maxRange, totalTraveled,
                                        ctx, baseCard, slotIdx,
                                        effectorTriggered, projSprite, depth + 1, projectile.echoCount);
                            }
                            // This path decrements and returns itself, skipping the decrement at
                            // the bottom.
                            decrementActive(ctx);
                            return;
                        }
                    }

                    // Resonance: trigger on odd/even steps and keep stepping forward
                    if (finalIsResonance) {
                        boolean shouldTrigger = false;
                        // Uses the parity of the total distance traveled. With odd-step triggers,
                        // cells 1, 3, 5… run the effector.
                        if (finalTriggerPct == HookTrigger.ODD_STEP && (totalTraveled % 2 == 1)) shouldTrigger = true;
                        else if (finalTriggerPct == HookTrigger.EVEN_STEP && (totalTraveled % 2 == 0)) shouldTrigger = true;

                        if (shouldTrigger)
                            triggerEffector.call();

                        // Stop on entities, walls, a short segment, or reaching the destination
                        boolean hitObstacle = (targetChar != null && targetChar != Dungeon.hero) ||
                                             (!Dungeon.level.passable[finalTriggerCell]);
                        // Each resonance segment is one cell, so a shorter step or an obstacle
                        // stops the stepping.
                        boolean collided = distance < finalSegmentRange || hitObstacle || finalTriggerCell == destCell;

                        // Pierce Mutation (贯穿): if target is a Char, it hits but projectile passes through
                        if (ctx.mutation == DanmakuPactBuff.MutationType.PIERCING && targetChar != null && targetChar != Dungeon.hero) {
                            collided = false;
                        }

                        int remaining = maxRange - totalTraveled;
                        // At the destination, extend the ray beyond it
                        int nextDest = destCell;
                        if (!collided && finalTriggerCell == destCell) {
                            // At the aimed cell the ray is extended by the remaining range. If it
                            // cannot move past that cell, the projectile stops.
                            nextDest = extendBeyond(fromCell, destCell, remaining);
                            if (nextDest == finalTriggerCell) collided = true;
                        }

                        // A zero-length step would repeat the same cell forever.
                        if (distance == 0) collided = true;

                        if (!collided && remaining > 0) {
                            // Range not met, hit nothing -> continue segment forward to nextDest
                            fireSegment(finalTriggerCell, nextDest, maxRange, totalTraveled,
                                    ctx, baseCard, slotIdx,
                                    false, projSprite, depth + 1, projectile.echoCount);
                        } else {
                            // Range met, or hit something solid/unit -> reaction terminates
                            if (projSprite != null) {
                                projSprite.preserveAlive = false;
                                projSprite.kill();
                            }
                            endProj(ctx, baseCard, finalTriggerCell);
                        }
                    } else if (effectorCard != null && finalActiveTransition) {
                        // Standard Transition (Hit Wall/End): trigger and terminate
                        triggerEffector.call();

                        // Kill the sprite if no continuing segment claimed it
                        if (projSprite != null && projSprite.alive && !projSprite.claimedBySegment
                                && projSprite.item == projectile) {
                            projSprite.preserveAlive = false;
                            projSprite.kill();
                            endProj(ctx, baseCard, collisionCell);
                        }
                    } else {
                        // Pierce Mutation (贯穿): continue past entity even without active transition
                        if (ctx.mutation == DanmakuPactBuff.MutationType.PIERCING && targetChar != null && targetChar != Dungeon.hero) {
                            int remaining = maxRange - totalTraveled;
                            int nextDest = collisionCell == destCell
                                    ? extendBeyond(fromCell, destCell, remaining) : destCell;
                            // Continues from the struck character only when range is left and the
                            // new destination differs from its cell.
                            if (remaining > 0 && distance > 0 && nextDest != collisionCell) {
                                fireSegment(collisionCell, nextDest, maxRange, totalTraveled,
                                        ctx, baseCard, slotIdx, false, projSprite, depth + 1, projectile.echoCount);
                                decrementActive(ctx);
                                return;
                            }
                        }

                        // Trace wall collision for final segment
                        if (ctx.simulate && ctx.trace != null
                                && targetChar == null && !Dungeon.level.passable[collisionCell]) {
                            ctx.trace.wall(fromCell, collisionCell);
                        }
                        // No transition, just finish at destination
                        if (projSprite != null) {
                            projSprite.preserveAlive = false;
                            projSprite.kill();
                        }
                        endProj(ctx, baseCard, collisionCell);
                    }

                    // Every path through this callback decrements exactly once. The early returns
                    // above decrement before they return. Children fired earlier in the callback
                    // have already incremented, so the cast finishes only when the last leaf
                    // lands.
                    decrementActive(ctx);
                }
            };

            if (projSprite != null) {
                projectile.startTraveled = distance_traveled;
                projectile.segmentDistance = distance;
                projectile.maxRange = maxRange;
                incrementActive(ctx);
                if (fromCell == Dungeon.hero.pos) {
                    // Segments starting at the hero fly from the hero sprite
                    if (targetChar != null) {
                        projSprite.reset(Dungeon.hero.sprite, targetChar.sprite, projectile, onHit);
                    } else {
                        projSprite.reset(Dungeon.hero.sprite, collisionCell, projectile, onHit);
                    }
                } else {
                    // Continuing segment: start from the segment's origin cell
                    if (targetChar != null) {
                        projSprite.reset(fromCell, targetChar.sprite, projectile, onHit);
                    } else {
                        projSprite.reset(fromCell, collisionCell, projectile, onHit);
                    }
                }
            } else {
                incrementActive(ctx);
                onHit.call();
            }
        }
        } catch (Throwable t) {
            // Any failure in a segment is reported and ends the projectile at its start cell. It
            // does not propagate into the sprite callback or the caller.
            Game.reportException(new Exception("Caught Throwable in fireSegment: " + t.getMessage(), t));
            endProj(ctx, baseCard, fromCell);
        }
    }

    /** Notify card that a projectile has ended at a cell. Bypassed during simulation. */
    private static void endProj(CastContext ctx, SpellCard card, int cell) {
        if (ctx.simulate) return;
        // The damage argument is always 0 here.
        card.onProjectileEnd(Dungeon.hero, cell, 0);
    }

    /** Run a card's action callback. The cooldown is restored in simulation so
     *  previews don't permanently advance cooldowns. */
    private static void runAction(SpellCard card, CastContext ctx) {
        if (card != null && card.getAction() != null) {
            int cd = card.cooldown;
            card.getAction().execute(ctx);
            // Live casts keep the cooldown change; only previews roll it back.
            if (ctx.simulate) card.cooldown = cd;
        }
    }

    private static int previewColor(SpellCard card) {
        // Element colors are masked to their low 24 bits for preview.
        return card.element != null ? (card.element.color & 0xFFFFFF) : card.previewColor();
    }

    // ==================== SHOT CHAIN SIMULATION ====================

    /** Max segments per simulation; prevents infinite loops. */
    private static final int PREVIEW_SEGMENT_BUDGET = 160;

    /**
     * Simulate a shot + chain effects and return a complete trace.
     * Runs the same fireSegment/fireChannel logic with simulate=true.
     */
    public DanmakuPreviewTrace simulate(int cell) {
        DanmakuPreviewTrace trace = new DanmakuPreviewTrace();
        if (Dungeon.hero == null || Dungeon.level == null) return trace;

        int toFire = pact.findNextIndependentSlot(pact.preparedIndex);
        // Preview uses the prepared slot only; override slots and sub-danmaku are never previewed.
        if (toFire < 0 || toFire >= pact.maxSlots || pact.slots[toFire] == null)
            return trace;
        SpellCard card = pact.slots[toFire];

        // Save state
        int savedPrepared = pact.preparedIndex;
        // Saved because Jump effectors and splits write these during the run. They are restored
        // even when the preview throws.
        float savedScale = nextSegmentScale;

        try {
            CastContext ctx = new CastContext();
            ctx.simulate = true;
            ctx.trace = trace;
            ctx.segmentBudget = PREVIEW_SEGMENT_BUDGET;

            // Chaos mutation is random, so it is previewed as no mutation.
            DanmakuPactBuff.MutationType mut = pact.mutatedSlots.get(toFire);
            ctx.mutation = (mut == null || mut == DanmakuPactBuff.MutationType.CHAOS) ? DanmakuPactBuff.MutationType.NONE : mut;

            // 1. Execute action card
            runAction(card, ctx);

            // 2. Execute hook card (if attached)
            if (toFire < pact.maxSlots - 1 && pact.hooks[toFire] != null && pact.effectors[toFire] != null) {
                runAction(pact.hooks[toFire], ctx);
                // Save cooldown — the effector's action may change it.
                SpellCard eff = pact.effectors[toFire];
                // executeEffectorDeferred does not restore cooldown, and the effector does not go
                // through runAction, so its cooldown is saved here.
                int ecd = eff.cooldown;
                executeEffectorDeferred(eff, ctx);
                eff.cooldown = ecd;
            }

            // 3. Fire the channel
            fireChannel(Dungeon.hero.pos, cell, ctx, toFire);

        } catch (Throwable t) {
            // Preview failure is silent — just a partial trace
        } finally {
            pact.preparedIndex = savedPrepared;
            nextSegmentScale = savedScale;
        }

        return trace;
    }

    // ==================== SINGLE HIT DISPATCH ====================

    /**
     * Apply damage, elemental effects, hit hooks, and charge generation on hit.
     * This is the single dispatch point for danmaku hits.
     *
     * Simulate mode: records the hit position into the trace for preview.
     * Live mode: applies damage and effects.
     */
    private void applyHit(CastContext ctx, SpellCard baseCard,
                          float splitScale, Char targetChar,
                          int totalTraveled, int maxRange) {
        if (ctx.simulate) {
            // Preview records only the hit cell. It applies no damage, buffs, charge or hooks.
            if (ctx.trace != null) ctx.trace.hit(targetChar.pos);
            return;
        }
        int damage = DanmakuDamageCalc.compute(pact, ctx, baseCard, splitScale, targetChar, totalTraveled, maxRange);

        // Elemental mutation: apply elemental buff with duration scaled by surge and card element
        int surgeTier = pact.getAffixTier(DanmakuPactAffix.ELEM_SURGE);
        if (ctx.mutation == DanmakuPactBuff.MutationType.ELEMENTAL) {
            String elemToApply = null;
            float efficiency = 1f;
            // Elemental Surge (元素充能): +20% elemental efficiency per tier
            if (surgeTier > 0) efficiency *= 1f + 0.2f * surgeTier;

            if (baseCard.element != null) {
                // Double efficiency for explicitly elemental cards (+100%)
                elemToApply = baseCard.element.elementStr;
                // For example, Elemental Surge tier 2 on an elemental card gives 1.4·2 = 2.8, so
                // Chill lasts 28.
                efficiency *= 2f;
            } else {
                // Colorless cards get a random roll (no efficiency bonus)
                String[] elems = {
                    "FIRE_ELEMENT", "ICE_ELEMENT", "CORROSION_ELEMENT", "ELECTRICITY_ELEMENT",
                    "LIGHT_ELEMENT", "DARK_ELEMENT", "DISINTEGRATE_ELEMENT", "HIGH_ENERGY_ELEMENT"
                };
                elemToApply = elems[Random.Int(elems.length)];
            }
            // An element string that matches no case applies no buff.
            switch (elemToApply) {
                case "FIRE_ELEMENT":
                    Burning burning = Buff.affect(targetChar, Burning.class);
                    // Extends the current burn by 8·efficiency rather than replacing it.
                    burning.reignite(targetChar, burning.getLeft() + 8f * efficiency);
                    break;
                case "ICE_ELEMENT":
                    Buff.affect(targetChar, Chill.class, 10f * efficiency);
                    break;
                case "CORROSION_ELEMENT":
                    Buff.affect(targetChar, Corrosion.class, 10f * efficiency);
                    break;
                case "ELECTRICITY_ELEMENT":
                    Buff.affect(targetChar, ElectricalAdhesion.class, 10f * efficiency);
                    break;
                case "LIGHT_ELEMENT":
                    Buff.affect(targetChar, LightAdhesion.class, 10f * efficiency);
                    break;
                case "DARK_ELEMENT":
                    Buff.affect(targetChar, DarkAdhesion.class, 10f * efficiency);
                    break;
                case "DISINTEGRATE_ELEMENT":
                    Buff.affect(targetChar, DisintegrateAdhesion.class, 10f * efficiency);
                    break;
                case "HIGH_ENERGY_ELEMENT":
                    Buff.affect(targetChar, HighEnergyAdhesion.class, 10f * efficiency);
                    break;
            }
        }

        // Update damage type before dealing damage
        baseCard.updateDamageType(targetChar);

        targetChar.damage(damage, baseCard);
        baseCard.onHit(Dungeon.hero, targetChar, damage);

        // Big Shot charge (once per cast event)
        if (!baseCard.isBigShot() && !ctx.isPursuit && !ctx.chargedThisCast) {
            ctx.chargedThisCast = true;
            pact.addBigShotCharge();
        }
        // Notify danmaku hit hooks
        GameHooks.triggerDanmakuHit(baseCard, Dungeon.hero, targetChar, damage, ctx.isPursuit);

        // Impact mutation (撞击): knock the target back
        if (ctx.mutation == DanmakuPactBuff.MutationType.IMPACT
                && targetChar.isAlive()) {
            // The first path finds the target's cell as seen from the hero. The second continues
            // past it and gives the direction to throw the target 2 cells.
            Ballistica knockback = new Ballistica(Dungeon.hero.pos, targetChar.pos, Ballistica.STOP_TARGET);
            knockback = new Ballistica(knockback.collisionPos,
                    knockback.path.get(knockback.path.size() - 1), Ballistica.PROJECTILE);
            WandOfBlastWave.throwChar(targetChar, knockback, 2, false, true, baseCard);
        }
    }
}
