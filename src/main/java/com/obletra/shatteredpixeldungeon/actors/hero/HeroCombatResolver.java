/*
 * Works out the hero's side of melee and ranged combat: hit chance, damage and armor rolls, reach
 * checks, attack time, and the effects applied when the hero hits or is hit. Each result is built
 * from the hero's equipped items, buffs, talents and class, then passed through the GameHooks stat
 * providers or hooks. Several methods also spend one-use buffs as a side effect (precise assault,
 * liquid agility, physical empower, lethal momentum, parry and focus), so calling one twice for
 * the same attack uses the buff up twice. resolveSyncedMeleeAttack drives one melee swing: it
 * calls hero.attack, spends time through hero.attackDelay, then adds to the combo trackers.
 */
package com.obletra.shatteredpixeldungeon.actors.hero;

import com.badlogic.gdx.Gdx;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Adrenaline;
import com.obletra.shatteredpixeldungeon.actors.buffs.ArtifactRecharge;
import com.obletra.shatteredpixeldungeon.actors.buffs.Berserk;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Combo;
import com.obletra.shatteredpixeldungeon.actors.buffs.Dry;
import com.obletra.shatteredpixeldungeon.actors.buffs.HoldFast;
import com.obletra.shatteredpixeldungeon.actors.buffs.Invisibility;
import com.obletra.shatteredpixeldungeon.actors.buffs.MonkEnergy;
import com.obletra.shatteredpixeldungeon.actors.buffs.PhysicalEmpower;
import com.obletra.shatteredpixeldungeon.actors.buffs.Recharging;
import com.obletra.shatteredpixeldungeon.actors.buffs.SnipersMark;
import com.obletra.shatteredpixeldungeon.actors.buffs.Wet;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.Madness;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.PendulumMark;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.Weightlessness;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mimic;
import com.obletra.shatteredpixeldungeon.actors.mobs.Monk;
import com.obletra.shatteredpixeldungeon.items.KindOfWeapon;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfAccuracy;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfForce;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfFuror;
import com.obletra.shatteredpixeldungeon.items.traits.DivinityTrait;
import com.obletra.shatteredpixeldungeon.items.traits.DustManipulationTrait;
import com.obletra.shatteredpixeldungeon.items.traits.WeaponArtsTrait;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfLivingEarth;
import com.obletra.shatteredpixeldungeon.items.weapon.SpiritBow;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Crossbow;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Flail;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MeleeWeapon;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.RoundShield;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Sai;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Scimitar;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatProvider;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.ui.AttackIndicator;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Random;

/**
 * 英雄战斗计算求解器。
 *
 * 本类包含与英雄战斗相关的计算逻辑，包括攻击命中计算、
 * 伤害骰子生成、能否攻击判定、攻击间隔计算、攻击命中回调（Proc）以及
 * 防御命中回调（Proc）等。所有方法均为静态方法，不保留可变状态，
 * 仅根据传入的 Hero 实例和参数计算结果。
 */
public final class HeroCombatResolver {

    /**
     * The constructor is private, so the class is only used through its static methods.
     */
    private HeroCombatResolver() {}

    /**
     * 计算对目标的攻击技能值（命中率）。
     *
     * 攻击技能值综合了多种因素：武器精确度倍率、戒指加成、职业~天赋加成、
     * Buff 效果等。最终结果受到各 StatProvider 的逐个修正。
     *
     * @param hero   英雄实例
     * @param target 攻击目标
     * @return 修饰后的攻击技能值（整数）
     */
    public static int attackSkill( Hero hero, Char target ) {
        // May be null when fighting unarmed; it is only dereferenced at the end of this method
        // when RingOfForce says the hero is armed.
        KindOfWeapon wep = hero.belongings.attackingWeapon();

        //初始精度为 1
        float accuracy = 1f;

        //精准戒指
        accuracy *= RingOfAccuracy.accuracyMultiplier( hero );

        // Accuracy is a product of multipliers, so the order of the factors below does not change
        // the number, only which one-use buffs get spent.
        if (wep instanceof MissileWeapon) {
            //远程武器精度
            if (Dungeon.level.adjacent( hero.pos, target.pos )) {
                // Example: with POINT_BLANK at 2 points, an adjacent thrown attack gets 0.5 + 0.4
                // = 0.9 times accuracy.
                accuracy *= 0.5f + (0.2f * hero.pointsInTalent(Talent.POINT_BLANK)); //50%-90% accuracy at melee
            } else {
                accuracy *= 1.5f; //150% accuracy at range
            }
        }
        else{
            //精确突击 / 液体敏捷天赋：两类一次性精度增幅
            //(a) 由 PreciseAssaultTracker 提供
            //(b) 由 LiquidAgilACCTracker 提供
            //两者的取值由天赋等级决定，仅消耗对应 buff（各自独立）
            if ((hero.hasTalent(Talent.PRECISE_ASSAULT) || hero.hasTalent(Talent.LIQUID_AGILITY))
                    && hero.belongings.abilityWeapon != wep
                    && hero.buff(MonkEnergy.MonkAbility.UnarmedAbilityTracker.class) == null){

                //非决斗者获得常驻精度加成
                if (hero.heroClass != HeroClass.DUELIST) {
                    // Example: PRECISE_ASSAULT at 3 points gives 1.3 times accuracy on every such
                    // attack. Duelists skip this and rely only on the one-use boost below.
                    accuracy *= 1f + (0.1f * hero.pointsInTalent(Talent.PRECISE_ASSAULT));
                }

                //诸如挥舞的链球等能力会持续攻击，因此需要排除
                if (!(wep instanceof Flail && hero.buff( Flail.SpinAbilityTracker.class ) != null) &&
                        !(wep instanceof Crossbow && hero.buff( Crossbow.ChargedShot.class ) != null)) {
                    //(a) 精确突击一次性加成 —— 消耗后精度 ×2/×5/×∞
                    if (hero.buff( Talent.PreciseAssaultTracker.class ) != null) {
                        // Case 1 shares the default branch, so any point count other than 2 or 3
                        // falls back to 2 times accuracy.
                        switch (hero.pointsInTalent(Talent.PRECISE_ASSAULT)){
                            case 1:
                            default:
                                accuracy *= 2f;
                                break;
                            case 2:
                                accuracy *= 5f;
                                break;
                            case 3:
                                // An infinite float stays infinite through the later
                                // multiplications, and the final (int) cast turns it into
                                // Integer.MAX_VALUE.
                                accuracy *= Float.POSITIVE_INFINITY;
                                break;
                        }
                        // Removed after one use. Because the liquid agility branch is an else-if,
                        // that tracker is left untouched whenever a precise assault tracker is
                        // present.
                        hero.buff( Talent.PreciseAssaultTracker.class ).detach();
                    //(b) 液体敏捷精度提升 —— 消耗一次使用次数
                    //天赋等级2为×∞（必定命中）；其余为×3
                    } else if (hero.buff( Talent.LiquidAgilACCTracker.class ) != null) {
                        // LIQUID_AGILITY at exactly 2 points means a certain hit; any other point
                        // count gives 3 times accuracy.
                        accuracy *= hero.pointsInTalent( Talent.LIQUID_AGILITY ) == 2 ? Float.POSITIVE_INFINITY : 3f;
                        Talent.LiquidAgilACCTracker buff = hero.buff(Talent.LiquidAgilACCTracker.class);
                        // Each boosted attack spends one use, and the tracker is removed once uses
                        // reach zero or less. For example, 2 uses cover two attacks.
                        buff.uses--;
                        if (buff.uses <= 0){
                            buff.detach();
                        }
                    }
                }
            }
        }

        // Sword dance also speeds up unarmed attacks in attackDelay.
        if (hero.buff( Scimitar.SwordDance.class ) != null){
            accuracy *= 1.5f;
        }

        // Wet and dry each apply their own factor, so both can stack on one attack.
        if (hero.buff( Wet.class ) != null){
            accuracy *= ((Wet)hero.buff( Wet.class )).accuracyFactor();
        }

        if (hero.buff( Dry.class ) != null){
            accuracy *= ((Dry)hero.buff( Dry.class )).accuracyFactor();
        }

        // 非投掷攻击：尘操纵或钟摆印记可使其必中，否则应用尘操纵精度倍率
        if (!(wep instanceof MissileWeapon)) {
            // This early return skips the divinity bonus, the stat providers and the weapon
            // accuracy factor. Any one-use accuracy buff has already been spent above.
            if (DustManipulationTrait.guaranteedHit(hero) || PendulumMark.isGuaranteedHit(hero, target)) {
                return Char.INFINITE_ACCURACY;
            }
            accuracy *= DustManipulationTrait.accuracyMultiplier(hero);
        }

        // Example: attackSkill 10, divinity bonus 2 and accuracy 1.5 give 18 before the stat
        // providers run.
        int effectiveAttackSkill = hero.attackSkill + DivinityTrait.skillBonus(hero);
        float finalSkill = effectiveAttackSkill * accuracy;
        //各属性提供者依次修正精度
        for (StatProvider sp : com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks.snapshot(hero).statProviders) {
            // A fresh accumulator is seeded with the running value for each provider, so each
            // provider works on the previous provider's output and their order matters.
            com.obletra.shatteredpixeldungeon.mechanics.stats.StatAccumulator acc = new com.obletra.shatteredpixeldungeon.mechanics.stats.StatAccumulator(finalSkill);
            sp.contributeStats(hero,com.obletra.shatteredpixeldungeon.mechanics.stats.StatType.ACCURACY, acc);
            finalSkill = acc.finalValue();
        }
        if (!RingOfForce.fightingUnarmed( hero )) {
            // The weapon's own accuracy factor applies only when armed. The cast to int truncates,
            // so 18.9 becomes 18.
            return (int)(finalSkill * wep.accuracyFactor( hero, target ));
        } else {
            return (int)finalSkill;
        }
    }

    /**
     * 返回英雄抵挡攻击时的文字描述（如「格挡」「招架」），
     * 如果英雄没有任何防御技能则返回 {@code null}。
     *
     * <p>检查优先级：连击招架 → 圆盾格挡 → 武僧专注招架。</p>
     *
     * @param hero 英雄实例
     * @return 防御动作描述文本，或 {@code null} 表示无防御动作
     */
    public static String defenseVerb( Hero hero ){
        // Only the first defense that matches fires and returns its text; the later checks are not
        // reached.
        Combo.ParryTracker parry = hero.buff(Combo.ParryTracker.class);
        // 连击数达到 9 且增强连击天赋至少 2 级时保留招架追踪器
        if (parry != null) {
            // The parried flag is set before the tracker may be detached, so the flag is recorded
            // even on its last use.
            parry.parried = true;
            if (hero.buff(Combo.class).getComboCount() < 9
                    || hero.pointsInTalent(Talent.ENHANCED_COMBO) < 2) {
                parry.detach();
            }
            // Combo parries reuse the Monk "parried" message.
            return Messages.get(Monk.class, "parried");
        }

        // The guard tracker is not removed here, only marked as having blocked, so it can block
        // again while it lasts.
        if (hero.buff(RoundShield.GuardTracker.class) != null){
            hero.buff(RoundShield.GuardTracker.class).hasBlocked = true;
            BuffIndicator.refreshHero();
            // Unlike the focus branch, this sound plays whether or not the sprite is visible.
            Sample.INSTANCE.play( "sounds/hit_parry.mp3", 1, Random.Float(0.96f, 1.05f) );
            return Messages.get(RoundShield.GuardTracker.class, "guarded");
        }

        if (hero.buff(MonkEnergy.MonkAbility.Focus.FocusBuff.class) != null){
            // A focus parry is used up by a single block.
            hero.buff(MonkEnergy.MonkAbility.Focus.FocusBuff.class).detach();
            if (hero.sprite != null && hero.sprite.visible) {
                Sample.INSTANCE.play( "sounds/hit_parry.mp3", 1, Random.Float(0.96f, 1.05f) );
            }
            return Messages.get(Monk.class, "parried");
        }

        return null;
    }

    /**
     * 生成英雄的伤害抗性（DR）实际减伤值。
     *
     * 由角色基础 DR + 护甲 NormalIntRange + 武器防御 NormalIntRange（若非空手攻击）
     * + 坚守 Buff 的护甲加成（若有）组成。方法中还会触发
     * {@code triggerInnerArmorDR} 钩子，为防御贡献额外值。
     *
     * @param hero        英雄实例
     * @param baseCharDr  角色基础 DR 值
     * @return 最终 DR 值
     */
    public static int drRoll(Hero hero, int baseCharDr){
        // Armor, the inner armor hook, the weapon and hold fast add to the character's base value
        // in turn.
        int dr = baseCharDr;

        if (hero.belongings.armor() != null) {
            // Rolls a normal distribution between the armor's minimum and maximum DR.
            int armDr = Random.NormalIntRange( hero.belongings.armor().DRMin(), hero.belongings.armor().DRMax());
            if (hero.STR() < hero.belongings.armor().STRReq()){
                // Each missing strength point costs 2 DR. Example: a roll of 5 with STRReq 14 and
                // STR 12 gives 5 - 4 = 1.
                armDr -= 2*(hero.belongings.armor().STRReq() - hero.STR());
            }
            // A zero or negative roll adds nothing, so a strength deficit never lowers DR below
            // the other parts.
            if (armDr > 0) dr += armDr;
        }

        // The hook is given the attacker GameHooks currently tracks, and its result is added
        // without a clamp.
        dr += com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks.triggerInnerArmorDR(hero, com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks.getCurrentAttacker());

        // A weapon only blocks when one is equipped and RingOfForce does not count the hero as
        // unarmed.
        if (hero.belongings.weapon() != null && !RingOfForce.fightingUnarmed(hero)) {
            int wepDr = Random.NormalIntRange( 0, hero.belongings.weapon().defenseFactor( hero ) );
            // Applies the same 2-per-point strength penalty as armor, here against the weapon's
            // requirement.
            if (hero.STR() < ((Weapon)hero.belongings.weapon()).STRReq()){
                wepDr -= 2*(((Weapon)hero.belongings.weapon()).STRReq() - hero.STR());
            }
            if (wepDr > 0) dr += wepDr;
        }

        if (hero.buff(HoldFast.class) != null){
            // Hold fast adds a flat bonus after the random parts.
            dr += hero.buff(HoldFast.class).armorBonus();
        }

        return dr;
    }

    /**
     * 生成英雄每次攻击的随机伤害值。
     *
     * <p>其中：
     *   <ul>
     *     <li>徒手状态：伤害 = 力量戒指 {@code RingOfForce.damageRoll(hero)}，
     *         若徒手可获得武器强化，则再经武器强化的伤害系数修正</li>
     *     <li>持有武器：伤害取自武器 {@code damageRoll(hero)}；非投掷武器再加上力量戒指的武装加成</li>
     *   </ul>
     * </p>
     *
     * 此外还包括物理强化 Buff 加成和武器充能天赋加成。
     *
     * @param hero 英雄实例
     * @return 伤害掷骰值（不小于 0）
     */
    public static int damageRoll(Hero hero){
        int dmg;
        KindOfWeapon wep = hero.belongings.attackingWeapon();

        if (!RingOfForce.fightingUnarmed(hero)) {
            // An armed attack uses the weapon's own roll; thrown weapons are not given the ring
            // bonus added below.
            dmg = wep.damageRoll( hero );

            if (!(wep instanceof MissileWeapon)){
                // 力量戒指的武装加成仅适用于非投掷武器。
                dmg += RingOfForce.armedDamageBonus(hero);
            }
        } else {
            // Unarmed damage comes from the force ring, then is scaled by the equipped weapon's
            // augment when the ring allows it.
            dmg = RingOfForce.damageRoll( hero );
            if (RingOfForce.unarmedGetsWeaponAugment(hero)){
                dmg = ((Weapon)hero.belongings.attackingWeapon()).augment.damageFactor(dmg);
            }
        }

        //物理强化：提供额外伤害并消耗一次次数
        PhysicalEmpower pe = hero.buff(PhysicalEmpower.class);
        if ( pe != null ){
            // Physical empower adds a flat amount and spends one of its uses on each damage roll.
            dmg += pe.dmgBoost;

            pe.left--;
            if ( pe.left <= 0 ) pe.detach();

            Sample.INSTANCE.play("sounds/hit_strong.mp3", 0.75f, 1.2f);
        }

        // 武器充能天赋：处于充能状态时提升伤害
        if ( hero.heroClass != HeroClass.DUELIST
                && hero.hasTalent(Talent.WEAPON_RECHARGING)
                && (hero.buff( Recharging.class ) != null || hero.buff( ArtifactRecharge.class ) != null) ){
            // Example: WEAPON_RECHARGING at 2 points gives a factor of 1.075, so 20 damage becomes
            // round(21.5) = 22.
            dmg = Math.round(dmg * (1.025f + 0.025f * hero.pointsInTalent(Talent.WEAPON_RECHARGING)));
        }

        // The result is floored at 0 so penalties never produce negative damage.
        if (dmg < 0) dmg = 0;

        return dmg;
    }

    /**
     * 判断英雄是否可以攻击指定敌人。
     *
     * <p>条件：敌人存在且非自身位置，敌人在当前角色列表中。
     * 若相邻：根据武器攻击距离由失重判定是否可达。
     * 若不相邻：检查尘操纵是否可达，或武器是否能触及目标。</p>
     *
     * @param hero   英雄实例
     * @param enemy 目标敌人
     * @return {@code true} 英雄可攻击该目标
     */
    public static boolean canAttack( Hero hero, Char enemy ){
        // Rejects a missing target, a target on the hero's own cell, and one that is no longer a
        // live actor.
        if (enemy == null || hero.pos == enemy.pos || !Actor.chars().contains(enemy)) {
            return false;
        }

        KindOfWeapon wep = Dungeon.hero.belongings.attackingWeapon();

        if (Dungeon.level.adjacent( hero.pos, enemy.pos )) {

            int reach;
            if (wep == null){
                // Without a weapon, reach is 1 tile.
                reach = 1;
            } else {
                // For adjacent targets, only weightlessness decides, with this reach; dust reach
                // and weapon canReach are not checked in this branch.
                reach = wep.reachFactor(hero);
            }

            //相邻目标由失重判定是否可达
            return Weightlessness.canReach(hero, enemy, reach);

        } else {
            //尘操纵可达
            if (DustManipulationTrait.canDustReach(hero, enemy)) {
                // For distant targets, dust reach is checked before weapon reach.
                return true;
            }

            if (wep != null){
                return wep.canReach(hero, enemy.pos);
            } else {
                // A distant target with no dust reach and no weapon cannot be attacked.
                return false;
            }
        }
    }

    /**
     * 计算英雄的攻击间隔（delay），即完成一次攻击需要消耗的时间（以回合为单位）。
     *
     * LethalMomentum 触发时立即清除 Buff，攻击无延迟（0）。
     * 持有武器时 delay = 1 × 武器 delayFactor()。
     * 徒手状态下攻速由 RingOfFuror 攻速加成、Adrenaline ×1.5、
     * SwordDance +0.6 组成；若徒手可获得武器强化，delay 再经武器强化的 delayFactor() 修正，
     * 最终返回 delay / 攻速。
     *
     * @param hero 英雄实例
     * @return 攻击间隔
     */
    public static float attackDelay( Hero hero ) {
        if (hero.buff( Talent.LethalMomentumTracker.class ) != null){
            // Lethal momentum is spent, and the attack takes no time.
            hero.buff( Talent.LethalMomentumTracker.class ).detach();
            return 0;
        }

        float delay = 1f;
        if (!RingOfForce.fightingUnarmed(hero)) {
            // Armed attacks return the weapon's delay factor unchanged; the speed bonuses below
            // apply only when unarmed.
            delay *= hero.belongings.attackingWeapon().delayFactor( hero );
        } else {
            //RingOfForce 的基础攻击速度为 1 回合（与普通徒手相同）
            float speed = RingOfFuror.attackSpeedMultiplier(hero);

            // Example: a furor multiplier of 1.0 with adrenaline gives 1.5, sword dance raises it
            // to 2.1, so a delay of 1 becomes about 0.48 turns. Sword dance is added after
            // adrenaline, so adrenaline does not scale it.
            if (hero.buff( Adrenaline.class ) != null) speed *= 1.5f;

            if( hero.buff( Scimitar.SwordDance.class) != null) speed += 0.6f;

            if (RingOfForce.unarmedGetsWeaponAugment(hero)){
                // The weapon augment changes the base delay before it is divided by speed.
                delay = ((Weapon) hero.belongings.weapon).augment.delayFactor(delay);
            }

            return delay / speed;
        }

        return delay;
    }

    /**
     * 执行英雄攻击命中后的所有效果回调（Proc）。
     *
     * 包括：天赋系统 Proc（Talent.onAttackProc）、武器 Proc、
     * 非投掷攻击的钟摆印记与尘操纵加成、职业特定 Proc（狙击手标记等），
     * 以及疯狂 Buff 的命中效果。徒手状态且未启用戒指附魔时不触发武器 Proc。
     *
     * @param hero   英雄实例
     * @param enemy  被攻击的敌人
     * @param damage 基础伤害值
     * @return 经过所有 Proc 修改后的最终伤害值
     */
    public static int attackProc(Hero hero, final Char enemy, int damage) {

        final KindOfWeapon wep;
        //触发武器攻击回调，除非正空手且 ring 没有提供任何武器效果
        if (RingOfForce.fightingUnarmed(hero) && !RingOfForce.unarmedGetsWeaponEnchantment(hero)){
            // A null weapon here means no weapon proc; later checks treat it as an unarmed hit.
            wep = null;
        } else {
            wep = hero.belongings.attackingWeapon();
        }

        // Each step gets the previous step's damage: talents first, then the weapon proc.
        damage = Talent.onAttackProc( hero, enemy, damage );
        if (wep != null) damage = wep.proc( hero, enemy, damage );
        // A null weapon passes this check, so unarmed hits also get the pendulum and dust effects.
        if (!(wep instanceof MissileWeapon)){
            damage = PendulumMark.consumeDamageBonus(hero, enemy, damage);
            damage = DustManipulationTrait.applyMeleeDustProc(hero, enemy, damage);
        }

        switch(hero.subClass){
            case SNIPER:
                // Only thrown weapons that are not spirit arrows, and never a hit on the hero
                // himself.
                if (wep instanceof MissileWeapon && !(wep instanceof SpiritBow.SpiritArrow) && enemy != hero) {
                    Actor.add(new Actor() {

                        {
                            // The mark is applied by a one-shot actor on the actor schedule, not
                            // right away inside this call.
                            actPriority = 100;
                        }

                        @Override
                        protected boolean act() {
                            //应用非弓类 SnipersMark buff
                            if (enemy.isAlive()) {
                                // Example: with SHARED_UPGRADES and a weapon of buffed level 3,
                                // the mark lasts 4 + 3 = 7 turns and stores 3.
                                int duration = hero.hasTalent(Talent.SHARED_UPGRADES) ? wep.buffedLvl() : 0;
                                Buff.prolong(hero, SnipersMark.class, 4f + duration)
                                        .set( enemy.id(), duration );
                            }
                            // The actor removes itself, so the mark is applied at most once per
                            // hit.
                            Actor.remove(this);
                            return true;
                        }
                    });
                }
                break;
            default:
        }

        //疯狂：命中敌对目标时触发
        // 近战、投掷和徒手攻击均计入
        if (enemy != null && (enemy.alignment == Char.Alignment.ENEMY
                || (enemy instanceof Mimic) && enemy.alignment == Char.Alignment.NEUTRAL)){
            Madness madness = hero.buff(Madness.class);
            if (madness != null) {
                // Weapon kinds that are neither melee nor thrown do not trigger madness.
                boolean isMeleeOrMissile = wep instanceof MeleeWeapon
                        || wep instanceof MissileWeapon
                        || wep == null;  // 徒手被视为近战
                if (isMeleeOrMissile) {
                    madness.onAttackHit(enemy);
                }
            }
        }

        return damage;
    }

    /**
     * 执行英雄防御命中后的所有效果回调（Proc）。
     *
     * 包括：狂暴者的 Berserk 伤害追踪、内甲 TakeDamage 钩子、
     * 护甲的 Proc、岩石护甲 Buff 的吸收
     * 以及通用防御 Proc（GameHooks）。
     *
     * @param hero   英雄实例
     * @param enemy  攻击英雄的敌人
     * @param damage 原始伤害值
     * @return 经过所有 Proc 修改后的最终伤害值
     */
    public static int defenseProc(Hero hero, Char enemy, int damage) {

        // Berserk counts damage before armor and rock armor reduce it, and only positive amounts.
        if (damage > 0 && hero.subClass == HeroSubClass.BERSERKER){
            Berserk berserk = Buff.affect(hero, Berserk.class);
            berserk.damage(damage);
        }

        // The inner armor hook also sees the damage before armor reduction.
        com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks.triggerInnerArmorTakeDamage(hero, enemy, damage);

        //护甲 Proc
        if (hero.belongings.armor() != null) {
            // The armor proc may change damage before rock armor absorbs what is left.
            damage = hero.belongings.armor().proc( enemy, hero, damage );
        }

        WandOfLivingEarth.RockArmor rockArmor = hero.buff(WandOfLivingEarth.RockArmor.class);
        if (rockArmor != null) {
            // Rock armor takes from the damage already changed by the armor proc.
            damage = rockArmor.absorb( damage );
        }

        //通用防御 Proc
        damage = com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks.triggerHeroDefend(hero, enemy, damage);

        // The general defend hook runs last and sets the final damage.
        return damage;
    }

    /**
     * 解决同步近战攻击：攻击目标、解除隐身、消耗行动时间，
     * 并在命中敌对目标时累计连击计数。
     *
     * @param hero 英雄实例
     * @return 是否命中；没有目标时返回 {@code false}
     */
    public static boolean resolveSyncedMeleeAttack(Hero hero) {
        // With no target, the pending action is cleared and no time is spent.
        if (hero.enemy == null) {
            hero.curAction = null;
            return false;
        }

        // 更新攻击指示器目标（仅在图形环境下）
        if (Gdx.app != null) {
            // Gdx.app is null when running without a graphics environment, so the indicator update
            // is skipped there.
            AttackIndicator.target(hero.enemy);
        }

        // 攻击前记录目标是否为敌对
        boolean wasEnemy = hero.enemy.alignment == Char.Alignment.ENEMY
                || (hero.enemy instanceof Mimic) && hero.enemy.alignment == Char.Alignment.NEUTRAL;

        // Alignment is recorded beforehand because the attack itself can kill or change the
        // target.
        boolean hit = hero.attack(hero.enemy);
        // Invisibility ends on any attack, hit or miss.
        Invisibility.dispel();

        // 尘操纵连击进行中固定消耗 1 回合，否则按攻击间隔消耗
        if (DustManipulationTrait.isComboRunning(hero)) {
            // During a dust combo each swing costs exactly 1 turn, whatever the weapon delay.
            hero.spendAction(1f);
        } else {
            hero.spendAction(hero.attackDelay());
        }

        // Gladiator combo grows only on hits against hostile targets.
        if (hit && hero.subClass == HeroSubClass.GLADIATOR && wasEnemy) {
            Combo combo = Buff.affect(hero, Combo.class);
            combo.hit(hero.enemy);
        }

        // The sai combo tracker is created if missing and counts the same hostile hits.
        if (hit && WeaponArtsTrait.has(hero) && wasEnemy) {
            Sai.ComboStrikeTracker cs = Buff.affect(hero, Sai.ComboStrikeTracker.class);
            cs.addHit();
        }

        // The action is cleared after every swing, so each resolved attack ends the current
        // action.
        hero.curAction = null;
        return hit;
    }
}
