/*
 * Drives NPCs through the windows they open and checks what each choice changes in the game state:
 * gold, the hero's belongings and buffs, shop wares and prices, and the static quest state of the
 * jungle alchemist and forest ranger. One run is started for the whole class in run(), so each
 * test sets the gold or resets the quest state it depends on before talking. Reads and writes of
 * game state are wrapped in onGameThread, while taps and waits come from the test thread. After
 * most taps, a waitFor on the expected window comes before the next step reads from it or taps it.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs;

import static com.obletra.shatteredpixeldungeon.actors.mobs.MobsTestSupport.cellNextToHero;
import static com.obletra.shatteredpixeldungeon.scenes.UiTestSupport.tap;
import static com.obletra.shatteredpixeldungeon.actors.mobs.MobsTestSupport.clickButton;
import static com.obletra.shatteredpixeldungeon.scenes.UiTestSupport.find;
import static com.obletra.shatteredpixeldungeon.scenes.UiTestSupport.findIn;
import static com.obletra.shatteredpixeldungeon.actors.mobs.MobsTestSupport.jumpTo;
import static com.obletra.shatteredpixeldungeon.actors.mobs.MobsTestSupport.mobOf;
import static com.obletra.shatteredpixeldungeon.actors.mobs.MobsTestSupport.waitFor;
import static com.obletra.shatteredpixeldungeon.actors.mobs.MobsTestSupport.waitTurns;
import static com.obletra.shatteredpixeldungeon.GameTestSupport.onGameThread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.GameTestSupport;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.GiantMushroom;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.MoleMiner;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.AlchemistCauldron;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.DanmakuMerchant;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.ForestRanger;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.GunMerchant;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.JungleAlchemist;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.Liyef;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.Norden;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.Rika;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.bags.GunBag;
import com.obletra.shatteredpixeldungeon.items.bombs.Bomb;
import com.obletra.shatteredpixeldungeon.items.traits.Trait;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuContract;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.obletra.shatteredpixeldungeon.levels.fantasticlevels.Library;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.windows.WndDanmakuMerchant;
import com.obletra.shatteredpixeldungeon.windows.WndDanmakuMerchantDialog;
import com.obletra.shatteredpixeldungeon.windows.WndForestRanger;
import com.obletra.shatteredpixeldungeon.windows.WndForestRangerReward;
import com.obletra.shatteredpixeldungeon.windows.WndGunMerchant;
import com.obletra.shatteredpixeldungeon.windows.WndJungleAlchemist;
import com.obletra.shatteredpixeldungeon.windows.WndMerchantItemTrade;
import com.obletra.shatteredpixeldungeon.windows.WndOptions;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * The NPCs as a player meets them: talking opens their window, and its buttons run the trade or
 * the quest - the merchants' shops and the item trade window, the danmaku pact, the jungle
 * alchemist's brew and its reward, the forest ranger's reward, and the library's three NPCs.
 */
public class NpcsTest {

	/**
	 * Runs once before every test of the class, so the hero's health and the cleared enemies carry
	 * into every test that follows.
	 */
	@BeforeClass
	public static void run() {
		GameTestSupport.newRun( HeroClass.WARRIOR );
		onGameThread( () -> {
			// HT is raised together with HP so the new HP is not above its own maximum.
			Dungeon.hero.HT = Dungeon.hero.HP = 100000;
			//nothing hostile walks in on a trade or a brew
			for (Mob m : new ArrayList<>( Dungeon.level.mobs )) {
				// The loop runs over a copy of the mob list, so destroying a mob does not change
				// the list being iterated.
				if (m.alignment == Char.Alignment.ENEMY) m.destroy();
			}
		} );
	}

	/** Puts the NPC next to the hero, who talks to it. */
	private static <T extends Mob> T talkTo( T npc ) {
		// Setting the cell, adding the NPC and interacting all happen in one game-thread task, so
		// the NPC is on the level at its new cell before interact runs. A false result from
		// interact fails the test at once. The window it opens is not waited for here; callers do
		// that with waitFor.
		onGameThread( () -> {
			npc.pos = cellNextToHero();
			GameScene.add( npc );
			assertTrue( npc.interact( Dungeon.hero ) );
		} );
		return npc;
	}

	/** The wares of a shop, copied now. */
	private static List<Item> snapshot( List<Item> wares ) {
		// The copy is made on the game thread, so later sales from the live list leave this copy
		// as it was.
		return onGameThread( () -> new ArrayList<>( wares ) );
	}

	/** The one ware missing from the shop since the snapshot. */
	private static int soldIndex( List<Item> before, List<Item> now ) {
		// This returns the snapshot index of the first ware no longer in the current list. For
		// example, with before [A, B, C] and now [A, C], it returns 1, which also indexes the
		// matching price in a prices list copied at the same moment. If nothing is missing, it
		// throws.
		for (int i = 0; i < before.size(); i++) {
			if (!now.contains( before.get( i ) )) return i;
		}
		throw new AssertionError( "nothing was sold" );
	}

	@Test
	public void gunMerchantSellsAWareThroughTheTradeWindowOnlyForEnoughGold() {
		// With zero gold, the trade window below is expected to offer its no_gold button instead
		// of buy.
		onGameThread( () -> { Dungeon.gold = 0; } );
		GunMerchant merchant = talkTo( new GunMerchant() );
		waitFor( WndGunMerchant.class );
		List<Item> wares = snapshot( merchant.wares );
		// Prices are copied right after the wares, so both copies share indexes and soldIndex can
		// find the price paid.
		List<Integer> prices = onGameThread( () -> new ArrayList<>( merchant.prices ) );
		assertFalse( "the merchant has nothing to sell", wares.isEmpty() );

		//too little gold: the buy button does nothing, and leaving goes back to the shop
		tap( waitFor( WndGunMerchant.TacticalHudCard.class ) );
		waitFor( WndMerchantItemTrade.class );
		clickButton( "wndmerchantitemtrade.no_gold" );
		// The ware count is compared with the snapshot taken before the tap.
		assertEquals( wares.size(), (int) onGameThread( () -> merchant.wares.size() ) );
		WndMerchantItemTrade trade = waitFor( WndMerchantItemTrade.class );
		// The trade window stays up after the refused buy, so it is hidden here before the shop
		// window is waited for.
		onGameThread( trade::hide );
		waitFor( WndGunMerchant.class );

		//the fourth purchase brings the gun bag
		onGameThread( () -> {
			Dungeon.gold = 1000000;
			// Three earlier purchases are set here, so the single buy below makes four.
			merchant.purchases = 3;
		} );
		tap( waitFor( WndGunMerchant.TacticalHudCard.class ) );
		waitFor( WndMerchantItemTrade.class );
		clickButton( "wndmerchantitemtrade.buy" );
		int sold = soldIndex( wares, snapshot( merchant.wares ) );
		// For example, a ware priced 300 leaves 999700; the price comes from the copy taken before
		// the buy, at the sold ware's index.
		assertEquals( 1000000 - prices.get( sold ), (int) onGameThread( () -> Dungeon.gold ) );
		assertTrue( onGameThread( () -> Dungeon.hero.belongings.contains( wares.get( sold ) ) ) );
		// Prices shrink along with the wares, one entry per sale.
		assertEquals( wares.size() - 1, (int) onGameThread( () -> merchant.prices.size() ) );
		assertNotNull( onGameThread( () -> Dungeon.hero.belongings.getItem( GunBag.class ) ) );
		waitFor( WndGunMerchant.class );
	}

	@Test
	public void danmakuMerchantTalksOfAPactAndLeadsToItsShop() {
		onGameThread( () -> { Dungeon.gold = 1000; } );
		DanmakuMerchant merchant = talkTo( new DanmakuMerchant() );
		waitFor( WndDanmakuMerchantDialog.class );
		List<WndDanmakuMerchantDialog.DialogOptionButton> options = find( WndDanmakuMerchantDialog.DialogOptionButton.class );
		// The three options are used below by index: 0 opens the shop, 1 signs the pact, and 2 is
		// the inspiration.
		assertEquals( 3, options.size() );

		//second option: sign the pact for 100 gold, which brings its contract
		tap( options.get( 1 ) );
		// 1000 - 100 = 900, so the pact's cost is taken straight from gold.
		assertEquals( 900, (int) onGameThread( () -> Dungeon.gold ) );
		assertNotNull( onGameThread( () -> Dungeon.hero.buff( DanmakuPactBuff.class ) ) );
		assertNotNull( onGameThread( () -> Dungeon.hero.belongings.getItem( DanmakuContract.class ) ) );

		//first option: the shop, where a ware is bought through the trade window
		onGameThread( () -> merchant.interact( Dungeon.hero ) );
		waitFor( WndDanmakuMerchantDialog.class );
		tap( find( WndDanmakuMerchantDialog.DialogOptionButton.class ).get( 0 ) );
		waitFor( WndDanmakuMerchant.class );
		// Gold is raised before the ware card is tapped, so this trade is not short of gold.
		onGameThread( () -> { Dungeon.gold = 1000000; } );
		List<Item> wares = snapshot( merchant.wares );
		List<Integer> prices = onGameThread( () -> new ArrayList<>( merchant.prices ) );
		tap( waitFor( WndDanmakuMerchant.BlueprintWareCard.class ) );
		waitFor( WndMerchantItemTrade.class );
		clickButton( "wndmerchantitemtrade.buy" );
		int sold = soldIndex( wares, snapshot( merchant.wares ) );
		assertEquals( 1000000 - prices.get( sold ), (int) onGameThread( () -> Dungeon.gold ) );
		// This merchant was created in this test, so its single sale brings purchases to 1.
		assertEquals( 1, (int) onGameThread( () -> merchant.purchases ) );

		//third option, with a pact: the merchant's one inspiration mutates a slot of the pact
		WndDanmakuMerchant shop = waitFor( WndDanmakuMerchant.class );
		// The shop window is hidden before the merchant is talked to again.
		onGameThread( shop::hide );
		onGameThread( () -> merchant.interact( Dungeon.hero ) );
		waitFor( WndDanmakuMerchantDialog.class );
		tap( find( WndDanmakuMerchantDialog.DialogOptionButton.class ).get( 2 ) );
		waitFor( WndDanmakuMerchantDialog.WndInspireSlot.class );
		// The first option of the inspire window is tapped, and slot 0 of the pact is what is
		// checked afterwards.
		tap( find( WndDanmakuMerchantDialog.DialogOptionButton.class ).get( 0 ) );
		assertTrue( onGameThread( () -> merchant.inspired ) );
		assertTrue( onGameThread( () -> Dungeon.hero.buff( DanmakuPactBuff.class ).mutatedSlots.get( 0 ) != null ) );
	}

	@Test
	public void jungleAlchemistsBrewEndsInItsRewardAndRecipe() {
		// The quest state is static, so it is reset here to keep an earlier accept or finish from
		// leaking into this test.
		onGameThread( JungleAlchemist.Quest::reset );
		JungleAlchemist alchemist = talkTo( new JungleAlchemist() );
		waitFor( WndJungleAlchemist.class );
		clickButton( "wndjunglealchemist.accept" );
		assertTrue( onGameThread( () -> JungleAlchemist.Quest.active() ) );
		// Accepting does three things checked here: it sets down a cauldron, gives the hero a
		// BrewGuard buff, and hands over a bomb.
		assertNotNull( "no cauldron was set down", onGameThread( AlchemistCauldron::find ) );
		assertNotNull( onGameThread( () -> Dungeon.hero.buff( JungleAlchemist.BrewGuard.class ) ) );
		assertNotNull( onGameThread( () -> Dungeon.hero.belongings.getItem( Bomb.class ) ) );

		//the last two turns of the brew, past its last wave: the cauldron finishes it
		onGameThread( () -> { JungleAlchemist.Quest.elapsed = JungleAlchemist.Quest.DURATION - 2; } );
		// Elapsed is set two turns short of DURATION, and waitTurns allows up to 20 turns for
		// completed to turn true.
		assertTrue( "the brew never finished", waitTurns( 20, () -> JungleAlchemist.Quest.completed ) );
		// A finished brew removes its cauldron from the level.
		assertTrue( onGameThread( () -> AlchemistCauldron.find() == null ) );
		assertTrue( onGameThread( () -> JungleAlchemist.Quest.recipeUnlocked() ) );
		// Picks is read once and drives the loop below: each round takes one potion and lowers
		// picksLeft by one, so with 2 picks it reads 1 and then 0.
		int picks = onGameThread( () -> JungleAlchemist.Quest.picksLeft );
		assertTrue( picks >= 1 );
		assertFalse( onGameThread( () -> JungleAlchemist.Quest.offer.isEmpty() ) );

		//the reward: pick one of the offered potions and confirm it
		onGameThread( () -> alchemist.interact( Dungeon.hero ) );
		for (int pick = 1; pick <= picks; pick++) {
			WndJungleAlchemist wnd = waitFor( WndJungleAlchemist.class );
			// The first offered item is read before the tap, so the check below names the very
			// item that was taken.
			Item first = onGameThread( () -> JungleAlchemist.Quest.offer.get( 0 ) );
			tap( findIn( wnd, RedButton.class ).get( 0 ) );
			// The confirm button's label comes from the wndsadghost messages.
			clickButton( "wndsadghost.confirm" );
			assertTrue( onGameThread( () -> Dungeon.hero.belongings.contains( first ) ) );
			assertEquals( picks - pick, (int) onGameThread( () -> JungleAlchemist.Quest.picksLeft ) );
		}
		assertTrue( onGameThread( () -> JungleAlchemist.Quest.rewarded ) );

		//all picks taken: a taste of the brew, and the alchemist goes
		waitFor( WndJungleAlchemist.class );
		// With no picks left, the alchemist's window offers the drink choice.
		clickButton( "wndjunglealchemist.drink" );
		assertTrue( onGameThread( () -> JungleAlchemist.Quest.tasted ) );
		assertFalse( onGameThread( () -> Dungeon.level.mobs.contains( alchemist ) ) );
	}

	@Test
	public void jungleAlchemistLeavesWhenItsCauldronIsBroken() {
		// The quest state is reset again because the previous test may have left it completed.
		onGameThread( JungleAlchemist.Quest::reset );
		JungleAlchemist alchemist = talkTo( new JungleAlchemist() );
		waitFor( WndJungleAlchemist.class );
		clickButton( "wndjunglealchemist.accept" );
		onGameThread( () -> {
			AlchemistCauldron pot = AlchemistCauldron.find();
			//the hero's own blows don't crack it; an enemy's do
			pot.damage( pot.HT * 2, Dungeon.hero );
			assertTrue( pot.isAlive() );
			// The GiantMushroom is only created to be the damage source; it is never added to the
			// level.
			Mob enemy = new GiantMushroom();
			pot.damage( pot.HT * 2, enemy );
			assertFalse( pot.isAlive() );
			// Breaking the cauldron fails the quest and removes the alchemist within this same
			// game-thread task.
			assertTrue( JungleAlchemist.Quest.failed );
			assertFalse( Dungeon.level.mobs.contains( alchemist ) );
		} );
	}

	@Test
	public void forestRangersRewardIsTakenOnceTheQuarryIsDown() {
		onGameThread( () -> {
			ForestRanger.Quest.reset();
			ForestRanger.Quest.type = ForestRanger.Quest.MUSHROOM;
			// Spawned is set to true up front, and the quarry is added by hand below instead of by
			// the quest.
			ForestRanger.Quest.spawned = true;
		} );
		ForestRanger ranger = talkTo( new ForestRanger() );
		waitFor( WndForestRanger.class );
		clickButton( "wndforestranger.accept" );
		assertTrue( onGameThread( () -> ForestRanger.Quest.given && ForestRanger.Quest.active() ) );

		//the giant mushroom falls: the quest's goal is met
		onGameThread( () -> {
			GiantMushroom shroom = new GiantMushroom();
			shroom.pos = cellNextToHero();
			GameScene.add( shroom );
			// The mushroom dies with the hero as its killer, which is what sets rewardPending.
			shroom.die( Dungeon.hero );
		} );
		assertTrue( onGameThread( ForestRanger.Quest::rewardPending ) );

		onGameThread( () -> ranger.interact( Dungeon.hero ) );
		waitFor( WndForestRanger.class );
		clickButton( "wndforestranger.reward" );
		WndForestRangerReward wnd = waitFor( WndForestRangerReward.class );
		RedButton pick = null;
		for (RedButton b : findIn( wnd, RedButton.class )) {
			// The first active button is taken and inactive ones are skipped; pick stays null if
			// none is active.
			if (b.active) { pick = b; break; }
		}
		assertNotNull( "the ranger offers nothing", pick );
		List<Item> offered = new ArrayList<>();
		// The offered items are copied before the tap, so the check below still has them after the
		// reward is taken.
		onGameThread( () -> { for (var o : ForestRanger.Quest.rewardOffer) offered.add( o.item ); } );
		tap( pick );
		waitFor( WndOptions.class );
		clickButton( "wndforestrangerreward.take" );

		assertTrue( onGameThread( () -> ForestRanger.Quest.rewarded ) );
		assertFalse( "the ranger did not leave", onGameThread( () -> Dungeon.level.mobs.contains( ranger ) ) );
		assertTrue( "the reward never reached the hero", onGameThread( () -> {
			for (Item i : offered) {
				if (Dungeon.hero.belongings.contains( i )) return true;
				// A Trait reward counts when the hero has a trait of that class, even though the
				// item itself is not carried.
				if (i instanceof Trait && Trait.getTrait( Dungeon.hero, ((Trait) i).getClass() ) != null) return true;
			}
			return false;
		} ) );
	}

	@Test
	public void questGiversWaitOnTheirFloors() {
		//the ranger's moles quest: the ranger by the stairs and three mole miners in their arena
		onGameThread( () -> {
			ForestRanger.Quest.reset();
			// The reset and the MOLES type are set before the jump, so floor 2 is built for the
			// moles quest.
			ForestRanger.Quest.type = ForestRanger.Quest.MOLES;
		} );
		jumpTo( 2 );
		onGameThread( () -> {
			int rangers = 0, moles = 0;
			for (Mob m : Dungeon.level.mobs) {
				if (m instanceof ForestRanger) {
					rangers++;
					// The ranger must stand next to the floor's entrance cell.
					assertTrue( Dungeon.level.adjacent( m.pos, Dungeon.level.entrance() ) );
				}
				if (m instanceof MoleMiner) moles++;
			}
			assertEquals( 1, rangers );
			assertEquals( 3, moles );
			assertTrue( ForestRanger.Quest.spawned );
		} );

		//the alchemist is sure to wait on the last jungle floor before the boss
		onGameThread( JungleAlchemist.Quest::reset );
		jumpTo( 9 );
		assertNotNull( onGameThread( JungleAlchemist::find ) );
		// After a reset, building floor 9 puts the alchemist there and records 9 as its depth.
		assertEquals( 9, (int) onGameThread( () -> JungleAlchemist.Quest.depth ) );
	}

	@Test
	public void libraryHoldsNordenRikaAndLiyefWhoTakesEveryHit() {
		jumpTo( 1001 );
		Norden norden = onGameThread( () -> {
			// The floor reached from 1001 must be a Library, which this assertion checks.
			assertTrue( Dungeon.level instanceof Library );
			return mobOf( Norden.class );
		} );
		assertNotNull( norden );
		onGameThread( () -> norden.interact( Dungeon.hero ) );
		Norden.WndNorden talk = waitFor( Norden.WndNorden.class );
		//one button for each of its six talks
		assertEquals( 6, findIn( talk, RedButton.class ).size() );
		// Norden's window is hidden before Rika is talked to.
		onGameThread( talk::hide );

		Rika rika = onGameThread( () -> mobOf( Rika.class ) );
		onGameThread( () -> rika.interact( Dungeon.hero ) );
		waitFor( Rika.WndRika.class );

		Liyef liyef = onGameThread( () -> mobOf( Liyef.class ) );
		onGameThread( () -> {
			liyef.damage( 30, Dungeon.hero );
			liyef.damage( 12, Dungeon.hero );
			assertEquals( liyef.HT, liyef.HP );
			// Hits of 30 and 12 add up to 42 in alldamage while HP stays at HT, so Liyef tallies
			// the damage it takes instead of losing HP.
			assertEquals( 42, liyef.alldamage );
			assertTrue( liyef.isAlive() );
		} );
	}
}
