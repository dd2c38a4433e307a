package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.utils.Bundle;

import java.util.ArrayList;

/**
 * Sandbox tool that puts one thing of a kind picked from a list on a cell: "set" picks the kind
 * from the list, "place" asks for the cell. The kind picked is kept with the tool.
 */
public abstract class KindPlacer extends TestItem {

	public static final String AC_PLACE = "place";
	public static final String AC_SET = "set";

	private final Class<?>[] kinds;
	// the key the kind picked is saved under
	private final String key;
	private int selected = 0;

	{
		defaultAction = AC_PLACE;
	}

	protected KindPlacer(Class<?>[] kinds, String key) {
		this.kinds = kinds;
		this.key = key;
	}

	// puts a new one of the kind on the cell of the floor, if it can go there
	protected abstract void place(int cell, Class<?> kind);

	@Override
	public String name() {
		return Messages.get(this, "name", kinds[selected].getSimpleName());
	}

	@Override
	public ArrayList<String> actions(Hero hero) {
		ArrayList<String> actions = super.actions(hero);
		actions.add(AC_PLACE);
		actions.add(AC_SET);
		return actions;
	}

	@Override
	public void execute(Hero hero, String action) {
		super.execute(hero, action);
		curUser = hero;
		if (action.equals(AC_PLACE)) {
			GameScene.selectCell(placer);
		} else if (action.equals(AC_SET)) {
			String[] labels = new String[kinds.length];
			for (int i = 0; i < kinds.length; i++) labels[i] = kinds[i].getSimpleName();
			GameScene.show(new WndPickList(Messages.get(this, "pick"), labels, selected, i -> selected = i));
		}
	}

	private final CellSelector.Listener placer = new CellSelector.Listener() {
		@Override
		public void onSelect(Integer cell) {
			if (cell == null || Dungeon.level == null) return;
			place(cell, kinds[selected]);
		}

		@Override
		public String prompt() {
			return Messages.get(KindPlacer.this, "prompt");
		}
	};

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(key, selected);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		selected = Math.max(0, Math.min(kinds.length - 1, bundle.getInt(key)));
	}
}
