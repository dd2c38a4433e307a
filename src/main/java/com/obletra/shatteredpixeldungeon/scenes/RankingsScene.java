/*
 * Shows the loaded ranking records as a column of Record buttons sized to fit the camera height,
 * with a line of wins and total runs underneath, or a single message when there are no records.
 * The row at index lastRecord gets a highlighted shield. A corner button to the hall of heroes
 * appears only when that scene has pages. Each Record lays out its place, description, depth and
 * hero avatar, and opens a details window when clicked.
 */
package com.obletra.shatteredpixeldungeon.scenes;

import com.obletra.shatteredpixeldungeon.ObleTraDungeon;
import com.obletra.shatteredpixeldungeon.Rankings;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.HeroSprite;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.Button;
import com.obletra.shatteredpixeldungeon.ui.Icons;
import com.obletra.shatteredpixeldungeon.ui.IconButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.windows.WndTitledMessage;
import com.watabou.noosa.BitmapText;
import com.watabou.noosa.Image;
import com.watabou.utils.GameMath;

/**
 * The table of the best finished runs, with the number of runs and wins; supporters can go on
 * to the hall of heroes.
 */
public class RankingsScene extends MenuScene {

	private static final float ROW_HEIGHT_MAX = 20;
	private static final float ROW_HEIGHT_MIN = 12;

	private static final float MAX_ROW_WIDTH = 160;

	private static final float GAP = 4;

	@Override
	protected void createContent(int w, int h) {
		Rankings.INSTANCE.load();

		if (Rankings.INSTANCE.records.size() > 0) {

			// Rows share the height left after 26 pixels of margin, kept between 12 and 20: 134
			// pixels over 10 records gives 13.4, while over 3 records 44.7 caps to 20.
			float rowHeight = GameMath.gate(ROW_HEIGHT_MIN, (h - 26) / Rankings.INSTANCE.records.size(), ROW_HEIGHT_MAX);

			// Rows are at most 160 wide and inset by GAP: with w = 240, left = 40 + 4 = 44 and
			// each row is 240 - 88 = 152 wide.
			float left = (w - Math.min(MAX_ROW_WIDTH, w)) / 2 + GAP;
			float top = (h - rowHeight * Rankings.INSTANCE.records.size()) / 2;

			int pos = 0;
			for (Rankings.Record rec : Rankings.INSTANCE.records) {
				// pos is both the shown place (pos + 1) and the index compared with lastRecord.
				Record row = new Record(pos, pos == Rankings.INSTANCE.lastRecord, rec);
				row.setRect(left, top + pos * rowHeight, w - left * 2, rowHeight);
				add(row);
				pos++;
			}

			RenderedTextBlock total = renderTextBlock(
					Messages.get(this, "total", Rankings.INSTANCE.wonNumber, Rankings.INSTANCE.totalNumber), 8);
			total.hardlight(0xCCCCCC);
			total.setPos((w - total.width()) / 2f, h - total.height() - 4);
			align(total);
			add(total);

		} else {

			RenderedTextBlock noRec = renderTextBlock(Messages.get(this, "no_games"), 8);
			noRec.hardlight(0xCCCCCC);
			noRec.setPos((w - noRec.width()) / 2, (h - noRec.height()) / 2);
			align(noRec);
			add(noRec);
		}

		if (HallOfHeroesScene.pagesAvailable() > 0) {
			IconButton btnHall = new IconButton(Icons.BLANKAMMY.get()) {
				@Override
				protected void onClick() {
					ObleTraDungeon.switchNoFade(HallOfHeroesScene.class);
				}
			};
			btnHall.setRect(0, 0, 20, 20);
			add(btnHall);
		}
	}

	/** One run of the table: place, a shield (a grave for lost runs), the story and the hero. */
	public static class Record extends Button {

		private static final float GAP = 4;

		private static final int FLARE_WIN = 0x888866;
		private static final int FLARE_LOSE = 0x666666;

		private static final int TEXT_WIN = 0xFFFF88;
		private static final int TEXT_LOSE = 0xDDDDDD;

		protected Rankings.Record rec;

		protected ItemSprite shield;
		private BitmapText position;
		private RenderedTextBlock desc;
		private BitmapText depth;
		private Image classIcon;

		/**
		 * Fills in the children that createChildren built: a lost run swaps the shield for a grave
		 * and greys its place number, and the avatar is copied only when the record names a hero
		 * class.
		 */
		public Record(int pos, boolean latest, Rankings.Record rec) {
			super();

			this.rec = rec;

			if (latest) {
				shield.hardlight(FLARE_WIN);
			}

			position.text(Integer.toString(pos + 1));
			position.measure();

			desc.text(Messages.titleCase(rec.desc()));
			desc.hardlight(rec.win ? TEXT_WIN : TEXT_LOSE);

			if (!rec.win) {
				shield.copy(new ItemSprite(ItemSpriteSheet.GRAVE, null));
				position.hardlight(FLARE_LOSE);
			}

			depth.text(Integer.toString(rec.depth));
			depth.measure();

			if (rec.heroClass != null) {
				classIcon.copy(HeroSprite.avatar(rec.heroClass, 1));
			}
		}

		@Override
		protected void createChildren() {

			super.createChildren();

			shield = new ItemSprite(ItemSpriteSheet.ROUND_SHIELD, null);
			add(shield);

			position = new BitmapText(PixelScene.pixelFont);
			add(position);

			desc = renderTextBlock(7);
			add(desc);

			depth = new BitmapText(PixelScene.pixelFont);
			add(depth);

			classIcon = new Image();
			add(classIcon);
		}

		@Override
		protected void layout() {

			super.layout();

			shield.x = x;
			shield.y = y + (height - shield.height) / 2f;
			align(shield);

			position.x = shield.x + (shield.width - position.width()) / 2f;
			position.y = shield.y + (shield.height - position.height()) / 2f + 1;
			align(position);

			// The avatar is centred in the rightmost 16 pixels and depth sits 2 pixels to its
			// left, so both are placed before the description, whose width is whatever remains
			// between them and the shield.
			classIcon.x = x + width - 16 + (16 - classIcon.width()) / 2f;
			classIcon.y = shield.y + (16 - classIcon.height()) / 2f;
			align(classIcon);

			depth.x = classIcon.x - depth.width() - 2;
			depth.y = shield.y + (shield.height - depth.height()) / 2f + 1;
			align(depth);

			desc.maxWidth((int) (depth.x - (shield.x + shield.width + GAP) - 2));
			desc.setPos(shield.x + shield.width + GAP, shield.y + (shield.height - desc.height()) / 2f + 1);
			align(desc);
		}

		@Override
		protected void onClick() {
			// The details window always shows the grave sprite, and its title is empty when the
			// hero class is null.
			parent.add(new WndTitledMessage(
					new ItemSprite(ItemSpriteSheet.GRAVE, null),
					Messages.titleCase(rec.heroClass != null ? rec.heroClass.title() : ""),
					rec.desc() + "\n\n" + Messages.get(RankingsScene.class, "details", rec.score, rec.depth, rec.herolevel)));
		}
	}
}
