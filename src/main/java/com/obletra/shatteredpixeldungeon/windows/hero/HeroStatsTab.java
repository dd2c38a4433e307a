package com.obletra.shatteredpixeldungeon.windows.hero;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.HeroSprite;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.windows.HeroStatSummary;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Image;
import com.watabou.noosa.ui.Component;
import com.watabou.noosa.PointerArea;
import com.watabou.input.PointerEvent;
import com.watabou.utils.PointF;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

/**
 * "Stats" tab of the hero window: the hero's portrait, class, level and experience, then one row
 * per stat (HeroStatSummary.collect, built from the live stat pipeline) with its sources. A tap on
 * a row opens its breakdown.
 */
public class HeroStatsTab extends Component {

	private static final int TITLE_SIZE = 9;
	private static final int TEXT_SIZE = 6;

	private final IntSupplier widthSource;
	private final IntSupplier heightSource;

	private final ArrayList<PasteStatWidgets.StatRow> rows = new ArrayList<>();
	private final LinkedHashMap<String, Supplier<Image>> iconMap = new LinkedHashMap<>();

	private PointerArea clickArea;

	public HeroStatsTab( IntSupplier widthSource, IntSupplier heightSource ) {
		this.widthSource = widthSource;
		this.heightSource = heightSource;
		initialize();
	}

	/** Rebuilds the tab from the hero's current state. */
	public void initialize() {

		for (Gizmo g : membersSnapshot()) {
			if (g != null) g.destroy();
		}
		clear();
		rows.clear();
		iconMap.clear();

		Hero hero = Dungeon.hero;
		float w = widthSource.getAsInt();
		if (hero == null) {
			setSize( w, 0 );
			return;
		}

		final float pad = 1;

		Image avatar = HeroSprite.avatar( hero );
		avatar.x = pad;
		avatar.y = pad;
		add( avatar );

		RenderedTextBlock title = PixelScene.renderTextBlock(
				Messages.titleCase( hero.name() ), TITLE_SIZE );
		title.hardlight( Window.TITLE_COLOR );
		title.setPos( avatar.x + avatar.width() + 3, pad );
		add( title );

		RenderedTextBlock sub = PixelScene.renderTextBlock(
				Messages.get( HeroStatsTab.class, "level", hero.lvl, hero.exp, hero.maxExp() )
				+ "  " + Messages.get( HeroStatsTab.class, "health", hero.HP, hero.HT )
				+ "  " + Messages.get( HeroStatsTab.class, "str", hero.STR() ), TEXT_SIZE );
		sub.maxWidth( (int) (w - title.left()) );
		sub.setPos( title.left(), title.bottom() + 1 );
		add( sub );

		float y = Math.max( avatar.y + avatar.height(), sub.bottom() ) + 3;

		List<HeroStatSummary.StatEntry> entries = HeroStatSummary.collect( hero );
		boolean icons = SPDSettings.heroStatIcons();
		int nameCol = 0xCCCCCC;
		int valCol = 0xFFFF44;
		int srcCol = 0xA8A8A8;
		int zebra = 0x22FFFFFF;

		//two columns when the window is wide enough, one otherwise
		if (w >= 160) {
			float gap = 3;
			float colW = (w - gap) / 2f;
			for (int i = 0; i < entries.size(); i += 2) {
				int bg = ((i / 2) % 2 == 0) ? zebra : 0;
				PasteStatWidgets.StatRow left = new PasteStatWidgets.StatRow( entries.get( i ),
						icons, iconMap, "st" + i, colW, true, nameCol, valCol, srcCol, bg, 0 );
				PasteStatWidgets.StatRow right = i + 1 < entries.size()
						? new PasteStatWidgets.StatRow( entries.get( i + 1 ), icons, iconMap, "st" + (i + 1),
						colW, true, nameCol, valCol, srcCol, bg, 0 )
						: null;
				float rowH = left.reqHeight();
				if (right != null) rowH = Math.max( rowH, right.reqHeight() );
				add( left );
				left.setRect( 0, y, colW, rowH );
				rows.add( left );
				if (right != null) {
					add( right );
					right.setRect( colW + gap, y, colW, rowH );
					rows.add( right );
				}
				y += rowH;
			}
		} else {
			for (int i = 0; i < entries.size(); i++) {
				int bg = (i % 2 == 0) ? zebra : 0;
				PasteStatWidgets.StatRow row = new PasteStatWidgets.StatRow( entries.get( i ),
						icons, iconMap, "st" + i, w, false, nameCol, valCol, srcCol, bg, 0 );
				add( row );
				row.setRect( 0, y, w, row.reqHeight() );
				rows.add( row );
				y += row.reqHeight();
			}
		}

		//the rows are no buttons: taps are passed to the row under them
		//it stays inside the window: the tab row lies under the window's bottom edge
		clickArea = new PointerArea( 0, 0, w, Math.min( y, heightSource.getAsInt() ) ) {
			@Override
			protected void onClick( PointerEvent event ) {
				PointF p = camera().screenToCamera( (int) event.current.x, (int) event.current.y );
				for (PasteStatWidgets.StatRow row : rows) {
					if (row.onClick( p.x, p.y )) break;
				}
			}
		};
		//a hidden tab must not swallow taps meant for the others
		clickArea.blockLevel = PointerArea.NEVER_BLOCK;
		add( clickArea );

		setSize( w, y );
	}
}
