/*
 * Builds the hero's tabbed info window from five panes (stats, paste, talents, traits, buffs),
 * each added as a child and shown only while its tab is selected. The window size depends on
 * screen orientation and UI camera size. Each tab's select override sets its pane's visible and
 * active flags together and stores the tab's index in the static lastIdx, so the next window opens
 * on the same tab. Tabs are added in the order of the TAB_ constants, which the hard-coded lastIdx
 * values in the overrides rely on.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.SPDAction;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.Icons;
import com.obletra.shatteredpixeldungeon.ui.StatusPane;
import com.obletra.shatteredpixeldungeon.ui.TalentButton;
import com.obletra.shatteredpixeldungeon.ui.TalentsPane;
import com.obletra.shatteredpixeldungeon.ui.TraitUi;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.windows.hero.HeroBuffsTab;
import com.obletra.shatteredpixeldungeon.windows.hero.HeroPasteTab;
import com.obletra.shatteredpixeldungeon.windows.hero.HeroStatsTab;
import com.obletra.shatteredpixeldungeon.windows.hero.HeroTraitsTab;
import com.watabou.input.KeyBindings;
import com.watabou.input.KeyEvent;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.ui.Component;

public class WndHero extends WndTabbed {
	
	private HeroStatsTab stats;
	private HeroPasteTab pasteTab;
	private TalentsTab talents;
	private HeroTraitsTab traitsTab;
	private HeroBuffsTab buffs;
	
	public static final int TAB_STATS    = 0;
	public static final int TAB_PASTE    = 1;
	public static final int TAB_TALENTS  = 2;
	public static final int TAB_TRAITS   = 3;
	public static final int TAB_BUFFS    = 4;

	/**
	 * Static, so it outlives a single window; the constructor clamps it to the range of existing
	 * tabs before selecting.
	 */
	public static int lastIdx = TAB_STATS;
	
	public WndHero() {
		super();

		boolean landscape = PixelScene.landscape();
		// Width is clamped into a band, so it can exceed a small screen: landscape with a 300 px
		// camera gives min(208, 276) = 208, and with 210 px gives max(198, 186) = 198; portrait
		// with 100 px still gives max(120, 88) = 120.
		int w = (landscape ? Math.max( 198, Math.min( 208, PixelScene.uiCamera.width-24 ) ) : Math.max( 120, Math.min( 128, PixelScene.uiCamera.width-12 ) ));
		int h = (landscape ? Math.max( 106, Math.min( 114, PixelScene.uiCamera.height-34) )   : 150);

		resize( w, h );

		// Stats reads the live window size through the suppliers rather than getting a setRect.
		stats = new HeroStatsTab( () -> width, () -> height );
		add( stats );

		pasteTab = new HeroPasteTab(this);
		add(pasteTab);
		pasteTab.setRect(0, 0, w, h);

		talents = new TalentsTab();
		add( talents );
		talents.setRect(0, 0, w, h);

		traitsTab = new HeroTraitsTab(this);
		add(traitsTab);
		traitsTab.setRect(0, 0, w, h);

		buffs = new HeroBuffsTab( () -> width );
		add(buffs);
		buffs.setRect(0, 0, w, h);
		buffs.setupList();

		Tab tabStats = new IconTab( Icons.get(Icons.RANKINGS) ){
			@Override
			protected void select(boolean value) {
				super.select(value);
				if (selected){
					lastIdx = TAB_STATS;
					// Initializes only when the pane was hidden, so selecting the tab while its
					// pane is already visible does not rebuild it.
					if (!stats.visible){
						stats.initialize();
					}
				}
				stats.visible = stats.active = selected;
			}
		};
		add( tabStats );

		Tab tabPaste = new IconTab( Icons.get(Icons.PASTE) ){
			@Override
			protected void select(boolean value) {
				super.select(value);
				if (selected){
					lastIdx = 1;
					pasteTab.refresh();
				}
				pasteTab.visible = pasteTab.active = selected;
			}
		};
		add(tabPaste);

		Tab tabTalents =  new IconTab( Icons.get(Icons.TALENT)){
			@Override
			protected void select(boolean value) {
				super.select(value);
				if (selected) lastIdx = 2;
				// Opening the talents tab resets the status pane's talent blink indicator.
				if (selected) StatusPane.talentBlink = 0;
				talents.visible = talents.active = selected;
			}
		};
		add( tabTalents );

		Tab tabTraits = new IconTab( TraitUi.icon(0) ){
			ColorBlock dot;  //shown while trait picks are pending
			@Override
			protected void createChildren() {
				super.createChildren();
				dot = new ColorBlock(3, 3, 0xFF000000|Window.TITLE_COLOR);
				add(dot);
			}
			@Override
			protected void layout() {
				super.layout();
				if (dot != null) {
					// The dot's visibility is recomputed only on layout, so it reflects pending
					// trait picks as of the tab's last layout.
					dot.visible = Dungeon.hero != null && Dungeon.hero.belongings != null
							&& Dungeon.hero.belongings.pendingTraitPicks > 0;
					// Puts the 3x3 dot 7 px left of the tab's right edge and 4 px below its top,
					// inside the upper-right corner.
					dot.x = x + width - 7;
					dot.y = y + 4;
				}
			}
			@Override
			protected void select(boolean value) {
				super.select(value);
				if (selected) {
					lastIdx = 3;
					traitsTab.refresh();
				}
				traitsTab.visible = traitsTab.active = selected;
			}
		};
		add( tabTraits );

		Tab tabBuffs = new IconTab( Icons.get(Icons.BUFFS)){
			@Override
			protected void select(boolean value) {
				super.select(value);
				if (selected) lastIdx = 4;
				buffs.visible = buffs.active = selected;
			}
		};
		add( tabBuffs );

		layoutTabs();

		// needed to layout talents scroll panes
		talents.setRect(0, 0, width, height);
		// Scrolling to content height minus pane height puts the talents view at the bottom of its
		// content.
		talents.pane.scrollTo(0, talents.pane.content().height()-talents.pane.height());
		talents.layout();

		// Keeps a stale index in range: with five tabs, a lastIdx of 7 becomes min(7, 4) = 4, and
		// a negative one becomes 0.
		select(Math.max(0, Math.min(lastIdx, tabs.size()-1)));
	}
	
	@Override
	public boolean onSignal(KeyEvent event) {
		// The hero-info key both opens this window and, pressed again, closes it as back does.
		if (event.pressed && KeyBindings.getActionForKey( event ) == SPDAction.HERO_INFO) {
			onBackPressed();
			return true;
		} else {
			return super.onSignal( event );
		}
	}

	//re-layout the tab contents after the window is offset
	@Override
	public void offset(int xOffset, int yOffset) {
		super.offset(xOffset, yOffset);
		pasteTab.layout();
		talents.layout();
		traitsTab.layout();
		buffs.layout();
	}

	public static final class StatsTab {}
	
	/**
	 * Holds a TalentsPane in upgrade mode and stretches it to this component's rectangle on every
	 * layout.
	 */
	public class TalentsTab extends Component {
		
		TalentsPane pane;
		
		@Override
		protected void createChildren() {
			super.createChildren();
			
			pane = new TalentsPane(TalentButton.Mode.UPGRADE);
			add( pane );
		}
		
		@Override
		protected void layout() {
			super.layout();
			
			pane.setRect( x, y, width, height );
		}
	}
}
