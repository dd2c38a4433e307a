/*
 * Lists the hero's buffs that have icons as rows of icon and name inside a scroll pane, or a
 * "none" line if there are none. setupList throws away the old rows and builds new ones from
 * Dungeon.hero's buffs, so it must be called again whenever the buffs or the width change; layout
 * only resizes the pane. Taps reach the pane's onClick, which hit-tests slots, the list mirroring
 * the rows, and opens the first matching buff's info window.
 */
package com.obletra.shatteredpixeldungeon.windows.hero;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.ScrollPane;
import com.obletra.shatteredpixeldungeon.windows.WndInfoBuff;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Image;
import com.watabou.noosa.ui.Component;

import java.util.ArrayList;
import java.util.function.IntSupplier;

/**
 * "Buffs" tab of the hero window: every buff on the hero that has an icon, with its name; a tap
 * on a line shows the buff's description.
 */
public class HeroBuffsTab extends Component {

	private static final int GAP = 2;

	/**
	 * Gives the width to use when the tab itself has not been sized yet.
	 */
	private final IntSupplier widthSource;

	private Component content;
	private ScrollPane pane;

	/**
	 * Holds the same slots that are in content, in top-to-bottom order, for hit-testing taps.
	 */
	private final ArrayList<BuffSlot> slots = new ArrayList<>();

	public HeroBuffsTab( IntSupplier widthSource ) {
		this.widthSource = widthSource;
	}

	@Override
	protected void createChildren() {
		super.createChildren();
		content = new Component();
		pane = new ScrollPane( content ) {
			@Override
			public void onClick( float x, float y ) {
				for (BuffSlot slot : slots) {
					// Slots are stacked without overlap, so at most one can contain the point.
					if (slot.inside( x, y )) {
						GameScene.show( new WndInfoBuff( slot.buff ) );
						break;
					}
				}
			}
		};
		add( pane );
	}

	/** Builds the list of the hero's buffs for the tab's current size. */
	public void setupList() {
		// Destroys the old rows and the "none" text before removing them, then resets the hit-test
		// list.
		for (Gizmo g : content.membersSnapshot()) {
			if (g != null) g.destroy();
		}
		content.clear();
		slots.clear();

		// Uses widthSource when the tab still has zero width, as before its first layout.
		float w = width > 0 ? width : widthSource.getAsInt();
		float y = 0;
		if (Dungeon.hero != null) {
			for (Buff buff : Dungeon.hero.buffs()) {
				// Buffs without an icon are skipped and get no row.
				if (buff.icon() == BuffIndicator.NONE) continue;
				BuffSlot slot = new BuffSlot( buff );
				content.add( slot );
				// The height given here is 0; the slot's layout sets its real height, which y then
				// advances past: a 16-pixel icon beside a shorter name gives the next slot y = 18.
				slot.setRect( 0, y, w, 0 );
				slots.add( slot );
				y += slot.height() + GAP;
			}
		}
		// An empty list shows the "none" text, which also sets the scrollable height.
		if (slots.isEmpty()) {
			RenderedTextBlock none = PixelScene.renderTextBlock( Messages.get( HeroBuffsTab.class, "none" ), 6 );
			none.setPos( GAP, GAP );
			content.add( none );
			y = none.bottom() + GAP;
		}
		// The content size sets how far the pane can scroll.
		content.setSize( w, y );
		pane.setRect( x, this.y, w, height );
		// Each rebuild starts scrolled to the top.
		pane.scrollTo( 0, 0 );
	}

	@Override
	public void layout() {
		super.layout();
		pane.setRect( x, y, width, height );
	}

	private static class BuffSlot extends Component {

		private final Buff buff;

		private Image icon;
		private RenderedTextBlock name;

		BuffSlot( Buff buff ) {
			super();
			this.buff = buff;
			icon = new BuffIcon( buff, true );
			add( icon );
			name = PixelScene.renderTextBlock( Messages.titleCase( buff.name() ), 8 );
			add( name );
		}

		@Override
		protected void layout() {
			icon.x = x;
			icon.y = y;
			// The name wraps within the width left after the icon and the gap.
			name.maxWidth( (int) (width - icon.width() - GAP) );
			name.setPos( icon.x + icon.width() + GAP, y + (icon.height() - name.height()) / 2f );
			PixelScene.align( name );
			// The slot is as tall as the taller of the icon and the name, which replaces the 0
			// height passed to setRect.
			height = Math.max( icon.height(), name.height() );
		}
	}
}
