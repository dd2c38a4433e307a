// Stand-in of the engine: the root group of what is on screen; hears the back and menu keys.
package com.watabou.noosa;

import com.badlogic.gdx.Input;
import com.watabou.input.KeyEvent;
import com.watabou.utils.Signal;

public class Scene extends Group {

	private Signal.Listener<KeyEvent> keyListener;

	public void create() {
		KeyEvent.addKeyListener(keyListener = new Signal.Listener<KeyEvent>() {
			@Override
			public boolean onSignal(KeyEvent event) {
				if (Game.instance != null && event.pressed) {
					if (KeyEvent.isBackKey(event)) {
						onBackPressed();
					} else if (event.code == Input.Keys.MENU) {
						onMenuPressed();
					}
				}
				return false;
			}
		});
	}

	@Override
	public void destroy() {
		KeyEvent.removeKeyListener(keyListener);
		super.destroy();
	}

	public void onPause() {
	}

	public void onResume() {
	}

	@Override
	public void update() {
		super.update();
	}

	@Override
	public Camera camera() {
		return Camera.main;
	}

	protected void onBackPressed() {
		if (Game.instance != null) Game.instance.finish();
	}

	protected void onMenuPressed() {
	}
}
