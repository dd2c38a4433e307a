/*
 * Negative ice buff whose speedFactor falls as layers grow. It shows remaining turns and intensity
 * on its icon. It builds on DamageInterceptorBuff for layers, intensity and visualcooldown, and
 * adds only the element, the slow factor, the icon art, the chilled sprite state and the text.
 */
package com.obletra.shatteredpixeldungeon.elemental.buffs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.mechanics.damagedis.DamageInterceptorBuff;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.ElementContentSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.watabou.noosa.Image;

public class Chill extends DamageInterceptorBuff {

	{ type = Buff.buffType.NEGATIVE; announced = true; }

	@Override
	public String getElement() {
		return ICE_ELEMENT;
	}

	@Override
	public boolean attachTo(Char target) {
		return super.attachTo(target);
	}

    public static final float DURATION = 10f;
    /**
     * Each layer removes 10%, and the result is never below 0.5; zero layers count as one. So 0 or
     * 1 layer gives 0.9, 3 layers give 0.7, and 5 or more give 0.5.
     */
    public float speedFactor() {
        return Math.max(0.5f, 1 - (0.1f * Math.max(layers,1)));
	}

    @Override
    public int icon() {
        return 15;
    }

	@Override
	public void tintIcon(Image icon) {

        // Swaps in a frame from the element sheet, and non-large buff icons are scaled by 7/16.
        icon.texture( "fpd/png/element_content.png" );
        icon.frame( ElementContentSpriteSheet.getFilm().get( 1 ) );

		if (icon instanceof BuffIcon){
			BuffIcon bi = (BuffIcon) icon;
			if (!bi.isLarge()){
				icon.scale.set(7f/16);
			}
		}
    }

    @Override
    public float iconFadePercent() {
        // Gives the fraction of DURATION already elapsed, clamped at zero when the cooldown
        // exceeds DURATION. For example, 4 turns left gives (10 - 4) / 10 = 0.6.
        return Math.max(0, (DURATION - visualcooldown()) / DURATION);
    }

    @Override
    public void fx(boolean on) {
        if (on) target.sprite.add(CharSprite.State.CHILLED);
        else target.sprite.remove(CharSprite.State.CHILLED);
    }

    protected String dispTurns() {
        // Each layer beyond the first adds one turn to the shown count, so 3 turns left with 3
        // layers shows 5.
        return dispTurns(visualcooldown() + Math.max(0, layers - 1));
    }

	@Override
	public String iconTextDisplay() {
		return Integer.toString((int)(visualcooldown()));
	}
	@Override
	public String iconTextDisplayLeft() {
		return Integer.toString((int)(intensity));
	}

	@Override
	public int iconTextColor() {
		return 0xFFFF;
	}

	@Override
	public int iconTextLeftColor() {
		return 0xFFFF;
	}

    @Override
    public String desc() {
        // The slow percentage is (1 - speedFactor) × 100, which is 30 for three layers.
        return Messages.get(this, "desc",dispTurns(),Messages.decimalFormat("#.##",(1 - speedFactor())* 100),layers,(int)intensity);
    }

}
