/*
 * Gives a character stacks, and each stack turns one large incoming hit into 1 damage. The stack
 * count also shows as how see-through the sprite is. modifyFinalDamageTaken spends one stack per
 * absorbed hit and detaches the buff at zero. setStacks, addStacks and stack change the count and
 * refresh the alpha through updateVisualAlpha. calculateAlpha is the one curve used there and in
 * onSpriteResetColor, so the sprite gets its translucency back after a color reset, with a 0.4
 * ceiling while the target is invisible. Nothing here counts down per turn.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.ClocktowerWraith;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.elemental.Elements;
import com.obletra.shatteredpixeldungeon.items.KindOfWeapon;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WorldAndDropHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

// 灵魂躯体：每层可将一次较大的伤害降为1点，吸收后消耗一层。层数越多，角色越透明。
public class SpiritForm extends Buff implements CombatHook, WorldAndDropHook {

    // 当前层数
    public int stacks = 1;

    /**
     * Bundle key for stacks; renaming it would stop existing bundles from restoring the stack
     * count.
     */
    private static final String STACKS = "stacks";

    public SpiritForm() {
        type = buffType.POSITIVE;
        announced = true;
    }

    @Override
    public void storeInBundle( Bundle bundle ) {
        super.storeInBundle(bundle);
        bundle.put(STACKS, stacks);
    }

    @Override
    public void restoreFromBundle( Bundle bundle ) {
        super.restoreFromBundle(bundle);
        stacks = bundle.getInt(STACKS);
    }

    // 设置层数
    public void setStacks( int count ) {
        // Negative counts clamp to 0, and 0 detaches the buff rather than leaving an empty one
        // attached; for example, setStacks(-3) detaches.
        stacks = Math.max(0, count);
        if (stacks <= 0) {
            detach();
        } else {
            updateVisualAlpha();
        }
    }

    // 增加层数
    public void addStacks( int count ) {
        // A negative count removes stacks, and a total of 0 or less detaches through setStacks.
        setStacks(stacks + count);
    }

    // 叠加时增加一层
    @Override
    public void stack() {
        addStacks(1);
    }

    // 经验公式：
    // 1层 = 75%
    // 11层及以上 = 25%
    public static float calculateAlpha( int stacks ) {
        // No stacks means fully opaque.
        if (stacks <= 0) {
            return 1f;
        }
        // For 2 to 10 stacks the log curve runs between the 1-stack and 11-stack values: 2 stacks
        // gives progress about 0.289 and alpha about 0.605, and 5 stacks gives progress about
        // 0.671 and alpha about 0.414.
        if (stacks == 1) {
            return 0.75f;
        }

        // alpha = 0.25 + 0.50 * (1 - log_11(stacks))
        // 11层时 progress = 1, 透明度固定为 0.25
        float progress = (float) (Math.log(stacks) / Math.log(11));
        // Without this clamp, 20 stacks would give progress about 1.25 and alpha about 0.125.
        if (progress > 1f) {
            progress = 1f;
        }
        float spiritAlpha = 0.25f + 0.50f * (1f - progress);
        return spiritAlpha;
    }

    // 更新角色透明度
    public void updateVisualAlpha() {
        // Skips only the visual when there is no target or sprite; callers have already changed
        // the stack count.
        if (target == null || target.sprite == null) {
            return;
        }
        float spiritAlpha = calculateAlpha(stacks);
        // 目标处于隐身状态时，不透明度最高为0.4
        if (target.invisible > 0) {
            spiritAlpha = Math.min(0.4f, spiritAlpha);
        }
        target.sprite.alpha(spiritAlpha);
    }

    @Override
    public void fx(boolean on) {
        if (target == null || target.sprite == null) return;
        if (on) {
            updateVisualAlpha();
        } else {
            // 直接重置一次
            target.sprite.resetColor();
        }
    }

    @Override
    public void detach() {
        // Resetting the sprite color after the base detach means removal also clears the
        // translucency.
        super.detach();
        if (target != null && target.sprite != null) {
            target.sprite.resetColor();
        }
    }

    @Override
    public boolean act() {
        // 灵魂态不随回合衰减，只因吸收伤害而掉层/移除
        diactivate();
        return true;
    }

    @Override
    public int modifyFinalDamageTaken(Char target, Object src, int dmg) {
        // Hits on other characters, hits of 1 or less, and a buff with no stacks all pass through
        // unchanged, so a stack is never spent to save 0 or 1 damage.
        if (this.target != target || dmg <= 1 || stacks <= 0) {
            return dmg;
        }

        // 钟塔灵体的灵魂态不吸收光属性伤害
        if (target instanceof ClocktowerWraith && isLightDamage(src)) {
            return dmg;
        }

        // 英雄受到低于最大生命10%（至少2点）的伤害时不消耗层数
        if (target instanceof Hero && dmg < Math.max(2, Math.round(target.HT * 0.1f))) {
            return dmg;
        }

        // The stack is spent before the effects play, and the final return of 1 means, for
        // example, that a 30-damage hit lands as 1.
        stacks--;
        updateVisualAlpha();
        if (target.sprite != null) {
            Sample.INSTANCE.play("fpd/mp3/eiv/eiv_spirit_absorb.mp3", 0.95f, Random.Float(0.96f, 1.04f));
            target.sprite.emitter().burst(Speck.factory(2), 5);
            target.sprite.showStatus(0x00FF00, Messages.get(this, "status_absorb"));
        }

        // Detaching here, not through setStacks, still resets the sprite color through detach.
        if (stacks <= 0) {
            detach();
        }
        return 1;
    }

    private static boolean isLightDamage( Object src ) {
        // Only sources that implement Elements can count as light; any other source, null
        // included, gives false.
        if (!(src instanceof Elements)) {
            return false;
        }

        String element = ((Elements) src).getElement();
        // When the source is the hero, the element of the weapon being attacked with replaces the
        // hero's own element, provided that weapon implements Elements.
        if (src == Dungeon.hero && Dungeon.hero != null && Dungeon.hero.belongings != null) {
            KindOfWeapon w = Dungeon.hero.belongings.attackingWeapon();
            if (w instanceof Elements) {
                element = ((Elements) w).getElement();
            }
        }
        return "LIGHT_ELEMENT".equals(element);
    }

    @Override
    public void onSpriteResetColor(Char ch, CharSprite sprite) {
        // Reapplies the stack alpha after the sprite's color is reset, using the same 0.4
        // invisibility cap as updateVisualAlpha, so keep the two in step; with no stacks it leaves
        // the reset alone.
        if (target == ch && sprite != null && stacks > 0) {
            float spiritAlpha = calculateAlpha(stacks);
            // 同样，隐身时不透明度最高为0.4
            if (ch.invisible > 0) {
                spiritAlpha = Math.min(0.4f, spiritAlpha);
            }
            sprite.alpha(spiritAlpha);
        }
    }

    @Override
    public int icon() {
        return 12;
    }

    @Override
    public void tintIcon( Image icon ) {
        icon.texture("fpd/png/newbuffs.png");
        icon.frame(NewBuffsSpriteSheet.getFilm().get(12));
        // Small buff icons scale the frame to 7/16; large icons use it unscaled.
        if (icon instanceof BuffIcon && !((BuffIcon) icon).isLarge()) {
            icon.scale.set(7 / 16f);
        } else {
            icon.scale.set(1f);
        }
    }

    @Override
    public String iconTextDisplay() {
        // An empty string hides the counter once no stacks remain.
        return stacks > 0 ? String.valueOf(stacks) : "";
    }

    @Override
    public String name() {
        return Messages.get(this, "name");
    }

    @Override
    public String desc() {
        boolean isHero = target instanceof Hero;
        // Hero and non-hero targets read different message keys, and each key is given the current
        // stack count.
        return Messages.get(this, isHero ? "desc_hero" : "desc_mob", stacks);
    }
}
