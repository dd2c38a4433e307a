package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.*;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.*;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.*;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.*;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundle;
import com.watabou.utils.Reflection;

import java.util.ArrayList;

/**
 * Sandbox tool: "set" picks a mob kind from a list, "place" puts one of it on a chosen free cell.
 * The kind picked is kept with the tool.
 */
public class MobPlacer extends TestItem {

	public static final String AC_PLACE = "place";
	public static final String AC_SET = "set";

	private static final Class<?>[] MOBS = {
			Snake.class, Shaman.class, Eye.class, Golem.class, Spinner.class, Warlock.class, Monk.class,
			Ghoul.class, Necromancer.class, CrystalWisp.class, Mimic.class, DM100.class, DM200.class, DM300.class,
			Yuhuaqi.class,
			Dandelion.class, GiantDandelion.class, GiantMushroom.class, Mole.class, MoleMiner.class, Treant.class, Vine.class,
			JungleCroc.class, AlbinoCroc.class, RainNewt.class, FireNewt.class, HowlerMonkey.class, MudBoar.class,
			StranglerFig.class, TermiteMound.class, TermiteSoldier.class, TermiteWorker.class, WhistleBaboon.class,
			MudAnaconda.class,
			ChandelierSpider.class, ClocktowerWraith.class, DialBallista.class, HourglassGolem.class, ShieldGuard.class,
			SpiritDoll.class, ClockTowerTwinBoss.class
	};

	private int selected = 0;

	{
		image = ItemSpriteSheet.MOB_HOLDER;
		defaultAction = AC_PLACE;
	}

	@Override
	public String name() {
		return Messages.get(this, "name", MOBS[selected].getSimpleName());
	}

	@Override
	public String desc() {
		return Messages.get(this, "desc");
	}

	@Override
	public ArrayList<String> actions(Hero hero) {
		ArrayList<String> actions = super.actions(hero);
		actions.add(AC_PLACE);
		actions.add(AC_SET);
		return actions;
	}

	@Override
	public String actionName(String action, Hero hero) {
		if (action.equals(AC_PLACE)) return Messages.get(this, "ac_place");
		if (action.equals(AC_SET)) return Messages.get(this, "ac_set");
		return super.actionName(action, hero);
	}

	@Override
	public void execute(Hero hero, String action) {
		super.execute(hero, action);
		curUser = hero;
		if (action.equals(AC_PLACE)) {
			GameScene.selectCell(placer);
		} else if (action.equals(AC_SET)) {
			String[] labels = new String[MOBS.length];
			for (int i = 0; i < MOBS.length; i++) labels[i] = MOBS[i].getSimpleName();
			GameScene.show(new WndPickList(Messages.get(this, "pick"), labels, selected, i -> selected = i));
		}
	}

	private final CellSelector.Listener placer = new CellSelector.Listener() {
		@Override
		public void onSelect(Integer cell) {
			if (cell == null || Dungeon.level == null) return;
			if (cell < 0 || cell >= Dungeon.level.length() || Dungeon.level.solid[cell]
					|| Actor.findChar(cell) != null) {
				GLog.w(Messages.get(MobPlacer.class, "blocked"));
				return;
			}
			Mob mob = (Mob) Reflection.newInstance(MOBS[selected]);
			if (mob == null) return;
			mob.pos = cell;
			mob.state = mob.WANDERING;
			GameScene.add(mob);
			GLog.i(Messages.get(MobPlacer.class, "placed", mob.name()));
		}

		@Override
		public String prompt() {
			return Messages.get(MobPlacer.class, "prompt");
		}
	};

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put("mob", selected);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		selected = Math.max(0, Math.min(MOBS.length - 1, bundle.getInt("mob")));
	}
}
