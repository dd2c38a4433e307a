/*
 * Shows a buff's icon and title-cased name above its description, in a window 120 px wide whose
 * height fits the wrapped text.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.watabou.noosa.Image;

public class WndInfoBuff extends Window{
	
	private static final float GAP	= 2;
	
	private static final int WIDTH = 120;

	public WndInfoBuff( Buff buff ) {
		
		IconTitle titlebar = new IconTitle();

		Image buffIcon = new BuffIcon( buff, true );
		titlebar.icon( buffIcon );
		titlebar.label( Messages.titleCase( buff.name() ), Window.TITLE_COLOR );
		titlebar.setRect( 0, 0, WIDTH, 0 );
		add( titlebar );

		RenderedTextBlock txtInfo = PixelScene.renderTextBlock( buff.desc(), 6 );
		txtInfo.maxWidth(WIDTH);
		// The description starts 4 px (2 * GAP) below the title bar.
		txtInfo.setPos(titlebar.left(), titlebar.bottom() + 2*GAP);
		add(txtInfo);

		// Height is taken from the text's bottom plus a 2 px margin, so long descriptions grow the
		// window downward.
		resize(WIDTH, (int)txtInfo.bottom() + 2);
	}
	
}
