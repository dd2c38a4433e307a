/*
 * Enhanced experience potion that, on drinking, identifies itself and raises the hero's combat
 * skills by the number of regions visited, shows that number as green status text and a log
 * message, and plays a yellow flare when the sprite is attached to a scene.
 */
package com.obletra.shatteredpixeldungeon.items.potions.enhanced;

import com.obletra.shatteredpixeldungeon.Statistics;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.Flare;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;

public class EnhancedPotionOfExperience extends EnhancedPotion {

	public EnhancedPotionOfExperience() {
		icon = ItemSpriteSheet.Icons.POTION_ENH_EXP;
	}

    @Override
    public void apply(Hero hero) {
        identify();

        // With three regions visited, boostCombatSkills receives 3 and both messages show 3.
        int regions = Statistics.visitedRegionCount();
        hero.boostCombatSkills(regions);

        hero.sprite.showStatus(0x00FF00, Messages.get(this, "boost_status", regions));

        if (hero.sprite != null && ((CharSprite) hero.sprite).parent != null) {
            new Flare(6, 36f).color(0xFFFF44, true).show(hero.sprite, 1.5f);
        }

        GLog.p(Messages.get(this, "msg", regions));
    }
}
