/*
 * On hit, re-fires each elemental effect on the defender up to three times, then turns high-energy
 * intensity into one merged area blast. proc builds one DamageParcel and shares it across the
 * electrical, disintegrate, light and dark adhesions, so each onBeforeDamage sees the damage as
 * already changed by the ones before it. Burning, corrosion and chill are instead advanced by
 * calling act() directly. The high-energy loop drains intensity, sums the damage and keeps the
 * widest radius. triggerSingleHighEnergyWave then draws an expanding ring and damages every living
 * char in range with linear falloff.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.effects.CircleArc;
import com.obletra.shatteredpixeldungeon.effects.particles.RainbowParticle;
import com.obletra.shatteredpixeldungeon.effects.skillfx.BulletLook;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Chill;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Corrosion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.DarkAdhesion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.DisintegrateAdhesion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.ElectricalAdhesion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.HighEnergyAdhesion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.LightAdhesion;
import com.obletra.shatteredpixeldungeon.mechanics.damagedis.DamageParcel;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Group;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.PointF;

/**
 * 元素触媒
 * <p>
 * 对目标挂载的元素状态效果各触发三次，并在高能强度足够时释放一次高能爆炸，范围随高能强度增大而增加。
 * <p>
 * 每轮扣除三分之二的高能强度，扣除量转化为高能爆炸的伤害。
 *
 * @see ElectricalAdhesion
 * @see DisintegrateAdhesion
 * @see LightAdhesion
 * @see DarkAdhesion
 * @see HighEnergyAdhesion
 * @see Burning
 * @see Chill
 * @see Corrosion
 */
public class CatalystBullet extends Bullet {
    {
        image = Firearms.CATALYST_BULLET;
        setDamageTypeId("PIERCE_TYPE");
    }

    @Override
    public int color() {
        return 0xFF33FF99;
    }

    @Override
    public int proc(Char attacker, Char defender, int damage) {
        // With no defender there is nothing to catalyse, so the hit goes straight to the base proc
        // with the original damage.
        if (defender == null) {
            return super.proc(attacker, defender, damage);
        }

        GLog.w(Messages.get(this, "procced"));

        //所有附着效果共用同一个伤害包
        DamageParcel parcel = new DamageParcel(defender, this, damage);

        //电
        ElectricalAdhesion elec = defender.buff(ElectricalAdhesion.class);
        if (elec != null)
            for (int i = 0; i < 3; i++)
                if (elec.layers > 0)
                    elec.onBeforeDamage(parcel);

        //裂
        DisintegrateAdhesion dis = defender.buff(DisintegrateAdhesion.class);
        if (dis != null)
            for (int i = 0; i < 3; i++)
                if (dis.intensity >= 1.0f)
                    dis.onBeforeDamage(parcel);

        //光
        LightAdhesion light = defender.buff(LightAdhesion.class);
        if (light != null)
            for (int i = 0; i < 3; i++)
                light.onBeforeDamage(parcel);

        //阴
        DarkAdhesion dark = defender.buff(DarkAdhesion.class);
        if (dark != null)
            for (int i = 0; i < 3; i++)
                dark.onBeforeDamage(parcel);

        //火
        Burning burning = defender.buff(Burning.class);
        if (burning != null)
            for (int i = 0; i < 3; i++)
                burning.act();

        //毒
        Corrosion corrosion = defender.buff(Corrosion.class);
        if (corrosion != null)
            for (int i = 0; i < 3; i++)
                corrosion.act();

        //冻
        Chill chill = defender.buff(Chill.class);
        if (chill != null)
            for (int i = 0; i < 3; i++)
                chill.act();

        //斥 - 爆炸（独立触发，不与上面叠加的伤害一起算）
        HighEnergyAdhesion energy = defender.buff(HighEnergyAdhesion.class);
        // The blast needs intensity of at least 4. Its damage is dealt separately and never added
        // to the parcel.
        if (energy != null && energy.intensity >= 4f) {
            //存储爆炸的参数：最终伤害值 和 最大的半径
            int totalDamage = 0;
            int maxRadius = 0;

            //最多三轮，强度不低于4时各结算一次
            for (int i = 0; i < 3; i++) {
                // Worked example: intensity 9 removes 6 in round one, giving radius sqrt(9)=3 and
                // damage 6^1.5≈14.7→14. The 3 left is below 4, so rounds two and three do nothing:
                // total 14, radius 3.
                if (energy.intensity >= 4f) {
                    float oldIntensity = energy.intensity;

                    //扣除三分之二强度，半径取原强度平方根，伤害取扣除量的1.5次方
                    float intensityReduced = energy.intensity * 0.66666666f;
                    energy.intensity -= intensityReduced;
                    // Layers are kept in step with intensity as its truncated value, e.g. 3.0
                    // gives 3 layers.
                    energy.layers = (int) energy.intensity;
                    int radius = (int) Math.sqrt(oldIntensity);
                    int dmg = (int) Math.pow(intensityReduced, 1.5);

                    //累加爆炸的参数
                    totalDamage += dmg;
                    // Intensity only falls between rounds, so the largest radius is the one from
                    // the first round.
                    maxRadius = Math.max(maxRadius, radius);
                }
            }

            //所有高能爆炸完成后，触发一次合并后的最大爆炸
            if (totalDamage > 0) {
                triggerSingleHighEnergyWave(defender, totalDamage, maxRadius, energy);
            }
        }

        return super.proc(attacker, defender, parcel.damage);
    }

    //合并触发单独同步高能爆炸
    private void triggerSingleHighEnergyWave(Char victim, int damage, int radius, HighEnergyAdhesion sourceBuff) {
        int center = victim.pos;
        //爆炸特效、音效与震屏
        if (victim.sprite != null && victim.sprite.parent != null) {
            Group parent = victim.sprite.parent;
            // Pixel centre of the cell: column is center % width and row is center / width, each
            // scaled by the tile size and offset by 8 pixels.
            final PointF p = new PointF(center % Dungeon.level.width() * DungeonTilemap.SIZE + 8f, center / Dungeon.level.width() * DungeonTilemap.SIZE + 8f);

            parent.add(new Gizmo() {
                float time = 0;
                CircleArc wave;

                @Override
                public void update() {
                    super.update();
                    // The ring is created on the first update, sized to radius + 0.5 tiles so its
                    // edge reaches past the outermost damaged tiles.
                    if (wave == null) {//跟随爆炸增大的范围
                        float preciseRadius = (radius + 0.5f) * DungeonTilemap.SIZE;
                        wave = new CircleArc(64, preciseRadius);
                        wave.color(0xFFFFFF, true);
                        wave.point(p);
                        wave.scale.set(0);
                        parent.add(wave);
                    }

                    time += Game.elapsed;
                    // Progress runs from 0 to 1 over 0.4 seconds. Scale grows as pTime^0.4, fast
                    // at first and then slow, while alpha fades as (1-pTime)^1.5. At 1 both the
                    // ring and this gizmo are removed.
                    float pTime = time / 0.4f;

                    if (pTime >= 1f) {
                        wave.kill();
                        kill();
                    } else {
                        wave.scale.set((float) Math.pow(pTime, 0.4));
                        wave.alpha((float) Math.pow(1 - pTime, 1.5));
                    }
                }
            });

            victim.sprite.emitter().burst(RainbowParticle.BURST, 15);
            Sample.INSTANCE.play("sounds/blast.mp3");
            Camera.main.shake(1, 0.2f);
        }

        //范围伤害
        for (Char c : Actor.chars().toArray(new Char[0])) {
            int dist = Dungeon.level.distance(center, c.pos);
            // Every living char in range is hit, including the victim at distance 0 and the
            // attacker if near enough.
            if (c.isAlive() && dist <= radius) {
                //衰减计算
                float multiplier = 1f - (dist / (float) (radius + 1)); // 简单的线性衰减
                int actualDamage = Math.max(1, (int) (damage * multiplier));
                // The damage source is the HighEnergyAdhesion buff, not this bullet.
                c.damage(actualDamage, sourceBuff);
            }
        }
    }

    @Override
    public BulletLook look() {
        return BulletLook.catalyst();
    }
}
