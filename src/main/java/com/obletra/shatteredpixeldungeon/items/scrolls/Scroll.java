package com.obletra.shatteredpixeldungeon.items.scrolls;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.actors.buffs.Blindness;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.potions.ItemStatusHandler;
import com.obletra.shatteredpixeldungeon.items.potions.LabelledItem;
import com.obletra.shatteredpixeldungeon.items.relics.RelicHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * A scroll: read once for its effect. Until its kind is known it shows only a rune, drawn at
 * random per run. Relics may keep a read scroll (RelicHooks.shouldKeepScroll) and hear of every
 * read (RelicHooks.onScrollRead).
 */
public abstract class Scroll extends LabelledItem {

	public static final String AC_READ = "READ";

	protected static final float TIME_TO_READ = 1f;

	private static final Class<?>[] scrolls = {
			ScrollOfIdentify.class,
			ScrollOfLullaby.class,
			ScrollOfMagicMapping.class,
			ScrollOfMirrorImage.class,
			ScrollOfRage.class,
			ScrollOfRecharging.class,
			ScrollOfRemoveCurse.class,
			ScrollOfRetribution.class,
			ScrollOfTeleportation.class,
			ScrollOfTerror.class,
			ScrollOfTransmutation.class,
			ScrollOfUpgrade.class
	};

	private static final LinkedHashMap<String, Integer> runes = new LinkedHashMap<>();
	static {
		String[] names = {"KAUNAN", "SOWILO", "LAGUZ", "YNGVI", "GYFU", "RAIDO",
				"ISAZ", "MANNAZ", "NAUDIZ", "BERKANAN", "ODAL", "TIWAZ"};
		for (int i = 0; i < names.length; i++) {
			runes.put(names[i], ItemSpriteSheet.SCROLL_KAUNAN + i);
		}
	}

	protected static ItemStatusHandler<Scroll> handler;

	protected String rune;

	//whether the scroll being read was unknown when its reading began
	private boolean wasUnknown;

	{
		stackable = true;
		defaultAction = AC_READ;
	}

	@SuppressWarnings("unchecked")
	public static void initLabels() {
		handler = new ItemStatusHandler<>((Class<? extends Scroll>[]) scrolls, runes);
	}

	public static void save(Bundle bundle) {
		handler.save(bundle);
	}

	@SuppressWarnings("unchecked")
	public static void restore(Bundle bundle) {
		handler = new ItemStatusHandler<>((Class<? extends Scroll>[]) scrolls, runes, bundle);
	}

	public static HashSet<Class<? extends Scroll>> getUnknown() {
		return handler.unknown();
	}

	public Scroll() {
		super();
		reset();
	}

	//sets the sprite and rune from this run's rune table
	public void reset() {
		Class<?> cls = knownClass();
		if (handler != null && handler.contains(cls)) {
			image = handler.image(cls);
			rune = handler.label(cls);
		}
	}

	public void anonymize() {
		if (!isKnown()) image = ItemSpriteSheet.SCROLL_HOLDER;
		anonymous = true;
	}

	@Override
	public ArrayList<String> actions(Hero hero) {
		ArrayList<String> actions = super.actions(hero);
		actions.add(AC_READ);
		return actions;
	}

	@Override
	public void execute(Hero hero, String action) {
		super.execute(hero, action);
		if (action.equals(AC_READ)) {
			if (hero.buff(Blindness.class) != null) {
				GLog.w(Messages.get(Scroll.class, "blinded"));
			} else {
				curUser = hero;
				curItem = this;
				doRead();
			}
		}
	}

	/** What reading does. */
	public abstract void doRead();

	/**
	 * Starts reading this scroll: uses one up (unless a relic keeps it) and makes its kind known.
	 * Scrolls call this when their reading takes effect.
	 */
	protected void read() {
		wasUnknown = !isKnown();
		if (!RelicHooks.shouldKeepScroll(curUser, this)) {
			detach(curUser.belongings.backpack);
		}
		identify();
	}

	/** Ends the reading: the hero spends the reading time, and relics hear of the read. */
	protected void readAnimation() {
		curUser.spend(TIME_TO_READ);
		curUser.busy();
		curUser.sprite.operate(curUser.pos);
		Sample.INSTANCE.play(Assets.Sounds.ITEM);
		RelicHooks.onScrollRead(curUser, this, wasUnknown);
	}

	@Override
	protected ItemStatusHandler<?> handler() {
		return handler;
	}

	@Override
	protected String label() {
		return rune;
	}

	@Override
	protected Class<? extends LabelledItem> family() {
		return Scroll.class;
	}
}
