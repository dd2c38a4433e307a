/*
 * Defines a tier-4 whip-type melee weapon with reach 3 whose hits behave differently by range,
 * plus a duelist ability that strikes every visible, attackable enemy at once. proc sets the
 * attack delay, sound and extra sword damage from the attacker-to-defender distance, then hands
 * off to MeleeWeapon.proc. The fields DLY, hitSound and hitSoundPitch keep the last hit's values
 * until the next proc. The ability runs as two chained sprite callbacks, and
 * belongings.abilityWeapon stays set to this whip until either exit path clears it.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Invisibility;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MeleeWeapon;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.SwordType;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.WhipType;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewColdWeapons;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Callback;

import java.util.ArrayList;

public class BladeWhip extends MeleeWeapon implements CustomItemTexture {

    /**
     * A separate sword type used only for tip hits; it is never passed to addWeaponType, so its
     * effect applies only when proc calls it directly.
     */
    private final SwordType tailSwordType = new SwordType();

    {
        image = NewColdWeapons.BLADE_WHIP;
        hitSound = Assets.Sounds.HIT_SLASH;
        hitSoundPitch = 1.1f;

        DLY = 1f;
        tier = 4;
        RCH = 3;

        addWeaponType(new WhipType());
        setDamageTypeId("SLASH_TYPE");
    }

    @Override
    public Object itemTexture() {
        return "fpd/png/new_melee_weapons.png";
    }

    @Override
    public TextureFilm itemFilm() {
        return NewColdWeapons.film;
    }

    @Override
    public int min(int lvl) {
        // Minimum damage grows by 1 per level and maximum by 3, so level 2 gives 5 to 26.
        return 3 + lvl;
    }

    @Override
    public int max(int lvl) {
        return 20 + lvl * 3;
    }

    @Override
    public String getDamageType() {
        return "SLASH_TYPE";
    }

    @Override
    public int proc(Char attacker, Char defender, int damage) {
        if (attacker == null || defender == null) {
            return super.proc(attacker, defender, damage);
        }

        int dist = attacker.distance(defender);
        // The delay is computed in floating point from the distance: dist 1 gives 0.5 and dist 3
        // gives 1.5.
        DLY = dist / 2.0f;
        int reach = reachFactor(attacker);
        float extraMag = 0f;

        // hits with the tip of the whip act like a sword strike
        if (dist >= reach) {
            setDamageTypeId("SLASH_TYPE");
            hitSound = Assets.Sounds.HIT_SLASH;
            hitSoundPitch = 1.2f;

            tailSwordType.triggerEffect(attacker, defender, damage);
            extraMag = tailSwordType.damageMag(damage);

        } else {
            hitSound = Assets.Sounds.HIT;
            hitSoundPitch = 1.1f;
        }

        int result = super.proc(attacker, defender, damage);
        if (extraMag > 0f) {
            // The bonus is a fraction of the raw damage added to the processed result; if
            // damageMag returned 0.25, a result of 20 with damage 20 rounds to 25.
            result = Math.round(result + damage * extraMag);
        }

        return result;
    }

    @Override
    protected void duelistAbility(Hero hero, Integer target) {

        ArrayList<Char> targets = new ArrayList<Char>();
        Char closest = null;

        // Set before the search so that hero.attack uses this whip; both exit paths below reset it
        // to null.
        hero.belongings.abilityWeapon = this;

        for (Char ch : Actor.chars()) {

            if (ch.alignment == Char.Alignment.ENEMY && !hero.isCharmedBy(ch)
                    && Dungeon.level.heroFOV[ch.pos] && hero.canAttack(ch)) {

                targets.add(ch);
                // Tracks the nearest candidate by true distance, which only aims the animations;
                // on a tie the earlier candidate is kept.
                if (closest == null || Dungeon.level.trueDistance(hero.pos, closest.pos)
                        > Dungeon.level.trueDistance(hero.pos, ch.pos)) {

                    closest = ch;
                }
            }
        }

        final Char finalClosest = closest;

        // With no target, the zap animation points at the hero's own cell.
        hero.sprite.zap(closest != null ? closest.pos : hero.pos, new Callback() {
            @Override
            public void call() {
                Invisibility.dispel();
                hero.spend(1f);
                hero.busy();

                if (targets.isEmpty()) {
                    hero.sprite.idle();
                    hero.belongings.abilityWeapon = null;
                    hero.next();
                    return;
                }

                hero.sprite.attack(finalClosest != null ? finalClosest.pos : hero.pos, new Callback() {
                    @Override
                    public void call() {
                        for (Char target : targets) {
                            // Each collected enemy is attacked once, in list order, and the slash
                            // sound plays only for attacks that succeed.
                            if (hero.attack(target)) {
                                Sample.INSTANCE.play(Assets.Sounds.HIT_SLASH, 1, 1.2f);
                            }
                        }
                        hero.sprite.idle();
                        hero.belongings.abilityWeapon = null;
                        hero.next();
                    }
                });
            }
        });
    }

    @Override
    public String abilityInfo() {
        if (levelKnown) {
            // When the level is known, the current augment-scaled range is shown; otherwise the
            // unscaled level-0 range of 3 to 20 is shown.
            return Messages.get(this, "ability_desc",
                    augment.damageFactor(min()), augment.damageFactor(max()));
        } else {
            return Messages.get(this, "typical_ability_desc", min(0), max(0));
        }
    }

    @Override
    public String upgradeAbilityStat(int level) {
        // Builds a min-max string for any level; level 1 gives 4 and 23 before augment scaling.
        return augment.damageFactor(min(level)) + "-" + augment.damageFactor(max(level));
    }
}
