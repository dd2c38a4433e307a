/*
 * Base class for the hero's special weapon buffs, which all share a single static
 * MultiMethodButton. updateWeaponBuffUI throws away the old button and builds a new one listing
 * every active buff whenever a buff is added, detached or changes what it shows. Choosing an entry
 * stores its methodId in lastSelectedMethodId, so the rebuilt button opens on the same entry, and
 * then calls that buff's doAction. Each act spends one tick and puts the button back into the
 * current GameScene if the scene was rebuilt. Subclasses supply doAction, actionName and iconNum.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.CompositeTagSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.DynamicIcon;
import com.obletra.shatteredpixeldungeon.ui.MultiMethodButton;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;
import com.watabou.utils.RectF;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SpecialWeaponBuffs extends Buff implements MultiMethodButton.TriggerMethod {
	protected int iconNum = 0;

	public Image im = null;
	public MultiMethodButton tag;
	public static MultiMethodButton globalButton;
	/**
	 * Static, so the last chosen entry is kept across button rebuilds and shared by all buffs.
	 */
	public static String lastSelectedMethodId;

	public SpecialWeaponBuffs(){
		type = buffType.NEGATIVE;
		actPriority = -31;
		type = buffType.POSITIVE;
	}

	@Override
	public void onAdd() {
		super.onAdd();
		// Rebuilt after super.onAdd so the new buff is already in the hero's buff list and shows
		// up as an entry.
		updateWeaponBuffUI();
		GameScene.addUIElementFromBuff(this);
	}

	@Override
	public boolean act() {
		spend(TICK);

		// Re-attach the shared button if the scene was rebuilt
		if (globalButton != null && Game.scene() instanceof GameScene && Game.scene().exists) {
			if (globalButton.parent != Game.scene()) {
				if (globalButton.parent != null) {
					globalButton.parent.remove(globalButton);
				}
				globalButton.camera = PixelScene.uiCamera;
				Game.scene().add(globalButton);
			}
		}
		return true;
	}

	/**
	 * The old button is always removed first; without a hero or any active buff the method returns
	 * and leaves no button at all.
	 */
	public static void updateWeaponBuffUI() {
		if (globalButton != null) {
			if (globalButton.parent != null) {
				globalButton.parent.remove(globalButton);
			}
			globalButton = null;
		}

		if (Dungeon.hero == null) {
			return;
		}

		Collection<SpecialWeaponBuffs> activeBuffs = Dungeon.hero.buffs(SpecialWeaponBuffs.class);
		if (activeBuffs == null || activeBuffs.isEmpty()) {
			return;
		}

		List<MultiMethodButton.TriggerMethod> methods = new ArrayList<>();
		for (SpecialWeaponBuffs buff : activeBuffs) {
			methods.add(buff);
		}

		// Background frame drawn behind the button.
		RectF frameRect = CompositeTagSpriteSheet.film.get(CompositeTagSpriteSheet.SPECIAL_WEAPON_OCCUPIED_BG);

		globalButton = MultiMethodButton.create(methods, lastSelectedMethodId, frameRect,
				new MultiMethodButton.OnSelectListener() {
					@Override
					public void onSelect(MultiMethodButton.TriggerMethod method) {
						lastSelectedMethodId = method.methodId();
						((SpecialWeaponBuffs) method).doAction();
					}
				});

		if (globalButton != null) {
			globalButton.setSize(20, 20);
			globalButton.camera = PixelScene.uiCamera;
			// A 20 by 20 button placed flush with the right edge of the UI camera, 40 pixels from
			// the top.
			globalButton.setPos(PixelScene.uiCamera.width - globalButton.width(), 40);
			// Outside a live GameScene the button is only built; act adds it to the scene later.
			if (Game.scene() instanceof GameScene && Game.scene().exists) {
				Game.scene().add(globalButton);
			}
		}

		for (SpecialWeaponBuffs buff : activeBuffs) {
			// Every active buff gets a reference to the same button.
			buff.tag = globalButton;
		}
	}

	public void setTag() {
		updateWeaponBuffUI();
		tag = globalButton;
	}

	@Override
	public void detach() {
		GameScene.deferredUIElements.remove(this);
		// super.detach runs before the rebuild so this buff is no longer listed on the new button.
		super.detach();
		updateWeaponBuffUI();
	}

	@Override
	public int icon() {
		return 127;
	}

	@Override
	public void tintIcon(Image icon) {
		icon.hardlight(0f, 1f, 0f);
		icon.alpha(0.6f);
	}

	public String actionName(){
		return Messages.get( SpecialWeaponBuffs.class, "action_name");
	}

	@Override
	public String methodId() {
		// The class's simple name is used, so buffs of the same class share one id.
		return getClass().getSimpleName();
	}

	@Override
	public String triggerName() {
		return actionName();
	}

	@Override
	public Image getIcon(){
        return new Image(new DynamicIcon(iconNum));
    }

	/**
	 * Does nothing by default; a buff without an override gives a button entry with no effect.
	 */
	public void doAction() {
	}

	public static int countHeroSpecialWeaponBuffs() {
		if (Dungeon.hero == null) {
			return 0;
		}
		return Dungeon.hero.buffs(SpecialWeaponBuffs.class).size();
	}

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);

	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
	}

}
