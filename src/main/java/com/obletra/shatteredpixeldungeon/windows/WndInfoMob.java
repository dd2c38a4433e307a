/*
 * Builds the window shown when a mob is inspected. It is a titled message whose title component
 * shows the mob's name, sprite, health bar, buff icons, a strip of resistance values, and a "?"
 * button. The constructor hands a MobTitle and mob.info() to WndTitledMessage. Each component
 * creates its children in its constructor and positions them in layout(). Clicking the "?" opens
 * WndMobDetails, which stacks a stat sheet built from the mob's simple class name above a
 * four-by-four resistance table. Every resistance comes from mob.getElementalResistance by string
 * key, and its sign is flipped for display: a negative value is shown with "+" and a positive one
 * with "-".
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.Chrome;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.FloatingText;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.obletra.shatteredpixeldungeon.ui.Button;
import com.obletra.shatteredpixeldungeon.ui.HealthBar;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Image;
import com.watabou.noosa.NinePatch;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.ui.Component;

import java.util.ArrayList;

public class WndInfoMob extends WndTitledMessage {

	public WndInfoMob( Mob mob ) {
		// The header component and the mob's description text go to WndTitledMessage, which places
		// the header above the message.
		super( new MobTitle(mob), mob.info());
	}
	/**
	 * Header component: the constructor only creates and adds the children, and layout() positions
	 * them all and also sets this component's height.
	 */
	private static class MobTitle extends Component {

		/**
		 * Pixel spacing between the sprite and the text column, and between the name and the
		 * health bar or resistance strip.
		 */
		private static final int GAP	= 2;

        private CharSprite image;
		private RenderedTextBlock name;
		private HealthBar health;
		private BuffIndicator buffs;
		private MobResistancesGroup resGroup;
		private QuestionButton btn;
		public MobTitle( Mob mob ) {

			name = PixelScene.renderTextBlock(Messages.titleCase(mob.name()), 9);
			name.hardlight(TITLE_COLOR);
			add( name );

			image = mob.sprite();
			image.linkVisuals( mob );
			// Only sprites whose body is larger than 24x22 are shrunk, never enlarged; the smaller
			// ratio keeps the aspect. Example: body 32x22 gives min(0.75, 1.0) = 0.75, so the body
			// becomes 24x16.5.
			float bw = image.bodyWidth();
			float bh = image.bodyHeight();
			if (bw > 24 || bh > 22) {
				float factor = Math.min(24 / bw, 22 / bh);
				image.scale.set(image.scale.x * factor, image.scale.y * factor);
			}
			add( image );

			health = new HealthBar();
			health.level( mob );
			add( health );

			buffs = new BuffIndicator( mob, false );
			add( buffs );
			// The resistance strip and question button get no position here; layout() places both
			// relative to the name and health bar.
			resGroup = new MobResistancesGroup(mob);
			add(resGroup);
			btn = new QuestionButton(mob);
			add(btn);

		}

		@Override
		protected void layout() {

			float bw = image.bodyWidth();
			float bh = image.bodyHeight();

			// offX/offY are the distance from the sprite's origin to its visible body, so
			// subtracting them puts the body's left edge at x. If name plus health bar is taller
			// than the body, the body is pushed down so its bottom lines up with theirs. Example:
			// name 10, bar 4, body 12 gives a 2-pixel drop.
			float offX = (image.bodyX() - image.x);
			float offY = (image.bodyY() - image.y);
			image.x =  x - offX;
			image.y = y + Math.max(0, name.height() + health.height() - bh) - offY;

			// Width left for the text column to the right of the sprite body.
			float w = width - bw - GAP;

			// Each pass narrows the name by another 8 pixels and gives the rest to the buff row,
			// stopping once every buff fits or after the pass with 40 extra, so at most six
			// passes. The 14 subtracted keeps text clear of the 12-pixel question button pinned to
			// the right edge. The first pass uses 0, because the increment follows the resize.
			int extraBuffSpace = 0;
			do {
				name.maxWidth( (int)w - extraBuffSpace - 14 );
				buffs.setSize( w - name.width() - 8 - 14, 8);
				extraBuffSpace += 8;
			} while (extraBuffSpace <= 40 && !buffs.allBuffsVisible());

			// The name is vertically centred against the sprite body when the body is taller,
			// otherwise it sits at the top.
			name.setPos(
                    x + bw + GAP,
                    bh > name.height() ? y + (bh - name.height())/2 : y
            );

			health.setRect(x + bw + GAP, name.bottom() + GAP, w - 14, health.height());
			// Buffs sit just right of the name, lifted so their 8-pixel row ends GAP above the
			// name's bottom.
			buffs.setPos( name.right(), name.bottom() - 7 - GAP);
			btn.setPos(x+width-btn.width(),y);
			btn.layout();
			// The resistance strip spans the full header width below the health bar, with a fixed
			// height of 30.
			resGroup.setRect(x,health.bottom()+GAP,width,30);
			resGroup.layout();
			// Height reaches whichever is lower, the sprite body's bottom or the resistance
			// strip's bottom, measured from y.
			height = Math.max(image.y+offY-y+bh,resGroup.bottom() - y);
		}

	}
	/**
	 * A 30-pixel strip: a row of four physical-damage slots across the top 10 pixels, then the HP
	 * text at the left with two rows of four elemental slots to its right.
	 */
	private static class MobResistancesGroup extends Component {
		private ColorBlock bg = new ColorBlock(1,1,0xFF747965);
		private RenderedTextBlock hpText;
		private ArrayList<MobElementResSlot> slots;
		private ArrayList<MobElementResSlot> physSlots;

		public MobResistancesGroup(Mob mob) {
			add(bg);
			// HP is read once at construction, so the text shows the values from when the window
			// opened.
			hpText = PixelScene.renderTextBlock(mob.HP+"/"+mob.HT,6);
			hpText.hardlight(0xFFFFFFFF);
			add(hpText);

			physSlots = new ArrayList<>();
			// The key string selects the resistance passed to getElementalResistance and the
			// physical tint in the slot; the int picks the icon frame from FloatingText.iconFilm.
			physSlots.add(new MobElementResSlot(mob, "BLUNT_TYPE", FloatingText.BLUNT_TYPE));
			physSlots.add(new MobElementResSlot(mob, "PIERCE_TYPE", FloatingText.PIERCE_TYPE));
			physSlots.add(new MobElementResSlot(mob, "CHOP_TYPE", FloatingText.CHOP_TYPE));
			physSlots.add(new MobElementResSlot(mob, "SLASH_TYPE", FloatingText.SLASH_TYPE));
			for (MobElementResSlot mobElementResSlot : physSlots) add(mobElementResSlot);


			slots = new ArrayList<>();
			slots.add(new MobElementResSlot(mob,"FIRE_ELEMENT", FloatingText.BURNING));
			slots.add(new MobElementResSlot(mob,"ICE_ELEMENT", FloatingText.FROST));
			slots.add(new MobElementResSlot(mob,"ELECTRICITY_ELEMENT", FloatingText.SHOCKING));
			slots.add(new MobElementResSlot(mob,"CORROSION_ELEMENT", FloatingText.CORROSION));
			slots.add(new MobElementResSlot(mob,"LIGHT_ELEMENT", FloatingText.LIGHT_ELEMENT));
			slots.add(new MobElementResSlot(mob,"DARK_ELEMENT", FloatingText.DARK_ELEMENT));
			slots.add(new MobElementResSlot(mob,"DISINTEGRATE_ELEMENT", FloatingText.DISINTEGRATE_ELEMENT));
			slots.add(new MobElementResSlot(mob,"HIGH_ENERGY_ELEMENT", FloatingText.HIGH_ENERGY_ELEMENT));
			for (MobElementResSlot slot : slots) add(slot);
		}

		@Override
		protected void layout() {
			super.layout();

            //bg
			bg.x = x;
			bg.y = y;
			bg.size(width, height);

            // The physical row is laid out only when exactly four slots exist, matching the fixed
            // 4-iteration loops and the /3 gap count.
            if (physSlots != null && physSlots.size() == 4) {
                float physStartX = x + 6f;
                //物理抗性布局，更新总宽度
                float physRemainWidth = width - 6f * 2;

                float totalPhysWidth = 0;
                for (int i = 0; i < 4; i++) {
                    MobElementResSlot slot = physSlots.get(i);
                    // Laying out at x = 0 makes the slot set its own width to its natural content
                    // width, because MobElementResSlot.layout() ends by setting width from its
                    // text's right edge.
                    slot.setRect(0, 0, 0, 8f);
                    slot.layout();
                    totalPhysWidth += slot.width();
                }
                // Leftover width is shared by the three gaps between four slots, with a 0.5 floor.
                // Example: header width 150 leaves 138; slots totalling 80 give gaps of (138 - 80)
                // / 3 ≈ 19.3. If the slots exceed the room, the 0.5 floor lets the row run past
                // the right inset.
                float physGap = Math.max(0.5f, (physRemainWidth - totalPhysWidth) / 3f);
                float curPhysX = physStartX;
                // The physical row starts 2 below the top and is 8 tall, fitting inside the 10
                // pixels reserved above bottomY.
                float physY = y + 2;

                for (int i = 0; i < 4; i++) {
                    MobElementResSlot slot = physSlots.get(i);
                    slot.setRect(curPhysX, physY, slot.width(), 8f);
                    slot.layout();
                    curPhysX += slot.width() + physGap;
                }
            }

			// The lower area starts 10 below the top and takes the rest of the height, 20 with the
			// 30 set by MobTitle.
			float bottomY = y + 10f;
			float bottomHeight = height - (10f);
			// The HP text is inset 6 from the left and vertically centred in the lower area.
			hpText.setPos(x + 6f, bottomY + (bottomHeight - hpText.height()) / 2);
			PixelScene.align(hpText);

            // With fewer than eight elemental slots the method stops after placing the HP text,
            // since both rows index up to 7.
            if (slots == null || slots.size() < 8) {
                return; // 无足够槽位，直接返回
            }

            //元素抗性区域起始x（标签右侧+4f间距）
            float startX = hpText.right() + 4f;
            // Room for the elemental rows runs from 4 past the HP text to a 6-pixel right inset.
            float remainWidth = (x + width - 6f) - startX; //剩余可用宽度

            //第一行（0-3）和第二行（4-7）独立计算 dynamic gap
            //第一行（0-3）
            float totalWidth1 = 0;
            for (int i = 0; i < 4; i++) {
                MobElementResSlot slot = slots.get(i);
                slot.setRect(0, 0, 0, 8f); // 清空位置
                slot.layout();
                totalWidth1 += slot.width();
            }

            // Same shared-gap rule as the physical row. Each row gets its own gap, so columns in
            // the two rows need not line up.
            float gap1 = Math.max(0.5f, (remainWidth - totalWidth1) / 3f);

            float curX = startX;
            // The top elemental row starts 2 below bottomY, the bottom row at bottomY + 10. Each
            // is 8 tall, so the lower one ends at y + 28 inside the 30-pixel strip.
            float y1 = bottomY + 2f;

            //设置第一行槽位
            for (int i = 0; i < 4; i++) {
                MobElementResSlot slot = slots.get(i);
                slot.setRect(curX, y1, slot.width(), 8f);
                slot.layout();
                curX += slot.width() + gap1;
            }

            //第二行（4-7）计算宽度和间隙
            float totalWidth2 = 0;
            for (int i = 4; i < 8; i++) {
                MobElementResSlot slot = slots.get(i);
                slot.setRect(0, 0, 0, 8f); // 清空位置
                slot.layout();
                totalWidth2 += slot.width();
            }

            float gap2 = Math.max(0.5f, (remainWidth - totalWidth2) / 3f);

            //重置X，起始到第二行  Y2
            curX = startX;
            float y2 = bottomY + 10f;

            //设置第二行槽位
            for (int i = 4; i < 8; i++) {
                MobElementResSlot slot = slots.get(i);
                slot.setRect(curX, y2, slot.width(), 8f);
                slot.layout();
                curX += slot.width() + gap2;
            }
		}
	}
	/**
	 * One resistance entry: a scaled icon followed by a coloured percentage. Its width comes from
	 * the content during layout, not from the caller.
	 */
	private static class MobElementResSlot extends Component{
		private String elementKey;
		private int iconIdx;
		private Image icon;
		private RenderedTextBlock valueTxt;
		public MobElementResSlot(Mob mob, String elementKey, int iconIdx) {
			this.elementKey = elementKey;
			this.iconIdx = iconIdx;
			icon = new Image("effects/text_icons.png");
			icon.frame(FloatingText.iconFilm.get(iconIdx));
			// Icons are drawn at 85% size; layout() multiplies by this scale when measuring.
			icon.scale.set(0.85f);
			// The four physical-damage keys get a warm tint to set them apart from the elemental
			// icons.
			if(elementKey.equals("BLUNT_TYPE")|| elementKey.equals("CHOP_TYPE")||elementKey.equals("PIERCE_TYPE")||elementKey.equals("SLASH_TYPE")){
				icon.hardlight(0xFFD7B5);
			}
			add(icon);

			// The stored value is shown with inverted sign as a percentage: 0.25 gives "-25%" and
			// -0.5 gives "+50%". A magnitude under 0.005 rounds to 0 but keeps its sign, e.g.
			// "-0%".
			float val = mob.getElementalResistance(elementKey);
			String valDisplay;
			if (val < 0) {
				valDisplay = "+" + Math.round(-val * 100) + "%";
			} else if (val > 0) {
				valDisplay = "-" + Math.round(val * 100) + "%";
			} else {
				valDisplay = "0%";
			}
			valueTxt = PixelScene.renderTextBlock(valDisplay, 6);
			// Five colour bands: below -0.3, from -0.3 up to 0, exactly 0, above 0 up to and
			// including 0.3, and above 0.3. Example: -0.5 takes the first colour, 0.3 the fourth.
			if (val < -0.3f) {
				valueTxt.hardlight(0xEF4444);
			} else if (val < 0) {
				valueTxt.hardlight(0xF97316);
			} else if (val == 0) {
				valueTxt.hardlight(0x8E9482);
			} else if (val <= 0.3f) {
				valueTxt.hardlight(0x9BB0C1);
			} else {
				valueTxt.hardlight(0x6C8294);
			}
			add(valueTxt);
		}

		@Override
		protected void layout() {
			super.layout();

			// Icon size is multiplied by its scale, because width() and height() give the unscaled
			// frame.
			float iconW = icon.width() *icon.scale.x;
			float iconH = icon.height()*icon.scale.y;
			icon.x = x;
			icon.y = y + (height - iconH) /2;
			PixelScene.align(icon);


			// The text sits 0.5 pixels right of the icon, centred in the row. The slot's width is
			// then reset to reach the text's right edge, which is what the measuring passes in
			// MobResistancesGroup read back.
			valueTxt.setPos(icon.x + iconW + 0.5f, y + (height - valueTxt.height()) / 2);
			PixelScene.align(valueTxt);

			//重新计算本槽总宽度
			width = valueTxt.right() - x;
		}
	}
	/**
	 * A fixed 12x12 "?" button that opens the detail window for the mob it holds.
	 */
	private static class QuestionButton extends Button {
		private RenderedTextBlock text;
		private Mob mob;
		public QuestionButton(Mob mob){
			this.mob=mob;
			width=12f;
			height=12f;
			text = PixelScene.renderTextBlock("?", 9);
			text.hardlight(TITLE_COLOR);
			add(text);
		}

		@Override
		protected void layout() {
			super.layout();
			text.setPos(x + (width - text.width()) / 2, y + (height - text.height()) / 2);
			PixelScene.align(text);
			givePointerPriority();
		}

		@Override
		protected void onPointerDown() {
			// Pressing whitens the glyph and plays a click; onPointerUp restores TITLE_COLOR
			// whether or not a click follows.
			text.hardlight(0xFFFFFF);
			Sample.INSTANCE.play("sounds/click.mp3");
		}

		@Override
		protected void onPointerUp() {
			text.hardlight(TITLE_COLOR);
		}

		@Override
		protected void onClick() {
			// The details window is shown over the game scene on top of this info window.
			GameScene.show(new WndMobDetails(mob));
		}
	}
	/**
	 * Two constructors make two kinds of cell: a text cell, or an icon on a tinted 14x14 square.
	 * layout() tells them apart by which fields are non-null.
	 */
	private static class TableCell extends Component {
		private NinePatch bgNine;
		private RenderedTextBlock text;
		private Image icon;
		public TableCell(String txt, int fontSize, int textColor) {
			text = PixelScene.renderTextBlock(txt, fontSize);
			text.hardlight(textColor);
			add(text);
		}
		public TableCell(int iconIdx, int bgColor) {
			bgNine = Chrome.get(Chrome.Type.TOAST_WHITE);
			bgNine.hardlight(bgColor);
			add(bgNine);
			icon = new Image("effects/text_icons.png");
			icon.frame(FloatingText.iconFilm.get(iconIdx));
			add(icon);
		}
		@Override
		protected void layout() {
			super.layout();
			if (text != null) {
				// Text wraps to the cell width, then is centred both ways.
				text.maxWidth((int)width);
				text.setPos(
						x + (width - text.width())/2,
						y + (height - text.height())/2
				);
				PixelScene.align(text);
			}
			if (bgNine != null && icon != null) {
				// The square is always 14 pixels whatever the cell size; the 16-pixel icon rows
				// hold it, and it extends past the 10-pixel rows if used there.
				float sqSize = 14;
				bgNine.x = x + (width - sqSize)/2;
				bgNine.y = y + (height - sqSize)/2;
				bgNine.size(sqSize, sqSize);
                icon.x = bgNine.x + (sqSize - icon.width())/2;
				icon.y = bgNine.y + (sqSize - icon.height())/2;
				PixelScene.align(bgNine);
				PixelScene.align(icon);
			}
		}
	}

	/**
	 * Sixteen cells in row-major order: an icon row, then the matching value row, twice. The value
	 * for the icon at index i sits at index i + 4, so icons and value cells must be added in the
	 * same element order.
	 */
	private static class MobResistancesTable extends Component {

		private ArrayList<TableCell> cells = new ArrayList<>();
		public MobResistancesTable(Mob mob) {
			cells.add(new TableCell(FloatingText.BURNING, 0xFFFFEBEB));
			cells.add(new TableCell(FloatingText.FROST, 0xFFE2F0FF));
			cells.add(new TableCell(FloatingText.SHOCKING, 0xFFFFF7E6));
			cells.add(new TableCell(FloatingText.CORROSION, 0xFFE6FFED));
			cells.add(createValueCell(mob.getElementalResistance("FIRE_ELEMENT")));
			cells.add(createValueCell(mob.getElementalResistance("ICE_ELEMENT")));
			cells.add(createValueCell(mob.getElementalResistance("ELECTRICITY_ELEMENT")));
			cells.add(createValueCell(mob.getElementalResistance("CORROSION_ELEMENT")));
			cells.add(new TableCell(FloatingText.LIGHT_ELEMENT, 0xFFFFFFE0));
			cells.add(new TableCell(FloatingText.DARK_ELEMENT, 0xFFE6E6FA));
			cells.add(new TableCell(FloatingText.DISINTEGRATE_ELEMENT, 0xFFFFF0F5));
			cells.add(new TableCell(FloatingText.HIGH_ENERGY_ELEMENT, 0xFFE0FFFF));
			cells.add(createValueCell(mob.getElementalResistance("LIGHT_ELEMENT")));
			cells.add(createValueCell(mob.getElementalResistance("DARK_ELEMENT")));
			cells.add(createValueCell(mob.getElementalResistance("DISINTEGRATE_ELEMENT")));
			cells.add(createValueCell(mob.getElementalResistance("HIGH_ENERGY_ELEMENT")));

			for (TableCell cell : cells) {
				add(cell);
			}
		}
		/**
		 * Uses the same sign inversion as MobElementResSlot, but only three colours: red for
		 * negative, blue for positive, grey for zero.
		 */
		private TableCell createValueCell(float val) {
			String txt;
			int textColor;
			if (val < 0) {
				txt = "+" + Math.round(-val * 100) + "%";
				textColor = 0xFFFF4444;
			} else if (val > 0) {
				txt = "-" + Math.round(val * 100) + "%";
				textColor = 0xFF3399FF;
			} else {
				txt = "0%";
				textColor = 0xFF777777;
			}
			return new TableCell(txt, 6, textColor);
		}
		@Override
		protected void layout() {
			super.layout();
			// Each of the four columns gets a quarter of the table width.
			float cellW = width / 4f;

			// Rows alternate 16 for icons and 10 for values, 52 in total; the window gives the
			// table 53. The row tops come out as y, y+16, y+26 and y+42.
			float[] rowHeights = {16f, 10f, 16f, 10f};
			float[] rowY = new float[4];
			rowY[0] = y;
			rowY[1] = rowY[0] + rowHeights[0];
			rowY[2] = rowY[1] + rowHeights[1];
			rowY[3] = rowY[2] + rowHeights[2];

			for (int row = 0; row < 4; row++) {
				for (int col = 0; col < 4; col++) {
					// Row-major index matching the order cells were added in the constructor.
					int idx = (row * 4) + col;
					TableCell cell = cells.get(idx);

					float cx = x + col * cellW;
					float cy = rowY[row];

					cell.setRect(cx, cy, cellW, rowHeights[row]);
					cell.layout();
				}
			}

		}
	}
	/**
	 * Detail window of fixed width 170: title, stat text, then the resistance table.
	 */
	private static class WndMobDetails extends Window{
		private static final int WIDTH = 170;
		/**
		 * Looks keys up in WndInfoMob's message bundle, so every detail key lives there.
		 */
		private static String dMsg(String key, Object... args) {
			return Messages.get(WndInfoMob.class, key, args);
		}


		public WndMobDetails(Mob mob) {
			IconTitle titlebar = new IconTitle(null, dMsg("details_title", Messages.titleCase(mob.name())));
			titlebar.setRect(0, 0, WIDTH, 0);
			add(titlebar);

			RenderedTextBlock text = PixelScene.renderTextBlock(6);
			text.text(formatDetails(mob), WIDTH);
			text.setPos(titlebar.left(), titlebar.bottom() + 4);
			add(text);

			MobResistancesTable table = new MobResistancesTable(mob);
			// The table goes 4 below the stat text, 53 tall to hold its 52 pixels of rows.
			table.setRect(text.left(), text.bottom() + 4, WIDTH, 53);
			add(table);

					// Window height ends 2 pixels below the table.
					resize(WIDTH, (int) table.bottom() + 2);
		}
		/**
		 * Starts from default stat strings, then overrides them per mob by the runtime class's
		 * simple name. HP comes from HT and evasion from defenseSkill unless a case overrides
		 * them. Any unlisted name, including a renamed class or an unlisted subclass, keeps the
		 * defaults "1~4", "0~1", "1" and "8".
		 */
		private static String formatDetails(Mob mob) {
			String className = mob.getClass().getSimpleName();
			String hp = String.valueOf(mob.HT);
			String atk = "1~4";
			String def = "0~1";
			String speed = "1";
			String eva = String.valueOf(mob.defenseSkill);
			String acc = "8";
			String none = dMsg("d_none");
			String noAtk = dMsg("d_no_atk");
			String immov = dMsg("d_immovable");
			String scale = dMsg("d_scale");
			String water2 = dMsg("d_water_2");
			String scale133 = dMsg("d_scale_133");
			String scale125 = dMsg("d_scale_125");

			// Cases with no break fall through, so grouped class names share one set of values.
			switch(className) {
				case "Rat": atk="1~4"; def="0~1"; speed="1"; acc="8"; break;
				case "Albino": atk="1~4"; def="0~1"; speed="1"; acc="8"; break;
				case "Snake": atk="1~4"; def="0"; speed="1"; acc="10"; break;
				case "Crab": atk="1~7"; def="0~4"; speed="2"; acc="12"; break;
				case "Swarm": atk="1~4"; def="0"; speed="1"; acc="10"; break;
				case "Slime":
				case "CausticSlime": atk="2~5"; def="0"; speed="1"; acc="12"; break;
				case "Skeleton": atk="2~10"; def="0~5"; speed="1"; acc="12"; break;
				case "Thief":
				case "Bandit": atk="1~10"; def="0~3"; speed=dMsg("d_thief_spd"); acc="12"; break;
				case "DM100": atk=dMsg("d_dm100_atk"); def="0~4"; speed="1"; acc="11"; break;
				case "Guard": atk="4~12"; def="0~7"; speed="1"; acc="12"; break;
				case "Necromancer":
				case "SpectralNecromancer": atk=noAtk; def="0~5"; speed="1"; acc=none; break;
				case "Bat": atk="5~18"; def="0~4"; speed="2"; acc="16"; break;
				case "Brute":
				case "ArmoredBrute": atk=dMsg("d_brute_atk"); def="0~8"; speed="1"; acc="20"; break;
				case "Shaman": atk=dMsg("d_shaman_atk"); def="0~6"; speed="1"; acc="18"; break;
				case "Spinner": atk="10~20"; def="0~6"; speed="1"; acc="22"; break;
				case "DM200": atk="10~25"; def="0~8"; speed="1"; acc="20"; break;
				case "DM201": atk="15~25"; def="0~8"; speed=immov; acc="20"; break;
				case "Ghoul": atk="16~22"; def="0~4"; speed="1"; acc="24"; break;
				case "FireElemental":
				case "NewbornFireElemental":
				case "AllyNewBornElemental":
				case "FrostElemental":
				case "ShockElemental":
				case "ChaosElemental": atk="20~25"; def="0~5"; speed="1"; acc="25"; break;
				case "Warlock": atk="12~18"; def="0~8"; speed="1"; acc="25"; break;
				case "Monk": atk=dMsg("d_monk_atk"); def="0~2"; speed="1"; acc="30"; break;
				case "Senior": atk=dMsg("d_senior_atk"); def="0~2"; speed="1"; acc="30"; break;
				case "Golem": atk="25~30"; def="0~12"; speed="1"; acc="28"; break;
				case "RipperDemon": atk=dMsg("d_ripper_atk"); def="0~4"; speed="1"; acc="30"; break;
				case "DemonSpawner": atk=noAtk; def="0~12"; speed=immov; acc=none; break;
				case "Succubus": atk="25~30"; def="0~10"; speed="1"; acc="40"; break;
				case "Eye": atk=dMsg("d_eye_atk"); def="0~10"; speed="1"; acc="25"; break;
				case "Scorpio":
				case "Acidic": atk=dMsg("d_scorpio_atk"); def="0~16"; speed="1"; acc="36"; break;
				case "Wraith": atk=scale; def="0"; speed="1"; eva=dMsg("d_wraith_eva"); acc=scale; break;
				case "Piranha": hp=scale; atk=scale; def=scale; speed=water2; eva=scale; acc=scale; break;
				case "PhantomPiranha": hp=scale; atk=scale; def=dMsg("d_phantom_def"); speed=water2; eva=scale; acc=scale; break;
				case "Mimic": hp=scale; atk=scale; def=scale; speed="1"; eva=scale; acc=dMsg("d_mimic_acc"); break;
				case "GoldenMimic": hp=scale133; atk=scale133; def=scale133; speed=dMsg("d_golden_spd"); eva=scale133; acc=scale133; break;
				case "EbonyMimic": hp=scale125; atk=scale125; def=scale125; speed=dMsg("d_ebony_spd"); eva=scale125; acc=scale125; break;
				case "CrystalMimic": hp=scale; atk=dMsg("d_crystal_atk"); def=scale; speed=dMsg("d_crystal_spd"); eva=scale; acc=scale; break;
				case "Statue": hp=scale; atk=dMsg("d_by_weapon"); def=dMsg("d_by_depth_wep"); speed="1"; eva=scale; acc=dMsg("d_by_depth_wep"); break;
				case "ArmoredStatue": hp=dMsg("d_armored_hp"); atk=dMsg("d_by_weapon"); def=dMsg("d_by_depth_gear"); speed=dMsg("d_armored_spd"); eva=dMsg("d_armored_eva"); acc=dMsg("d_by_depth_wep"); break;
				case "RainNewt": atk="2~6"; def="0~1"; speed=dMsg("d_rainnewt_spd"); acc="13"; break;
				case "FireNewt": atk=dMsg("d_firenewt_atk"); def="0~1"; speed=dMsg("d_firenewt_spd"); acc="13"; break;
				case "NewtTail": atk=dMsg("d_tail_atk"); def="0"; speed=immov; acc=none; break;
				case "MudBoar": atk=dMsg("d_mudboar_atk"); def=dMsg("d_mudboar_def"); speed="1"; acc="15"; break;
				case "TuskKing": atk=dMsg("d_tuskking_atk"); def=dMsg("d_tuskking_def"); speed="1"; acc="15"; break;
				case "WhistleBaboon": atk=dMsg("d_baboon_atk"); def="0~2"; speed=dMsg("d_baboon_spd"); acc="15"; break;
				case "HowlerMonkey": atk=dMsg("d_howler_atk"); def="0~1"; speed="1"; acc="13"; break;
				case "JungleCroc": atk=dMsg("d_croc_atk"); def="0~6"; speed=dMsg("d_croc_spd"); acc="16"; break;
				case "AlbinoCroc": atk=dMsg("d_albinocroc_atk"); def="0~6"; speed=dMsg("d_croc_spd"); acc="16"; break;
				case "StranglerFig": atk=dMsg("d_fig_atk"); def="0~4"; speed=dMsg("d_rooted_0"); acc="14"; break;
				case "TermiteMound": atk=dMsg("d_mound_atk"); def=dMsg("d_mound_def"); speed=dMsg("d_nest_0"); acc=none; break;
				case "TermiteWorker": atk=dMsg("d_worker_atk"); def="0"; speed="1"; acc=none; break;
				case "TermiteSoldier": atk=dMsg("d_soldier_atk"); def="0"; speed="1"; acc="12"; break;
				case "JungleAlchemist": atk=dMsg("d_alchemist_atk"); def=dMsg("d_invulnerable"); speed="0"; acc=none; break;
				case "AlchemistCauldron": atk=dMsg("d_cauldron_atk"); def=dMsg("d_cauldron_def"); speed="0"; acc=none; break;
				case "MudAnaconda":
				case "AnacondaSegment": hp=dMsg("d_anaconda_hp"); atk=dMsg("d_anaconda_atk"); def=dMsg("d_anaconda_def"); speed=dMsg("d_anaconda_spd"); acc="20"; break;
			}

			// Each line is a localized label followed by its value. The resistance header comes
			// last after a blank line, and the table added below the text in the window follows
			// it.
			StringBuilder sb = new StringBuilder();
			sb.append(dMsg("d_lbl_hp")).append(hp).append("\n");
			sb.append(dMsg("d_lbl_atk")).append(atk).append("\n");
			sb.append(dMsg("d_lbl_def")).append(def).append("\n");
			sb.append(dMsg("d_lbl_spd")).append(speed).append("\n");
			sb.append(dMsg("d_lbl_eva")).append(eva).append("\n");
			sb.append(dMsg("d_lbl_acc")).append(acc).append("\n\n");
			sb.append(dMsg("d_resist_header"));
			return sb.toString();
		}
	}
}
