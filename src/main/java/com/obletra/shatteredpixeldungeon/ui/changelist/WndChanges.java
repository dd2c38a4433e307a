/*
 * Shows a titled message window and puts an invisible pointer area behind it, sized to the UI
 * camera, the main camera or the game screen. A click on that area closes the window unless the
 * scroll view reports a click to suppress, so ending a drag does not close it.
 */
package com.obletra.shatteredpixeldungeon.ui.changelist;

import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.windows.WndTitledMessage;
import com.watabou.input.PointerEvent;
import com.watabou.noosa.Image;
import com.watabou.noosa.PointerArea;

// 更新日志窗口：整屏透明块接住窗外点击并关闭窗口；内部滚动区刚拖动过时吞掉这次点击。
public class WndChanges extends WndTitledMessage {

	public WndChanges(Image icon, String title, String message) {
		super(icon, title, message);
		// 用整屏透明块接住窗外点击并关闭窗口。
		// 点击时若内部滚动区刚拖动过，先吞掉这次 click，避免滚动结束误关窗。
		// 使用局部 camera 引用，uiCamera 为空时回退到 Camera.main。
		com.watabou.noosa.Camera cam = PixelScene.uiCamera != null ? PixelScene.uiCamera : com.watabou.noosa.Camera.main;
		// 遮挡区尺寸取所用 camera 的尺寸，camera 都不可用时退回 Game 尺寸。
		float blockW = PixelScene.uiCamera != null ? PixelScene.uiCamera.width : (cam != null ? cam.width : com.watabou.noosa.Game.width);
		float blockH = PixelScene.uiCamera != null ? PixelScene.uiCamera.height : (cam != null ? cam.height : com.watabou.noosa.Game.height);
		// Each side is kept at least 1, even when the size source reports 0.
		PointerArea blocker = new PointerArea(0, 0, Math.max(1, blockW), Math.max(1, blockH)) {
			@Override
			protected void onPointerDown(PointerEvent event) {
				if (scrollView != null) scrollView.consumeSuppressedClick();
			}
			@Override
			protected void onClick(PointerEvent event) {
				if (scrollView != null && scrollView.consumeSuppressedClick()) return;
				onBackPressed();
			}
		};
		// Set to the same camera whose size was used, so the area covers that camera's view.
		blocker.camera = cam;
		// Added at the back so it sits behind the window's own children.
		addToBack(blocker);
		// blocker 加入后重新同步滚动区子节点的点击优先级。
		if (scrollView != null) scrollView.syncChildPointerPriority();
	}
}
