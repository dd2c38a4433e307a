/*
 * A jungle beast mob that regains one HP per act while soaked, or by chance in rain, unless it is
 * burning, dry or was hit within the last turn. The first time its HP falls below half, capHPLoss
 * holds that hit at TAIL_FLOOR and damage() calls dropTail. dropTail places a NewtTail beside it
 * and switches to the RETREAT state. RETREAT heads for water within 12 cells, or away from the
 * enemy, until the newt is at full HP or has spent 15 acts fleeing. The tail, retreat and
 * recently-hurt flags are kept in the bundle so a reload resumes the same behaviour.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Dry;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.jungle.RainNewtSprite;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

/**
 * 雨箭蛙。湿身或雨天时缓慢回血，生命首次跌破一半时断尾并逃向水边。
 */
public class RainNewt extends Mob {

    /**
     * 断尾后的逃跑 AI：往最近的水走，找不到水时远离敌人。
     * 子类可覆写 {@link #retreatCell()} / {@link #canRegen()} 调整行为。
     */
    public AiState RETREAT = new Retreat();

    private class Retreat implements AiState {
        @Override
        public boolean act( boolean enemyInFOV, boolean justAlerted ) {
            enemySeen = enemyInFOV;

            // 回满血或逃跑超过 15 回合后回到追击状态
            retreatTurns++;
            // The counter is incremented first, and dropTail resets it to 0, so the newt flees for
            // 15 acts and hands over to HUNTING on the 16th; it delegates that same act, so no
            // turn is lost.
            if (HP >= HT || retreatTurns > 15) {
                state = HUNTING;
                return state.act( enemyInFOV, justAlerted );
            }

            int water = retreatCell();
            if (water == -1) {
                // 找不到水时退而求其次：远离敌人
                if (enemyInFOV && enemy != null) {
                    int old = pos;
                    if (getFurther( enemy.pos )) {
                        // A move costs 1/speed turns, so a newt at speed 1 spends one full turn
                        // per step.
                        spend( 1 / speed() );
                        return moveSprite( old, pos );
                    }
                }
            } else if (water != pos) {
                int old = pos;
                if (getCloser( water )) {
                    spend( 1 / speed() );
                    return moveSprite( old, pos );
                }
            }

            // 没能移动时，敌人贴脸就反击一下
            if (enemyInFOV && enemy != null && !isCharmedBy( enemy )
                    && Dungeon.level.adjacent( pos, enemy.pos )) {
                return doAttack( enemy );
            }

            // Fallback when the newt neither moved nor attacked, so the act still consumes time.
            spend( TICK );
            return true;
        }
    }

    /**
     * Floor that the tail-triggering hit cannot push HP below; 8 is under half of HT 25, which is
     * 12 by integer division.
     */
    public static final int TAIL_FLOOR = 8;

    protected boolean tailDropped;

    /**
     * Starts at -10 so that at time 0 the gap is 10, well past the one-turn window, and a fresh
     * newt may regenerate at once.
     */
    private float lastHurt;
    /**
     * One-shot flag carried over from a save; act() consumes and clears it.
     */
    private boolean hurtBeforeLoad;
    private int retreatTurns;

    private static final String TAIL = "tail_dropped";
    private static final String RETREATING = "retreating";
    private static final String RT = "retreat_turns";
    private static final String HURT = "last_hurt";

    {
        properties.add(Property.BEAST);

        spriteClass = RainNewtSprite.class;

        HT = 25;
        HP = 25;

        defenseSkill = 11;

        EXP = 4;
        maxLvl = 10;

        mobDamageType = "PIERCE_TYPE";

        this.setElementalResistance("BLUNT_TYPE", 0.3F);
        this.setElementalResistance("PIERCE_TYPE", -0.2F);
        this.setElementalResistance("CHOP_TYPE", -0.2F);
        this.setElementalResistance("SLASH_TYPE", -0.3F);
        this.setElementalResistance("FIRE_ELEMENT", -0.8F);
        this.setElementalResistance("ICE_ELEMENT", -0.5F);
        this.setElementalResistance("ELECTRICITY_ELEMENT", -0.6F);
        this.setElementalResistance("CORROSION_ELEMENT", -0.3F);
        this.setElementalResistance("LIGHT_ELEMENT", -0.2F);

        loot = Generator.Category.SEED;
        lootChance = 1/6f;

        tailDropped = false;
        lastHurt = -10f;
        hurtBeforeLoad = false;
        retreatTurns = 0;
    }

    @Override
    public int damageRoll() {
        return Random.NormalIntRange( 2, 6);
    }

    @Override
    public int attackSkill( Char target ) {
        return 13;
    }

    @Override
    public int drRoll() {
        return super.drRoll() + Random.NormalIntRange(0, 1);
    }

    /**
     * 是否允许缓慢自愈。燃烧或干燥时不回血；湿身时总会回血，
     * 雨天按雨势概率回血。子类可覆写。
     */
    protected boolean canRegen() {
        if (buff(Burning.class) != null) return false;
        if (buff(Dry.class) != null) return false;
        if (JungleMobs.soaked( this )) return true;
        // The burning and dry checks come first, so a soaked newt that is also burning does not
        // heal. In rain the chance is 0.5 + 0.5 * rainFactor, e.g. 0.7 for a factor of 0.4.
        return JungleMobs.raining() && Random.Float() < 0.5f + 0.5f * JungleMobs.rainFactor();
    }

    @Override
    protected boolean act() {
        // 刚挨过打（1 回合内）不回血。
        // 读档的瞬间也要当成"刚挨过打"处理，否则读档 1 回合内就自愈了。
        boolean hurtRecently = hurtBeforeLoad
                || Actor.now() - lastHurt < 1f;
        hurtBeforeLoad = false;

        // Healing happens before super.act, so the AI below already sees the raised HP.
        if (isAlive() && HP < HT && !hurtRecently && canRegen()) {
            HP++;
            if (sprite != null && ((CharSprite)sprite).visible) {
                sprite.emitter().burst( Speck.factory( Speck.HEALING ), 1 );
            }
        }
        return super.act();
    }

    @Override
    protected int capHPLoss( int dmg, Object src ) {
        dmg = super.capHPLoss( dmg, src );
        // 断尾前一击不会把生命打到 TAIL_FLOOR 以下
        if (!tailDropped && dmg > 0 && HP > TAIL_FLOOR && HP - dmg < TAIL_FLOOR) {
            dmg = HP - TAIL_FLOOR;
        }
        return dmg;
    }

    @Override
    public void damage( int dmg, Object src ) {
        // Recorded before applying damage, so even a fully absorbed hit blocks regeneration for a
        // turn.
        lastHurt = Actor.now();
        super.damage( dmg, src );

        // 断尾：生命首次跌破一半时触发。
        if (isAlive() && !tailDropped && HP < HT / 2) {
            dropTail();
        }
    }

    /**
     * 断尾：在身边离敌人最近的空格放下一截尾巴（{@link NewtTail}），
     * 然后进入逃跑状态（{@link #RETREAT}）。
     */
    private void dropTail() {
        tailDropped = true;

        int cell = -1;
        // Aims the tail toward the current enemy, otherwise toward the hero, otherwise at no
        // target (-1).
        int targetPos = enemy != null ? enemy.pos : (Dungeon.hero != null ? Dungeon.hero.pos : -1);
        float bestDist = Float.MAX_VALUE;

        for (int i : PathFinder.NEIGHBOURS8) {
            int c = pos + i;
            // Only cells inside the level that are passable, not solid and unoccupied can hold the
            // tail.
            if (c >= 0 && c < Dungeon.level.length()
                    && Dungeon.level.passable[c]
                    && !Dungeon.level.solid[c]
                    && Actor.findChar( c ) == null) {
                // 偏好离敌人最近的格子；敌人不存在时取第一个可用格
                float d = targetPos >= 0
                        ? Dungeon.level.trueDistance( c, targetPos )
                        : 0f;
                // Strict less-than keeps the earliest neighbour on ties; with no target every
                // distance is 0, so the first free cell wins.
                if (cell == -1 || d < bestDist) {
                    bestDist = d;
                    cell = c;
                }
            }
        }

        // With no free neighbour no tail is placed, but the newt still switches to retreat below.
        if (cell != -1) {
            NewtTail tail = new NewtTail();
            tail.pos = cell;
            tail.fire = (this instanceof FireNewt);
            GameScene.add( tail );
        }

        if (sprite != null) {
            if (sprite instanceof RainNewtSprite) {
                ((RainNewtSprite) sprite).tailDrop();
            }
            if (((CharSprite) sprite).visible) {
                Sample.INSTANCE.play( "fpd/mp3/mobs/jungle/jm_newt_tail_drop.mp3", 0.95f, Random.Float( 0.95f, 1.05f ) );
                sprite.showStatus( 0xFF8800, Messages.get(RainNewt.class, "tail_drop") );
            }
        }

        // Resetting here gives each retreat the full 15-act budget.
        retreatTurns = 0;
        state = RETREAT;
    }

    /**
     * 逃跑目的地：默认往 12 格内最近的水格走。返回 -1 表示找不到，
     * 此时改为远离敌人。
     */
    protected int retreatCell() {
        // Subclasses may override this; a result of -1 makes RETREAT move away from the enemy
        // instead.
        return JungleMobs.nearestWater( pos, 12 );
    }

    @Override
    public void storeInBundle( com.watabou.utils.Bundle bundle ) {
        super.storeInBundle( bundle );
        bundle.put( TAIL, tailDropped );
        // The state object is not written here, so only a boolean is saved; restore maps it back
        // to this instance's RETREAT.
        bundle.put( RETREATING, state == RETREAT );
        bundle.put( RT, retreatTurns );
        // 把 "刚挨过打" 这个状态一起带过去——读档后立刻 act 不能偷偷回 HP
        bundle.put( HURT, Actor.now() - lastHurt < 1f );
    }

    @Override
    public void restoreFromBundle( com.watabou.utils.Bundle bundle ) {
        super.restoreFromBundle( bundle );
        tailDropped = bundle.getBoolean( TAIL );
        retreatTurns = bundle.getInt( RT );
        hurtBeforeLoad = bundle.getBoolean( HURT );
        // Other AI states are left as restored by super.
        if (bundle.getBoolean( RETREATING )) {
            state = RETREAT;
        }
    }
}
