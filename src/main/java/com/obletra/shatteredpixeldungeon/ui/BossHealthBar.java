/*
 * Keeps the boss and the bleeding flag in static fields, shared by whatever bar instance exists.
 * assignBoss sets the boss and shows the live bar. Each frame, update sizes the red and green
 * blocks from HP, HT and shielding, rewrites the text and turns the blood emitter on or off. When
 * the boss is found dead, update drops it and hides the bar.
 */
package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.particles.BloodParticle;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.watabou.noosa.BitmapText;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.particles.Emitter;
import com.watabou.noosa.ui.Component;

/**
 * The bar at the top of the game screen showing the health of the boss being fought; it bleeds
 * while the boss is enraged (below half health, for most bosses).
 */
public class BossHealthBar extends Component {

	private static final int BAR_WIDTH = 64;
	private static final int BAR_HEIGHT = 4;

	private ColorBlock bg;
	private ColorBlock hp;
	private ColorBlock shield;
	private BitmapText hpText;

	private Emitter blood;

	private static Mob boss;
	private static boolean bleeding;

	private static BossHealthBar instance;

	public BossHealthBar() {
		super();
		// A bar made while a boss is already assigned, such as on a new screen, shows at once.
		visible = active = (boss != null);
		instance = this;
	}

	@Override
	public synchronized void destroy() {
		super.destroy();
		if (instance == this) instance = null;
	}

	@Override
	protected void createChildren() {
		// One pixel larger on each side than the bar, giving a black frame.
		bg = new ColorBlock(BAR_WIDTH + 2, BAR_HEIGHT + 2, 0xFF000000);
		add(bg);

		hp = new ColorBlock(BAR_WIDTH, BAR_HEIGHT, 0xFFCC0000);
		add(hp);

		shield = new ColorBlock(BAR_WIDTH, BAR_HEIGHT, 0xFFBBEEBB);
		add(shield);

		hpText = new BitmapText(PixelScene.pixelFont);
		hpText.alpha(0.6f);
		add(hpText);

		blood = new Emitter();
		blood.pos(hp);
		blood.pour(BloodParticle.FACTORY, 0.3f);
		blood.autoKill = false;
		blood.on = false;
		add(blood);

		width = BAR_WIDTH + 2;
		height = BAR_HEIGHT + 2;
	}

	@Override
	protected void layout() {
		bg.x = x;
		bg.y = y;

		// shield.x is set again in update, to start where the red part ends.
		hp.x = shield.x = x + 1;
		hp.y = shield.y = y + 1;

		hpText.measure();
		hpText.x = hp.x + (BAR_WIDTH - hpText.width()) / 2f;
		hpText.y = hp.y + (BAR_HEIGHT - hpText.baseLine()) / 2f;
		PixelScene.align(hpText);
	}

	@Override
	public void update() {
		super.update();
		if (boss != null) {
			if (!boss.isAlive()) {
				boss = null;
				visible = active = false;
			} else {
				int health = boss.HP;
				int max = boss.HT;
				int shielding = boss.shielding();

				// A max of zero would divide by zero, so the bar is drawn empty instead.
				float healthPercent = max > 0 ? health / (float) max : 0;
				// The shield is capped to the empty part of the bar. At HP 30 of 40 with 20
				// shielding: health 0.75, shield min(0.5, 0.25) = 0.25. That draws 48 red and 16
				// green pixels, with the text "30+20/40".
				float shieldPercent = max > 0 ? Math.min(shielding / (float) max, 1 - healthPercent) : 0;

				hp.size(BAR_WIDTH * healthPercent, BAR_HEIGHT);
				shield.x = hp.x + BAR_WIDTH * healthPercent;
				shield.size(BAR_WIDTH * shieldPercent, BAR_HEIGHT);

				hpText.text(shielding > 0 ? health + "+" + shielding + "/" + max : health + "/" + max);
				layout();

				blood.on = bleeding;
			}
		}
	}

	/** Shows the bar for a boss (once per boss). */
	public static void assignBoss(Mob boss) {
		// Assigning the same boss again neither resets bleeding nor replays the sound.
		if (BossHealthBar.boss == boss) {
			return;
		}
		BossHealthBar.boss = boss;
		// Each new boss starts without bleeding.
		bleed(false);
		if (instance != null) {
			instance.visible = instance.active = true;
			com.watabou.noosa.audio.Sample.INSTANCE.play(Assets.Sounds.CHALLENGE);
		}
	}

	public static boolean isAssigned() {
		return boss != null && boss.isAlive();
	}

	public static void bleed(boolean value) {
		bleeding = value;
	}

	public static boolean isBleeding() {
		// Bleeding is reported only while a living boss is assigned.
		return isAssigned() && bleeding;
	}
}
