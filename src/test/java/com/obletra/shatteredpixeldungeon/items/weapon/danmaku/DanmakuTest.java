package com.obletra.shatteredpixeldungeon.items.weapon.danmaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.GameTestSupport;
import com.obletra.shatteredpixeldungeon.items.ConsumablesTestSupport;
import com.obletra.shatteredpixeldungeon.items.ItemsTestSupport;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.LineSpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuContract;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui.WndDanmakuDeck;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui.WndDanmakuPact;
import org.junit.Before;
import org.junit.Test;

/**
 * Danmaku as a player uses it: a spell card slotted into the pact is fired through the firing
 * engine at a target, which takes damage, and the cast takes the hero's turn.
 */
public class DanmakuTest {

	@Before
	public void inAGame() {
		ItemsTestSupport.inAGame();
	}

	@Test
	public void aSlottedCardFiresAndHitsTheTarget() {
		Mob target = ItemsTestSupport.onHerosTurn(() -> {
			Hero hero = Dungeon.hero;
			Mob m = ItemsTestSupport.target();

			DanmakuPactBuff pact = Buff.affect(hero, DanmakuPactBuff.class);
			pact.slots[0] = new LineSpellCard();
			pact.preparedIndex = 0;
			pact.fire(m.pos);
			return m;
		});
		ConsumablesTestSupport.waitFor(() -> target.HP < 1000);
		assertTrue("the danmaku shot damages the target", GameTestSupport.onGameThread(() -> target.HP < 1000));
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
			assertTrue("the pact window opens", ItemsTestSupport.shown(WndDanmakuPact.class) != null);
			contract.execute(hero, DanmakuContract.AC_JOURNAL);
			assertTrue("the deck window opens", ItemsTestSupport.shown(WndDanmakuDeck.class) != null);
		});
	}
}
