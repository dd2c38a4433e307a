package com.obletra.shatteredpixeldungeon;

import com.badlogic.gdx.Input;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.scenes.TitleScene;
import com.obletra.shatteredpixeldungeon.services.payment.Payment;
import com.obletra.shatteredpixeldungeon.services.payment.PaymentImpl;
import com.obletra.shatteredpixeldungeon.services.sync.Sync;
import com.obletra.shatteredpixeldungeon.services.sync.SyncImpl;
import com.watabou.input.KeyBindings;
import com.watabou.noosa.Game;
import com.watabou.utils.PlatformSupport;

/**
 * The game: opens the title scene and switches between the game's scenes.
 */
public class ObleTraDungeon extends Game {

	public ObleTraDungeon(PlatformSupport platform) {
		super(TitleScene.class, platform);
	}

	@Override
	public void create() {
		super.create();

		// the services this build has
		if (PaymentImpl.supportsPayment()) {
			Payment.service = PaymentImpl.getPaymentService();
			// the service's own rule decides the tiers' states
			Payment.updatePurchaseStates(false, null);
		}
		if (SyncImpl.supportsSync()) {
			Sync.service = SyncImpl.getSyncService();
			Sync.connectSilent();
		}

		// the keys of the game's key actions
		KeyBindings.addKeyBinding(Input.Keys.H, SPDAction.HERO_INFO);
		KeyBindings.addKeyBinding(Input.Keys.F1, SPDAction.BAG_1);
		KeyBindings.addKeyBinding(Input.Keys.F2, SPDAction.BAG_2);
		KeyBindings.addKeyBinding(Input.Keys.F3, SPDAction.BAG_3);
		KeyBindings.addKeyBinding(Input.Keys.F4, SPDAction.BAG_4);
		KeyBindings.addKeyBinding(Input.Keys.F5, SPDAction.BAG_5);
	}

	public static void switchNoFade(Class<? extends PixelScene> c) {
		switchNoFade(c, null);
	}

	// nothing is drawn here, so a switch without the fade is a plain switch
	public static void switchNoFade(Class<? extends PixelScene> c, SceneChangeCallback callback) {
		switchScene(c, callback);
	}

	// makes the current scene again, e.g. after a change of language, theme or font
	public static void seamlessResetScene() {
		seamlessResetScene(null);
	}

	public static void seamlessResetScene(SceneChangeCallback callback) {
		if (scene() instanceof PixelScene) {
			switchNoFade((Class<? extends PixelScene>) scene().getClass(), callback);
		} else {
			resetScene();
		}
	}
}
