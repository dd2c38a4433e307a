package com.obletra.shatteredpixeldungeon.items.spells;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;

/** A spell cast at a cell the caster picks; cancelling keeps the spell. */
public abstract class TargetedSpell extends Spell {

	@Override
	protected void onCast(Hero hero) {
		GameScene.selectCell(targeter);
	}

	/** The effect at the picked cell; return false if it did nothing and the spell is kept. */
	protected abstract boolean affectTarget(Hero hero, int cell);

	private final CellSelector.Listener targeter = new CellSelector.Listener() {

		@Override
		public void onSelect(Integer cell) {
			if (cell == null || !(curItem instanceof TargetedSpell)) return;
			TargetedSpell spell = (TargetedSpell) curItem;
			if (spell.affectTarget(curUser, cell)) {
				spell.spent(curUser);
			}
		}

		@Override
		public String prompt() {
			return Messages.get(TargetedSpell.this, "prompt");
		}
	};
}
