/*
 * Sits above a character sprite, showing a one-pixel health bar plus a centred row of small buff
 * icons, each with optional left and right corner numbers, and a pulsing gold '#' marker. Each
 * update either hides everything or repositions the bar, passes the target to level, and syncs the
 * pooled icons and texts with the target's current buffs. The three pools always grow together and
 * stay the same length, so index i in each of them belongs to one buff slot; entries are reused
 * and hidden, never removed.
 */
package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.Vine;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.ClockTowerTwinBoss;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.MudAnaconda;
import com.obletra.shatteredpixeldungeon.levels.ClockTowerBossLevel;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.noosa.BitmapText;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;

import java.util.ArrayList;

public class CharHealthIndicator extends HealthBar {

	private static final int HEIGHT = 1;
	
	private Char target;
	// Buff 图标及数值池
	private ArrayList<BuffIcon> iconPool = new ArrayList<>();
	private ArrayList<BitmapText> textLeftPool = new ArrayList<>();
	private ArrayList<BitmapText> textRightPool = new ArrayList<>();
	private BitmapText eiffelIndicator;
	
	public CharHealthIndicator( Char c ) {
		super();
		
		target = c;
		
		// Registering in the scene here is what makes update run every frame.
		GameScene.add( this );
	}

	@Override
	protected void createChildren() {
		super.createChildren();
		// Set after super.createChildren so the bar is one pixel high.
		height = HEIGHT;
	}

	@Override
	public void update() {
		super.update();

		if (target != null && target.isAlive() && target.isActive() && target.sprite != null && target.sprite.visible) {
			// A vine stays hidden until it is revealed or the hero senses it by mind vision;
			// anaconda parts follow MudAnaconda.hiddenFromHero. Every child is hidden explicitly
			// before returning.
			if ((target instanceof Vine && !((Vine)target).revealed && (Dungeon.hero == null || !Dungeon.hero.mindVisionEnemies.contains(target)))
					|| (MudAnaconda.isPart(target) && MudAnaconda.hiddenFromHero(target))) {
				visible = false;
				Bg.visible = false;
				Hp.visible = false;
				Shld.visible = false;
				if (Extra != null) Extra.visible = false;
				if (Dot != null) Dot.visible = false;
				if (eiffelIndicator != null) eiffelIndicator.visible = false;
				for (int i=0; i<iconPool.size(); i++) {
					iconPool.get(i).visible = false;
					textLeftPool.get(i).visible = false;
					textRightPool.get(i).visible = false;
				}
				return;
			}

			// The twin boss gets no indicator only on the clock tower boss level; anywhere else it
			// falls through to the normal handling.
			if (target instanceof ClockTowerTwinBoss) {
				if (Dungeon.level instanceof ClockTowerBossLevel) {
					visible = false;
					Bg.visible = false;
					Hp.visible = false;
					Shld.visible = false;
					if (Extra != null) Extra.visible = false;
					if (Dot != null) Dot.visible = false;
					if (eiffelIndicator != null) eiffelIndicator.visible = false;
					for (int i=0; i<iconPool.size(); i++) {
						iconPool.get(i).visible = false;
						textLeftPool.get(i).visible = false;
						textRightPool.get(i).visible = false;
					}
					return;
				}
			}
			
			CharSprite sprite = target.sprite;

			// The bar takes two thirds of the body width and is centred on it. For a 12-pixel
			// body, width is 8 with an offset of 2, leaving 2 on each side; it sits 2 pixels above
			// the body top.
			width = sprite.bodyWidth() * (2/3f);
			x = sprite.bodyX() + sprite.bodyWidth()/6f;
			y = sprite.bodyY() - 2;
			level( target );
			
			// Eiffel Tower '#' Indicator
			if (eiffelIndicator == null) {
				// Created once and reused afterwards; only its visibility, alpha and position
				// change per frame.
				eiffelIndicator = new BitmapText( "#", PixelScene.pixelFont );
				eiffelIndicator.hardlight(0xFFD700); // Gold color
				add( eiffelIndicator );
			}
			if (GameHooks.isInEiffelTower(target.pos)) {
				eiffelIndicator.visible = true;
				// Pulse alpha 0.6 ~ 1.0 using timeTotal
				float alpha = (float)(0.6f + 0.4f * Math.sin(Game.timeTotal * 6.0));
				eiffelIndicator.alpha(alpha);
				// Position it above the center of the sprite
				eiffelIndicator.x = sprite.bodyX() + (sprite.bodyWidth() - eiffelIndicator.width()) / 2f;
				eiffelIndicator.y = sprite.bodyY() - 8f;
			} else {
				eiffelIndicator.visible = false;
			}
			
			// 更新并显示元素 Buff 指示（127 为无图标）
			ArrayList<Buff> elementBuffs = new ArrayList<>();
			for (Buff b : target.buffs()) {
				if (b.icon() != 127) {
					elementBuffs.add(b);
				}
			}
			
			int activeIconCount = elementBuffs.size();
			
			// 按需扩充图层池
			while (iconPool.size() < activeIconCount) {
				// New slots start on the empty icon frame and blank text; the loop below sets
				// their real frame, text and position.
				BuffIcon newIcon = new BuffIcon(127, false);
				iconPool.add(newIcon);
				add(newIcon);
				
				BitmapText textL = new BitmapText(PixelScene.pixelFont);
				textLeftPool.add(textL);
				add(textL);
				
				BitmapText textR = new BitmapText(PixelScene.pixelFont);
				textRightPool.add(textR);
				add(textR);
			}
			
			boolean isMudPart = MudAnaconda.isPart(target);
			// The bar shows only when the target is hurt, shielded, or has damage over time
			// incoming, and never for anaconda parts. At HP 20 of 20 with neither shield nor DOT
			// it hides, although buff icons may still show.
			boolean hpVisible = !isMudPart && (target.HP < target.HT || target.shielding() > 0 || target.incomingDOT() > 0);
			
			Bg.visible = hpVisible;
			Hp.visible = hpVisible;
			Shld.visible = hpVisible;
			
			if (Extra != null) Extra.visible = hpVisible && target.extraHP() > 0;
			if (Dot != null) Dot.visible = hpVisible && target.incomingDOT() > 0;

			if (activeIconCount > 0) {
				final float ICON_SIZE = 7f;
				final float ICON_GAP = 1f;
				
				// With 3 icons, totalWidth is 3×7 + 2×1 = 23. On an 8-wide bar, startX is x − 7.5,
				// so the row overhangs evenly on both sides, and it sits 9 pixels above the bar.
				float totalWidth = activeIconCount * ICON_SIZE + (activeIconCount - 1) * ICON_GAP;
				float startX = this.x + (this.width - totalWidth) / 2f;
				float startY = this.y - ICON_SIZE - 2f;

				for (int i = 0; i < iconPool.size(); i++) {
					BuffIcon img = iconPool.get(i);
					BitmapText txtL = textLeftPool.get(i);
					BitmapText txtR = textRightPool.get(i);
					
					if (i < activeIconCount) {
						img.visible = true;
						Buff b = elementBuffs.get(i);
						// Called every frame, so a buff's icon or tint change shows up
						// immediately.
						img.refresh(b);
						
						img.x = startX + i * (ICON_SIZE + ICON_GAP);
						img.y = startY;
						
						// 右下角的数值
						String textRight = b.iconTextDisplay();
						if (textRight != null && !textRight.isEmpty()) {
							txtR.visible = true;
							txtR.text(textRight);
							txtR.measure();
							txtR.scale.set(0.35f); 
							
							int colorRight = b.iconTextColor();
							// -1 means the buff sets no colour, so white is used.
							if (colorRight != -1) {
								txtR.hardlight(colorRight);
							} else {
								txtR.hardlight(0xFFFFFF);
							}
							
							// width() and height() are read after the 0.35 scale is set, so the
							// text sits in the icon's bottom-right corner.
							txtR.x = img.x + ICON_SIZE - txtR.width();
							txtR.y = img.y + ICON_SIZE - txtR.height();
						} else {
							txtR.visible = false;
						}

						// 左下角的数值
						String textLeftStr = b.iconTextDisplayLeft();
						if (textLeftStr != null && !textLeftStr.isEmpty()) {
							txtL.visible = true;
							txtL.text(textLeftStr);
							txtL.measure();
							txtL.scale.set(0.35f); 
							
							int colorLeft = b.iconTextLeftColor();
							if (colorLeft != -1) {
								txtL.hardlight(colorLeft);
							} else {
								txtL.hardlight(0xFFFFFF); // 默认白色
							}
							
							// The left text is inset half a pixel from the icon's left edge and
							// aligned to its bottom.
							txtL.x = img.x + 0.5f; 
							txtL.y = img.y + ICON_SIZE - txtL.height();
						} else {
							txtL.visible = false;
						}
					} else {
						// Surplus pool slots are hidden rather than removed, ready for reuse when
						// the buff count rises again.
						img.visible = false;
						txtL.visible = false;
						txtR.visible = false;
					}
				}
			} else {
				for (int i=0; i<iconPool.size(); i++) {
					iconPool.get(i).visible = false;
					textLeftPool.get(i).visible = false;
					textRightPool.get(i).visible = false;
				}
			}
			
			// Stays visible if the bar, any buff icon or the Eiffel Tower marker is shown.
			visible = hpVisible || activeIconCount > 0 || eiffelIndicator.visible;
			
		} else {
			visible = false;
		}
	}
	
	/**
	 * A dead or inactive character is stored as null, which makes update hide the indicator.
	 */
	public void target( Char ch ) {
		if (ch != null && ch.isAlive() && ch.isActive()) {
			target = ch;
		} else {
			target = null;
		}
	}
	
	public Char target() {
		return target;
	}
}
