/*
 * A test item that opens the weather control window on its default action. Its second action steps
 * the hero's Temperature buff through a fixed cycle of levels and logs the result. It is always
 * identified, and its name, description and info text all come from message keys.
 */
package com.obletra.shatteredpixeldungeon.weather;

import com.obletra.shatteredpixeldungeon.actors.buffs.Temperature;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.custom.testmode.TestItem;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.weather.ui.WndWeatherController;

import java.util.ArrayList;

public class WeatherController extends TestItem {

    public static final String AC_USE = "USE";
    public static final String AC_TEMP = "TEMP";

    {
        image = ItemSpriteSheet.ARTIFACT_BEACON;
        defaultAction = AC_USE;
        unique = true;
        bones = false;
    }

    @Override
    public boolean isIdentified() {
        return true;
    }

    @Override
    public ArrayList<String> actions(Hero hero) {
        ArrayList<String> actions = super.actions(hero);
        actions.add(AC_USE);
        actions.add(AC_TEMP);
        return actions;
    }

    @Override
    public void execute(Hero hero, String action) {
        // The base class handles its own actions first, and then this method checks for the two
        // actions added here.
        super.execute(hero, action);

        if (action.equals(AC_USE)) {
            GameScene.show(new WndWeatherController());
        } else if (action.equals(AC_TEMP)) {
            Temperature temp = Temperature.get(hero);
            // When the hero has no Temperature buff, the action does nothing and logs no message.
            if (temp != null) {
                int nextLevel;
                // The next level depends on the current state: COMFORTABLE gives -1, COLD gives
                // -2, FREEZING gives 1, WARM gives 2, and any other state gives 0. For example,
                // using the action while comfortable sets the level to -1.
                switch (temp.getState()) {
                    case COMFORTABLE: nextLevel = -1;  break;
                    case COLD:       nextLevel = -2;  break;
                    case FREEZING:   nextLevel = 1;   break;
                    case WARM:       nextLevel = 2;   break;
                    default:         nextLevel = 0;   break;
                }
                temp.setLevel(nextLevel);
                // The warning shows the buff's name and the level that was just set.
                GLog.w(Messages.get(WeatherController.class, "temp_set",
                        temp.name(), nextLevel));
            }
        }
    }

    @Override
    public String name() {
        return Messages.get(WeatherController.class, "name");
    }

    @Override
    public String desc() {
        return Messages.get(WeatherController.class, "desc");
    }

    @Override
    public String info() {
        return Messages.get(WeatherController.class, "info");
    }
}
