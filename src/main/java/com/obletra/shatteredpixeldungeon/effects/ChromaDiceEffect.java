/*
 * Shows two numbers on either side of a dice icon above a character, then rises 14 pixels and
 * fades over 1.2 seconds before removing itself. The anchor is fixed at construction from the
 * target's sprite, falling back to the hero's sprite and then to the origin. Each update()
 * advances the clock and calls layoutPosition() to place all three parts around that anchor.
 * show() builds one and adds it to the current game scene.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms;
import com.watabou.noosa.BitmapText;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;

public class ChromaDiceEffect extends Group {

    private final Image diceIcon;
    private final BitmapText blueText;
    private final BitmapText yellowText;

    private static final float LIFESPAN = 1.2f; // Total animation duration
    private float elapsed = 0f;

    /**
     * Anchor point at the sprite's horizontal centre and 8 pixels above its top; it never changes
     * after construction.
     */
    private final float startX;
    private final float startY;

    public ChromaDiceEffect(Char target, int blueValue, int yellowValue) {
        super();
        
        diceIcon = new Image("fpd/png/itemsfire.png");
        diceIcon.frame(Firearms.film.get(Firearms.CHROMA_DICE));
        diceIcon.scale.set( 0.65f );
        add(diceIcon);

        blueText = new BitmapText(PixelScene.pixelFont);
        blueText.text(String.valueOf(blueValue));
        blueText.scale.set( 0.55f );
        blueText.hardlight(0x38BDF8); 
        blueText.measure();
        add(blueText);

        yellowText = new BitmapText(PixelScene.pixelFont);
        yellowText.text(String.valueOf(yellowValue));
        yellowText.scale.set( 0.55f );
        yellowText.hardlight(0xFBBF24); 
        yellowText.measure();
        add(yellowText);

        if (target != null && target.sprite != null) {
            startX = target.sprite.x + target.sprite.width / 2f;
            startY = target.sprite.y - 8;
        } else if (Dungeon.hero != null && Dungeon.hero.sprite != null) {
            startX = Dungeon.hero.sprite.x + Dungeon.hero.sprite.width / 2f;
            startY = Dungeon.hero.sprite.y - 8;
        } else {
            startX = 0;
            startY = 0;
        }

        // Places the parts at full opacity so they are positioned before the first update.
        layoutPosition(0f, 1f);
    }

    /**
     * Centres the icon on startX at height startY - yOffset. The blue number's right edge sits 2
     * pixels left of the icon and the yellow number starts 2 pixels right of it, both centred on
     * one line. Sizes use scaled widths and heights, and every coordinate goes through
     * PixelScene.align.
     */
    private void layoutPosition(float yOffset, float alpha) {
        float curY = startY - yOffset;
        
        float iconW = diceIcon.width * diceIcon.scale.x;
        float iconH = diceIcon.height * diceIcon.scale.y;
        
        diceIcon.x = PixelScene.align(startX - iconW / 2f);
        diceIcon.y = PixelScene.align(curY - iconH / 2f);
        diceIcon.alpha(alpha);
        
        float textH = blueText.height() * blueText.scale.y;
        float textY = PixelScene.align(curY - textH / 2f);
        
        blueText.x = PixelScene.align(diceIcon.x - blueText.width() * blueText.scale.x - 2f);
        blueText.y = textY;
        blueText.alpha(alpha);
        
        yellowText.x = PixelScene.align(diceIcon.x + iconW + 2f);
        yellowText.y = textY;
        yellowText.alpha(alpha);
    }

    @Override
    public void update() {
        super.update();
        elapsed += Game.elapsed;
        
        // Removal comes before layout, so the frame where alpha would reach 0 is never drawn.
        if (elapsed >= LIFESPAN) {
            killAndErase();
            return;
        }
        
        // At elapsed 1.02, progress is 0.85, the rise is 11.9 pixels and alpha is 1 - 0.20/0.35 ≈
        // 0.43. At progress 0.075, the fade-in gives 0.5.
        float progress = elapsed / LIFESPAN;
        float yOffset = progress * 14f; // Rise up smoothly
        
        // Fading logic: fade in quickly, stay visible, and fade out towards the end
        float alpha = 1f;
        if (progress < 0.15f) {
            alpha = progress / 0.15f;
        } else if (progress > 0.65f) {
            alpha = 1f - (progress - 0.65f) / 0.35f;
        }
        
        layoutPosition(yOffset, alpha);
    }

    /**
     * Without a game scene nothing is created.
     */
    public static void show(Char target, int blueValue, int yellowValue) {
        if (GameScene.scene != null) {
            ChromaDiceEffect effect = new ChromaDiceEffect(target, blueValue, yellowValue);
            GameScene.scene.add(effect);
        }
    }
}
