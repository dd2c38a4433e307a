package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.GameTestSupport;
import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.custom.testmode.generator.*;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Group;
import com.watabou.utils.Bundle;
import org.junit.Test;

import java.util.ArrayList;

public class ZzHubScratchTest {

	static <T> void collect(Group g, Class<T> c, ArrayList<T> out) {
		for (Gizmo m : g.membersSnapshot()) {
			if (c.isInstance(m)) out.add(c.cast(m));
			if (m instanceof Group) collect((Group) m, c, out);
		}
	}

	static ArrayList<Window> windows() {
		ArrayList<Window> w = new ArrayList<>();
		for (Gizmo g : Game.scene().membersSnapshot()) if (g instanceof Window) w.add((Window) g);
		return w;
	}

	@Test
	public void explore() {
		GameTestSupport.start();
		GameTestSupport.onGameThread(() -> SPDSettings.testItems(true));
		GameTestSupport.newRun(HeroClass.WARRIOR);
		GameTestSupport.onGameThread(() -> {
			for (Generator.Category c : Generator.Category.values()) System.out.println("CAT " + c + " " + (c.classes == null ? null : c.classes.length));
			TestGenerator[] gens = {new TestMelee(), new TestArmor(), new TestMissile(), new TestRing(), new TestArtifact(), new TestPotion()};
			for (TestGenerator g : gens) {
				for (Window w : windows()) w.hide();
				g.execute(Dungeon.hero, TestGenerator.AC_GIVE);
				int before = Dungeon.hero.belongings.backpack.items.size();
				ArrayList<RedButton> btns = new ArrayList<>();
				for (Window w : windows()) collect(w, RedButton.class, btns);
				RedButton create = null;
				for (RedButton b : btns) if (b.text().contains("create")) create = b;
				create.parent.getClass();
				try {
					java.lang.reflect.Method m = com.obletra.shatteredpixeldungeon.ui.Button.class.getDeclaredMethod("onClick");
					m.setAccessible(true);
					m.invoke(create);
				} catch (Exception e) { e.printStackTrace(); }
				System.out.println("GEN " + g.getClass().getSimpleName() + " " + before + "->" + Dungeon.hero.belongings.backpack.items.size());
			}
			// every mob and trap of the placers
			MobPlacer mp = new MobPlacer();
			for (int i = 0; i < 41; i++) {
				Bundle b = new Bundle(); b.put("mob", i); mp.restoreFromBundle(b);
				int cell = -1;
				for (int c = 0; c < Dungeon.level.length(); c++) if (Dungeon.level.passable[c] && !Dungeon.level.solid[c] && Actor.findChar(c) == null && Dungeon.level.distance(c, Dungeon.hero.pos) > 4) { cell = c; break; }
				mp.execute(Dungeon.hero, "place");
				try {
					GameScene.cellSelector.listener.onSelect(cell);
					System.out.println("MOB " + i + " " + mp.name() + " -> " + Dungeon.level.findMob(cell));
					if (Dungeon.level.findMob(cell) != null) Dungeon.level.findMob(cell).die(null);
				} catch (Throwable e) { System.out.println("MOB " + i + " EXC " + e); }
			}
		});
	}
}
