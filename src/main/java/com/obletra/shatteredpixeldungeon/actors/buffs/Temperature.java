/*
 * Tracks a character's heat or cold as one exposure value between -100 and 100 and maps it onto
 * five states from freezing to scorching. Each turn act() runs tickEnvironment() for a hero
 * target, which adds weather, terrain, fire and buff effects, drifts exposure back toward zero and
 * then calls checkStateTransition(). That check clamps exposure and changes the state through
 * setState(), which keeps the buff type and hero banner in step. The state then drives the icon,
 * its tint, the localized name and description, and a halving of evasion or accuracy at the two
 * extremes.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.badlogic.gdx.Gdx;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatAccumulator;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatProvider;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatType;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.obletra.shatteredpixeldungeon.weather.WeatherManager;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherType;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;

public class Temperature extends Buff implements StatProvider {

    public static final float MIN_EXPOSURE = -100f;
    public static final float MAX_EXPOSURE = 100f;

    public enum State {
        FREEZING(-2),
        COLD(-1),
        COMFORTABLE(0),
        WARM(1),
        SCORCHING(2);

        public final int level;

        State(int level) { this.level = level; }

        /**
         * Levels -2 to 2 always match a constant in the loop; the fallbacks only catch
         * out-of-range values, so -5 gives FREEZING and 7 gives SCORCHING.
         */
        public static State fromLevel(int level) {
            for (State s : values()) {
                if (s.level == level) return s;
            }
            if (level <= -2) return FREEZING;
            if (level >= 2) return SCORCHING;
            return COMFORTABLE;
        }
    }

    /**
     * Changed only through setState(), so the buff type always matches it; exposure moves first
     * and the state follows through checkStateTransition().
     */
    private State state = State.COMFORTABLE;
    /** Accumulated heat (positive) or cold (negative), clamped to MIN/MAX_EXPOSURE. */
    public float exposure = 0f;

    {
        revivePersists = true;
        actPriority = -32;
    }

    private static final String STATE    = "temp_state";
    private static final String EXPOSURE = "temp_exposure";

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(STATE, state.level);
        bundle.put(EXPOSURE, exposure);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        // Without a saved state the field keeps its COMFORTABLE default; exposure is read with no
        // such check.
        if (bundle.contains(STATE)) {
            state = State.fromLevel(bundle.getInt(STATE));
        }
        exposure = bundle.getFloat(EXPOSURE);

        // Keep the buff banner consistent with the temperature state.
        updateBuffType();
    }

    @Override
    public void onAdd() {
        super.onAdd();
        updateBuffType();
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        // Returning early on an unchanged state skips the type update and banner refresh, so the
        // per-turn calls from checkStateTransition() cost nothing.
        if (this.state == state) return;
        this.state = state;
        updateBuffType();

        // Refresh the hero buff banner immediately.
        if (target != null && target.sprite != null) {
            BuffIndicator.refreshHero();
        }
    }

    public void setLevel(int level) {
        setState(State.fromLevel(level));
    }

    /** Integer level (-2..+2) of the current state. */
    public int getLevel() {
        return state.level;
    }

    private void updateBuffType() {
        // Comfortable is neutral, everything else is negative.
        if (state == State.COMFORTABLE) {
            type = buffType.NEUTRAL;
        } else {
            type = buffType.NEGATIVE;
        }
    }

    public boolean isComfortable() { return state == State.COMFORTABLE; }
    public boolean isCold()        { return state == State.COLD; }
    public boolean isFreezing()    { return state == State.FREEZING; }
    public boolean isWarm()        { return state == State.WARM; }
    public boolean isScorching()   { return state == State.SCORCHING; }

    public boolean isColdOrFreezing() { return state == State.COLD || state == State.FREEZING; }
    public boolean isWarmOrScorching() { return state == State.WARM || state == State.SCORCHING; }

    public void clampExposure() {
        exposure = Math.max(MIN_EXPOSURE, Math.min(MAX_EXPOSURE, exposure));
    }

    /**
     * Positive deltas add heat and negative ones cold; the state is re-evaluated at once instead
     * of waiting for the next act().
     */
    public void modifyExposure(float delta) {
        exposure += delta;
        clampExposure();
        checkStateTransition();
    }

    @Override
    public boolean act() {
        // A missing or dead target still spends a turn so the buff stays scheduled, but exposure
        // does not change.
        if (target == null || !target.isAlive()) {
            spend(TICK);
            return true;
        }

        tickEnvironment();

        spend(TICK);
        return true;
    }

    private void tickEnvironment() {
        // Only a hero gets environmental exposure; other characters change only through
        // modifyExposure() or checkStateTransition().
        if (!(target instanceof Hero)) return;

        Hero hero = (Hero) target;

        // --- Weather sources ---
        final float snow = WeatherManager.intensityOf(WeatherType.SNOW);
        final float hail = WeatherManager.intensityOf(WeatherType.HAIL);

        final float rain = WeatherManager.intensityOf(WeatherType.RAIN);

        final float fog  = WeatherManager.intensityOf(WeatherType.FOG);

        // 1) Cold precipitation (snow/hail): passive cooling.
        float cold = Math.max(snow, hail);
        if (cold > 0f) {
            // Only the stronger of snow and hail counts, so full-intensity snow removes 0.60 per
            // turn whether or not hail also falls.
            exposure -= 0.35f + 0.25f * cold;
        }

        // Standing on frozen water chills strongly.
        if (WeatherManager.isWaterFrozen()
                && Dungeon.level != null
                && Dungeon.level.water[hero.pos]) {
            // Frozen water triggers only this -1.0 and liquid water only the -0.25 below; the two
            // checks never both apply.
            exposure -= 1.0f;
        }

        // 2) Rain: mild cooling, worse when already wet.
        if (rain > 0f) {
            boolean isWet = hero.buff(Wet.class) != null;
            // Rain at intensity 0.5 cools by 0.15 with a Wet buff present, or by 0.075 without
            // one.
            exposure -= (isWet ? 0.30f : 0.15f) * rain;
        }

        // 3) Fog: weak cooling.
        if (fog > 0f) {
            exposure -= 0.10f * fog;
        }

        // --- Local sources ---
        if (Dungeon.level != null) {
            int pos = hero.pos;

            // Standing in unfrozen water cools you down.
            if (Dungeon.level.water[pos] && !WeatherManager.isWaterFrozen()) {
                exposure -= 0.25f;
            }

            // Standing on embers warms you up.
            if (Dungeon.level.map[pos] == Terrain.EMBERS) {
                exposure += 0.30f;
            }

            // Adjacent fire warms you up.
            boolean adjacentFire = false;
            for (int dir : PathFinder.NEIGHBOURS8) {
                int npos = pos + dir;
                // Neighbour offsets can fall outside the map array at border cells, so those are
                // skipped.
                if (npos < 0 || npos >= Dungeon.level.length()) continue;
                if (Blob.volumeAt(npos, Fire.class) > 0) {
                    // One burning neighbour is enough; the bonus is a flat 0.60 however many
                    // surrounding cells hold fire.
                    adjacentFire = true;
                    break;
                }
            }
            if (adjacentFire) {
                exposure += 0.60f;
            }
        }

        // --- Buffs ---
        if (hero.buff(Burning.class) != null) {
            exposure += 1.50f;
        }

        // Light gives a little warmth.
        if (hero.buff(Light.class) != null) {
            exposure += 0.25f;
        }

        // Warm belly gives a steady, modest buffer.
        WarmBelly belly = hero.buff(WarmBelly.class);
        if (belly != null) {
            exposure += 0.20f;
        }

        // --- Metabolism / hunger ---
        // If you're freezing, hunger matters: fewer calories => slower recovery.
        float metabolicRate = 0.30f;

        Hunger hunger = hero.buff(Hunger.class);
        if (hunger != null) {
            // Starving leaves 0.105 per turn of recovery, hungry 0.21, otherwise 0.30.
            if (hunger.isStarving()) metabolicRate *= 0.35f;
            else if (hunger.isHungry()) metabolicRate *= 0.70f;
        }

        // Cold recovers by the metabolic rate and heat cools by a fixed 0.30, and both stop at 0
        // rather than crossing it. Example: full snow adds -0.60 and a fed hero recovers 0.30, so
        // exposure falls a net 0.30 per turn and passes -25 (COLD) after about 84 turns.
        if (exposure < 0f) {
            exposure = Math.min(0f, exposure + metabolicRate);
        } else if (exposure > 0f) {
            // Passive cooldown toward neutral.
            exposure = Math.max(0f, exposure - 0.30f);
        }

        // Exposure may have gone past ±100 during this tick; checkStateTransition() clamps it
        // before any threshold is tested.
        checkStateTransition();
    }

    public void checkStateTransition() {
        clampExposure();

        // Values from -25 to -20 and from 20 to 25 match no branch, so the previous state holds
        // there: falling from -30 to -22 stays COLD, and only above -20 does the state return to
        // COMFORTABLE.
        if (exposure <= -60f) {
            if (state != State.FREEZING) setState(State.FREEZING);
        } else if (exposure <= -25f && exposure > -60f) {
            if (state != State.COLD) setState(State.COLD);
        } else if (exposure >= 60f) {
            if (state != State.SCORCHING) setState(State.SCORCHING);
        } else if (exposure >= 25f && exposure < 60f) {
            if (state != State.WARM) setState(State.WARM);
        } else if (exposure > -20f && exposure < 20f) {
            // Small dead-band around 0 to avoid rapid flip-flopping.
            if (state != State.COMFORTABLE) setState(State.COMFORTABLE);
        }
    }

    // ---- Buff presentation ----

    // No icon while comfortable; otherwise a base icon tinted per temperature state.
    @Override
    public int icon() {
        // Cold states share the frost base icon and warm states the fire one; tintIcon() then
        // picks a separate sprite per state.
        if (state == State.COMFORTABLE) return BuffIndicator.NONE;
        if (isColdOrFreezing()) return BuffIndicator.FROST;
        return BuffIndicator.FIRE;
    }

    @Override
    public void tintIcon(Image icon) {
        int idx;
        switch (state) {
            case COLD: idx = 17; break;
            case FREEZING: idx = 18; break;
            case WARM: idx = 19; break;
            case SCORCHING: idx = 20; break;
            case COMFORTABLE:
            default:
                idx = 16;
                break;
        }
        NewBuffsSpriteSheet.applyIcon(icon, idx);
    }

    @Override
    public void contributeStats(Char ch,
                                StatType type,
                                StatAccumulator out) {
        // Contributes only to the character carrying this buff; evasion is halved only when
        // scorching and accuracy only when freezing, and no other state or stat is touched.
        if (ch != target) return;

        if (type == StatType.EVASION && state == State.SCORCHING) {
            out.addMultiplier(this, "Scorching", 0.5f);
        } else if (type == StatType.ACCURACY && state == State.FREEZING) {
            out.addMultiplier(this, "Freezing", 0.5f);
        }
    }

    @Override
    public String name() {
        // Without a running Gdx application no message lookup is done and the raw enum name is
        // returned; desc() does the same.
        if (Gdx.app == null) return state.name();
        switch (state) {
            case COLD: return Messages.get(this, "cold_name");
            case FREEZING: return Messages.get(this, "freezing_name");
            case WARM: return Messages.get(this, "warm_name");
            case SCORCHING: return Messages.get(this, "scorching_name");
            case COMFORTABLE:
            default:
                return Messages.get(this, "comfortable_name");
        }
    }

    @Override
    public String desc() {
        if (Gdx.app == null) return state.name();
        switch (state) {
            case COLD: return Messages.get(this, "cold_desc");
            case FREEZING: return Messages.get(this, "freezing_desc");
            case WARM: return Messages.get(this, "warm_desc");
            case SCORCHING: return Messages.get(this, "scorching_desc");
            case COMFORTABLE:
            default:
                return Messages.get(this, "comfortable_desc");
        }
    }

    // Returns the character's Temperature, adding one if it is missing and the character is alive.
    public static Temperature get(Char ch) {
        // Returns null for a null character, or for a dead one that has no Temperature yet.
        if (ch == null) return null;
        Temperature t = ch.buff(Temperature.class);
        if (t == null && ch.isAlive()) t = Buff.affect(ch, Temperature.class);
        return t;
    }
}
