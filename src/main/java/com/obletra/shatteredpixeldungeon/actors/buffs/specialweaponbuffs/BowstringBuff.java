/*
 * Drives the weapon-skill slot for a BowstringWeapon held in the main hand. The icon shows the
 * loaded bolt, the left overlay counts matching bolts in the belongings, and the right overlay
 * shows the bow's ammo. The action fires when ammo is above zero and loads otherwise. Every method
 * re-reads Dungeon.hero's main weapon. Without a BowstringWeapon there, they fall back to the
 * inherited icon, "0", null, the buff name and no action. addTo attaches the buff only if it is
 * absent, and removeFrom detaches it if present.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.messages.Messages;

public class BowstringBuff extends SpecialWeaponBuffs {

    public BowstringBuff() {
        super();
        iconNum = 5;
    }

    public static void addTo(Hero hero) {
        if (hero.buff(BowstringBuff.class) == null) {
            Buff.affect(hero, BowstringBuff.class);
        }
    }

    public static void removeFrom(Hero hero) {
        BowstringBuff b = hero.buff(BowstringBuff.class);
        if (b != null) b.detach();
    }

    @Override
    public com.watabou.noosa.Image getIcon() {
        if (Dungeon.hero != null && Dungeon.hero.belongings.weapon instanceof com.obletra.shatteredpixeldungeon.items.weapon.bowstring.BowstringWeapon) {
            com.obletra.shatteredpixeldungeon.items.weapon.bowstring.BowstringWeapon bow = 
                (com.obletra.shatteredpixeldungeon.items.weapon.bowstring.BowstringWeapon) Dungeon.hero.belongings.weapon;
            // The icon becomes an ItemSprite of the loaded bolt; with nothing loaded, the
            // inherited icon is used.
            Item bolt = bow.getLoadedBolt();
            if (bolt != null) {
                com.obletra.shatteredpixeldungeon.sprites.ItemSprite s = new com.obletra.shatteredpixeldungeon.sprites.ItemSprite();
                s.view(bolt);
                return s;
            }
        }
        return super.getIcon();
    }

    @Override
    public String getLeftOverlayText() {
        if (Dungeon.hero != null && Dungeon.hero.belongings.weapon instanceof com.obletra.shatteredpixeldungeon.items.weapon.bowstring.BowstringWeapon) {
            com.obletra.shatteredpixeldungeon.items.weapon.bowstring.BowstringWeapon bow = 
                (com.obletra.shatteredpixeldungeon.items.weapon.bowstring.BowstringWeapon) Dungeon.hero.belongings.weapon;
            Item bolt = bow.getLoadedBolt();
            if (bolt != null) {
                // Counts the belongings stack of the loaded bolt's class. A loaded bolt with no
                // matching stack left reads 0.
                Item backpackBolt = Dungeon.hero.belongings.getItem(bolt.getClass());
                return String.valueOf(backpackBolt != null ? backpackBolt.quantity() : 0);
            }
        }
        return "0";
    }

    @Override
    public String getRightOverlayText() {
        if (Dungeon.hero != null && Dungeon.hero.belongings.weapon instanceof com.obletra.shatteredpixeldungeon.items.weapon.bowstring.BowstringWeapon) {
            com.obletra.shatteredpixeldungeon.items.weapon.bowstring.BowstringWeapon bow = 
                (com.obletra.shatteredpixeldungeon.items.weapon.bowstring.BowstringWeapon) Dungeon.hero.belongings.weapon;
            // Off-bow this overlay returns null, not the "0" used by the left overlay.
            return String.valueOf(bow.ammo);
        }
        return null;
    }

    @Override
    public String actionName() {
        if (Dungeon.hero != null && Dungeon.hero.belongings.weapon instanceof com.obletra.shatteredpixeldungeon.items.weapon.bowstring.BowstringWeapon) {
            com.obletra.shatteredpixeldungeon.items.weapon.bowstring.BowstringWeapon bow = 
                (com.obletra.shatteredpixeldungeon.items.weapon.bowstring.BowstringWeapon) Dungeon.hero.belongings.weapon;
            // Ammo above zero means a shot is ready. The label and doAction switch on the same
            // test, so they always agree.
            if (bow.ammo > 0) {
                return Messages.get(BowstringBuff.class, "fire");
            } else {
                return Messages.get(BowstringBuff.class, "load");
            }
        }
        return Messages.get(BowstringBuff.class, "name");
    }

    @Override
    public void doAction() {
        if (Dungeon.hero != null && Dungeon.hero.belongings.weapon instanceof com.obletra.shatteredpixeldungeon.items.weapon.bowstring.BowstringWeapon) {
            com.obletra.shatteredpixeldungeon.items.weapon.bowstring.BowstringWeapon bow = 
                (com.obletra.shatteredpixeldungeon.items.weapon.bowstring.BowstringWeapon) Dungeon.hero.belongings.weapon;
            if (bow.ammo > 0) {
                // Firing and loading are delegated to the bow; this buff keeps no ammo state of
                // its own.
                bow.doFire(Dungeon.hero);
            } else {
                bow.doLoad(Dungeon.hero);
            }
        }
    }
}
