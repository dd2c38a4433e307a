/*
 * Provides a 12×12 HUD toggle for SPDSettings.danmakuPreview, drawn as an eye over a rounded
 * backing. Both textures are painted at runtime into TextureCache from character maps and reused
 * by key. A click flips the setting and refreshes the icon right away. Each frame, update() shows
 * the toggle only while the hero has DanmakuPactBuff, and while it is shown it calls refreshIcon,
 * which swaps the texture only when the setting differs from shownOn.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui;

import com.badlogic.gdx.graphics.Pixmap;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.obletra.shatteredpixeldungeon.ui.Button;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Texture;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;

/**
 * 弹幕轨迹预览开关——12×12 的小眼睛。
 *
 * <p>点击切换 {@link SPDSettings#danmakuPreview()} 的开关状态。
 * 眼睛随开关形态变化（睁开 / 闭合），仅有
 * {@link DanmakuPactBuff} 时可见。
 */
public class DanmakuPreviewToggle extends Button {

	// 比开火按钮（DanmakuDeckUI 24px）小，只是个轻量的开关。
	public static final int SIZE = 12;

	// 像素眼睛精灵，每行一个字符串；G/O/P/Y 各对应一种颜色，其它字符透明。
	// 闭眼版只画一道闭合的眼线，不渲染瞳孔。
	private static final String[] EYE_ON = {
		"............",
		"............",
		"...OOOOOO...",
		"..O..YY..O..",
		".O..YPPY..O.",
		".O..YPPY..O.",
		"..O..YY..O..",
		"...OOOOOO...",
		"............",
		"............"
	};
	/**
	 * EYE_OFF is also the icon built in createChildren, before any refresh.
	 */
	private static final String[] EYE_OFF = {
		"............",
		"............",
		"............",
		"............",
		".G........G.",
		"..GGGGGGGG..",
		"...G.G.G.G..",
		"............",
		"............",
		"............"
	};

	private Image bg;
	private Image icon;
	/**
	 * shownOn starts false to match the initial off texture, so refreshIcon makes no swap while
	 * the setting is off.
	 */
	private boolean shownOn;

	public DanmakuPreviewToggle() {
		super();
		setSize(SIZE, SIZE);
		visible = false; // 仅有 DanmakuPactBuff 时可见
	}

	@Override
	protected void createChildren() {
		super.createChildren();

		// 圆角深色底，让小眼睛有稳定的衬底
		bg = new Image(texture("danmaku_preview_toggle_bg", null));
		add(bg);

		icon = new Image(texture("danmaku_preview_toggle_off", EYE_OFF));
		add(icon);
	}

	@Override
	protected void layout() {
		super.layout();
		if (bg != null) {
			bg.x = x;
			bg.y = y;
		}
		if (icon != null) {
			icon.x = x;
			// The icon sits 1px lower than the backing, inside the same 12px square.
			icon.y = y + 1;
		}
	}

	@Override
	protected void onClick() {
		SPDSettings.danmakuPreview(!SPDSettings.danmakuPreview());
		Sample.INSTANCE.play("sounds/click.mp3");
		// Refreshing here updates the eye at once rather than waiting for the next update().
		refreshIcon();
	}

	private void refreshIcon() {
		boolean on = SPDSettings.danmakuPreview();
		// 避免未变更时每帧都重设纹理
		if (on == shownOn && icon.texture != null) return;
		shownOn = on;
		icon.texture(texture(on ? "danmaku_preview_toggle_on" : "danmaku_preview_toggle_off",
				on ? EYE_ON : EYE_OFF));
	}

	@Override
	public void update() {
		super.update();

		// 仅有 DanmakuPactBuff 时可见。
		boolean should = Dungeon.hero != null
				&& Dungeon.hero.buff(DanmakuPactBuff.class) != null;
		if (should != visible) {
			visible = should;
		}
		// 让眼睛状态与设置保持同步。
		if (visible && icon != null) {
			// Re-reading the setting each frame also picks up changes made outside this button.
			refreshIcon();
		}
	}

	@Override
	protected void onPointerDown() {
		if (icon != null) icon.brightness(1.5f);
	}

	@Override
	protected void onPointerUp() {
		if (icon != null) icon.resetColor();
	}

	/**
	 * 构建（或从缓存取出）一个 12×12 的 SmartTexture：若给定 {@code map}
	 * 则按其绘制眼睛精灵，否则（map 为 null）绘制圆角底板。
	 */
	private static SmartTexture texture(String key, String[] map) {
		// A cached key returns the texture first painted under it, so each sprite is drawn only
		// once.
		if (TextureCache.contains(key)) return TextureCache.get(key);
		SmartTexture t = TextureCache.create(key, SIZE, SIZE);
		// NEAREST filtering keeps the pixel art sharp when it is scaled.
		t.filter(Texture.NEAREST, Texture.NEAREST);

		// 颜色为 RGBA8888
		final int BG_FILL  = 0x16121AB0;  // 底板内部
		final int BG_EDGE  = 0x2A2430C0;  // 底板边缘
		final int CLOSED   = 0x8A8690FF;  // 闭眼线（G）
		final int RIM      = 0xECE6DCFF;  // 眼眶（O）
		final int PUPIL    = 0xFFDE78FF;  // 瞳孔（P）
		final int IRIS     = 0xE8A03CFF;  // 虹膜（Y）

		Pixmap pm = t.bitmap;
		// With blending off, transparent pixels overwrite the pixmap instead of blending into it.
		pm.setBlending(Pixmap.Blending.None);
		for (int y = 0; y < SIZE; y++) {
			for (int x = 0; x < SIZE; x++) {
				int c;
				if (map == null) {
					// 背景：四角透明、边缘一圈较亮、内部填充。
					boolean corner = (x == 0 || x == SIZE - 1) && (y == 0 || y == SIZE - 1);
					boolean edge   = (x == 0 || y == 0 || x == SIZE - 1 || y == SIZE - 1);
					if (corner)     c = 0x00000000;
					else if (edge)  c = BG_EDGE;
					else            c = BG_FILL;
				} else {
					// 图标（眼睛）：map[y] 的第 x 个字符决定颜色，超出行数或其它字符透明。
					if (y >= map.length) {
						// Each map has 10 rows of 12 characters, so rows 10 and 11 stay
						// transparent and charAt(x) stays in range.
						c = 0x00000000;
					} else {
						char m = map[y].charAt(x);
						switch (m) {
							case 'Y': c = IRIS;       break;
							case 'G': c = CLOSED;     break;
							case 'O': c = RIM;        break;
							case 'P': c = PUPIL;      break;
							default:  c = 0x00000000; break;
						}
					}
				}
				pm.drawPixel(x, y, c);
			}
		}
		// Hands the painted pixmap back to the texture so the pixels are used when drawn.
		t.bitmap(pm);
		return t;
	}
}
