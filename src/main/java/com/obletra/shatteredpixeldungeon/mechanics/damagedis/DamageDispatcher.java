/*
 * Runs a hit's damage through registered interceptors before it lands. Process-wide interceptors
 * run first, then the defender's own, all sharing one DamageParcel whose damage is returned. The
 * defender's pending breakdown rides along in the parcel and is written back afterwards, so
 * interceptors can change it.
 */
package com.obletra.shatteredpixeldungeon.mechanics.damagedis;

import com.obletra.shatteredpixeldungeon.actors.Char;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DamageDispatcher {

    /**
     * Copy-on-write, so interceptors may register or unregister while dispatch iterates.
     * Registration skips duplicates.
     */
    private static final List<DamageInterceptor> globalRegistry = new CopyOnWriteArrayList<>();

    public static void registerGlobal(DamageInterceptor interceptor) {
        if (interceptor != null && !globalRegistry.contains(interceptor)) {
            globalRegistry.add(interceptor);
        }
    }

    public static void unregisterGlobal(DamageInterceptor interceptor) {
        if (interceptor != null) globalRegistry.remove(interceptor);
    }

    public static void clearGlobals() {
        globalRegistry.clear();
    }

    public static int dispatch(Char Defender, Object source, int dmg) {
        DamageParcel parcel = new DamageParcel(Defender, source, dmg);

        // 传递 breakdown 进管道
        if (Defender != null) {
            parcel.breakdown = Defender.nextDamageBreakdown;
        }

        // 1. 全局拦截器先行
        for (DamageInterceptor i : globalRegistry) {
            i.onBeforeDamage(parcel);
        }

        // 2. 角色自身拦截器
        if (Defender != null) {
            // Iterates a copy so an interceptor can add or remove itself mid-loop. With a null
            // Defender only the global interceptors run.
            for (DamageInterceptor i : Defender.getInterceptors().toArray(new DamageInterceptor[0])) {
                i.onBeforeDamage(parcel);
            }
            // 把结构体的 breakdown 写回
            Defender.nextDamageBreakdown = parcel.breakdown;
        }

        return parcel.damage;
    }
}
