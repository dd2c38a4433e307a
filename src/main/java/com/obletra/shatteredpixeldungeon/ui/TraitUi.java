/*
 * Small drawing pieces for trait screens: Outline frames a component with four one-pixel
 * ColorBlocks, DashedBox redraws a dashed border on each layout, and Chip sizes a text label to
 * its content over a solid or nine-patch backdrop. Shared helpers clamp block sizes at zero and
 * read the accent from Window.TITLE_COLOR, which UITheme.apply() sets.
 */
package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.Chrome;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.TraitsSpriteSheet;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;
import com.watabou.noosa.NinePatch;
import com.watabou.noosa.ui.Component;

/** 词条界面共用的小部件与配色工具。 */
public final class TraitUi {

	private TraitUi() {}

	/** 弱文本色（灰）。 */
	public static final int TEXT_DIM = 0xA8A8A8;

	/** 更暗的弱文本色（灰）。 */
	public static final int TEXT_FAINT = 0x808080;

	/** 主题强调色（跟随当前 UI 主题的标题色）。 */
	public static int accent() {
		return Window.TITLE_COLOR;
	}

	/**
	 * Cuts frame idx out of the traits sheet's film, so idx must be a valid index in that film.
	 */
	public static Image icon(int idx) {
		Image im = new Image("fpd/png/traits.png");
		im.frame(TraitsSpriteSheet.getFilm().get(idx));
		return im;
	}

	public static void place(ColorBlock b, float x, float y, float w, float h) {
		b.x = x;
		b.y = y;
		// Negative widths or heights collapse to 0, so a component thinner than its border gets
		// empty blocks instead of negative sizes.
		b.size(Math.max(0, w), Math.max(0, h));
	}

	/**
	 * 1px 纯色矩形描边。
	 */
	public static class Outline extends Component {
		private ColorBlock top, bottom, left, right;
		private final int color;

		public Outline(int argb) {
			color = argb;
			top = new ColorBlock(1, 1, color);
			add(top);
			bottom = new ColorBlock(1, 1, color);
			add(bottom);
			left = new ColorBlock(1, 1, color);
			add(left);
			right = new ColorBlock(1, 1, color);
			add(right);
		}

		@Override
		protected void layout() {
			super.layout();
			place(top, x, y, width, 1);
			place(bottom, x, y + height - 1, width, 1);
			place(left, x, y, 1, height);
			place(right, x + width - 1, y, 1, height);
		}
	}

	/**
	 * 虚线描边：沿四条边每段画 2px、间隔 1px；每次布局时重建所有线段。
	 */
	public static class DashedBox extends Component {
		private final int color;
		private Group dashes;

		public DashedBox(int argb) {
			color = argb;
		}

		@Override
		protected void createChildren() {
			super.createChildren();
			dashes = new Group();
			add(dashes);
		}

		@Override
		protected void layout() {
			super.layout();
			// Old dashes are destroyed and the group cleared first; otherwise each layout would
			// stack another full set of blocks.
			for (Gizmo g : dashes.membersSnapshot()) {
				if (g != null) {
					g.destroy();
				}
			}
			dashes.clear();

			int w = (int) width, h = (int) height;
			// Top and bottom dashes start every 3 px, 2 px long, with the last one cut short:
			// width 7 gives dashes at 0-1, 3-4 and a 1 px dash at 6.
			for (int i = 0; i < w; i += 3) {
				int len = Math.min(2, w - i);
				dash(x + i, y, len, 1);
				dash(x + i, y + h - 1, len, 1);
			}
			// Sides start at 3 and stop before h-1, skipping corner rows the horizontal runs
			// already cover; height 7 gives one 2 px dash at rows 3-4.
			for (int j = 3; j < h - 1; j += 3) {
				int len = Math.min(2, h - 1 - j);
				dash(x, y + j, 1, len);
				dash(x + w - 1, y + j, 1, len);
			}
		}

		private void dash(float dx, float dy, float dw, float dh) {
			ColorBlock c = new ColorBlock(1, 1, color);
			place(c, dx, dy, dw, dh);
			dashes.add(c);
		}
	}

	/**
	 * 单个文本 chip，尺寸随文本自适应。
	 * filled=true 用主题强调色实心底 + 深字；false 用 GREY_BUTTON 底框 + 主题弱文本色。
	 */
	public static class Chip extends Component {
		private NinePatch bg;
		private ColorBlock fill;
		private RenderedTextBlock txt;

		public Chip(String text, boolean filled) {
			if (filled) {
				// OR with 0xFF000000 forces full opacity, because accent() holds an RGB value with
				// no alpha byte.
				fill = new ColorBlock(1, 1, 0xFF000000 | accent());
				add(fill);
			} else {
				bg = Chrome.get(Chrome.Type.GREY_BUTTON);
				add(bg);
			}
			// 实心底时用深字，否则用主题弱文本色。
			txt = PixelScene.renderTextBlock(text, 5);
			txt.hardlight(filled ? 0x202020 : UIThemeColors.current().chipDimText);
			add(txt);
			width = txt.width() + 5;
			height = txt.height() + 2;
		}

		public float reqWidth() {
			return txt.width() + 5;
		}

		public float reqHeight() {
			return txt.height() + 2;
		}

		@Override
		protected void layout() {
			super.layout();
			if (bg != null) {
				bg.x = x;
				bg.y = y;
				bg.size(width, height);
			}
			if (fill != null) {
				place(fill, x, y, width, height);
			}
			txt.setPos(x + (width - txt.width()) / 2f, y + (height - txt.height()) / 2f);
			PixelScene.align(txt);
		}
	}
}
