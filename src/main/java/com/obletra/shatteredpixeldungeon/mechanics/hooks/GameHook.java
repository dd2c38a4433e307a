package com.obletra.shatteredpixeldungeon.mechanics.hooks;

/**
 * 所有游戏钩子接口的根接口。
 */
public interface GameHook {

    /**
     * 返回此钩子的优先级，默认值 {@code 0}。
     */
    default int hookPriority() { return 0; }
}
