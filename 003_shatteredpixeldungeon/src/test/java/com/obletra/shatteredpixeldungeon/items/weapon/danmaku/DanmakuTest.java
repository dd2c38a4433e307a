package com.obletra.shatteredpixeldungeon.items.weapon.danmaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.GameTestSupport;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Paralysis;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.LineSpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuContract;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui.WndDanmakuDeck;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui.WndDanmakuPact;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Group;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.noosa.Game;
import com.watabou.utils.PathFinder;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.mobs.Snake;
import org.junit.Before;
import org.junit.Test;

/**
 * Danmaku as a player uses it: a spell card slotted into the pact is fired through the firing
 * engine at a target, which takes damage, and the cast takes the hero's turn.
 */
public class DanmakuTest {

	@Before
	public void inAGame() {
		GameTestSupport.start();
		if (!GameTestSupport.onGameThread(() -> Game.scene() instanceof GameScene && Dungeon.hero.isAlive())) {
			GameTestSupport.newRun(HeroClass.WARRIOR);
		}
	}

	//a target that cannot dodge or block, held still, next to the hero
	private static Mob target() {
		Hero hero = Dungeon.hero;
		Mob m = new Snake() {
			@Override
			public int defenseSkill(Char enemy) {
				return 0;
			}

			@Override
			public int drRoll() {
				return 0;
			}
		};
		for (int n : PathFinder.NEIGHBOURS8) {
			int cell = hero.pos + n;
			if (Dungeon.level.passable[cell] && !Dungeon.level.avoid[cell] && Actor.findChar(cell) == null) {
				m.pos = cell;
				break;
			}
		}
		GameScene.add(m);
		m.HP = m.HT = 1000;
		Buff.prolong(m, Paralysis.class, 1000f);
		return m;
	}

	@Test
	public void aSlottedCardFiresAndHitsTheTarget() {
		Mob target = GameTestSupport.onGameThread(() -> {
			Hero hero = Dungeon.hero;
			Mob m = target();

			DanmakuPactBuff pact = Buff.affect(hero, DanmakuPactBuff.class);
			pact.slots[0] = new LineSpellCard();
			pact.preparedIndex = 0;
			hero.ready = true;
			pact.fire(m.pos);
			return m;
		});
		for (int i = 0; i < 300 && GameTestSupport.onGameThread(() -> target.HP == 1000); i++) {
			GameTestSupport.sleep(10);
		}
		assertTrue("the danmaku shot damages the target", GameTestSupport.onGameThread(() -> target.HP < 1000));
	}

	private static boolean shown(Group g, Class<?> c) {
		for (Gizmo m : g.membersSnapshot()) {
			if (m != null && m.exists && c.isInstance(m)) return true;
			if (m instanceof Group && shown((Group) m, c)) return true;
		}
		return false;
	}

	@Test
	public void theContractOpensThePactAndDeckWindowsOfASignedHero() {
		GameTestSupport.onGameThread(() -> {
			Hero hero = Dungeon.hero;
			DanmakuContract contract = new DanmakuContract();
			contract.collect(hero.belongings.backpack);
			Buff.detach(hero, DanmakuPactBuff.class);
			assertTrue("no pact actions before signing", !contract.actions(hero).contains(DanmakuContract.AC_PACT));
			Buff.affect(hero, DanmakuPactBuff.class);
			assertTrue(contract.actions(hero).contains(DanmakuContract.AC_PACT));
			contract.execute(hero, DanmakuContract.AC_PACT);
			assertTrue("the pact window opens", shown(Game.scene(), WndDanmakuPact.class));
			contract.execute(hero, DanmakuContract.AC_JOURNAL);
			assertTrue("the deck window opens", shown(Game.scene(), WndDanmakuDeck.class));
		});
	}
}
