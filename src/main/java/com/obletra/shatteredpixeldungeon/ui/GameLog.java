package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.ui.Component;

import java.util.ArrayList;

/**
 * The last lines of the game log, stacked upwards from the bottom of the game screen; new lines
 * of GLog are picked up each frame.
 */
public class GameLog extends Component {

	private static final int MAX_LINES = 3;

	private int seen;

	private final ArrayList<RenderedTextBlock> lines = new ArrayList<>();

	public GameLog() {
		super();
		//lines already logged (e.g. on the level before) show again on a new screen
		seen = Math.max(0, GLog.total - MAX_LINES);
	}

	@Override
	public synchronized void update() {
		ArrayList<GLog.Entry> fresh = GLog.since(seen);
		seen = GLog.total;

		if (!fresh.isEmpty()) {
			for (GLog.Entry e : fresh) {
				RenderedTextBlock line = PixelScene.renderTextBlock(e.text, 6);
				line.hardlight(e.color);
				lines.add(line);
				add(line);
			}
			while (lines.size() > MAX_LINES) {
				RenderedTextBlock old = lines.remove(0);
				remove(old);
				old.destroy();
			}
			layout();
		}

		super.update();
	}

	@Override
	protected void layout() {
		float pos = y;
		for (int i = lines.size() - 1; i >= 0; i--) {
			RenderedTextBlock line = lines.get(i);
			line.maxWidth((int) width);
			line.setPos(x, pos - line.height());
			PixelScene.align(line);
			pos -= line.height() + 1;
		}
	}
}
