/*
 * Forest boss arena that reuses the parent layout and, after creation, makes sure a regular exit
 * leads to branch 2. Existing regular exits are retargeted, and if there are none, one is added at
 * cell 24.
 */
package com.obletra.shatteredpixeldungeon.levels;

import com.obletra.shatteredpixeldungeon.levels.features.LevelTransition;

public class ForestBossLevel extends CustomForestBossLevel {

    @Override
    public String tilesTex() {
        return "environment/tiles_forest.png";
    }

    @Override
    public String waterTex() {
        return "environment/water_forest.png";
    }

    @Override
    public void create() {
        // The parent must finish creating the level first, so that its transitions exist to
        // inspect.
        super.create();
        boolean hasExit = false;
        for (LevelTransition transition : transitions){
            if (transition.type == LevelTransition.Type.REGULAR_EXIT){
                transition.destBranch = 2;
                hasExit = true;
            }
        }
        if (!hasExit){
            // Cell 24 is column 8 of the second row, the same cell where the parent places the
            // boss.
            LevelTransition exitTrans = new LevelTransition( this, 24, LevelTransition.Type.REGULAR_EXIT );
            exitTrans.destBranch = 2;
            transitions.add(exitTrans);
        }
    }

}
