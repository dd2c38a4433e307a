/*
 * Abstract base for the mutation overlay effects. It stores position and size and calls layout
 * whenever setPos moves the effect; each update advances time by Game.timeScale and then calls
 * animate. The create factory maps each MutationType to its effect, returns null for NONE, and
 * falls back to a plain SpriteMutationVFX for any type it does not list.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.vfx;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;

/** 蛮化动效基类 */
public abstract class MutationVFX extends Group {
    /**
     * These are public and separate from any child's own coordinates; subclasses read x and y in
     * animate to place their dots.
     */
    public float x, y, width, height;
    protected float baseWidth, baseHeight;
    
    // 设置底图透明度（默认无操作）
    public void setBaseSpriteAlpha(float a) {}
    
    // ACCELERATION 动效的便捷构造
    public static MutationVFX createAcceleration(float w, float h, boolean isForeground) {
        // Unlike create, which always passes true for the last argument, this passes isForeground
        // through.
        return new AccelerationVFX(w, h, isForeground);
    }
    
    public MutationVFX(float w, float h) {
        baseWidth = w; baseHeight = h;
        width = w; height = h;
    }
    
    public void setPos(float x, float y) {
        // layout runs right away, so subclasses can reposition their base sprite immediately.
        this.x = x; this.y = y; layout();
    }
    
    protected abstract void layout();
    
    @Override
    public void update() {
        // Children update first, and animate then repositions them, so a child's own update cannot
        // override the placement made this frame.
        super.update();
        // time counts scaled updates, not seconds; ImpactVFX measures Game.elapsed instead.
        time += Game.timeScale;
        animate();
    }
    
    protected abstract void animate();
    
    public float time = 0;

    /** 工厂：创建对应蛮化类型的动画，NONE 返回 null。
     *  card 传给需要卡牌信息的动效。 */
    public static MutationVFX create(DanmakuPactBuff.MutationType type, float w, float h, SpellCard card) {
        if (type == DanmakuPactBuff.MutationType.NONE) return null;
        if (type == DanmakuPactBuff.MutationType.OVERCLOCK) return new OverclockVFX(w, h, card);
        if (type == DanmakuPactBuff.MutationType.IMPACT) return new ImpactVFX(w, h);
        if (type == DanmakuPactBuff.MutationType.ACCELERATION) return new AccelerationVFX(w, h, true);
        if (type == DanmakuPactBuff.MutationType.ECHO) return new EchoVFX(w, h, card);
        if (type == DanmakuPactBuff.MutationType.PIERCING) return new PiercingVFX(w, h);
        if (type == DanmakuPactBuff.MutationType.HOMING) return new HomingVFX(w, h);
        if (type == DanmakuPactBuff.MutationType.ELEMENTAL) return new ElementalVFX(w, h, card);
        if (type == DanmakuPactBuff.MutationType.CHAOS) return new ChaosVFX(w, h, card);
        return new SpriteMutationVFX(type, w, h);
    }
}
