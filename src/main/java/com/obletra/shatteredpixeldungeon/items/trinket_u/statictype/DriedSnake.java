/*
 * Turns HP the equipped hero loses into charge and spends each full 20 points of it summoning a
 * friendly snake, with at most three alive at once. onHeroHPLost adds the value from chargeFor,
 * then loops, calling spawnSingleFriendlySnake while enough charge remains. Charge is stored in
 * the bundle, so partial progress survives a reload. FriendlySnake is an allied Snake whose health
 * and defense scale with the depth it was summoned on. Its damage and accuracy follow the current
 * depth, and its damage is capped at DAMAGE_CAP; GhostSnakeSprite tints it.
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u.statictype;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.ChampionEnemy;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Snake;
import com.obletra.shatteredpixeldungeon.effects.trinketfx.DriedSnakeFX;
import com.obletra.shatteredpixeldungeon.items.trinket_u.StaticTrinket;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.SnakeSprite;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

import java.util.Locale;

public class DriedSnake extends StaticTrinket implements CombatHook {
    // 上限 3 只蛇；每只自定义血量/攻击
    public static final int MAX_SNAKES = 3;
    public static final int DAMAGE_CAP = 30;
    public static final float CHARGE_PER_SNAKE = 20f;   // 每 20 点充能召唤 1 条蛇

    public float charge;    // 当前余量（0~20）
    private static final String CHARGE_KEY = "snake_charge";

    public DriedSnake() { image = 12; charge = 0; }

    @Override public void activate(Char ch) {}

    @Override public String status() { return Math.round(charge) + "/" + (int) CHARGE_PER_SNAKE; }

    @Override
    public String desc() {
        // unitF is the snake count for losing full HP without the log bonus: at level 0 it is 30 /
        // 20 = 1.5. Doubling it matches chargeFor at ratio 1, where scale = log10(10) = 1 and the
        // charge is twice maxCharge.
        float unitF = (30 + 10 * level()) / CHARGE_PER_SNAKE;
        return Messages.get(this, "desc",
                formatSnakes(unitF), formatSnakes(unitF * 2), MAX_SNAKES, DAMAGE_CAP);
    }

    private static String formatSnakes(float v) {
        // Show whole numbers without decimals, otherwise one decimal place.
        if (Math.abs(v - Math.round(v)) < 0.05f) {
            return Integer.toString(Math.round(v));
        }
        return String.format(Locale.ROOT, "%.1f", v);
    }

    @Override
    public void onHeroHPLost(Hero hero, Object src, int amount) {
        if (!isEquipped(hero) || amount <= 0 || hero.HT <= 0) return;
        charge += chargeFor(amount, hero.HT, level());
        while (charge >= CHARGE_PER_SNAKE) {
            // When the snake cap is reached or no free tile is found, charge is clamped to exactly
            // 20. The next HP loss then retries the summon, and excess charge is not banked for
            // several snakes.
            if (aliveSnakes() >= MAX_SNAKES || !spawnSingleFriendlySnake(hero)) {
                charge = CHARGE_PER_SNAKE; // cap until a summon can actually appear
                break;
            }
            // For example, charge 45 spawns two snakes and leaves 5, provided both summons
            // succeed.
            charge -= CHARGE_PER_SNAKE;
        }
        updateQuickslot();
    }

    public static float chargeFor(int amount, int maxHP, int level) {
        if (amount <= 0 || maxHP <= 0) return 0f;
        // The ratio is clamped to 1, so damage beyond max HP earns no extra charge.
        float ratio = Math.min(1f, amount / (float) maxHP);
        float maxCharge = 30f + 10f * level;
        // scale = log10(1 + 9 * ratio) runs from 0 at ratio 0 to 1 at ratio 1, so large single
        // hits earn more per HP lost. For example, at level 0 with HT 100, a 10-damage hit gives
        // ratio 0.1 and scale of about 0.279, for a charge of about 30 * 0.1 * 1.279 = 3.84.
        float scale = (float) (Math.log(1 + 9f * ratio) / Math.log(10f));
        return maxCharge * ratio * (1 + scale);
    }

    public static int aliveSnakes() {
        if (Dungeon.level == null) return 0;
        int n = 0;
        // Counts over a toArray snapshot of the mob collection; only living FriendlySnake
        // instances count.
        for (Object m : Dungeon.level.mobs.toArray()) {
            if (m instanceof FriendlySnake && ((FriendlySnake) m).isAlive()) n++;
        }
        return n;
    }

    public boolean spawnSingleFriendlySnake(Hero hero) {
        if (hero == null || Dungeon.level == null) return false;
        // Search nearby cells for a free passable tile
        for (int i = 0; i < 16; i++) {
            // Makes up to 16 random picks among the eight neighbours, and the same cell may be
            // tried more than once. If every pick is off the map, blocked or occupied, the method
            // returns false and no snake appears.
            int cell = hero.pos + PathFinder.NEIGHBOURS8[Random.Int(8)];
            if (cell < 0 || cell >= Dungeon.level.length()) continue;
            if (!Dungeon.level.passable[cell]) continue;
            if (Actor.findChar(cell) != null) continue;

            FriendlySnake snake = new FriendlySnake(Dungeon.depth, level());
            snake.pos = cell;
            Dungeon.level.mobs.add(snake);
            GameScene.add(snake);
            snake.alignment = Char.Alignment.ALLY;
            snake.state = snake.WANDERING;
            // Chance to be a champion
            if (level() >= 3 && Random.Float() < 0.15f) {
                Class<? extends ChampionEnemy> chosen;
                switch (Random.Int(6)) {
                    case 1: chosen = ChampionEnemy.Projecting.class; break;
                    case 2: chosen = ChampionEnemy.AntiMagic.class; break;
                    case 3: chosen = ChampionEnemy.Giant.class; break;
                    case 4: chosen = ChampionEnemy.Blessed.class; break;
                    case 5: chosen = ChampionEnemy.Growing.class; break;
                    default: chosen = ChampionEnemy.Blazing.class; break;
                }
                Buff.affect(snake, chosen);
            }
            DriedSnakeFX.show(snake);
            GLog.i(Messages.get(this, "summoned"));
            return true;
        }
        return false;
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(CHARGE_KEY, charge);
    }
    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        charge = bundle.getFloat(CHARGE_KEY);
    }

    public static class FriendlySnake extends Snake {
        private int trinketLevel = 0;
        private int spawnDepth = 1;
        private static final String TRINKET_LEVEL = "trinket_level";
        private static final String SPAWN_DEPTH = "spawn_depth";
        public FriendlySnake() {
            this(Dungeon.depth, 0);
        }
        public FriendlySnake(int depth, int trinketLevel) {
            super();
            this.spriteClass = GhostSnakeSprite.class;
            this.trinketLevel = trinketLevel;
            alignment = Char.Alignment.ALLY;
            state = WANDERING;
            spawnDepth = Math.max(1, depth);
            // For example, at depth 5: bs = 14 + 30 + 25 / 4 = 50.25, so HT = round(16.75) = 17.
            float bs = 14 + spawnDepth * 6;
            bs += spawnDepth * spawnDepth / 4f;
            HT = Math.max(1, Math.round(bs / 3f));
            HP = HT;
            updateDefenseSkill();
            EXP = 0;
            lootChance = 0f;
        }
        private void updateDefenseSkill() {
            // For example, depth 5 and trinket level 2 give 25 + round(4.5) = 5, plus 6, for a
            // total of 36.
            defenseSkill = 25 + Math.round(spawnDepth * 0.9f) + trinketLevel * 3;
        }
        @Override public void storeInBundle(Bundle bundle) {
            super.storeInBundle(bundle);
            bundle.put(TRINKET_LEVEL, trinketLevel);
            bundle.put(SPAWN_DEPTH, spawnDepth);
        }
        @Override public void restoreFromBundle(Bundle bundle) {
            super.restoreFromBundle(bundle);
            trinketLevel = bundle.getInt(TRINKET_LEVEL);
            // A bundle without a spawn depth falls back to the current depth, never below 1.
            // Defense is recomputed from the restored fields.
            spawnDepth = bundle.contains(SPAWN_DEPTH) ? Math.max(1, bundle.getInt(SPAWN_DEPTH)) : Math.max(1, Dungeon.depth);
            updateDefenseSkill();
        }
        @Override public int damageRoll() {
            // Uses the current Dungeon.depth rather than spawnDepth. For example, at depth 5 and
            // level 1 the roll is in 6..12, is multiplied by 1.2, and is then capped at 30.
            int depth = Math.max(1, Dungeon.depth);
            int n = 1 + depth;
            int m = 3 + Math.round(depth * 1.8f);
            float bonus = 1f + trinketLevel * 0.2f;
            return capDamage(Math.round(Random.NormalIntRange(n, m) * bonus));
        }
        public static int capDamage(int dmg) { return Math.min(DAMAGE_CAP, dmg); }
        @Override public int attackSkill(Char target) {
            int depth = Math.max(1, Dungeon.depth);
            // For example, depth 10 gives 10 + 11 = 21; trinket level has no effect on accuracy.
            int acc = 10 + Math.round(depth * 1.1f);
            return acc;
        }
    }

    public static class GhostSnakeSprite extends SnakeSprite {
        public GhostSnakeSprite() { ghost(); }
        @Override public void resetColor() { super.resetColor(); ghost(); }
        /**
         * resetColor reapplies the tint, so the ghostly look comes back after any colour reset.
         */
        private void ghost() { tint(0xC8F5D0, 0.3276f); }
    }
}
