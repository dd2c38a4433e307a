/*
 * Shows one badge in a small window: its icon at double size, its title, and its description with
 * any completion progress appended, stacked and centred. Locked badges are drawn dimmed, and
 * unlocked ones get the banner highlight. A touch area covering the whole UI camera closes the
 * window on any click.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.Badges;
import com.obletra.shatteredpixeldungeon.effects.BadgeBanner;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.watabou.input.PointerEvent;
import com.watabou.noosa.Image;
import com.watabou.noosa.PointerArea;

public class WndBadge extends Window {

	private static final int MAX_WIDTH	= 125;
	private static final int MARGIN		= 4;

	public WndBadge(Badges.Badge badge, boolean unlocked) {

		super();

		Image icon = BadgeBanner.image(badge.image );
		// The width() and height() calls used in the layout below include this doubled scale.
		icon.scale.set( 2 );
		if (!unlocked) icon.brightness( 0.4f );
		add( icon );

		RenderedTextBlock title = PixelScene.renderTextBlock(badge.title(), 9);
		title.maxWidth(117);
		title.align( RenderedTextBlock.CENTER_ALIGN );//TODO maybe not center align this?
		title.hardlight( TITLE_COLOR );
		if (!unlocked) title.hardlight( 0x888822 );
		add( title );

		String descString = badge.desc();

		String unlocksString = Badges.showCompletionProgress(badge);
		// A null progress string leaves the plain description; otherwise the progress text is
		// joined straight onto it with no separator.
		if (unlocksString != null) descString += unlocksString;

		RenderedTextBlock info = PixelScene.renderTextBlock( descString, 6 );
		info.maxWidth(117);
		info.align( RenderedTextBlock.CENTER_ALIGN );//TODO maybe not center align this?
		if (!unlocked){
			info.hardlight( 0x888888 );
			info.setHightlighting(true, 0x888822);
		}
		add( info );

		// The window is as wide as its widest element plus a margin on each side; for an icon 32
		// wide, a title 60 wide and a description wrapped to 117, w = 117 + 8 = 125.
		float w = Math.max( icon.width(), Math.max( title.width(), info.width() ) ) + MARGIN * 2;

		icon.x = (w - icon.width()) / 2f;
		icon.y = MARGIN;
		PixelScene.align(icon);

		title.setPos(
				(w - title.width()) / 2f,
				icon.y + icon.height() + MARGIN);
		PixelScene.align(title);

		info.setPos(
				(w - info.width()) / 2f,
				title.bottom() + MARGIN);
		PixelScene.align(info);

		// The height ends one margin below the description, so it follows however many lines the
		// text wraps to.
		resize( (int) w, (int) (info.bottom() + MARGIN));

		if (unlocked) {
			BadgeBanner.highlight( icon, badge.image );
		}

		// Clicking anywhere closes the window
		PointerArea blocker = new PointerArea( 0, 0, PixelScene.uiCamera.width, PixelScene.uiCamera.height ) {
			@Override
			protected void onClick(PointerEvent event) {
				onBackPressed();
			}
		};
		blocker.camera = PixelScene.uiCamera;
		add(blocker);

	}
}
