/*
 * Builds a paged screen that lists the hall records for the current page from Rankings, which are
 * loaded again each time the scene is created. The static page field survives scene switches, so
 * the arrow buttons change it and then recreate this same scene without a fade. The number of
 * reachable pages depends on the highest payment tier unlocked. The static inHOH flag is set while
 * the screen is built and cleared when leaving through the exit button or back, and both back and
 * pause sync the hall.
 */
package com.obletra.shatteredpixeldungeon.scenes;

import com.obletra.shatteredpixeldungeon.Rankings;
import com.obletra.shatteredpixeldungeon.ObleTraDungeon;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.services.payment.Payment;
import com.obletra.shatteredpixeldungeon.services.sync.Sync;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.ExitButton;
import com.obletra.shatteredpixeldungeon.ui.IconButton;
import com.obletra.shatteredpixeldungeon.ui.Icons;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.TitleBackground;
import com.obletra.shatteredpixeldungeon.windows.IconTitle;
import com.watabou.noosa.Camera;
import com.watabou.utils.GameMath;
import com.watabou.utils.RectF;

public class HallOfHeroesScene extends PixelScene {

	private static final float ROW_HEIGHT_MAX = 20;
	private static final float ROW_HEIGHT_MIN = 12;
	
	private static final float MAX_ROW_WIDTH= 160;
	
	private static final float GAP = 4;
	
	public static int page = 0;
	public static final int MAX_PAGES = 10;
	
	public static boolean inHOH = false;
	
	/**
	 * Maps the highest unlocked payment tier to a page count: tier 2 gives 4, tier 3 gives 10, and
	 * tiers 0, 1 or any other value give 0.
	 */
	public static int pagesAvailable(){
		switch(Payment.getHighestTierUnlocked()){
			case 2: return 4;
			case 3: return 10;
			case 0:
			case 1:
			default: return 0;
		}
	}
	
	@Override
	public void create() {
		super.create();

		inHOH = true;
		
		uiCamera.visible = false;
		
		int w = Camera.main.width;
		int h = Camera.main.height;
		
		RectF insets = getCommonInsets();
		
		TitleBackground BG = new TitleBackground(w, h);
		add(BG);
		
		// From here on, w and h describe the area inside the insets, while the background above
		// was sized to the full camera.
		w -= insets.left + insets.right;
		h -= insets.top + insets.bottom;

		Rankings.INSTANCE.loadHall();

		IconTitle title = new IconTitle( Icons.BLANKAMMY.get(), Messages.get(this, "title") );
		title.color(0x3399FF);
		title.setSize( 200, 0 );
		title.setPos( insets.left + (w - title.reqWidth()) / 2f, insets.top + (ROW_HEIGHT_MAX - title.height()) / 2f);
		align(title);
		add( title );

		if (!Rankings.INSTANCE.hallRecords.get(page).isEmpty()) {

			// The rows share the height minus 26 evenly, clamped to 12..20; for example, h 200
			// with 10 records gives 17.4, while 20 records gives 8.7 and so clamps to 12.
			float rowHeight = GameMath.gate(ROW_HEIGHT_MIN,(h - 26) / Rankings.INSTANCE.hallRecords.get(page).size(), ROW_HEIGHT_MAX);
			
			// Centres a band of rows at most MAX_ROW_WIDTH wide and insets it by GAP; with w 240
			// this gives left 44 and rows 152 wide.
			float left = (w -  Math.min(MAX_ROW_WIDTH, w)) / 2 + GAP;
			float top = (h - rowHeight * Rankings.INSTANCE.hallRecords.get(page).size()) / 2;

			int pos = 0;
			//iterating through each rec in this rec set
			for (Rankings.Record rec : Rankings.INSTANCE.hallRecords.get(page)) {
				HallRecord row = new HallRecord( pos, rec );
				float offset = 0;
				// On rows this short, odd rows shift right by 5 and even rows shift left by 5, so
				// neighbouring rows are staggered.
				if (rowHeight <= 14){
					offset = pos % 2 == 1 ? 5 : -5;
				}
				row.setRect(insets.left + left + offset, insets.top + top + pos * rowHeight, w - left * 2, rowHeight);
				add(row);

				pos++;
			}
			
		} else {
			RenderedTextBlock noRec = renderTextBlock( Messages.get(this, "no_games"), 8);
			noRec.hardlight(0x3399FF);
			noRec.setPos( insets.left + (w -  noRec.width()) / 2, insets.top + (h -  noRec.height()) / 2);
			align(noRec);
			add(noRec);
		}

		ExitButton btnExit = new ExitButton() {
			@Override
			protected void onClick() {
				HallOfHeroesScene.inHOH = false;
				ObleTraDungeon.switchScene( RankingsScene.class );
			}
		};
		btnExit.setPos( Camera.main.width - btnExit.width() - insets.right, insets.top );
		add( btnExit );

		RenderedTextBlock pageDisp = renderTextBlock(Messages.get(this, "page", page+1, pagesAvailable()), 8);
		pageDisp.hardlight(0x3399FF);
		pageDisp.setPos( insets.left + (w -  pageDisp.width()) / 2, insets.top + h - pageDisp.height() - 8);
		align(pageDisp);
		add(pageDisp);
		
		int BTN_SIZE = 20;
		IconButton btnNext = new IconButton(Icons.RIGHTARROW.get()){
			@Override
			protected void onClick() {
				// Wraps to the first page once it passes the last available page, so page 3 of 4
				// goes to 0.
				page++;
				if (page >= pagesAvailable()) page = 0;
				ObleTraDungeon.switchNoFade(HallOfHeroesScene.class);
			}
		};
		btnNext.setRect(insets.left + w - 8 - BTN_SIZE, insets.top + h - 1 - BTN_SIZE, BTN_SIZE, BTN_SIZE);
		add(btnNext);
		
		IconButton btnPrev = new IconButton(Icons.LEFTARROW.get()){
			@Override
			protected void onClick() {
				page--;
				// Wraps to the last page, or stays at 0 when no pages are available.
				if (page < 0) page = Math.max(0, pagesAvailable()-1);
				ObleTraDungeon.switchNoFade(HallOfHeroesScene.class);
			}
		};
		btnPrev.setRect(insets.left + 8, insets.top + h - 1 - BTN_SIZE, BTN_SIZE, BTN_SIZE);
		add(btnPrev);
		
		fadeIn();
	}

	@Override
	protected void onBackPressed() {
		HallOfHeroesScene.inHOH = false;
		// Back syncs the hall before going to the title scene, while the exit button's own handler
		// goes to rankings without calling sync.
		Sync.syncHallOfHeroes();
		ObleTraDungeon.switchScene(TitleScene.class );
	}

	@Override
	public void onPause() {
		Sync.syncHallOfHeroes();
	}

	public class HallRecord extends RankingsScene.Record{
		
		public HallRecord(int pos, Rankings.Record rec ){
			super(pos, false, rec );
		}

		@Override
		protected void createChildren() {
			super.createChildren();
			// Replaces the inherited shield sprite's image with the grave item sprite.
			shield.copy(new ItemSprite(ItemSpriteSheet.GRAVE, null));
		}
		
	}
	
}
