/*
 * A fire damage-over-time debuff whose tick damage multiplies by 1.3 each turn, with each hit
 * capped at 5% of the holder's max HP. Its duration is frozen while the holder stands in a
 * CorrosiveFire blob. Every change to damage or duration, and every detach, sets the holder's
 * needsIncomingDOTUpdate flag so a cached incoming-DOT total can be recomputed. totalIncomingDMG
 * produces that total by replaying the same growth over the remaining turns.
 */
package com.obletra.shatteredpixeldungeon.elemental.buffs.ex;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.newblobs.CorrosiveFire;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.effects.particles.FlameParticle;
import com.obletra.shatteredpixeldungeon.mechanics.damagedis.DamageInterceptorBuff;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.ElementContentSpriteSheet;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;

public class RunawayCombustion extends DamageInterceptorBuff implements Buff.DOTbuff{

    private float currentDamage = 1;
    private float left = 10;

    private static final String DAMAGE = "currentDamage";
    private static final String LEFT = "left";

    public RunawayCombustion() {
        type = buffType.NEGATIVE;
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle( bundle );
        bundle.put( DAMAGE, currentDamage );
        bundle.put( LEFT, left );
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle( bundle );
        currentDamage = bundle.getFloat(DAMAGE);
        left = bundle.getFloat(LEFT);
    }

    public RunawayCombustion set(float time){
        // Only lengthens the duration, and never shortens it.
        this.left = Math.max(this.left, time);
        // 标记角色需要重新计算传入的 DOT 缓存
        if (target != null) target.needsIncomingDOTUpdate = true;
        return this;
    }

    public RunawayCombustion set(float time, float damage){
        this.left = Math.max(this.left, time);
        // Unlike duration, the damage is overwritten even when the new value is lower.
        this.currentDamage = damage;
        if (target != null) target.needsIncomingDOTUpdate = true;
        return this;
    }

    @Override
    public String getElement() {
        return "FIRE_ELEMENT";
    }

    @Override
    public void stack() {
        super.stack();
        currentDamage += 1;
        if (target != null) target.needsIncomingDOTUpdate = true;
    }

    @Override
    public boolean act() {
        // 在生命值上限 5% 处限制伤害
        float damageToDeal = currentDamage;
        // Growth happens after the current value is taken, so the first tick deals the damage as
        // set. With HT 100 and damage 10, the hit is capped at 5 and the next value is 13.
        currentDamage *= 1.3f;
        float maxDamage = target.HT * 0.05f;
        if (damageToDeal > maxDamage) {
            damageToDeal = maxDamage;
        }
        target.damage(Math.round(damageToDeal), this);
        target.sprite.emitter().burst(FlameParticle.FACTORY, 3);

        spend(1);

        // 如果处于当前是腐化之火覆盖之下，则不减少持续时间
        boolean inCorrosiveFire = false;
        if (Dungeon.level != null && Dungeon.level.blobs != null) {
            Blob cf = Dungeon.level.blobs.get(CorrosiveFire.class);
            // Any positive CorrosiveFire volume on the holder's cell counts as being inside it.
            if (cf != null && cf.cur != null && target != null && cf.cur[target.pos] > 0) {
                inCorrosiveFire = true;
            }
        }
        if (!inCorrosiveFire) {
            left -= 1;
            // Countdown uses whole turns. With left 2.5 the buff ticks three times before left
            // drops to -0.5 and it detaches.
            if (left <= 0) {
                detach();
            }
        }
        // 传入 DOT 缓存可能已更改；确保被重新评估
        if (target != null) target.needsIncomingDOTUpdate = true;

        return true;
    }

    @Override
    public void detach() {
        // 移除前标记传入的 DOT 缓存需要重新计算
        if (target != null) target.needsIncomingDOTUpdate = true;
        super.detach();
    }

    @Override
    public int icon() {
        return 2;
    }

    @Override
    public void tintIcon(Image icon) {
        ElementContentSpriteSheet.applyIcon(icon, 16);
    }

    @Override
    public String name() {
        return Messages.get(this, "name");
    }

    @Override
    public String desc() {
        return Messages.get(this, "desc",layers,(int)currentDamage,dispTurns(left));
    }

    @Override
    public int totalIncomingDMG() {
        int total = 0;
        float dmg = currentDamage;
        // With no holder there is no cap, so the growth runs unchecked.
        float maxDmg = target != null ? target.HT * 0.05f : Float.MAX_VALUE;
        // Loops once per remaining turn, rounding left up to match the act countdown. With left
        // 2.5, damage 4 and a cap of 10, this gives 4 + round(5.2) + round(6.76) = 16.
        for (int i = (int) Math.ceil(left); i > 0; i--) {
            total += Math.round(Math.min(dmg, maxDmg));
            dmg *= 1.3f;
        }
        return total;
    }
}
