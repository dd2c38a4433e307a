/*
 * Configures a jungle croc variant through instance-initializer stats and overrides: 50 max HP
 * starting full, 9 experience, three elemental resistances, no hiding, three lunge steps and two
 * drag cells.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle;

/**
 * 白化鳄鱼：丛林鳄鱼的变体，不会潜伏，扑击步数与拖拽格数更多，火与光抗性为负。
 */
public class AlbinoCroc extends JungleCroc {

    {
        HT = 50;
        HP = HT;
        EXP = 9;
        setElementalResistance("FIRE_ELEMENT", -0.2f);
        setElementalResistance("LIGHT_ELEMENT", -0.8f);
        setElementalResistance("DARK_ELEMENT", 0f);
    }

    @Override
    protected boolean canHide() { return false; }
    @Override
    protected int lungeSteps() { return 3; }
    @Override
    protected int dragCells() { return 2; }
}
