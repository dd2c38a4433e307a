/*
 * Shows a talent icon over a bar filled in proportion to its points out of talent.maxPoints(). A
 * click opens an info window or, when canUpgrade() holds, an options window whose choice calls
 * upgradeTalent(). That spends the point on the hero, bumps the local count and asks TalentsPane
 * to rebuild all tiers, so every tier's free points are shown anew.
 */
package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.windows.WndOptions;
import com.obletra.shatteredpixeldungeon.windows.WndTitledMessage;
import com.watabou.noosa.ColorBlock;

/**
 * A talent with a bar of its points; a click describes it and, in upgrade mode with a point to
 * spend in its tier, offers to upgrade it.
 */
public class TalentButton extends Button {

	public enum Mode {
		INFO,
		UPGRADE
	}

	public static final int WIDTH = 20;
	public static final int HEIGHT = 26;

	private final int tier;
	private final Talent talent;
	private int pointsInTalent;
	private final Mode mode;

	private TalentIcon icon;
	private ColorBlock fillBg;
	private ColorBlock fill;

	public TalentButton(int tier, Talent talent, int points, Mode mode) {
		super();
		this.tier = tier;
		this.talent = talent;
		this.pointsInTalent = points;
		this.mode = mode;

		icon = new TalentIcon(talent);
		add(icon);

		// The fixed size set here is what TalentTierPane uses to space the buttons.
		setSize(WIDTH, HEIGHT);
	}

	@Override
	protected void createChildren() {
		super.createChildren();

		fillBg = new ColorBlock(1, 4, 0xFF333333);
		add(fillBg);

		fill = new ColorBlock(0, 4, 0xFFFFFF44);
		add(fill);
	}

	@Override
	protected void layout() {
		super.layout();

		if (icon != null) {
			icon.x = x + 2;
			icon.y = y + 2;
		}

		fillBg.x = x + 2;
		fillBg.y = y + HEIGHT - 6;
		fillBg.size(WIDTH - 4, 4);

		fill.x = fillBg.x;
		fill.y = fillBg.y;
		// The fill width scales with points; for example, 2 of 3 points fills 16 * 2 / 3 ≈ 10.7 of
		// the 16-pixel bar.
		fill.size((WIDTH - 4) * pointsInTalent / (float) talent.maxPoints(), 4);
	}

	/**
	 * An upgrade needs upgrade mode, a hero with a free point in this tier, and room below the
	 * talent's maximum.
	 */
	private boolean canUpgrade() {
		return mode == Mode.UPGRADE
				&& Dungeon.hero != null
				&& Dungeon.hero.talentPointsAvailable(tier) > 0
				&& pointsInTalent < talent.maxPoints();
	}

	@Override
	protected void onClick() {
		String info = Messages.titleCase(talent.title()) + "\n\n" + talent.desc();
		if (canUpgrade()) {
			GameScene.show(new WndOptions(new TalentIcon(talent),
					Messages.titleCase(talent.title()),
					talent.desc(),
					Messages.get(TalentButton.class, "upgrade")) {
				@Override
				protected void onSelect(int index) {
					upgradeTalent();
				}
			});
		} else {
			GameScene.show(new WndTitledMessage(new TalentIcon(talent), Messages.titleCase(talent.title()), info));
		}
	}

	private void upgradeTalent() {
		// Checked again when the option is chosen, since the window stays open between the click
		// and the choice.
		if (canUpgrade()) {
			Dungeon.hero.upgradeTalent(talent);
			pointsInTalent++;
			layout();
			if (parent != null) {
				TalentsPane.refreshAll();
			}
		}
	}
}
