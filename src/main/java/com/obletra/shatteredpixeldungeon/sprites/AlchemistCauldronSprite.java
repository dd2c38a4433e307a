/*
 * Sprite for a cauldron character with two looping idle animations, intact and cracked, the one in
 * use chosen from the linked character's health; run and attack show one still frame and death
 * shows one frame.
 */
package com.obletra.shatteredpixeldungeon.sprites;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.watabou.noosa.TextureFilm;

public class AlchemistCauldronSprite extends MobSprite {

    private Animation intact;
    private Animation cracked;

    public AlchemistCauldronSprite() {
        texture("fpd/png/npc_alchemist_cauldron.png");
        TextureFilm frames = new TextureFilm(texture, 16, 16);

        intact = new Animation(4, true);
        intact.frames(frames, 0, 1, 2, 3);

        cracked = new Animation(4, true);
        cracked.frames(frames, 4, 5, 6, 7);

        idle = intact;

        run = new Animation(1, true);
        run.frames(frames, 0);
        attack = run.clone();

        die = new Animation(1, false);
        die.frames(frames, 8);

        play(idle);
    }

    @Override
    public void linkVisuals(Char ch) {
        super.linkVisuals(ch);
        // Runs after the base link so the idle choice matches the character's health from the
        // moment it is attached.
        updateState(ch);
    }

    public void updateState() {
        updateState(ch);
    }

    // 生命值降到一半及以下时切换为破裂的待机动画
    private void updateState(Char target) {
        if (target == null) return;

        Animation previousIdle = idle;
        // Multiplying avoids integer division: with HT 20, HP 10 shows cracked and HP 11 intact.
        Animation targetIdle = (target.HP * 2 <= target.HT) ? cracked : intact;

        if (previousIdle != targetIdle) {
            // Only an idle that is currently playing is restarted, so an attack or death animation
            // in progress is not cut off.
            boolean shouldPlay = curAnim == previousIdle;
            idle = targetIdle;
            if (shouldPlay) {
                play(idle);
            }
        }
    }
}
