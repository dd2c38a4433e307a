/*
 * An equippable firearm attachment: every GunModule is identified, with level and curse status
 * known, and sells for 15. By default it adds 0 damage, 0 ammo and an accuracy value of 1, and
 * subclasses override these. Whether a module fits a gun is decided by FirearmType, and the
 * Firearm overload only looks up the gun's type. desc() appends a localized list of the supported
 * gun types to the inherited description.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule;

import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.noosa.TextureFilm;

import java.util.ArrayList;

public class GunModule extends Item implements GunModuleAble {

    public Firearm parentFirearm = null; // 挂载到的枪械

    {
        // These are set in the instance initializer so every module starts with level and curse
        // status known, and isIdentified also returns true without any check.
        levelKnown = true;
        cursedKnown = true;
    }

    // Item's own texture would hide the firearm sheet that GunModuleAble gives by default.
    @Override
    public Object itemTexture() {
        return GunModuleAble.super.itemTexture();
    }

    @Override
    public TextureFilm itemFilm() {
        // This takes the interface default for the same reason as itemTexture, so the film matches
        // the firearm sheet.
        return GunModuleAble.super.itemFilm();
    }

    @Override
    public float addDamage() {
        return 0f;
    }

    @Override
    public float addAmmunitionMax() {
        return 0f;
    }

    @Override
    public float addAcc() {
        return 1f;
    }

    @Override
    public boolean isIdentified() {
        return true;
    }

    @Override
    public int value() {
        return 15;
    }

    // 可选：支持的枪械型；默认全支持（都为true），子类重写此方法
    public boolean isCompatibleWith(Firearm.FirearmType type) {
        return true;
    }

    /**
     * This delegates to the type overload, so subclasses only need to override that one; a null
     * firearm throws a NullPointerException here.
     */
    public boolean isCompatibleWith(Firearm firearm) {
        return isCompatibleWith(firearm.getFirearmType());
    }

    @Override
    public String desc() {
        String desc = super.desc();

        boolean support_pistol  = isCompatibleWith(Firearm.FirearmType.PISTOL);
        boolean support_rifle   = isCompatibleWith(Firearm.FirearmType.RIFLE);
        boolean support_sniper  = isCompatibleWith(Firearm.FirearmType.SNIPER);
        boolean support_shotgun = isCompatibleWith(Firearm.FirearmType.SHOTGUN);

        // 子弹袋不支持手枪或步枪时，以左轮与亨利枪的名字代替显示
        boolean isAmmoPouch = this.getClass().getSimpleName().equals("AmmoPouch");

        Messages.lang();

        // Each supported type adds one localized name in the fixed order pistol, rifle, sniper,
        // shotgun. For example, an AmmoPouch that supports only sniper and shotgun lists revolver,
        // henry, sniper, shotgun.
        ArrayList<String> types = new ArrayList<>();
        if (support_pistol)
            types.add(Messages.get(GunModule.class, "type_pistol"));
        else if (isAmmoPouch)
            types.add(Messages.get(GunModule.class, "type_revolver"));
        if (support_rifle)
            types.add(Messages.get(GunModule.class, "type_rifle"));
        else if (isAmmoPouch)
            types.add(Messages.get(GunModule.class, "type_henry"));
        if (support_sniper)
            types.add(Messages.get(GunModule.class, "type_sniper"));
        if (support_shotgun)
            types.add(Messages.get(GunModule.class, "type_shotgun"));

        String typeStr;
        // If no type is supported, the type_none text is shown instead of an empty list.
        if (types.isEmpty()) {
            typeStr = Messages.get(GunModule.class, "type_none");
        } else {
            String sep = Messages.get(GunModule.class, "sep");
            StringBuilder sb = new StringBuilder();
            // The separator goes only between entries, so three names give name1 sep name2 sep
            // name3 with nothing trailing.
            for (int i = 0; i < types.size(); i++) {
                if (i > 0) sb.append(sep);
                sb.append(types.get(i));
            }
            typeStr = sb.toString();
        }

        // A blank line separates the inherited description from the supported_fmt line, which
        // receives the joined names as its argument.
        desc += "\n\n";
        desc += Messages.get(GunModule.class, "supported_fmt", typeStr);

        return desc;
    }
}
