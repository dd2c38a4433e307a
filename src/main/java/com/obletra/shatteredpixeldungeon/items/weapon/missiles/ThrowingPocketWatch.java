/*
 * Implements a throwing pocket watch that always comes back to the thrower. Its damage scales with
 * hero level, it ignores durability, and a throw is refused while a WatchCooldown buff has turns
 * left. When the hero has a sprite and a scene, cast replaces the default throw with a
 * PocketWatchFx animation. The watch stores that effect and a turn-ending callback on the thrown
 * instance, and rangedHit takes them over on a hit. If they are still set after onThrow, cast
 * plays the miss result instead. On a hit, rangedHit applies slow, marks and dust cooldown
 * reduction, and may bounce to further enemies or start a forged blade. It then returns the watch
 * to the backpack and starts the cooldown, which the nested buff counts down.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.missiles;

import com.badlogic.gdx.Gdx;
import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Barrier;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Slow;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.DustChargeBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.FlightBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.PendulumMark;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.PhaseVectorBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroSubClass;
import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.MudAnaconda;
import com.obletra.shatteredpixeldungeon.effects.FloatingText;
import com.obletra.shatteredpixeldungeon.effects.skillfx.EivTalentBurstFx;
import com.obletra.shatteredpixeldungeon.effects.skillfx.PocketWatchFx;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.traits.DustManipulationTrait;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.items.weapon.enchantments.Projecting;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.MissileSprite;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewMissilesSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.QuickSlotButton;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;
import com.watabou.utils.Random;

import java.util.ArrayList;
import java.util.HashSet;

public class ThrowingPocketWatch extends MissileWeapon implements CustomItemTexture {

    /**
     * Throw distance cap in level distance units. It is used by throwPos, and its value appears in
     * the description.
     */
    public static final int MAX_RANGE = 4;
    /**
     * Length of the WatchCooldown that rangedHit starts after a hit.
     */
    public static final int COOLDOWN_TURNS = 6;
    /**
     * Amount passed to DustChargeBuff.reduceCooldown for every target the watch hits, including
     * bounce targets.
     */
    public static final int DUST_CD_REDUCTION = 12;

    /**
     * Effect handed over from cast to rangedHit. It is transient so it is never saved, and it is
     * cleared by whichever side consumes it.
     */
    private transient PocketWatchFx activeFx = null;
    /**
     * Turn-ending callback for the current throw. It travels with activeFx, so the hit path can
     * run it after its own animation finishes.
     */
    private transient Callback pendingTurnDone = null;
    /**
     * Set by rangedHit for a dust wanderer combo. The turnDone callback reads it once to spend one
     * turn instead of the normal cast delay, then resets it.
     */
    private transient boolean pendingComboOneTurn = false;

    {
        image = NewMissilesSpriteSheet.THROWING_POCKET_WATCH;

        setDamageTypeId("BLUNT_TYPE");

        hitSound = "fpd/mp3/eiv/eiv_watch_hit_1.mp3";
        hitSoundPitch = 1f;

        tier = 2;

        // The watch is unique, excluded from bones and stackable. It never sticks in a target,
        // because rangedHit always collects it back.
        sticky = false;
        unique = true;
        bones = false;
        stackable = true;

        levelKnown = true;
        cursedKnown = true;

        defaultAction = AC_THROW;
    }

    @Override
    public int level() {
        // Level comes only from hero level, e.g. hero level 12 gives 12/5 = 2. With no hero loaded
        // it is 0.
        return Dungeon.hero == null ? 0 : Dungeon.hero.lvl / 5;
    }

    @Override
    public int buffedLvl() {
        // Returns the same value as level(), because upgrades are disabled.
        return level();
    }

    @Override
    public boolean isUpgradable() {
        return false;
    }

    @Override
    public boolean isIdentified() {
        return true;
    }

    @Override
    public int value() {
        return 0;
    }

    @Override
    public int min(int lvl) { return 2 + lvl * 2; }

    @Override
    public int max(int lvl) { return 6 + lvl * 2; }

    @Override
    public int STRReq(int lvl) { return 10; }

    @Override
    public boolean isSimilar(Item item) {
        return item instanceof ThrowingPocketWatch;
    }

    @Override
    public Item virtual() {
        // Copies enchantment, hardening, augment and curse onto the virtual copy so it reports the
        // same stats as this watch.
        Item v = super.virtual();
        if (v instanceof ThrowingPocketWatch) {
            ThrowingPocketWatch vw = (ThrowingPocketWatch) v;
            vw.enchantment = enchantment;
            vw.enchantHardened = enchantHardened;
            vw.augment = augment;
            vw.cursed = cursed;
        }
        return v;
    }

    @Override
    public float durabilityPerUse() {
        // Zero wear, together with the empty decrementDurability, means the watch never breaks.
        return 0;
    }

    @Override
    protected void decrementDurability() {
        // 不减耐久
    }

    @Override
    public ArrayList<String> actions(Hero hero) {
        ArrayList<String> actions = super.actions(hero);
        // Removes the drop action, so the watch cannot be dropped from the item menu.
        actions.remove(AC_DROP);
        return actions;
    }

    @Override
    public void hitSound(float pitch) {
        Sample.INSTANCE.play(Random.element(Assets.Sounds.FPD_EIV_WATCH_HITS), 1f, pitch * Random.Float(0.96f, 1.04f));
    }

    @Override
    public void throwSound() {
        Sample.INSTANCE.play("fpd/mp3/eiv/eiv_watch_throw.mp3", 0.95f, Random.Float(0.95f, 1.05f));
    }

    @Override
    public void doThrow(Hero hero) {
        // Blocks the throw and shows the remaining turns while the cooldown buff still counts
        // down. A buff with zero turns left does not block.
        WatchCooldown cd = hero.buff(WatchCooldown.class);
        if (cd != null && cd.turnsLeft() > 0) {
            GLog.w(Messages.get(this, "on_cooldown", cd.turnsLeft()));
            return;
        }
        super.doThrow(hero);
    }

    @Override
    public void cast(Hero user, int dst) {
        // Without a hero sprite or an active scene the animated throw cannot run, so the inherited
        // throw is used instead.
        if (user == null || user.sprite == null || user.sprite.parent == null || GameScene.scene == null) {
            super.cast(user, dst);
            return;
        }

        // The landing cell is first clamped by throwPos, then passed through
        // MudAnaconda.bellyThrowPos.
        final int cell = MudAnaconda.bellyThrowPos(user, throwPos(user, dst));
        user.sprite.zap(cell);
        // The hero stays busy until turnDone spends the turn or calls next.
        user.busy();

        throwSound();

        Char previewEnemy = Actor.findChar(cell);
        QuickSlotButton.target(previewEnemy);

        final float delay = this.castDelay(user, dst);

        // A local variable captured by the anonymous callback must be effectively final. The
        // one-element array lets the callback read the effect that launch returns.
        final PocketWatchFx[] fxHolder = new PocketWatchFx[1];

        fxHolder[0] = PocketWatchFx.launch(user, cell, new Callback() {
            @Override
            public void call() {
                curUser = user;

                // Detaching from the backpack may give back a different ThrowingPocketWatch
                // instance. All per-throw state is therefore written to thrown rather than to
                // this.
                Item i = ThrowingPocketWatch.this.detach(user.belongings.backpack);
                final ThrowingPocketWatch thrown = (i instanceof ThrowingPocketWatch)
                        ? (ThrowingPocketWatch) i
                        : ThrowingPocketWatch.this;

                final Callback turnDone = new Callback() {
                    @Override
                    public void call() {
                        // 通知 mechanics hooks
                        boolean disappeared = Dungeon.level.heaps.get(cell) == null
                                || !Dungeon.level.heaps.get(cell).items.contains(i);
                        // The watch counts as disappeared when no heap exists at the landing cell,
                        // or when that heap does not hold the detached item.
                        GameHooks.triggerItemThrowLanded(user, i != null ? i : ThrowingPocketWatch.this, cell, disappeared);

                        // With the lethal momentum tracker present, the tracker is consumed and
                        // the hero acts again without spending time.
                        if (user.buff(Talent.LethalMomentumTracker.class) != null) {
                            user.buff(Talent.LethalMomentumTracker.class).detach();
                            user.next();
                        } else {
                            float spendDelay = thrown.pendingComboOneTurn ? 1f : delay;
                            thrown.pendingComboOneTurn = false;
                            user.spendAndNext(spendDelay);
                        }
                    }
                };

                // These must be set before onThrow, because a hit reaches rangedHit on thrown, and
                // rangedHit reads and clears them.
                thrown.activeFx = fxHolder[0];
                thrown.pendingTurnDone = turnDone;
                thrown.pendingComboOneTurn = false;

                // When detach returns null, onThrow is skipped, so the effect is still pending
                // below and the miss result plays.
                if (i != null) {
                    thrown.onThrow(cell);
                }

                // A pending effect here means rangedHit did not consume it. Both fields are
                // cleared before the miss animation finishes the turn, so turnDone runs only once.
                if (thrown.activeFx != null) {
                    PocketWatchFx fx = thrown.activeFx;
                    thrown.activeFx = null;
                    thrown.pendingTurnDone = null;
                    fx.onMissResult(turnDone);
                }
            }
        });
    }

    @Override
    public int throwPos(Hero user, int dst) {
        // With Projecting, the exact target is used when it is within MAX_RANGE and is passable,
        // to be avoided, or occupied by a character. Otherwise the bolt path below is used.
        if (hasEnchant(Projecting.class, user)
                && (Dungeon.level.passable[dst] || Dungeon.level.avoid[dst] || Actor.findChar(dst) != null)
                && Dungeon.level.distance(user.pos, dst) <= MAX_RANGE) {
            return dst;
        }

        Ballistica path = new Ballistica(user.pos, dst, Ballistica.MAGIC_BOLT);
        int c = user.pos;
        // Walks the bolt path and keeps the last cell within MAX_RANGE, stopping early at the
        // collision cell. For example, a target 6 away on an open line lands on the farthest path
        // cell within 4. If the first cell is already out of range, the hero's own cell is
        // returned.
        for (int i : path.path) {
            if (Dungeon.level.distance(user.pos, i) > MAX_RANGE) {
                break;
            }
            c = i;
            if (i == path.collisionPos) break;
        }
        return c;
    }

    /**
     * 环链惯性：与目标距离超过 (3 - CHAIN_INERTIA点数) 的每一格，额外 +1 伤害
     */
    @Override
    public int proc(Char attacker, Char defender, int damage) {
        damage = super.proc(attacker, defender, damage);

        if (attacker instanceof Hero && defender != null) {
            Hero hero = (Hero) attacker;
            if (hero.hasTalent(Talent.CHAIN_INERTIA)) {
                int dist = Dungeon.level.distance(hero.pos, defender.pos);
                // Example: with 2 talent points the threshold is 1, so a defender at distance 4
                // takes 3 extra damage. At distance 1 or less there is no bonus.
                int threshold = 3 - hero.pointsInTalent(Talent.CHAIN_INERTIA);
                int bonus = Math.max(0, dist - threshold);
                damage += bonus;
            }
        }
        return damage;
    }

    @Override
    protected void rangedHit(Char enemy, int cell) {
        // Falls back to the dungeon hero when curUser is unset. With no hero at all, nothing
        // happens, including the return and the cooldown.
        Hero hero = (curUser != null) ? curUser : Dungeon.hero;
        if (hero == null) return;

        applyWatchHitEffects(hero, enemy);

        // 环链回响：从落点起弹射追伤，次数等于天赋点数
        int lastCell = cell;
        ArrayList<Char> bounceTargets = new ArrayList<>();
        // With the custom effect, bounce damage is deferred to the effect's hit callback. Without
        // it, damage and the missile sprites happen immediately in the loop.
        boolean usedCustomFx = activeFx != null;

        if (hero.hasTalent(Talent.CHAIN_ECHO)) {
            // Each talent point allows one bounce, and each bounce starts from the previous
            // target's cell. The visited set stops any character from being hit twice in one
            // throw, and the chain ends early when no target qualifies.
            int bounces = hero.pointsInTalent(Talent.CHAIN_ECHO);
            int bounceRange = 3;
            HashSet<Char> visited = new HashSet<>();
            visited.add(enemy);

            int fromCell = cell;
            for (int b = 0; b < bounces; b++) {
                Char next = findBounceTarget(hero, fromCell, bounceRange, visited);
                if (next == null) break;

                visited.add(next);
                bounceTargets.add(next);

                if (!usedCustomFx) {
                    applyBounceDamage(hero, next);
                    if (hero.sprite != null && hero.sprite.parent != null && next.sprite != null) {
                        MissileSprite bounceVis = (MissileSprite) hero.sprite.parent.recycle(MissileSprite.class);
                        bounceVis.reset(fromCell, next.pos, this, null);
                    }
                }
                fromCell = next.pos;
                // lastCell ends at the final bounce target, so the return sprite flies back from
                // there.
                lastCell = fromCell;
            }
        }

        if (usedCustomFx) {
            final PocketWatchFx fx = activeFx;
            final Callback doneCb = pendingTurnDone;
            // Clearing both fields tells cast's callback that the hit path now owns the turn.
            // Without this, the miss result would also run turnDone.
            activeFx = null;
            pendingTurnDone = null;

            boolean triggerForged = enemy != null && enemy.isAlive()
                    && DustManipulationTrait.readyForm(hero) == DustChargeBuff.Form.FORGED_BLADE;

            // 尘游者：队列中已有多个充能时，本次投掷只消耗 1 回合
            if (triggerForged && hero.subClass == HeroSubClass.DUST_WANDERER) {
                DustChargeBuff dust = DustChargeBuff.getOrAttach(hero);
                // Only applies when more than one charge is queued. The flag is read later by
                // turnDone on this same instance.
                if (dust != null && dust.queuedCount() > 1) {
                    pendingComboOneTurn = true;
                }
            }
            final Callback afterWatchCb = triggerForged ? new Callback() {
                @Override
                public void call() {
                    // 铸刃未启动时直接推进 doneCb
                    if (!DustManipulationTrait.tryStartPocketWatchForgedBlade(hero, enemy, doneCb)) {
                        if (doneCb != null) doneCb.call();
                    }
                }
            } : doneCb;

            fx.onHitResult(enemy, bounceTargets, new PocketWatchFx.BounceHitCallback() {
                @Override
                public void onBounceHit(Char t) {
                    // Bounce targets that died before the effect reached them are skipped.
                    if (t == null || !t.isAlive()) return;
                    Sample.INSTANCE.play(Random.element(Assets.Sounds.FPD_EIV_WATCH_HITS), 0.9f, Random.Float(0.96f, 1.06f));
                    applyBounceDamage(hero, t);
                }
            }, afterWatchCb);
        } else if (enemy != null && enemy.isAlive()
                && DustManipulationTrait.readyForm(hero) == DustChargeBuff.Form.FORGED_BLADE) {
            // Without the custom effect, the turn is not waiting on this, so the forged blade
            // starts with a null callback.
            DustManipulationTrait.tryStartPocketWatchForgedBlade(hero, enemy, null);
        }

        // A full backpack drops the watch at the hero's feet instead. The return sprite and catch
        // sound only play for the non-effect path.
        if (!collect(hero.belongings.backpack)) {
            Dungeon.level.drop(this, hero.pos).sprite.drop();
        } else if (!usedCustomFx && hero.sprite != null && hero.sprite.parent != null) {
            MissileSprite ret = (MissileSprite) hero.sprite.parent.recycle(MissileSprite.class);
            ret.reset(lastCell, hero.pos, this, new Callback() {
                @Override
                public void call() {
                    Sample.INSTANCE.play("fpd/mp3/eiv/eiv_watch_catch.mp3", 0.95f, Random.Float(0.96f, 1.04f));
                }
            });
        }

        // The cooldown starts on every hit, even when the watch was dropped instead of collected.
        // Buff.affect reuses an existing buff, and set never shortens it.
        Buff.affect(hero, WatchCooldown.class).set(COOLDOWN_TURNS);

        updateQuickslot();
    }

    private void applyBounceDamage(Hero hero, Char next) {
        // Bounce damage follows the normal hit pipeline. It rolls, runs proc (including chain
        // inertia, measured from the hero), runs the target's defense proc, then subtracts armor.
        // The result is floored at 0, e.g. roll 7 with armor 9 gives 0.
        int dmg = damageRoll(hero);
        dmg = proc(hero, next, dmg);
        dmg = next.defenseProc(hero, dmg);
        dmg -= next.drRoll();
        dmg = Math.max(0, dmg);
        next.damage(dmg, this);
        applyWatchHitEffects(hero, next);
    }

    private void applyWatchHitEffects(Hero hero, Char enemy) {
        if (enemy == null) return;

        // Living targets get slow and marks. A target killed by the hit instead grants the hero
        // dust step flight.
        if (enemy.isAlive()) {
            // 命中减速 1 回合
            Buff.prolong(enemy, Slow.class, 1f);
            if (hero.hasTalent(Talent.EIV_T3_A)) Buff.prolong(enemy, PendulumMark.class, 4f);
            // 施加向量印记
            PhaseVectorBuff.applyFromPocketWatch(hero, enemy);
        } else {
            // 击杀：给予尘步飞行
            FlightBuff.grantDustStepFlight(hero);
        }

        // 缩短星尘充能冷却
        DustChargeBuff dust = hero.buff(DustChargeBuff.class);
        // EI_V heroes get a DustChargeBuff attached on demand, so the reduction always applies to
        // them. Other classes only benefit if they already have the buff.
        if (dust == null && hero.heroClass == HeroClass.EI_V) {
            dust = DustChargeBuff.getOrAttach(hero);
        }
        if (dust != null) {
            dust.reduceCooldown(DUST_CD_REDUCTION);
        }
    }

    private Char findBounceTarget(Hero hero, int originCell, int radius, HashSet<Char> visited) {
        Char best = null;
        int bestDist = Integer.MAX_VALUE;
        for (Char ch : Actor.chars()) {
            // Only living enemy-aligned characters that have not been hit yet in this throw
            // qualify.
            if (ch == null || ch == hero || !ch.isAlive()
                    || ch.alignment != Char.Alignment.ENEMY
                    || visited.contains(ch)) {
                continue;
            }
            int d = Dungeon.level.distance(originCell, ch.pos);
            // Using >= keeps the first character found among equally near targets.
            if (d > radius || d >= bestDist) continue;
            Ballistica line = new Ballistica(originCell, ch.pos, Ballistica.MAGIC_BOLT);
            // The target is accepted only if a bolt from the origin stops exactly on it, meaning
            // nothing blocks the line first.
            if (line.collisionPos == ch.pos) {
                best = ch;
                bestDist = d;
            }
        }
        return best;
    }

    @Override
    protected void rangedMiss(int cell) {
        // Clears the container link before the watch is placed on the floor at the landing cell.
        // This path does not start a cooldown.
        parent = null;
        Dungeon.level.drop(this, cell).sprite.drop();
        updateQuickslot();
    }

    @Override
    public String status() {
        // The quickslot shows the remaining cooldown turns, and nothing when ready.
        if (Dungeon.hero != null) {
            WatchCooldown cd = Dungeon.hero.buff(WatchCooldown.class);
            if (cd != null && cd.turnsLeft() > 0) {
                return Integer.toString(cd.turnsLeft());
            }
        }
        return null;
    }

    @Override
    public String desc() {
        return Messages.get(this, "desc",
                Math.round(augment.damageFactor(min())),
                Math.round(augment.damageFactor(max())),
                MAX_RANGE,
                COOLDOWN_TURNS);
    }

    @Override
    public String info() {
        String info = desc();

        info += "\n\n" + Messages.get(MissileWeapon.class, "stats",
                tierName(),
                Math.round(augment.damageFactor(min())),
                Math.round(augment.damageFactor(max())),
                STRReq());

        if (Dungeon.hero != null) {
            if (STRReq() > Dungeon.hero.STR()) {
                info += " " + Messages.get(Weapon.class, "too_heavy");
            } else if (Dungeon.hero.STR() > STRReq()) {
                info += " " + Messages.get(Weapon.class, "excess_str", Dungeon.hero.STR() - STRReq());
            }
        }

        switch (augment) {
            case SPEED:
                info += "\n\n" + Messages.get(Weapon.class, "faster");
                break;
            case DAMAGE:
                info += "\n\n" + Messages.get(Weapon.class, "stronger");
                break;
            // An unaugmented watch adds no augment line.
            case NONE:
        }

        if (enchantment != null && (cursedKnown || !enchantment.curse())) {
            info += "\n\n" + Messages.capitalize(Messages.get(Weapon.class, "enchanted", enchantment.name()));
            if (enchantHardened) {
                info += " " + Messages.get(Weapon.class, "enchant_hardened");
            }
            info += " " + enchantment.desc();
        } else if (enchantHardened) {
            info += "\n\n" + Messages.get(Weapon.class, "hardened_no_enchant");
        }

        // Curse text depends on whether the watch is equipped and whether the curse is known.
        if (cursed && isEquipped(Dungeon.hero)) {
            info += "\n\n" + Messages.get(Weapon.class, "cursed_worn");
        } else if (cursedKnown && cursed) {
            info += "\n\n" + Messages.get(Weapon.class, "cursed");
        } else if (!isIdentified() && cursedKnown){
            info += "\n\n" + Messages.get(Weapon.class, "not_cursed");
        }

        info += "\n\n" + Messages.get(MissileWeapon.class, "distance");
        info += coatingInfo();

        return info;
    }

    @Override
    public Object itemTexture() {
        return "fpd/png/new_projectiles.png";
    }

    @Override
    public TextureFilm itemFilm() {
        return NewMissilesSpriteSheet.film;
    }

    /**
     * 怀表冷却 buff：每回合 -1，归零时移除并触发发条护盾天赋。
     * left > 0 本身代表冷却中。
     */
    public static class WatchCooldown extends Buff {
        /**
         * Turns remaining. A value above zero is what doThrow and status treat as cooling down.
         */
        private int left;
        private static final String LEFT = "watch_cd_left";

        {
            // The cooldown survives the hero being revived.
            revivePersists = true;
            left = 0;
        }

        public void set(int turns) {
            // Uses the larger of the current and requested turns, so a repeat set cannot shorten
            // it. For a fresh buff with no scheduled delay, spend(1) makes the first countdown
            // tick happen a turn later instead of immediately.
            boolean wasFresh = left <= 0;
            left = Math.max(left, turns);
            if (wasFresh && cooldown() <= 0f) {
                spend(1f);
            }
            Item.updateQuickslot();
        }

        public int turnsLeft() {
            return left;
        }

        @Override
        public boolean act() {
            // Each act removes one turn. For example, set(6) reaches 0 on the sixth act, which
            // then grants the ward and removes the buff.
            if (left > 0) {
                left--;
                Item.updateQuickslot();
                if (left <= 0) {
                    onCooldownComplete();
                    detach();
                    return true;
                }
                spend(1f);
                return true;
            }
            // A buff acting with no turns left simply removes itself, without the ward.
            detach();
            return true;
        }

        private void onCooldownComplete() {
            if (!(target instanceof Hero)) return;
            Hero hero = (Hero) target;
            if (hero.hasTalent(Talent.CLOCKWORK_WARD)) {
                // Example: 2 talent points give a 3-point barrier.
                int shield = 1 + hero.pointsInTalent(Talent.CLOCKWORK_WARD);
                Buff.affect(hero, Barrier.class).incShield(shield);
                // The burst effect only plays when libGDX's file module is available.
                if (Gdx.files != null) {
                    EivTalentBurstFx.playClockworkWard(hero);
                }
                if (hero.sprite != null) {
                    hero.sprite.showStatusWithIconColor(0x66CCFF, Integer.toString(shield), FloatingText.SHIELDING, 0xDDEEFF);
                }
            }
        }

        @Override
        public void storeInBundle(Bundle bundle) {
            super.storeInBundle(bundle);
            // Saves the remaining turns so a reloaded game resumes the cooldown.
            bundle.put(LEFT, left);
        }

        @Override
        public void restoreFromBundle(Bundle bundle) {
            super.restoreFromBundle(bundle);
            left = bundle.getInt(LEFT);
        }
    }
}
