/*
 * Builds one TalentTierPane and one separator line for each non-empty tier of the hero's talents
 * inside the scrolled content, stacks them in layout() and sizes the content to their total
 * height. A static instance holds the last constructed pane, so TalentButton can call
 * refreshAll(), which rebuilds the tiers and restores the scroll position. Each tier pane titles
 * its tier, adds its free points or its unlock level, and spreads its buttons evenly across the
 * width.
 */
package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.ui.Component;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The hero's talents by tier, each tier a title with its free points over a row of talent
 * buttons; tiers not reached yet are shown locked. It scrolls when taller than its area.
 */
public class TalentsPane extends ScrollPane {

	private static TalentsPane instance;

	private final TalentButton.Mode mode;

	private final ArrayList<TalentTierPane> panes = new ArrayList<>();
	private final ArrayList<ColorBlock> separators = new ArrayList<>();

	public TalentsPane(TalentButton.Mode mode) {
		super(new Component());
		this.mode = mode;
		instance = this;
		build();
	}

	private void build() {
		// Old panes and separators are destroyed and the content emptied first, so a rebuild never
		// leaves duplicates.
		for (TalentTierPane p : panes) p.destroy();
		for (ColorBlock s : separators) s.destroy();
		panes.clear();
		separators.clear();
		content.clear();

		if (Dungeon.hero == null) return;

		// Limited both by the tier cap and by the tiers the hero has. A tier with no talents gets
		// neither pane nor separator, which keeps panes and separators index-aligned for layout().
		int tiers = Math.min(Talent.MAX_TALENT_TIERS, Dungeon.hero.talents.size());
		for (int i = 0; i < tiers; i++) {
			if (Dungeon.hero.talents.get(i).isEmpty()) continue;

			TalentTierPane pane = new TalentTierPane(i + 1, mode);
			panes.add(pane);
			content.add(pane);

			ColorBlock sep = new ColorBlock(0, 1, 0xFF000000);
			separators.add(sep);
			content.add(sep);
		}
	}

	@Override
	public void destroy() {
		super.destroy();
		if (instance == this) instance = null;
	}

	/** Rebuilds the open pane after a point was spent, so every tier shows its new count. */
	static void refreshAll() {
		if (instance != null) {
			// The scroll is read before build() and applied again after layout(), so the view
			// stays put; scrollTo() clamps it if the content got shorter.
			float scroll = instance.content.camera.scroll.y;
			instance.build();
			instance.layout();
			instance.scrollTo(0, scroll);
		}
	}

	@Override
	protected void layout() {
		super.layout();

		float top = 0;
		for (int i = 0; i < panes.size(); i++) {
			top += 2;
			// Height 0 is passed because the tier pane sets its own height in layout(), which
			// bottom() then reads. For example, a pane ending at 40 puts its separator at 42 and
			// the next pane at 45.
			panes.get(i).setRect(x, top, width, 0);
			top = panes.get(i).bottom();

			separators.get(i).x = 0;
			separators.get(i).y = top + 2;
			separators.get(i).size(width, 1);

			top += 3;
		}

		// The content height is the stacked total, which decides whether the thumb shows and how
		// far scrollTo() lets the view go.
		content.setSize(width, top);
		content.camera.resize((int) width, (int) height);
		scrollTo(0, content.camera.scroll.y);
	}

	/** One tier: its title, the points left, and its talents. */
	public static class TalentTierPane extends Component {

		private final int tier;

		private RenderedTextBlock title;
		private final ArrayList<TalentButton> buttons = new ArrayList<>();

		public TalentTierPane(int tier, TalentButton.Mode mode) {
			super();

			this.tier = tier;

			// The tier unlocks once the hero's level reaches the threshold indexed by the 1-based
			// tier number.
			boolean unlocked = Dungeon.hero.lvl >= Talent.tierLevelThresholds[tier];

			title = PixelScene.renderTextBlock(Messages.titleCase(Messages.get(TalentsPane.class, "tier", tier)), 9);
			title.hardlight(unlocked ? Window.TITLE_COLOR : 0x888888);
			add(title);

			if (unlocked) {
				int points = Dungeon.hero.talentPointsAvailable(tier);
				if (points > 0) {
					title.text(title.text() + " " + Messages.get(TalentsPane.class, "points", points));
				}
			} else {
				title.text(title.text() + " " + Messages.get(TalentsPane.class, "unlock_tier", Talent.tierLevelThresholds[tier]));
			}

			LinkedHashMap<Talent, Integer> talents = Dungeon.hero.talents.get(tier - 1);
			for (Talent talent : talents.keySet()) {
				TalentButton btn = new TalentButton(tier, talent, talents.get(talent),
						unlocked ? mode : TalentButton.Mode.INFO);
				buttons.add(btn);
				add(btn);
			}
		}

		@Override
		protected void layout() {
			super.layout();

			title.setPos(x + (width - title.width()) / 2f, y);
			PixelScene.align(title);

			float top = title.bottom() + 2;
			// Equal gaps at both ends and between buttons; for example, width 120 with four
			// 20-wide buttons gives gaps of (120 - 80) / 5 = 8.
			float gap = (width - buttons.size() * TalentButton.WIDTH) / (buttons.size() + 1);
			float left = x + gap;
			for (TalentButton btn : buttons) {
				btn.setPos(left, top);
				PixelScene.align(btn);
				left += btn.width() + gap;
			}

			// The pane's height is set here from the title and button heights, which TalentsPane
			// reads through bottom().
			height = title.height() + 2 + TalentButton.HEIGHT;
		}
	}
}
