/*
 * Keeps one static action slot that buffs fill and empty. setAction and clearAction only set
 * needsRefresh on the live tag; its update then rebuilds the picture on the next frame. The tag
 * shows only while an action is set and the hero lives. When visibility flips, it sets
 * GameScene.updateTags.
 */
package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.noosa.Visual;

/**
 * The tag beside the toolbar for a special action a buff offers; a click performs it.
 */
public class ActionIndicator extends Tag {

	/** Something the hero can do from the action tag. */
	public interface Action {
		String actionName();

		Visual primaryVisual();

		int indicatorColor();

		void doAction();
	}

	public static Action action;
	public static ActionIndicator instance;

	private Visual primaryVis;

	/**
	 * Starts true so that the first update builds the picture for any action set before this tag
	 * existed.
	 */
	private boolean needsRefresh = true;

	public ActionIndicator() {
		super(0xFFFFFF);

		instance = this;
		visible = false;
	}

	@Override
	public void destroy() {
		super.destroy();
		// A newer tag may already have taken the static slot; only this tag's own entry is
		// cleared.
		if (instance == this) instance = null;
	}

	@Override
	protected void layout() {
		super.layout();

		if (primaryVis != null) center(primaryVis);
	}

	@Override
	public synchronized void update() {
		super.update();

		if (needsRefresh) {
			needsRefresh = false;
			rebuild();
		}

		boolean show = action != null && Dungeon.hero != null && Dungeon.hero.isAlive();
		if (visible != show) {
			visible = show;
			GameScene.updateTags = true;
		}
	}

	private void rebuild() {
		if (primaryVis != null) {
			// Removes the old picture before adding the new one, so two never show at once.
			primaryVis.killAndErase();
			primaryVis = null;
		}
		if (action != null) {
			primaryVis = action.primaryVisual();
			add(primaryVis);
			bg.hardlight(action.indicatorColor());
		}
		layout();
	}

	@Override
	protected void onClick() {
		// Ignores clicks while the hero is busy or absent.
		if (action != null && Dungeon.hero != null && Dungeon.hero.ready) {
			action.doAction();
		}
	}

	@Override
	protected String hoverText() {
		return action != null ? action.actionName() : null;
	}

	public static void setAction(Action action) {
		ActionIndicator.action = action;
		refresh();
	}

	public static void clearAction(Action action) {
		// Clears only when the caller's action is the current one, so one buff cannot remove
		// another buff's action.
		if (ActionIndicator.action == action) {
			ActionIndicator.action = null;
			refresh();
		}
	}

	public static void refresh() {
		if (instance != null) {
			instance.needsRefresh = true;
		}
	}
}
