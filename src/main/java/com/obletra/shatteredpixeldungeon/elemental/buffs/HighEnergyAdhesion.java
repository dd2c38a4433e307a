/*
 * A negative damage-interceptor buff that turns its stored intensity into an explosion centred on
 * the holder. The explosion fires just before the holder takes damage from a source that is not
 * itself a DamageInterceptorBuff, and only when intensity is at least 4. onBeforeDamage spends two
 * thirds of the intensity and lowers layers to match. It plays a ring, particle, sound and shake
 * effect when the holder's sprite is on screen, then damages the holder and every living
 * same-alignment char in range. desc uses the same radius and damage formulas on the current
 * intensity, so it previews the next blast.
 */
package com.obletra.shatteredpixeldungeon.elemental.buffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.effects.CircleArc;
import com.obletra.shatteredpixeldungeon.effects.particles.RainbowParticle;
import com.obletra.shatteredpixeldungeon.mechanics.damagedis.DamageInterceptorBuff;
import com.obletra.shatteredpixeldungeon.mechanics.damagedis.DamageParcel;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.ElementContentSpriteSheet;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.PointF;

/**
 * 高能粘结 Buff
 * 受到攻击时，消耗三分之二的强度，造成爆炸。
 */
public class HighEnergyAdhesion extends DamageInterceptorBuff {

    {
        type = buffType.NEGATIVE;
        announced = true;
    }

    @Override
    public String getElement() {
        return "HIGH_ENERGY_ELEMENT";
    }

    @Override
    public void onBeforeDamage(DamageParcel parcel) {
        // 1. 触发条件检查
        // 只有在伤害来源不是 DamageInterceptorBuff（如普通攻击）且强度至少为 4 时才触发
        if (parcel.source instanceof DamageInterceptorBuff) return;
        // Below 4 nothing is consumed and the incoming damage passes through unchanged.
        if (intensity < 4) return; 

        Char victim = parcel.victim;
        int center = victim.pos;

        // 2. 计算爆炸参数
        float swallowedDamage = intensity;
        // Radius comes from the intensity before spending and damage from the spent part. For
        // intensity 9, radius is sqrt(9) = 3 and about 6 is spent, giving (int)6^1.5 = 14 damage,
        // with about 3 intensity left.
        float consumeAmount = intensity * 0.6666667f;
        intensity -= consumeAmount; 
        // layers is truncated from the reduced float intensity, so it can drop below the old value
        // by more than a whole step.
        layers = (int)intensity;

        int radius = (int)Math.sqrt(swallowedDamage);
        int explosionDamage = (int)Math.pow(consumeAmount, 1.5f);

        // 3. 播放表现
        // 3.1 爆炸光环特效，使用自定义 Gizmo
        // 添加到角色精灵的父容器 (Group) 中，而不是精灵本身
        if (victim.sprite != null && victim.sprite.parent != null) {
            Group parent = victim.sprite.parent;
            // Turns the cell index into a pixel point: column is index modulo level width and row
            // is index divided by width. Each is scaled by tile size, plus 8 pixels into the tile.
            PointF p = new PointF(center % Dungeon.level.width() * DungeonTilemap.SIZE + 8, center / Dungeon.level.width() * DungeonTilemap.SIZE + 8);
            
            // A throwaway Gizmo drives the ring animation. It builds the CircleArc on its first
            // update and puts it in the same group, then kills both after 0.4 seconds.
            parent.add(new Gizmo() {
                float time = 0;
                CircleArc wave;
                
                @Override
                public void update() {
                    super.update();
                    if (wave == null) {
                        // The extra half tile makes the ring reach the outer edge of the farthest
                        // tile in range, not its centre.
                        float r = (radius + 0.5f) * DungeonTilemap.SIZE;
                        wave = new CircleArc(64, r);
                        wave.color(0xFFFFFF, true);
                        wave.point(p); // 设置中心点
                        wave.scale.set(0);
                        this.parent.add(wave);
                    }
                    time += Game.elapsed;
                    float pTime = time / 0.4f; // 0.4秒动画
                    if (pTime >= 1) {
                        wave.kill();
                        kill();
                    } else {
                        // An exponent of 0.4 makes the ring grow fast at first and slow near full
                        // size. An exponent of 1.5 makes the fade speed up as it ends.
                        wave.scale.set((float)Math.pow(pTime, 0.4));
                        wave.alpha((float)Math.pow(1 - pTime, 1.5f));
                    }
                }
            });

            //3.2 粒子与音效
            victim.sprite.emitter().burst(RainbowParticle.BURST, 15);
            Sample.INSTANCE.play("sounds/blast.mp3");
            Camera.main.shake(1, 0.2f);
        }

        // 4. 爆炸伤害逻辑
        for (Char c : Actor.chars().toArray(new Char[0])) {
            int distance = Dungeon.level.distance(center, c.pos);
            
            // Damage falls off linearly and never goes below 1. With radius 3 and 14 base damage,
            // distance 0 takes 14, distance 1 takes (int)(14*0.75) = 10 and distance 3 takes
            // (int)(14*0.25) = 3.
            if (c.isAlive() && distance <= radius) {
                // 阵营检查：只伤害受击者本身或与其同阵营的单位
                if (c == victim || c.alignment == victim.alignment) {
                    
                    // 衰减计算
                    // 距离 0 -> 伤害 100%
                    float multiplier = 1.0f - (float)distance / (radius + 1);
                    
                    // 计算最终伤害
                    int actualDamage = Math.max(1, (int)(explosionDamage * multiplier));
                    
                    // 5. 造成伤害
                    c.damage(actualDamage, this);
                }
            }
        }
    }

    @Override
    public int icon() {
        return 34;
    }

    @Override
    public void tintIcon(Image icon) {
        icon.texture("fpd/png/element_content.png");
        // Frame 7 of the element sheet replaces the default icon. Small buff-bar icons are shrunk
        // to 7/16 scale, while large icons keep full size.
        icon.frame(ElementContentSpriteSheet.getFilm().get(7));
        if (icon instanceof BuffIcon && !((BuffIcon) icon).isLarge()) {
            icon.scale.set(7f / 16);
        }
    }

    @Override
    public String desc() {
        // Computed from the intensity still stored, which matches what the next blast would use.
        int radius = (int)Math.sqrt(intensity);
        int explosionDamage = (int)Math.pow(intensity * 0.6666667f, 1.5f);
        return Messages.get(this, "desc", layers, explosionDamage, radius, layers);
    }

    @Override
    public int iconTextColor() {
        return 0xFF66CC;
    }
    
    @Override
    public int iconTextLeftColor() {
        return 0xFF66CC;
    }
}
