/*
 * A temporary buff that cuts its holder's view distance through the stat system and forces a
 * vision refresh whenever it is gained or lost. Attach and detach both invalidate the GameHooks
 * listener cache before that refresh. Only the hero's vision is recomputed; other holders get the
 * stat change without an immediate refresh.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.badlogic.gdx.Gdx;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatAccumulator;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatProvider;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatType;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.watabou.noosa.Image;

public class LunarVision extends FlavourBuff implements StatProvider {
    public static final float DURATION = 6f;

    public LunarVision() {
        type = buffType.POSITIVE;
        announced = true;
    }

    @Override
    public void contributeStats(Char ch, StatType type, StatAccumulator out) {
        if (type != StatType.VIEW_DISTANCE || ch == null || ch != target) return;
        // Halves the value gathered so far, rounding first, with a floor of 1: 8 becomes 4, 7
        // becomes 3, and 1 stays 1.
        int cur = Math.round(out.finalValue());
        out.setOverride(this, "LunarVision", Math.max(1, cur / 2));
    }

    @Override
    public boolean attachTo(Char target) {
        if (super.attachTo(target)) {
            GameHooks.invalidateListenerCache();
            refreshVision(target);
            return true;
        }
        return false;
    }

    @Override
    public void detach() {
        // Kept before super.detach so the refresh still gets the former holder even if detaching
        // clears target.
        Char oldTarget = target;
        super.detach();
        GameHooks.invalidateListenerCache();
        refreshVision(oldTarget);
    }

    private static void refreshVision(Char ch) {
        // Recomputes only the hero's sight, and only with a level loaded. The fog is redrawn only
        // when a scene exists.
        if (ch != null && ch == Dungeon.hero && Dungeon.level != null) {
            Dungeon.observe();
            if (GameScene.scene != null) GameScene.updateFog();
        }
    }

	@Override
	public int icon() {
		return 0;
	}

	@Override
	public void tintIcon(Image icon){
        NewBuffsSpriteSheet.applyIcon(icon, 30);
	}

	@Override
	public float iconFadePercent() {
		return Math.max(0, (DURATION - visualcooldown()) / DURATION);
	}

	@Override
	public String iconTextDisplay() {
		return Integer.toString(Math.max(1, (int) Math.ceil(visualcooldown())));
	}

	@Override
	public String name() {
        // Without a running app, a fixed name is returned instead of a localized lookup.
        if (Gdx.app == null) {
            return "LunarVision";
        }
		return Messages.get(this, "name");
	}

	@Override
	public String desc() {
        if (Gdx.app == null) {
            return "LunarVision";
        }
		return Messages.get(this, "desc", dispTurns());
	}
}
