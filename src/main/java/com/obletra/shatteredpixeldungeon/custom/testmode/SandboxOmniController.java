/*
 * A unique test hub item that hands work to shared tool instances rather than doing any itself.
 * The place-mob and place-trap actions forward to the static MobPlacer and TrapPlacer with the
 * action "place", and the open action and openHub both show the same WndTestHub. Because the tools
 * are static fields, their settings are shared by every controller and by any code that reads
 * those fields.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.weather.WeatherController;

import java.util.ArrayList;

public class SandboxOmniController extends TestItem implements TestHub {

    /**
     * Created once when the class loads; every controller forwards to these same instances, so
     * settings changed on one are seen by all.
     */
    public static final MobPlacer mobPlacer = new MobPlacer();
    public static final RoomPlacer roomPlacer = new RoomPlacer();
    public static final TrapPlacer trapPlacer = new TrapPlacer();
    public static final VegetationPlacer vegPlacer = new VegetationPlacer();
    public static final LevelTeleporter levelTeleporter = new LevelTeleporter();
    public static final SubFloorTool subFloorTool = new SubFloorTool();
    public static final WeatherController weatherController = new WeatherController();

    public static final String AC_OPEN = "OPEN";
    public static final String AC_PLACE_MOB = "place_mob";
    public static final String AC_PLACE_TRAP = "place_trap";

    {
        image = ItemSpriteSheet.ARTIFACT_BEACON;
        defaultAction = AC_PLACE_MOB;
        usesTargeting = true;
        unique = true;
        bones = false;
    }

    @Override
    public String name() {
        return Messages.get(this, "name");
    }

    @Override
    public String desc() {
        return Messages.get(this, "desc");
    }

    @Override
    public String actionName(String action, Hero hero) {
        if (action.equals(AC_PLACE_MOB))  return Messages.get(this, "ac_place_mob");
        if (action.equals(AC_PLACE_TRAP)) return Messages.get(this, "ac_place_trap");
        if (action.equals(AC_OPEN))       return Messages.get(this, "ac_open");
        return super.actionName(action, hero);
    }

    @Override
    public ArrayList<String> actions(Hero hero) {
        ArrayList<String> actions = super.actions(hero);
        actions.add(AC_PLACE_MOB);
        actions.add(AC_PLACE_TRAP);
        actions.add(AC_OPEN);
        return actions;
    }

    @Override
    public void execute(Hero hero, String action) {
        super.execute(hero, action);
        if (action.equals(AC_PLACE_MOB)) {
            // The literal action string has to match the one each placer's execute checks for, or
            // the call does nothing beyond the base behaviour.
            mobPlacer.execute(hero, "place");
        } else if (action.equals(AC_PLACE_TRAP)) {
            trapPlacer.execute(hero, "place");
        } else if (action.equals(AC_OPEN)) {
            // Same window as openHub, so the menu action and the hub entry open an identical view.
            GameScene.show(new WndTestHub(2));
        }
    }

    @Override
    public void openHub(Hero hero) {
        GameScene.show(new WndTestHub(2));
    }
}
