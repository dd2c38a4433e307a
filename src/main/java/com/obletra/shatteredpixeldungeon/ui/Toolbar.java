/*
 * Builds the bottom game bar and lays it out. The wait and search buttons sit at the left, the
 * inventory button at the right, as many quickslots as fit between them, and the attack and action
 * tags stack above the right end. Clicks act on Dungeon.hero through GameScene, and pickup()
 * spawns a sprite that flies from a map cell to the inventory button.
 */
package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.QuickSlot;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.windows.WndBag;
import com.watabou.noosa.Camera;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.utils.Point;
import com.watabou.utils.PointF;

/**
 * The bar at the bottom of the game screen: wait, search, inventory and the quickslots, with
 * the attack and action tags above its right end.
 */
public class Toolbar extends com.watabou.noosa.ui.Component {

	private static final int BTN_SIZE = 20;

	private ColorBlock bg;

	private IconButton btnWait;
	private IconButton btnSearch;
	private IconButton btnInventory;
	private QuickSlotButton[] btnQuick;

	private AttackIndicator attack;
	private ActionIndicator action;

	public Toolbar() {
		super();
		// Only the height is fixed here; the width comes from whoever sets this bar's rect, and
		// layout() fits the quickslots to it.
		height = BTN_SIZE;
	}

	@Override
	protected void createChildren() {

		bg = new ColorBlock(1, 1, 0xCC1A1A1A);
		add(bg);

		add(btnWait = new IconButton(Icons.get(Icons.BUFFS)) {
			@Override
			protected void onClick() {
				if (Dungeon.hero.ready && !GameScene.cancel()) {
					Dungeon.hero.rest(false);
				}
			}

			@Override
			protected boolean onLongClick() {
				if (Dungeon.hero.ready && !GameScene.cancel()) {
					Dungeon.hero.rest(true);
				}
				// Returning true marks the long press as handled, even when the hero was not
				// ready.
				return true;
			}
		});

		add(btnSearch = new IconButton(Icons.get(Icons.TARGET)) {
			@Override
			protected void onClick() {
				if (Dungeon.hero.ready && !GameScene.cancel()) {
					Dungeon.hero.search(true);
				}
			}

			@Override
			protected boolean onLongClick() {
				//a long press examines a cell instead
				if (Dungeon.hero.ready) {
					GameScene.selectCell(GameScene.examiner);
				}
				return true;
			}
		});

		add(btnInventory = new IconButton(Icons.get(Icons.BACKPACK)) {
			@Override
			protected void onClick() {
				// The inventory also opens after the hero has died, not only when the hero is
				// ready.
				if (Dungeon.hero.ready || !Dungeon.hero.isAlive()) {
					GameScene.show(new WndBag(Dungeon.hero.belongings.backpack));
				}
			}
		});

		btnQuick = new QuickSlotButton[QuickSlot.SIZE];
		for (int i = 0; i < btnQuick.length; i++) {
			add(btnQuick[i] = new QuickSlotButton(i));
		}

		add(attack = new AttackIndicator());
		add(action = new ActionIndicator());
	}

	@Override
	protected void layout() {
		bg.x = x;
		bg.y = y;
		bg.size(width, height);

		// Each button takes BTN_SIZE plus a 1-unit gap, 21 units, so search sits at x + 21 and pos
		// ends at x + 42.
		float pos = x;
		btnWait.setRect(pos, y, BTN_SIZE, BTN_SIZE);
		pos += BTN_SIZE + 1;
		btnSearch.setRect(pos, y, BTN_SIZE, BTN_SIZE);
		pos += BTN_SIZE + 1;

		float right = x + width;
		btnInventory.setRect(right - BTN_SIZE, y, BTN_SIZE, BTN_SIZE);
		right -= BTN_SIZE + 1;

		//as many quickslots as fit between the buttons
		for (QuickSlotButton q : btnQuick) {
			// Slots fill leftwards from the inventory button, slot 0 nearest it; with x 0 and
			// width 128 the slots land at 87, 66 and 45, and slot 3 would start at 24, left of pos
			// 42, so it and the rest are hidden and inactive.
			if (right - BTN_SIZE >= pos) {
				q.visible = q.active = true;
				q.setRect(right - BTN_SIZE, y, BTN_SIZE, BTN_SIZE);
				right -= BTN_SIZE + 1;
			} else {
				q.visible = q.active = false;
			}
		}

		//the tags sit above the right end, visible ones stacked upwards
		float tagY = y - 2;
		// The lowest tag sits 2 units above the bar and the next stacks above it; when the attack
		// tag is hidden the action tag takes the lowest place.
		if (attack.visible) {
			tagY -= attack.height();
			attack.setPos(x + width - attack.width(), tagY);
		}
		if (action.visible) {
			tagY -= action.height();
			action.setPos(x + width - action.width(), tagY);
		}
	}

	/** An item picked up flies from its cell to the inventory button. */
	public void pickup(Item item, int cell) {
		PickedUpItem anim = new PickedUpItem();
		// The camera must be set before reset(), which converts the cell into this camera's
		// coordinates.
		anim.camera = camera;
		add(anim);
		anim.reset(item, cell, btnInventory.centerX(), btnInventory.centerY());
	}

	/** The sprite of a picked-up item flying to the inventory button and shrinking. */
	private static class PickedUpItem extends ItemSprite {

		private static final float DURATION = 0.5f;

		private float left;
		private PointF from = new PointF();
		private PointF to = new PointF();

		void reset(Item item, int cell, float endX, float endY) {
			view(item);

			PointF world = DungeonTilemap.tileCenterToWorld(cell);
			//from the map's camera to this bar's camera
			Point screen = Camera.main.cameraToScreen(world.x, world.y);
			PointF start = camera.screenToCamera(screen.x, screen.y);

			// from and to are top-left corners, shifted by half the sprite's size so its centre
			// travels from the cell centre to the button centre.
			from.set(start.x - width / 2, start.y - height / 2);
			to.set(endX - width / 2, endY - height / 2);
			x = from.x;
			y = from.y;

			left = DURATION;
			scale.set(1);
			visible = true;
		}

		@Override
		public void update() {
			super.update();

			// left counts down by frame time; at zero or below the sprite removes itself.
			if ((left -= Game.elapsed) <= 0) {
				killAndErase();
			} else {
				// p falls from 1 to 0, moving the sprite linearly from from to to and scaling it
				// by sqrt(p); halfway, p is 0.5 and the scale about 0.71.
				float p = left / DURATION;
				x = to.x + (from.x - to.x) * p;
				y = to.y + (from.y - to.y) * p;
				scale.set((float) Math.sqrt(p));
			}
		}
	}
}
