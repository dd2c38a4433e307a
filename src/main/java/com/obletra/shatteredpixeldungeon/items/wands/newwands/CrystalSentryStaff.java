/*
 * Defines a staff that places, upgrades and feeds crystal sentries, and also fires directly at
 * enemies. tryToZap decides which of three outcomes a zap will have and whether it is allowed:
 * hitting an enemy, hitting an existing ward, or placing a new sentry within the level-based cap.
 * onZap then carries out that outcome, and the wardAvailable flag it inherits chooses between
 * upgrade and heal. The nested CrystalWard keeps a SpiritForm shield that is spent one stack per
 * hit taken and per shot fired, and it dies when the shield runs out. Staff procs, wand hits and
 * hero kills refill that shield and raise growthLevel, which scales sentry damage.
 */
package com.obletra.shatteredpixeldungeon.items.wands.newwands;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Badges;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.MagicImmune;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.SpiritForm;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.abilities.mage.WildMagic;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.effects.particles.RainbowParticle;
import com.obletra.shatteredpixeldungeon.effects.particles.RainbowStarParticle;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfWarding;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MagesStaff;
import com.obletra.shatteredpixeldungeon.journal.Bestiary;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CrystalWardSprite;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Game;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

// 水晶哨兵法杖：六色渐变法杖，投出水晶哨兵（CrystalWard，继承 WandOfWarding.Ward）。
//
// 【哨兵伤害】
//   calcZapDamage() = Hero.heroDamageIntRange × (1 + 0.25 × growthLevel)，growthLevel 0~3。
//
// 【onWandHitSentry(wandLvl) —— 法杖命中哨兵时的加成】
//   哨兵盾 +1（上限 3），growthLevel +1（上限 3），并触发视觉 / 音效特效。
//   治疗 / 升级命中均走此入口。
//
// 【onPlayerKillEnemy —— 玩家击杀敌人时的加成】
//   全部哨兵盾 +1，不成长。
public class CrystalSentryStaff extends WandOfWarding implements com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture, com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook {

    {
        image = 32;
    }

    /**
     * itemTexture and itemFilm together give the CustomItemTexture interface the sheet and the
     * film used to cut this item's icon.
     */
    @Override
    public Object itemTexture() {
        return "fpd/png/new_items.png";
    }

    @Override
    public com.watabou.noosa.TextureFilm itemFilm() {
        return com.obletra.shatteredpixeldungeon.sprites.newsprites.NewItemsSpriteSheet.film;
    }

    // 六色调色板：白→黄绿→湖蓝→靛蓝→紫→洋红
    public static final float[][] CRYSTAL_PALETTE = {
            {0.94f, 0.94f, 0.98f},   // 浅白/冰
            {0.82f, 0.94f, 0.84f},   // 淡黄绿
            {0.48f, 0.76f, 0.92f},   // 湖蓝
            {0.62f, 0.52f, 0.88f},   // 靛蓝紫
            {0.74f, 0.58f, 0.92f},   // 紫
            {0.95f, 0.68f, 0.95f},   // 洋红
    };

    /** 六色循环流动 glowing：图标自身在六色间平滑循环流动 */
    @Override
    public ItemSprite.Glowing glowing() {
        // The colour is worked out again on each call from Game.timeTotal, so the flow keeps no
        // state. weaponRatio moves the phase by 1.2 palette steps per unit, so different parts of
        // the sprite show different colours at the same moment.
        return new ItemSprite.SequencedGlowing(0x00FFFFFF, 1.5f) {
            @Override
            public void getColorForRatio(float weaponRatio, float[] out) {
                float speed = 1.6f;
                float offset = 1.20f;
                // Worked example: with timeTotal 2 and ratio 0, t is 3.2 and phase is 3.2, so idx0
                // is 3 (indigo) and idx1 is 4 (purple), with raw f equal to 0.2.
                float t = Game.timeTotal * speed - weaponRatio * offset;
                int p = 6;
                float phase = t % p;
                // Java's % keeps the sign of t, so a negative t gives a negative phase. Adding p
                // folds it back into 0–6, so t = -0.5 becomes 5.5, which blends entry 5 toward
                // entry 0.
                if (phase < 0) phase += p;
                int idx0 = (int) phase;
                // Wraps the last palette entry back to the first so the cycle has no seam.
                int idx1 = (idx0 + 1) % p;
                float f = phase - idx0;
                // Smoothstep turns the raw f of 0.2 into 0.04 × 2.6 = 0.104, so each colour
                // lingers before it blends into the next.
                f = f * f * (3f - 2f * f);  // smoothstep ease-in-out
                for (int c = 0; c < 3; c++) {
                    out[c] = CRYSTAL_PALETTE[idx0][c] * (1f - f)
                           + CRYSTAL_PALETTE[idx1][c] * f;
                }
            }
        };
    }

    // 最大哨兵数 = 1 + floor(等级/2)，上限 3
    public int maxSentries(int level) {
        // Integer division halves the level: levels 0 and 1 give 1, levels 2 and 3 give 2, and
        // level 4 and above are capped at 3. Negative levels are clamped to 0 and so still give 1.
        return Math.min(3, 1 + Math.max(0, level) / 2);
    }

    public int maxSentries() {
        return maxSentries(buffedLvl());
    }

    /** 统计场上存活的我方水晶哨兵数量 */
    public static int countPlayerSentries() {
        int count = 0;
        // Every living allied CrystalWard among all actors counts, whichever staff placed it, so
        // this cap is shared rather than tied to one staff.
        for (Char ch : Actor.chars()) {
            if (ch instanceof CrystalWard && ch.isAlive() && ch.alignment == Char.Alignment.ALLY) {
                count++;
            }
        }
        return count;
    }

    @Override
    public boolean tryToZap(Hero owner, int target) {
        // 判定目标落点
        Ballistica shot = new Ballistica(owner.pos, target, collisionProperties(target));
        Char hitChar = Actor.findChar(shot.collisionPos);
        // Enemy target: no sentry slot is needed, and wardAvailable is left alone. With the
        // WildMagic tracker active, both the magic-immune check and the charge check are skipped.
        if (hitChar != null && !(hitChar instanceof Ward) && hitChar.alignment == Char.Alignment.ENEMY) {
            // 敌人命中路径：不占用哨兵名额
            if (owner.buff(WildMagic.WildMagicTracker.class) == null) {
                if (owner.buff(MagicImmune.class) != null) {
                    GLog.w(Messages.get(Wand.class, "no_magic"));
                    return false;
                } else if (curCharges < chargesPerCast()) {
                    GLog.w(Messages.get(Wand.class, "fizzles"));
                    return false;
                }
            }
            return true;
        }
        // Existing ward: setting wardAvailable makes onZap call upgrade instead of wandHeal. The
        // sentry cap is skipped because no new sentry appears.
        if (hitChar instanceof Ward) {
            // 升级已有哨兵：不占用新名额
            wardAvailable = true;
            if (owner.buff(WildMagic.WildMagicTracker.class) == null) {
                if (owner.buff(MagicImmune.class) != null) {
                    GLog.w(Messages.get(Wand.class, "no_magic"));
                    return false;
                } else if (curCharges < chargesPerCast()) {
                    GLog.w(Messages.get(Wand.class, "fizzles"));
                    return false;
                }
            }
            return true;
        }
        // 新建空位：检查哨兵数上限
        int currentSentries = countPlayerSentries();
        // Example: at buffed level 2 the cap is 2. With two living allied sentries the zap is
        // refused, and the message reports both numbers.
        if (currentSentries >= maxSentries()) {
            GLog.w(Messages.get(this, "no_more_wards", currentSentries, maxSentries()));
            return false;
        }
        wardAvailable = true;
        if (owner.buff(WildMagic.WildMagicTracker.class) == null) {
            if (owner.buff(MagicImmune.class) != null) {
                GLog.w(Messages.get(Wand.class, "no_magic"));
                return false;
            } else if (curCharges < chargesPerCast()) {
                GLog.w(Messages.get(Wand.class, "fizzles"));
                return false;
            }
        }
        return true;
    }

    @Override
    public String statsDesc() {
        // When the level is unknown, the description shows the level-0 count, which is 1.
        return Messages.get(this, "stats_desc", levelKnown ? maxSentries(level()) : maxSentries(0));
    }

    @Override
    public String upgradeStat1(int level) {
        // Uses the same formula as zapDamage so the upgrade preview matches real hits. At level 0
        // it gives round(2.67) = 3 and round(8) = 8, shown as "3-8".
        int min = Math.max(1, Math.round((4 + 2 * level) * 2f / 3f));
        int max = Math.max(min, Math.round((12 + 6 * level) * 2f / 3f));
        return min + "-" + max;
    }

    @Override
    public String upgradeStat2(int level) {
        return Integer.toString(maxSentries(level));
    }

    @Override
    protected int zapMissileType() {
        return 8;
    }

    @Override
    protected int zapDamage() {
        // Example at buffed level 3: min is round(10 × 2/3) = 7 and max is round(30 × 2/3) = 20.
        // The Math.max calls keep min at 1 or more and max no lower than min.
        int min = Math.max(1, Math.round((4 + 2 * buffedLvl()) * 2f / 3f));
        int max = Math.max(min, Math.round((12 + 6 * buffedLvl()) * 2f / 3f));
        return Hero.heroDamageIntRange(min, max);
    }

    /** 法杖投出命中敌人时的六色水晶粒子 */
    @Override
    protected void onEnemyHit(Char enemy, int dmg) {
        // Only visual and sound feedback, called from onZap after damage has been dealt.
        CellEmitter.center(enemy.pos).burst(RainbowStarParticle.BURST, 6);
        CellEmitter.center(enemy.pos).burst(RainbowParticle.BURST, 4);
        CellEmitter.center(enemy.pos).burst(Speck.factory(Speck.STAR), 3);
        Sample.INSTANCE.play(Assets.Sounds.HIT_MAGIC, 0.8f, Random.Float(1.1f, 1.3f));
    }

    @Override
    protected Ward newWard() {
        // 创建水晶哨兵（initStats 初始化 growthLevel=0 并加 3 层基础盾）
        CrystalWard ward = new CrystalWard();
        ward.initStats(buffedLvl());
        Bestiary.setSeen(CrystalWard.class);  // 投出即记录到图鉴
        return ward;
    }

    /** 六色拖尾粒子（白 / 黄绿 / 湖蓝 / 靛 / 紫 / 洋红） */
    @Override
    public void staffFx(MagesStaff.StaffParticle particle) {
        // Each entry is the matching CRYSTAL_PALETTE row scaled to 0–255 and truncated, so trail
        // particles use the same six colours as the glow.
        int[] colors = {
                0xEFEFF9, // 浅白冰
                0xD1EFD6, // 淡黄绿
                0x7AC1EA, // 湖蓝
                0x9E84E0, // 靛蓝紫
                0xBC93EA, // 紫
                0xF2ADF2, // 洋红
        };
        particle.color(colors[Random.Int(colors.length)]);
        particle.am = 0.5f;
        particle.setLifespan(3f);
        // Each particle starts in a random direction over a full turn (2π), at a fixed slow speed
        // of 0.35.
        particle.speed.polar(Random.Float(6.283185f), 0.35f);
        particle.setSize(1.5f, 2.5f);
        particle.radiateXY(2.5f);
    }

    /** 法杖特效触发时，对水晶哨兵执行成长加成。 */
    @Override
    protected void onStaffProc(Ward ward, MagesStaff staff, Char attacker, Char defender) {
        // Only CrystalWard reacts, so any other Ward type gains nothing from a staff proc. The
        // level passed here is not read by onWandHitSentry.
        if (ward instanceof CrystalWard) {
            ((CrystalWard) ward).onWandHitSentry(staff.buffedLvl());
        }
    }

    @Override
    public void onZap(Ballistica bolt) {
        // The order of branches matters: enemies are damaged and the method returns; non-enemy
        // characters push the landing point back one cell; what remains is either a ward hit or a
        // placement.
        int target = bolt.collisionPos;
        Char ch = Actor.findChar(target);

        if (ch != null && !(ch instanceof Ward)) {
            if (ch.alignment == Char.Alignment.ENEMY) {
                // 命中敌人：造成伤害并处理击杀
                boolean wasAlive = ch.isAlive();
                int dmg = zapDamage();
                ch.damage(dmg, this);
                wandProc(ch, chargesPerCast());
                onEnemyHit(ch, dmg);
                if (!ch.isAlive() && ch == Dungeon.hero) {
                    Badges.validateDeathFromFriendlyMagic();
                    Dungeon.fail(getClass());
                }
                // 击杀联动：触发 onPlayerKillEnemy（全部哨兵盾 +1）
                if (wasAlive && !ch.isAlive()) {
                    triggerStaffKill(ch);
                }
                return;
            }
            // 命中非敌对角色：退回前一格
            if (bolt.dist.intValue() > 1) {
                target = bolt.path.get(bolt.dist.intValue() - 1);
            }
            ch = Actor.findChar(target);
            if (ch != null && !(ch instanceof Ward)) {
                GLog.w(Messages.get(this, "bad_location"));
                Dungeon.level.pressCell(bolt.collisionPos);
                return;
            }
        }

        // 命中哨兵：有名额时升级，否则治疗
        if (ch != null) {
            if (ch instanceof Ward) {
                // For a CrystalWard both branches end in onWandHitSentry, and its
                // spawnBurstParticles is empty. The flag only matters for other Ward types.
                if (wardAvailable) {
                    ((Ward) ch).upgrade(buffedLvl());
                } else {
                    ((Ward) ch).wandHeal(buffedLvl());
                }
                ((Ward) ch).spawnBurstParticles();
            } else {
                // 命中非敌非哨兵目标：提示放空
                GLog.w(Messages.get(this, "bad_location"));
                Dungeon.level.pressCell(target);
            }
        } else if (!Dungeon.level.passable[target]) {
            GLog.w(Messages.get(this, "bad_location"));
            Dungeon.level.pressCell(target);
        } else {
            // 空位：放出水晶哨兵
            Ward ward = newWard();
            ward.pos = target;
            GameScene.add(ward, 1);
            Dungeon.level.occupyCell(ward);
            ward.spawnBurstParticles();
            Dungeon.level.pressCell(target);
        }
    }

    /** 玩家击杀联动：ALLY 状态的全部水晶哨兵盾 +1。 */
    public static void triggerStaffKill(Char victim) {
        // Null victims and non-enemy victims are ignored, so killing allies or neutrals gives no
        // shield. Every living allied CrystalWard gains one stack, whoever placed it.
        if (victim == null || victim.alignment != Char.Alignment.ENEMY) return;

        for (Char ch : Actor.chars()) {
            if (ch instanceof CrystalWard && ch.isAlive() && ch.alignment == Char.Alignment.ALLY) {
                ((CrystalWard) ch).onPlayerKillEnemy(victim);
            }
        }
    }

    /**
     * 英雄击杀实体（CombatHook.onHeroKill）：
     * 当英雄手持的法师之杖嵌入的正是此法杖时，触发全盾 +1。
     */
    @Override
    public void onHeroKill(Hero hero, Char victim) {
        // Each guard returns early, so nothing happens unless the hero wields a MagesStaff.
        if (hero == null || hero.belongings == null) return;
        if (!(hero.belongings.weapon() instanceof com.obletra.shatteredpixeldungeon.items.weapon.melee.MagesStaff)) return;

        MagesStaff staff = (MagesStaff) hero.belongings.weapon();
        // This is an identity check: only the exact staff instance set in the wielded MagesStaff
        // grants the kill bonus, not another copy of this wand.
        if (staff.wand() != this) return;

        triggerStaffKill(victim);
    }

    /** 水晶哨兵类：继承 Ward，带专属成长属性。 */
    // 成长上限 3：每次法杖命中时 +1。
    // 哨兵伤害 calcZapDamage() = Hero.heroDamageIntRange × (1 + 0.25 × growthLevel)。
    public static class CrystalWard extends Ward {

        // 成长等级（0/1/2/3）：决定攻击力加成。
        public int growthLevel;

        /**
         * Bundle key for growthLevel. Changing it would make saved sentries load with growth 0.
         */
        private static final String GROWTH_LEVEL = "growth_level";

        /**
         * Sets only the look and range. HP, wandLevel and the shield come from initStats, which
         * newWard calls right after construction.
         */
        public CrystalWard() {
            super();
            spriteClass = CrystalWardSprite.class;
            tier = 6;
            viewDistance = 8;
            growthLevel = 0;
        }

        /**
         * 初始化：0 级成长，初始盾 3 层。
         */
        public void initStats(int level) {
            // HP and HT stay at 1 because the SpiritForm stacks, not hit points, decide how long
            // the sentry lives.
            this.wandLevel = level;
            // 初始状态为 0 级成长
            this.tier = 6;
            this.viewDistance = 8;
            HT = 1;
            HP = 1;  // 盾型生物血量恒为 1
            growthLevel = 0;
            // An existing SpiritForm is reused, and a new one is added only when none is attached.
            // Either way the stacks end at exactly 3.
            SpiritForm spi = buff(SpiritForm.class);
            if (spi == null) spi = Buff.affect(this, SpiritForm.class);
            spi.setStacks(3);
        }

        @Override
        public String name() {
            return Messages.get(this, "name");
        }

        @Override
        public String description() {
            return Messages.get(this, "desc");
        }

        @Override
        public void storeInBundle(Bundle bundle) {
            super.storeInBundle(bundle);
            bundle.put(GROWTH_LEVEL, growthLevel);
        }

        @Override
        public void restoreFromBundle(Bundle bundle) {
            super.restoreFromBundle(bundle);
            // Bundles without the key load with growth 0.
            growthLevel = bundle.contains(GROWTH_LEVEL) ? bundle.getInt(GROWTH_LEVEL) : 0;
            // 恢复时重新应用 tier / viewDistance
            tier = 6;
            viewDistance = 8;
            HT = 1;
            HP = 1;
        }

        // ── 伤害转移 ──

        @Override
        public void damage( int dmg, Object src ) {
            // Each hit removes exactly one stack whatever dmg is. With 3 stacks, two hits leave 2
            // and then 1, and the third detaches the buff and calls die. HP is pinned to 1 between
            // hits.
            SpiritForm spi = buff(SpiritForm.class);
            // 高能元素伤害对水晶哨兵无效
            if (src instanceof com.obletra.shatteredpixeldungeon.elemental.Elements &&
                    "HIGH_ENERGY_ELEMENT".equals(((com.obletra.shatteredpixeldungeon.elemental.Elements) src).getElement())) {
                return;
            }
            // 有 SpiritForm 时伤害转移成盾
            if (spi != null && spi.stacks > 0) {
                spi.setStacks(spi.stacks - 1);
                if (sprite != null) sprite.flash();
                if (spi.stacks <= 0) {
                    spi.detach();
                    die(src);
                } else {
                    HP = 1;
                }
            } else {
                // 无盾时正常扣血
                super.damage(dmg, src);
            }
        }

        // ── 核心方法：法杖命中哨兵时的统一加成 ──

        /**
         * 法杖命中此哨兵时的通用入口（治疗 / 升级均走它）：
         * 盾 +1 + 成长 +1（上限 3）+ 视觉 / 音效。
         */
        public void onWandHitSentry(int wandLevel) {
            if (!isAlive()) return; // 防御：死亡哨兵不接受加成

            // 1) SpiritForm 盾 +1（上限 3）
            SpiritForm spi = buff(SpiritForm.class);
            // A sentry with no SpiritForm gets a new one with a single stack. Otherwise stacks
            // rise by one but never past 3, so 2 becomes 3 and 3 stays 3.
            if (spi == null) {
                spi = Buff.affect(this, SpiritForm.class);
                spi.setStacks(1);
            } else if (spi.stacks < 3) {
                spi.setStacks(spi.stacks + 1);
            }
            // 2) 血量固定为 1
            HP = 1;
            // 3) 成长 +1（上限 3）
            if (growthLevel < 3) {
                growthLevel++;
                if (growthLevel >= 3) {
                    // The bestiary entry for the fully grown form is recorded only on the step
                    // that reaches 3.
                    Bestiary.setSeen(CrystalWard.CrystalSentry.class);
                }
                if (sprite instanceof CrystalWardSprite) {
                    ((CrystalWardSprite) sprite).updateGrowth(growthLevel);
                }
                // 成长越高音调越高
                Sample.INSTANCE.play(Assets.Sounds.CHARGEUP, 0.85f, 0.9f + 0.15f * growthLevel);
            } else {
                Sample.INSTANCE.play(Assets.Sounds.CHARGEUP, 0.85f, 1.35f);
            }
            // 4) 视觉（六色粒子）
            if (sprite != null) {
                sprite.flash();
                CellEmitter.center(pos).burst(RainbowStarParticle.BURST, 6);
                CellEmitter.center(pos).burst(RainbowParticle.BURST, 4);
                CellEmitter.center(pos).burst(Speck.factory(Speck.STAR), 3);
            }
        }

        /** 玩家击杀敌人时的额外加成：成长不增加，盾 +1 + 视觉声效。 */
        public void onPlayerKillEnemy(Char victim) {
            if (!isAlive()) return;

            SpiritForm spi = buff(SpiritForm.class);
            if (spi == null) {
                spi = Buff.affect(this, SpiritForm.class);
                spi.setStacks(1);
            } else {
                // Unlike onWandHitSentry, this path calls addStacks with no check against 3, and
                // growthLevel is never touched.
                spi.addStacks(1);
            }
            HP = 1;
            // 视觉：哨兵闪光 + 六色粒子
            if (sprite != null) {
                sprite.flash();
                CellEmitter.center(pos).burst(RainbowStarParticle.BURST, 6);
                CellEmitter.center(pos).burst(RainbowParticle.BURST, 4);
                CellEmitter.center(pos).burst(Speck.factory(Speck.STAR), 3);
            }
            Sample.INSTANCE.play(Assets.Sounds.HIT_MAGIC, 0.9f, 1.3f);
        }

        // ── 重写法杖接口以接入统一入口 ──

        @Override
        public void wandHeal(int wandLevel, float healFactor) {
            // healFactor is ignored, so healing and upgrading do exactly the same thing to this
            // sentry.
            onWandHitSentry(wandLevel);
        }

        @Override
        public void upgrade(int wandLevel) {
            // zap 命中已有哨兵 → upgrade 被调用；此处走统一成长入口
            onWandHitSentry(wandLevel);
        }

        @Override
        public int energyCost() {
            // Constant, so it does not change with wandLevel or growthLevel.
            return 1;
        }

        // 不播放父类的爆发粒子
        @Override
        public void spawnBurstParticles() {}

        // ── 哨兵伤害覆写：根据成长等级加成 ──
        @Override
        protected int calcZapDamage() {
            // Example: at wandLevel 0 with growth 3, a base roll of 8 is multiplied by 1.75 to
            // give 14. At growth 0 the base roll is used unchanged.
            int min = Math.max(1, Math.round((4 + 2 * wandLevel) * 2f / 3f));
            int max = Math.max(min, Math.round((12 + 6 * wandLevel) * 2f / 3f));
            int base = Hero.heroDamageIntRange(min, max);
            float multiplier = 1f + 0.25f * growthLevel;
            return Math.round(base * multiplier);
        }

        // 英雄可见时播放施法动画（由动画回调 zap），否则直接 zap
        @Override
        protected boolean doAttack( Char enemy ) {
            // The target is stored on the sentry because zap reads enemy when it runs, which may
            // be later, from the sprite animation.
            this.enemy = enemy;
            boolean visible = Dungeon.level != null && Dungeon.level.heroFOV != null
                    && (Dungeon.level.heroFOV[pos] || (enemy!=null && Dungeon.level.heroFOV[enemy.pos]));
            if (visible && sprite != null) {
                sprite.zap( enemy.pos );
            } else {
                zap();
            }
            // Returns false when the animation will call zap later, and true when zap has already
            // run.
            return !visible;
        }

        @Override
        protected void zap() {
            // Every shot costs one turn, even when the target is gone or dead.
            this.spend(1f);
            Char target = enemy;
            if (target != null && target.isAlive()) {
                int dmg = calcZapDamage();
                target.damage(dmg, this);
                // 目标存活才触发法杖特效
                if (target.isAlive()) {
                    com.obletra.shatteredpixeldungeon.items.wands.newwands.CrystalSentryStaff.wandProc(target, wandLevel, 1);
                }
                onZapHit(target, dmg);
                if (!target.isAlive() && target == Dungeon.hero) {
                    Badges.validateDeathFromFriendlyMagic();
                    com.obletra.shatteredpixeldungeon.utils.GLog.n(Messages.capitalize(Messages.get(this, "kill", name())));
                    Dungeon.fail(getDeathCause());
                }
            }
            // 每次 zap 消耗一层 SpiritForm 盾
            SpiritForm spi = buff(SpiritForm.class);
            if (spi != null) {
                spi.setStacks(spi.stacks - 1);
            }
            // zap 结束时检查盾是否全耗尽 → 死亡
            totalZaps++;
            if (spi != null && spi.stacks > 0) {
                HP = 1;
            } else {
                die(this);
            }
        }

        @Override
        protected void onZapHit(Char enemy, int dmg) {
            super.onZapHit(enemy, dmg);
            // 额外六色粒子爆炸
            CellEmitter.center(enemy.pos).burst(
                    RainbowStarParticle.BURST, 8);
            CellEmitter.center(enemy.pos).burst(
                    RainbowParticle.BURST, 6);
            CellEmitter.center(enemy.pos).burst(Speck.factory(Speck.STAR), 4);
            // 溅射：对周围非同阵营角色造成 40% 伤害
            for (int n : PathFinder.NEIGHBOURS8) {
                int cell = enemy.pos + n;
                if (Dungeon.level.insideMap(cell)) {
                    Char neighbor = Actor.findChar(cell);
                    if (neighbor != null && neighbor != this && neighbor.alignment != alignment) {
                        int splashDmg = Math.max(1, Math.round(dmg * 0.4f));
                        neighbor.damage(splashDmg, this);
                        CellEmitter.center(cell).burst(
                                RainbowStarParticle.BURST, 3);
                    }
                }
            }
            // 音效
            Sample.INSTANCE.play(Assets.Sounds.HIT_MAGIC, 0.7f, Random.Float(1.2f, 1.4f));
        }

        @Override
        protected int zapSelfDamage() {
            // Without this override, a sentry standing next to its target could take damage from
            // its own shot.
            return 0; // 哨兵不会自伤
        }

        @Override
        protected Class<?> getDeathCause() {
            // Deaths are credited to the staff class, which zap passes to Dungeon.fail.
            return CrystalSentryStaff.class;
        }

        // ── 共振攻击：对视野范围内最近的可攻击敌人发起一次攻击 ──
        public void triggerResonanceAttack() {
            // Only enemy mobs that pass canAttack and are within viewDistance count. The strict <
            // keeps the first mob found when distances tie.
            if (!isAlive()) return;
            Char bestTarget = null;
            int bestDist = Integer.MAX_VALUE;
            for (Mob mob : Dungeon.level.mobs) {
                if (mob.alignment != Char.Alignment.ENEMY) continue;
                if (canAttack(mob)) {
                    int dist = Dungeon.level.distance(pos, mob.pos);
                    if (dist < bestDist && dist <= viewDistance) {
                        bestDist = dist;
                        bestTarget = mob;
                    }
                }
            }
            if (bestTarget != null) {
                // The old target is restored only if the attack finished at once. When an
                // animation is pending, enemy must still point at bestTarget so that the later zap
                // hits it.
                Char oldEnemy = enemy;
                enemy = bestTarget;
                if (doAttack(bestTarget)) {
                    enemy = oldEnemy;
                }
            }
        }

        // 满成长形态，用于图鉴记录
        public static class CrystalSentry extends CrystalWard {}
    }
}
