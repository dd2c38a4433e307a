/*
 * Runs the danmaku weapon in a live game, with each check against game state made on the game
 * thread. The first test puts a spell card in the pact buff's first slot, fires it at a target
 * during the hero's turn, and waits for the target's HP to drop. The second checks that the
 * contract offers its pact action only once the pact buff is on the hero, and that its pact and
 * journal actions open their windows. The third builds a nested condition and container blueprint,
 * opens the pact window, scrolls it and taps every jump and value control.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.GameTestSupport;
import com.obletra.shatteredpixeldungeon.items.ConsumablesTestSupport;
import com.obletra.shatteredpixeldungeon.items.ItemsTestSupport;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.ConditionEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.ContainerEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.JumpEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.LineSpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.OddStepHookCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuContract;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui.WndDanmakuDeck;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui.WndDanmakuPact;
import com.obletra.shatteredpixeldungeon.scenes.UiTestSupport;
import com.obletra.shatteredpixeldungeon.ui.Button;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.watabou.input.ScrollEvent;
import com.watabou.noosa.Game;
import com.watabou.utils.PointF;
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
		// The shot is set up inside the hero's turn, and the mob is handed back so the wait below
		// can watch its HP from the test thread.
		Mob target = ItemsTestSupport.onHerosTurn(() -> {
			Hero hero = Dungeon.hero;
			Mob m = ItemsTestSupport.target();

			DanmakuPactBuff pact = Buff.affect(hero, DanmakuPactBuff.class);
			pact.slots[0] = new LineSpellCard();
			// preparedIndex is pointed at the slot just filled, so the card fired is the
			// LineSpellCard.
			pact.preparedIndex = 0;
			pact.fire(m.pos);
			return m;
		});
		// Damage lands after fire returns, so the test waits for it first; any HP under 1000
		// counts as a hit, and the assertion reads HP again on the game thread.
		ConsumablesTestSupport.waitFor(() -> target.HP < 1000);
		assertTrue("the danmaku shot damages the target", GameTestSupport.onGameThread(() -> target.HP < 1000));
	}

	@Test
	public void theContractOpensThePactAndDeckWindowsOfASignedHero() {
		GameTestSupport.onGameThread(() -> {
			Hero hero = Dungeon.hero;
			DanmakuContract contract = new DanmakuContract();
			// The contract goes into the backpack so the hero carries it when its actions are
			// asked for.
			contract.collect(hero.belongings.backpack);
			// The pact is detached first, so the check that the pact action is missing holds even
			// if an earlier test left a pact on the hero.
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

	/**
	 * In the pact window at the default (landscape) size, a condition with an adjustable hook and a
	 * jump, and a container with a jump in each slot: every ">" and the value's "+" take their taps.
	 */
	@Test
	public void eachNestedJumpAndValueControlOfThePactAnswersATap() {
		ConditionEffectorCard cond = new ConditionEffectorCard();
		// The anonymous hook reports an ADJUSTABLE parameter, which is what gives the condition a
		// value with a "+" control to tap.
		cond.conditionHook = new OddStepHookCard() {
			@Override
			public HookParameterType getHookParameterType() {
				return HookParameterType.ADJUSTABLE;
			}
		};
		JumpEffectorCard condJump = new JumpEffectorCard(), jump1 = new JumpEffectorCard(), jump2 = new JumpEffectorCard();
		cond.nestedEffector = condJump;
		ContainerEffectorCard container = new ContainerEffectorCard();
		container.nestedEffector1 = jump1;
		container.nestedEffector2 = jump2;
		// Both effectors are expanded so their nested jumps are drawn as rows with their own ">"
		// buttons.
		cond.expanded = container.expanded = true;
		// Earlier windows are closed before the pact is opened, so waitForShown below finds the
		// pact window the taps go to.
		UiTestSupport.closeWindows();
		GameTestSupport.onGameThread(() -> {
			DanmakuPactBuff pact = Buff.affect(Dungeon.hero, DanmakuPactBuff.class);
			pact.effectors[0] = cond;
			pact.effectors[1] = container;
			new DanmakuContract().execute(Dungeon.hero, DanmakuContract.AC_PACT);
		});
		WndDanmakuPact wnd = ItemsTestSupport.waitForShown(WndDanmakuPact.class);
		// the mouse wheel over the blueprint brings its lower rows into view
		GameTestSupport.onGameThread(() -> ScrollEvent.addScrollEvent(new ScrollEvent(new PointF(Game.width / 2f, Game.height / 2f), 3)));
		UiTestSupport.frames(3);
		// Only the count is kept; the list is fetched again before each tap, so each tap goes to
		// the button as it stands after the one before.
		int jumpEditors = blueprintButtons(wnd, ">").size();
		for (int i = 0; i < jumpEditors; i++) UiTestSupport.tap(blueprintButtons(wnd, ">").get(i));
		UiTestSupport.tap(blueprintButtons(wnd, "+").get(0));
		// Each ">" and the "+" are tapped exactly once, so each value is expected one step on, at
		// 1.
		assertEquals("the condition's jump steps on", 1, condJump.targetSlot);
		assertEquals("slot 1's jump steps on", 1, jump1.targetSlot);
		assertEquals("slot 2's jump steps on", 1, jump2.targetSlot);
		assertEquals("the condition's value steps up", 1, cond.targetValue);
		UiTestSupport.closeWindows();
	}

	/** The buttons of the blueprint (drawn by its scroll pane's own camera) labelled with the text. */
	private static List<Button> blueprintButtons(WndDanmakuPact wnd, String label) {
		return GameTestSupport.onGameThread(() -> {
			List<Button> found = new ArrayList<>();
			for (Button b : UiTestSupport.collect(wnd, Button.class)) {
				// Buttons drawn by the window's own camera are skipped, so only those drawn by the
				// scroll pane's camera count.
				if (b.camera() == wnd.camera()) continue;
				for (RenderedTextBlock t : UiTestSupport.collect(b, RenderedTextBlock.class)) {
					// A button is added once for each text block that matches, so a button holding
					// the label twice would be listed twice.
					if (label.equals(t.text())) found.add(b);
				}
			}
			return found;
		});
	}
}
