package com.obletra.shatteredpixeldungeon.scenes;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.ObleTraDungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Camera;

import java.io.IOException;

/**
 * The loading screen between the title and the game: it starts a new run with the chosen hero
 * class or loads the saved one, then opens the game screen.
 */
public class InterlevelScene extends PixelScene {

	public enum Mode {
		NEW, CONTINUE
	}

	public static Mode mode = Mode.NEW;

	/** The class of the hero a new run starts with (set by the hero select screen). */
	public static HeroClass selectedClass = HeroClass.WARRIOR;

	private boolean done = false;

	@Override
	public void create() {
		super.create();

		RenderedTextBlock message = renderTextBlock(
				Messages.get(this, mode == Mode.NEW ? "creating" : "loading"), 9);
		message.setPos(
				(Camera.main.width - message.width()) / 2f,
				(Camera.main.height - message.height()) / 2f);
		align(message);
		add(message);

		fadeIn();
	}

	@Override
	public void update() {
		super.update();

		//the work runs on the first frame, once the message is up
		if (done) return;
		done = true;

		try {
			switch (mode) {
				case NEW:
					startNewRun();
					break;
				case CONTINUE:
					continueRun();
					break;
			}
		} catch (IOException e) {
			ObleTraDungeon.reportException(e);
			ObleTraDungeon.switchScene(TitleScene.class);
			return;
		}

		ObleTraDungeon.switchNoFade(GameScene.class);
	}

	private void startNewRun() {
		GLog.wipe();
		Dungeon.init(selectedClass);

		Level level = Dungeon.newLevel();
		Dungeon.switchLevel(level, -1);
	}

	private void continueRun() throws IOException {
		GLog.wipe();
		Dungeon.loadGame();
		Level level = Dungeon.loadLevel();
		if (level == null) {
			level = Dungeon.newLevel();
			Dungeon.switchLevel(level, -1);
		} else {
			Dungeon.switchLevel(level, Dungeon.hero.pos);
		}
	}

	@Override
	protected void onBackPressed() {
		//the run is being set up; it can't be left halfway
	}
}
