package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.items.trinket_u.dynamictype.ElasticMushroom;
import com.obletra.shatteredpixeldungeon.plants.Plant;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.Visual;

import java.util.ArrayList;

/**
 * Draws the planted elastic mushrooms of the level with a short grow-in animation.
 * A mushroom is handed off to ElasticMushroomFX when it triggers.
 */
public class ElasticMushroomLayer extends Visual {

    // growth: frame GROW_F[i] while age < GROW_T[i], then the grown frame 0
    private static final float[] GROW_T = {0.06f, 0.14f, 0.22f};
    private static final int[] GROW_F = {2, 3, 4};
    private static final float HANDOFF_GRACE = 0.25f;   // seconds a cell may lack its plant before it is dropped

    private static ElasticMushroomLayer instance;

    private static class Entry {
        int cell;
        float age;
        float missing;
        Entry(int cell, float age) { this.cell = cell; this.age = age; }
    }

    private final ArrayList<Entry> cells = new ArrayList<>();
    private final Image img = new Image("fpd/png/elastic_mushroom.png");

    public ElasticMushroomLayer() {
        super(0, 0, 0, 0);
        instance = this;
        // mushrooms already on the level start fully grown
        if (Dungeon.level != null) for (Plant p : Dungeon.level.plants.valueList())
            if (p instanceof ElasticMushroom.ElasticMushroomPlant)
                cells.add(new Entry(p.pos, 99));
    }

    public static void planted(final int cell) {
        Game.runOnRenderThread(() -> {
            ElasticMushroomLayer l = instance;
            // A layer that is not in a scene ignores plantings.
            if (l == null || l.parent == null) return;
            // Replanting a tracked cell restarts its growth instead of adding a duplicate entry.
            for (Entry e : l.cells) if (e.cell == cell) { e.age = 0;e.missing = 0;return; }
            l.cells.add(new Entry(cell, 0));
        });
    }

    /** Stops drawing the mushroom at cell; its effect draws it from then on. */
    static void handOff(int cell) {
        // This is called from ElasticMushroomFX.show's render-thread runnable, the same thread as
        // update and draw.
        ElasticMushroomLayer l = instance;
        if (l == null) return;
        // Iterating backward lets removal skip nothing, and every entry for the cell is dropped.
        for (int i = l.cells.size() - 1; i >= 0; i--)
            if (l.cells.get(i).cell == cell) l.cells.remove(i);
    }


    @Override  public Camera camera() { return Camera.main != null ? Camera.main : super.camera(); }

    @Override
    public void update() {
        super.update();
        if (Dungeon.level == null) return;
        float dt = Game.elapsed;
        // Iterating backward so removing an entry does not skip the next one.
        for (int i = cells.size() - 1; i >= 0; i--) {
            Entry e = cells.get(i);
            e.age += dt;
            // Seeing the plant again resets the grace countdown.
            if (Dungeon.level.plants.get(e.cell) instanceof ElasticMushroom.ElasticMushroomPlant)
                e.missing = 0;
            else if ((e.missing += dt) > HANDOFF_GRACE)
                cells.remove(i);
        }
    }

    static int frameAt(float age) {
        // For example, age 0.10 gives frame 3. Any age of 0.22 or more gives frame 0.
        for (int i = 0; i < GROW_T.length; i++) if (age < GROW_T[i]) return GROW_F[i];
        return 0;
    }

    @Override
    public void draw() {
        if (!visible || cells.isEmpty() || Dungeon.level == null) return;
        int w = Dungeon.level.width(), ts = 16;
        img.camera = camera();
        for (Entry e : cells) {
            img.frame(ElasticMushroomFX.film().get(frameAt(e.age)));
            // Shifts the 20x20 frame 2 px left and 3 px up relative to the 16 px tile.
            img.x = e.cell % w * ts - 2;
            img.y = e.cell / w * ts - 3;
            img.draw();
        }
    }

    @Override public void destroy() {
        super.destroy();
        // A newer layer may already have replaced instance, so it is cleared only if it still
        // points here.
        if (instance == this) instance = null;
        cells.clear();
    }
}
