/*
 * An invulnerable, immovable shop NPC whose stock is generated once, on the first interaction, and
 * then kept in the save. wares and prices are parallel lists matched by index. The bundle stores
 * them as a count plus numbered keys, and restore rebuilds them in the same order. Every
 * interaction opens the merchant's dialog window on the render thread. The purchase count, bag and
 * inspiration flags are only held and saved here.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.npcs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.BladeSpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.BoomerangSpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.BoundaryHookCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.CCWRightAngleEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.ClockwiseRightAngleEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.ConditionEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.ContainerEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.EchoBounceHookCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.ElementalInfusionStone;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.EvenStepHookCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.FanEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.FlowerSpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.HalfTrackHookCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.HeartSpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.JumpEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.LineSpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.OddStepHookCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.PhasingPassEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpearSpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpecularRefractionEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.StarSpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.StarburstEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.StartHookCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.TailHookCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.UTurnEffectorCard;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.DanmakuMerchantSprite;
import com.obletra.shatteredpixeldungeon.windows.WndDanmakuMerchantDialog;
import com.watabou.noosa.Game;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;
import com.watabou.utils.Random;

import java.util.ArrayList;

public class DanmakuMerchant extends NPC {

	/**
	 * wares and prices must stay the same length; storeInBundle reads prices.get(i) for every ware
	 * index.
	 */
	public ArrayList<Item> wares = new ArrayList<>();
	public ArrayList<Integer> prices = new ArrayList<>();

	/**
	 * Saved in the bundle, so a reloaded merchant keeps its stock instead of generating a new one.
	 */
	private boolean initialized = false;

	//number of purchases made from this merchant
	public int purchases = 0;
	public boolean bagGiven = false;

	public boolean inspired = false;

	{
		spriteClass = DanmakuMerchantSprite.class;
		properties.add(Property.IMMOVABLE);
	}

	@Override
	public String name() {
		return Messages.get(this, "name");
	}

	@Override
	public String description() {
		return Messages.get(this, "desc");
	}

	@Override
	public boolean reset() {
		return true;
	}

	@Override
	public boolean interact(Char c) {
		// Stock is built lazily, so its prices use the depth at the time of the first talk.
		if (!initialized) {
			initWares();
		}
		// The talk window (shop, pact, inspiration) is built on the render thread.
		Game.runOnRenderThread(new Callback() {
			@Override
			public void call() {
				GameScene.show(new WndDanmakuMerchantDialog(DanmakuMerchant.this));
			}
		});
		return true;
	}

	@Override
	public boolean isInvulnerable( Class effect) {
		return true;
	}

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put("initialized", initialized);
		bundle.put("purchases", purchases);
		bundle.put("bagGiven", bagGiven);
		bundle.put("inspired", inspired);
		// Each entry goes under indexed keys such as ware0 and price0, with the count stored first
		// so restore knows how many to read.
		bundle.put("wareCount", wares.size());
		for (int i = 0; i < wares.size(); i++) {
			bundle.put("ware" + i, wares.get(i));
			bundle.put("price" + i, prices.get(i).intValue());
		}
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		initialized = bundle.getBoolean("initialized");
		purchases = bundle.getInt("purchases");
		bagGiven = bundle.getBoolean("bagGiven");
		inspired = bundle.getBoolean("inspired");
		int wareCount = bundle.getInt("wareCount");
		// Entries are appended, so this relies on both lists being empty when restore starts.
		for (int i = 0; i < wareCount; i++) {
			wares.add((Item) bundle.get("ware" + i));
			prices.add(bundle.getInt("price" + i));
		}
	}

	private void initWares() {
		initialized = true;
		int depth = Dungeon.depth;

		Class<?>[] danmakuClasses = {
				BladeSpellCard.class,
				BoomerangSpellCard.class,
				FlowerSpellCard.class,
				HeartSpellCard.class,
				LineSpellCard.class,
				SpearSpellCard.class,
				StarSpellCard.class
		};
		Class<?>[] hookClasses = {
				BoundaryHookCard.class,
				EchoBounceHookCard.class,
				EvenStepHookCard.class,
				HalfTrackHookCard.class,
				OddStepHookCard.class,
				StartHookCard.class,
				TailHookCard.class
		};
		Class<?>[] effectorClasses = {
				CCWRightAngleEffectorCard.class,
				ClockwiseRightAngleEffectorCard.class,
				ConditionEffectorCard.class,
				ContainerEffectorCard.class,
				FanEffectorCard.class,
				JumpEffectorCard.class,
				PhasingPassEffectorCard.class,
				SpecularRefractionEffectorCard.class,
				StarburstEffectorCard.class,
				UTurnEffectorCard.class
		};

		//base price range scales with depth: depth x2 to depth x60
		int minPrice = depth * 2;
		int maxPrice = depth * 60;
		// The swap can only matter for a negative depth. At depth 5 the range is 10 to 300.
		if (minPrice > maxPrice) {
			int tmp = minPrice;
			minPrice = maxPrice;
			maxPrice = tmp;
		}

		// The target size of 6 to 9 is inclusive; the guaranteed items take up five of it.
		int totalItems = Random.IntRange(6, 9);

		ArrayList<Item> pendingItems = new ArrayList<>();

		//guaranteed: 2 random danmaku cards, 1 random hook, 1 random ElementalInfusionStone, 1 random effector
		for (int i = 0; i < 2; i++) {
			try {
				// A class that fails to instantiate is silently skipped, so that slot simply holds
				// nothing.
				pendingItems.add((Item) danmakuClasses[Random.Int(danmakuClasses.length)].newInstance());
			} catch (Exception ignored) {}
		}
		try {
			pendingItems.add((Item) hookClasses[Random.Int(hookClasses.length)].newInstance());
		} catch (Exception ignored) {}
		try {
			pendingItems.add(new ElementalInfusionStone().random());
		} catch (Exception ignored) {}
		try {
			pendingItems.add((Item) effectorClasses[Random.Int(effectorClasses.length)].newInstance());
		} catch (Exception ignored) {}

		//fill remaining slots with random cards from all three groups
		int remaining = Math.max(0, totalItems - pendingItems.size());
		// The three groups are combined into one pool of 24 classes (7 + 7 + 10), and each bulk
		// slot picks from it uniformly.
		Class<?>[] bulkClasses = new Class[danmakuClasses.length + hookClasses.length + effectorClasses.length];
		System.arraycopy(danmakuClasses, 0, bulkClasses, 0, danmakuClasses.length);
		System.arraycopy(hookClasses, 0, bulkClasses, danmakuClasses.length, hookClasses.length);
		System.arraycopy(effectorClasses, 0, bulkClasses, danmakuClasses.length + hookClasses.length, effectorClasses.length);
		for (int i = 0; i < remaining; i++) {
			try {
				pendingItems.add((Item) bulkClasses[Random.Int(bulkClasses.length)].newInstance());
			} catch (Exception ignored) {}
		}

		//shuffle so guaranteed items are not always at the front
		Random.shuffle(pendingItems);

		//apply upgrades and assign prices
		for (Item item : pendingItems) {
			// The upgrade roll raises the price even when the item cannot be upgraded.
			int upg = Random.IntRange(0, 3);
			if (upg > 0 && item.isUpgradable()) {
				item.upgrade(upg);
			}

			wares.add(item);
			int basePrice = Random.IntRange(minPrice, maxPrice);
			// Each upgrade level adds half the base price, with integer division. For example,
			// base 101 and upg 3 give 101 + 303/2 = 101 + 151 = 252.
			prices.add(basePrice + (basePrice * upg / 2));
		}
	}
}
