/*
 * Shows a 24×24 HUD button that fires danmaku using the hero's DanmakuPactBuff. A tap sets
 * clickPending and starts a 0.25 s window. update() counts that window down and calls
 * onSingleClick when it runs out. A second tap inside the window clears the pending tap and runs
 * onDoubleClick instead, which picks a cell, stores an aim direction in the buff and spends time
 * or fires a pilot shot. A long press opens the pact window. Each frame, update() also shows or
 * hides the button by whether the buff exists and colours five charge pips from bigShotCharge.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactAffix;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.CompositeTagSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.Button;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;

/**
 * 弹幕发射按钮
 * 始终显示弹幕图标，点击发射弹幕。
 */
public class DanmakuDeckUI extends Button {

	private Image icon;

	// 蓄力指示槽：单行横向排列在底边中心的五个色块。
	private ColorBlock[] chargePips;

	/**
	 * Pips whose index is below the buff's bigShotCharge use PIP_ON and the rest use PIP_OFF.
	 */
	private static final int PIP_ON  = 0xFFFFD34A;
	private static final int PIP_OFF = 0xFF3A3A3A;

	public DanmakuDeckUI(){
		super();
		setSize(24, 24);

		// 默认不可见（由 update() 控制）
		visible = false;
		// Staying active while invisible keeps update() running, so the button can make itself
		// visible again once the buff appears.
		active = true;
	}

	@Override
	protected void createChildren() {
		super.createChildren();

		// 唯一图标：使用 compositetag.png 中的专属弹幕标签
		icon = new Image("fpd/png/compositetag.png");
		icon.frame(CompositeTagSpriteSheet.film.get(CompositeTagSpriteSheet.BARRAGE_TAG));
		add(icon);

		// 五个横向蓄力点（位置在 layout() 里设置）
		chargePips = new ColorBlock[5];
		for (int i = 0; i < chargePips.length; i++) {
			// 2px 高、3px 宽的迷你横线色块
			chargePips[i] = new ColorBlock(3, 2, PIP_OFF);
			chargePips[i].visible = false;
			add(chargePips[i]);
		}
	}

	@Override
	protected void layout() {
		super.layout();
		if (icon != null){
			icon.x = x;
			icon.y = y;
			// Stretches the icon frame to fill the button; a frame half the button's size gets a
			// scale of 2.
			icon.scale.set(
					width / icon.width,
					height / icon.height
			);
		}
		// 子元素尚未创建时跳过
		if (chargePips == null) return;
		// 底边中心的横向一排：
		//   - 每个 pip 是 3×2：每个占 4px 步进（3 宽 + 1 缝）
		//   - 总宽 = N*4 - 1（去掉末尾多出来的 1px 缝）
		//   - 居中：左起 x = self.x + (width - totalW)/2
		//   - 底齐：y = self.y + height - 3
		float pipsW = chargePips.length * 4 - 1;
		for (int i = 0; i < chargePips.length; i++){
			if (chargePips[i] != null){
				// With width 24, pipsW is 5*4-1 = 19 and the start offset is (24-19)/2 = 2.5, so
				// the pips sit at x+2.5, 6.5, 10.5, 14.5 and 18.5.
				chargePips[i].x = x + (width - pipsW) / 2f + i * 4;
				// On a 24px button the pips start at y+21 and cover rows 21–22, leaving one row
				// below them.
				chargePips[i].y = y + height - 3;
			}
		}
	}

	// 双击检测相关字段
	private float clickTimer = 0;
	/**
	 * clickPending and clickTimer are shared with update(), which fires the delayed single click
	 * when the timer reaches zero.
	 */
	private boolean clickPending = false;

	// ========== 点击交互 ==========

	@Override
	protected void onClick() {
		super.onClick();

		if (clickPending) {
			// 第二次点击 → 双击：进入自定义方向模式
			clickPending = false;
			clickTimer = 0;
			// Clearing clickPending here means update() never runs onSingleClick for the first tap
			// of a double click.
			onDoubleClick();
		} else {
			// 第一次点击：启动双击检测计时器
			clickPending = true;
			clickTimer = 0.25f; // 250ms 双击窗口
		}
	}

	/**
	 * 单击：使用选中的弹幕卡发射
	 */
	private void onSingleClick() {
		if (Dungeon.hero == null || !Dungeon.hero.ready) return;
		// When cancel() reports true, the click only closes what was open and nothing fires.
		if (GameScene.cancel()) return;

		DanmakuPactBuff buff = Dungeon.hero.buff(DanmakuPactBuff.class);
		if (buff == null) return;

		// The search starts at preparedIndex, and -1 means no slot can fire.
		int toFire = buff.findNextIndependentSlot(buff.preparedIndex);

		if (toFire == -1) {
			GLog.w(DanmakuText.get("no_cards"));
			return;
		}

		int range = buff.slots[toFire].range();
		// The target cell lies along the stored fire angle at the chosen slot's range.
		int cell = buff.getTargetCellAlongFireAngle(range);
		buff.fire(cell);
	}


	/**
	 * 双击：自定义方向模式——选择目标格子，计算方向角度并存储
	 */
	private void onDoubleClick() {
		if (Dungeon.hero == null || !Dungeon.hero.ready) return;
		if (GameScene.cancel()) return;

		DanmakuPactBuff buff = Dungeon.hero.buff(DanmakuPactBuff.class);
		if (buff == null) return;

		GameScene.selectCell(new CellSelector.Listener() {
			@Override
			public void onSelect(Integer cell) {
				// A null cell means the selection was cancelled, and the hero's own cell gives no
				// direction.
				if (cell != null && cell != Dungeon.hero.pos) {
					int w = Dungeon.level.width();
					int heroX = Dungeon.hero.pos % w;
					int heroY = Dungeon.hero.pos / w;
					int targetX = cell % w;
					int targetY = cell / w;

					double dx = targetX - heroX;
					double dy = targetY - heroY;
					// Rows grow downward, so a target one right and one down gives dx=1, dy=1 and
					// angle π/4; a negative atan2 result is shifted into [0, 2π).
					double angle = Math.atan2(dy, dx);
					if (angle < 0) angle += 2 * Math.PI;

					// 奥术瞄准：精细罗盘决定是否使用24方向
					boolean fineCompass = buff.getAffixTier(DanmakuPactAffix.AIM_FINE_COMPASS) > 0;
					if (fineCompass) {
						// 24方向模式：支持15°步进
						buff.is24Direction = true;
						// The % 24 wraps angles just under 2π: 355° rounds to 24, which becomes 0.
						// For π/4 the result is 3, which is 45°.
						buff.fireDirection24 = (int) Math.round(angle / (Math.PI / 12)) % 24;
						// 同步8方向
						buff.fireDirection = (int) Math.round(angle / (Math.PI / 4)) % 8;
						int deg = (int) Math.round(buff.fireDirection24 * 15.0);
						GLog.i(DanmakuText.get("aim_fine", deg));
					} else {
						// 8方向模式：传统45°步进
						buff.is24Direction = false;
						buff.fireDirection = (int) Math.round(angle / (Math.PI / 4)) % 8;
						GLog.i(DanmakuText.get("aim_dir", getDirectionName(buff.fireDirection)));
					}
					GameScene.updateTags = true;

					// 奥术瞄准：快速校准缩短时停
					int calTier = buff.getAffixTier(DanmakuPactAffix.AIM_FAST_CALIBRATION);
					// Each calibration tier cuts 15% of the 2-turn delay; tier 2 gives 2 * (1 -
					// 0.3) = 1.4.
					float delay = 2.0f * (1f - 0.15f * calTier);

					// 即刻开火：瞄准后立刻用引航弹幕攻击
					if (buff.getAffixTier(DanmakuPactAffix.AIM_READY_FIRE) > 0 && buff.hasAnyDanmaku()) {
						// The pilot shot takes the delay in place of spendAndNext; otherwise
						// aiming alone costs the delay.
						buff.firePilotDanmaku(buff.getFireAngle(), delay);
					} else {
						Dungeon.hero.spendAndNext(delay);
					}
				}
			}

			@Override
			public String prompt() {
				return DanmakuText.get("aim_prompt");
			}
		});
	}

	/**
	 * 长按：打开完整的弹幕网格面板。
	 */
	@Override
	protected boolean onLongClick() {
		// Returning false leaves the long press unhandled when there is no hero or no buff.
		if (Dungeon.hero == null) return false;
		DanmakuPactBuff buff = Dungeon.hero.buff(DanmakuPactBuff.class);
		if (buff == null) return false;
		GameScene.show(new WndDanmakuPact(buff));
		return true;
	}

	// ========== 按下效果 ==========

	@Override
	protected void onPointerDown() {
		if (icon != null) icon.brightness(1.5f);
		Sample.INSTANCE.play("sounds/click.mp3");
	}

	@Override
	protected void onPointerUp() {
		if (icon != null) icon.resetColor();
	}

	// ========== 浮动提示 ==========

	@Override
	protected String hoverText() {
		DanmakuPactBuff buff = Dungeon.hero != null ? Dungeon.hero.buff(DanmakuPactBuff.class) : null;
		// Falls back to direction 0's name when there is no buff.
		String dirStr = getDirectionName(0);
		if (buff != null) {
			// Degrees are shown only when both the 24-direction flag and the affix are present;
			// otherwise the eight-direction name is used.
			if (buff.is24Direction && buff.getAffixTier(DanmakuPactAffix.AIM_FINE_COMPASS) > 0) {
				dirStr = (buff.fireDirection24 * 15) + "°";
			} else {
				dirStr = getDirectionName(buff.fireDirection);
			}
		}
		String hover = DanmakuText.get("deck_hover", dirStr);
		if (buff != null && buff.hasBigShot()) {
			// Charge is reported out of 5, matching the five pips.
			hover += "\n" + DanmakuText.get("big_shot_charge", buff.bigShotCharge, 5);
		}
		return hover;
	}

	// ========== 外观更新 ==========

	@Override
	public void update() {
		super.update();

		// 处理双击检测计时器
		if (clickPending) {
			clickTimer -= Game.elapsed;
			if (clickTimer <= 0) {
				// 双击超时：执行单击操作
				clickPending = false;
				// The single-click action runs from update(), so a lone tap fires about 0.25 s
				// after it is made.
				onSingleClick();
			}
		}

		// 更新蓄力指示蓄力点
		DanmakuPactBuff pipBuff = Dungeon.hero != null
				? Dungeon.hero.buff(DanmakuPactBuff.class) : null;
		// Pips stay hidden while the button is hidden or the buff has no big shot.
		boolean showPips = visible && pipBuff != null && pipBuff.hasBigShot();
		for (int i = 0; i < chargePips.length; i++) {
			if (chargePips[i] != null) {
				chargePips[i].visible = showPips;
				if (showPips) {
					// With bigShotCharge 3, pips 0–2 are lit and pips 3–4 are dark.
					chargePips[i].color(i < pipBuff.bigShotCharge ? PIP_ON : PIP_OFF);
				}
			}
		}

		// 动态控制可见性：有 DanmakuPactBuff 时显示，否则隐藏
		// 可见性变化时设 updateTags=true，让 HUD 及时刷新。
		if (Dungeon.hero != null) {
			boolean shouldBeVisible = Dungeon.hero.buff(DanmakuPactBuff.class) != null;
			// updateTags is set only when visibility actually changes, not every frame.
			if (shouldBeVisible != visible) {
				visible = shouldBeVisible;
				GameScene.updateTags = true;
			}
		} else if (visible) {
			visible = false;
			GameScene.updateTags = true;
		}
	}

	private static String getDirectionName(int dir) {
		// Only 0–7 have names; any other value gets the dir_unknown text.
		if (dir < 0 || dir > 7) return DanmakuText.get("dir_unknown");
		return DanmakuText.get("dir_" + dir);
	}
}
