/*
 * Fire walks its area plus a one-cell margin each turn. It burns cells that are lit and spreads to
 * flammable neighbours. Freezing in a lit cell wipes both the freezing and the fire there. Rain
 * can double the decay per turn. A flammable cell whose fire runs out is destroyed, and the map
 * and the hero's view are refreshed. burn(), used by both paths, turns a puddle that is not exempt
 * into steam. Otherwise it sets characters burning, burns item heaps and withers plants.
 * AerialRoots, AnacondaHusk or a TermiteMound make a cell exempt from puddles. Barrels in sewer
 * levels only catch fire from a burning tile that is not a barrel.
 */
package com.obletra.shatteredpixeldungeon.actors.blobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.newblobs.AerialRoots;
import com.obletra.shatteredpixeldungeon.actors.blobs.newblobs.Steam;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.AnacondaHusk;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.TermiteMound;
import com.obletra.shatteredpixeldungeon.effects.BlobEmitter;
import com.obletra.shatteredpixeldungeon.effects.particles.FlameParticle;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.SewerLevel;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.plants.Plant;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.weather.WeatherManager;
import com.watabou.utils.Random;

public class Fire extends Blob {

    @Override
    protected void evolve() {

        boolean[] flamable = Dungeon.level.flamable;
        Freezing freeze = (Freezing)Dungeon.level.blobs.get( Freezing.class );

        int cell;
        int fire;

        boolean observe = false;

        // The loop runs from left-1 to right and from top-1 to bottom, inclusive. That is one cell
        // beyond the half-open area on each side, so unlit neighbours can catch fire. Cells
        // outside the map are skipped.
        for (int i = area.left-1; i <= area.right; i++) {
            for (int j = area.top-1; j <= area.bottom; j++) {
                cell = i + j*Dungeon.level.width();
                if (!Dungeon.level.insideMap(cell)) continue;

                if (cur[cell] > 0) {

                    // Freezing cancels fire
                    if (freeze != null && freeze.volume > 0 && freeze.cur[cell] > 0) {
                        // Both fire arrays are zeroed, and continue skips the volume update below,
                        // so this cell adds nothing this turn.
                        freeze.clear(cell);
                        cur[cell] = off[cell] = 0;
                        continue;
                    }

                    burn( cell );

                    // 雨天时火焰有概率加速熄灭，积水豁免格不受影响
                    int fireDec = 1;
                    // Rain doubles the decay with probability rainFactor*0.75. For example, a
                    // factor of 0.8 gives a 0.6 chance.
                    if (!isPuddleExemptFireCell(Dungeon.level, cell)
                            && WeatherManager.isRaining()
                            && Random.Float() < WeatherManager.rainFactor() * 0.75f) {
                        fireDec = 2;
                    }

                    // For example, cur 4 with a decay of 1 leaves 3, and cur 1 with a decay of 2
                    // is clamped to 0.
                    fire = Math.max( 0, cur[cell] - fireDec );
                    // Only flammable cells are destroyed when their fire runs out, and observe is
                    // then requested once after the loop.
                    if (fire <= 0 && flamable[cell]) {
                        Dungeon.level.destroy( cell );

                        observe = true;
                        GameScene.updateMap( cell );

                    }
                } else {
                    {
                        // Freezing in an unlit cell only blocks ignition here and is not cleared.
                        if (freeze != null && freeze.volume > 0 && freeze.cur[cell] > 0) {
                            fire = 0;
                        } else if (canSpreadTo(cell)) {
                            // New fire starts at strength 4. The area grows to include the cell so
                            // that later loops cover it.
                            fire = 4;
                            burn( cell );
                            area.union(i, j);
                        } else {
                            fire = 0;
                        }
                    }
                }

                // Every cell inside the map that reaches this line writes its next value into off
                // and adds it to volume, including zeros.
                volume += (off[cell] = fire);
            }
        }

        if (observe) {
            Dungeon.observe();
        }
    }

    /**
     * Returns false for a null level or a cell outside the map, and true when either exemption
     * blob holds a value in the cell or a TermiteMound stands on it.
     */
    public static boolean isPuddleExemptFireCell(Level level, int cell) {
        if (level == null || !level.insideMap(cell)) {
            return false;
        }
        // AerialRoots 所在格免疫积水检定。
        Blob seaRoots = level.blobs.get(AerialRoots.class);
        if (seaRoots != null && seaRoots.volume > 0 && seaRoots.cur != null
                && cell < seaRoots.cur.length && seaRoots.cur[cell] > 0) {
            return true;
        }
        // AnacondaHusk 所在格免疫积水检定。
        Blob husk = level.blobs.get(AnacondaHusk.class);
        if (husk != null && husk.volume > 0 && husk.cur != null
                && cell < husk.cur.length && husk.cur[cell] > 0) {
            return true;
        }
        // 白蚁巢也免疫积水检定。
        if (Actor.findChar(cell) instanceof TermiteMound) {
            return true;
        }
        return false;
    }

    public static void burn( int pos ) {
        // 积水豁免格按普通地面处理
        if (WeatherManager.hasPuddle(pos) && !isPuddleExemptFireCell(Dungeon.level, pos)) {
            // 积水遇火变为蒸汽
            Blob.seed(pos, 2, Steam.class);
            // A puddle cell becomes 2 units of Steam and returns early, so characters, heaps and
            // plants there are not touched.
            return;
        }

        Char ch = Actor.findChar(pos);
        if (ch != null && !ch.isImmune(Fire.class)) {
            // Characters that are not immune to Fire get Burning, and reignite is called on it.
            Buff.affect( ch, Burning.class ).reignite( ch );
        }

        Heap heap = Dungeon.level.heaps.get( pos );
        if (heap != null) {
            heap.burn();
        }

        Plant plant = Dungeon.level.plants.get( pos );
        if (plant != null) {
            plant.wither();
        }
    }

    @Override
    public void use( BlobEmitter emitter ) {
        super.use( emitter );

        // Flame particles are poured at a rate of 0.03.
        emitter.pour( FlameParticle.FACTORY, 0.03f );
    }

    /**
     * Only sewer levels have barrels, and there both region decoration tiles count as barrels. On
     * every other level this returns false.
     */
    private static boolean isBarrelTile(int cell) {
        if (Dungeon.level == null || !Dungeon.level.insideMap(cell)) {
            return false;
        }
        if (Dungeon.level instanceof SewerLevel) {
            int tile = Dungeon.level.map[cell];
            // 下水道中的两种木桶地形
            return tile == Terrain.REGION_DECO || tile == Terrain.REGION_DECO_ALT;
        }
        return false;
    }

    /**
     * A cell can catch fire only if it is flammable, has no puddle unless it is exempt, and has at
     * least one burning orthogonal neighbour inside the map.
     */
    private boolean canSpreadTo(int cell) {
        if (!Dungeon.level.flamable[cell]) {
            return false;
        }
        // 已有积水时不允许新的火往该格蔓延。
        // 积水豁免格不受此限制。
        if (WeatherManager.hasPuddle(cell) && !isPuddleExemptFireCell(Dungeon.level, cell)) {
            return false;
        }

        int w = Dungeon.level.width();
        int[] neighbors = new int[]{cell - 1, cell + 1, cell - w, cell + w};
        boolean hasBurningNeighbor = false;
        boolean hasNonBarrelBurningNeighbor = false;

        for (int n : neighbors) {
            if (Dungeon.level.insideMap(n) && cur[n] > 0) {
                hasBurningNeighbor = true;
                if (!isBarrelTile(n)) {
                    hasNonBarrelBurningNeighbor = true;
                }
            }
        }

        if (!hasBurningNeighbor) {
            return false;
        }

        // For example, a barrel whose only burning neighbour is another barrel stays unlit, while
        // a barrel next to burning grass catches fire.
        if (isBarrelTile(cell)) {
            // 木桶/爆炸桶必须通过非木桶路径被引燃，禁止火焰在木桶之间蔓延。
            return hasNonBarrelBurningNeighbor;
        }
        return true;
    }

    @Override
    public String tileDesc() {
        return Messages.get(this, "desc");
    }
}
