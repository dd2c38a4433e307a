/*
 * Gold is a stackable item that never takes a backpack slot. Picking it up adds its quantity to
 * Dungeon.gold and to Statistics.goldCollected, checks the gold badge, then plays the pickup
 * effects and spends the hero's turn. random() rolls the pile size from the current depth.
 */
package com.obletra.shatteredpixeldungeon.items;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Badges;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.Statistics;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Random;

import java.util.ArrayList;

/**
 * A pile of gold coins. Picking it up adds its amount to the run's gold instead of taking a
 * backpack slot.
 */
public class Gold extends Item {

	{
		image = ItemSpriteSheet.GOLD;
		stackable = true;
	}

	public Gold() {
		this(1);
	}

	public Gold(int value) {
		this.quantity = value;
	}

	@Override
	public ArrayList<String> actions(Hero hero) {
		// With no actions, the item menu offers neither drop nor throw.
		return new ArrayList<>();
	}

	@Override
	public boolean doPickUp(Hero hero, int pos) {

		Dungeon.gold += quantity;
		Statistics.goldCollected += quantity;
		Badges.validateGoldCollected();

		GameScene.pickUp(this, pos);
		Sample.INSTANCE.play(Assets.Sounds.GOLD, 1, 1, Random.Float(0.9f, 1.1f));
		// Time is charged even though nothing enters the backpack.
		hero.spendAndNext(TIME_TO_PICK_UP);

		updateQuickslot();

		// Succeeds every time because no bag capacity is checked.
		return true;
	}

	@Override
	public boolean isUpgradable() {
		return false;
	}

	@Override
	public boolean isIdentified() {
		return true;
	}

	@Override
	public Item random() {
		// Scales with depth; at depth 3 the roll is between 60 and 120 inclusive.
		quantity = Random.IntRange(30 + Dungeon.depth * 10, 60 + Dungeon.depth * 20);
		return this;
	}
}
