/*
 * An effector module whose action turns on specular refraction in the cast context. It needs no
 * parameter.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.CastContext;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.SpellAction;

/** Specular Refraction effector module. */
public class SpecularRefractionEffectorCard extends SpellCard {

    public SpecularRefractionEffectorCard() {
        image = 50;
    }

    @Override
    public String desc() {
        return moduleDesc(txt("effect"));
    }

    @Override
    public boolean needsParameter() {
        return false;
    }

    @Override
    public SpellAction getAction() {
        return new SpellAction() {
            @Override
            public void execute(CastContext ctx) {
                // This is a boolean flag, so adding a second copy of the card changes nothing
                // beyond what one copy does.
                ctx.specularRefraction = true;
            }
        };
    }
}
