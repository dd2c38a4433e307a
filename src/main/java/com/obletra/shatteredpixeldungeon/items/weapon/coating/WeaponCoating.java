package com.obletra.shatteredpixeldungeon.items.weapon.coating;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.items.bags.Bag;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;
import com.watabou.utils.Reflection;

/**
 * 武器涂层: 挂在武器上的命中特效, 带有剩余使用次数.
 *
 * 持久化: 通过 Bundlable 的 storeInBundle / restoreFromBundle 持久化.
 *         子类需要持久化的字段自行 override 并 super.storeInBundle(bundle).
 */
public abstract class WeaponCoating implements Bundlable {

	private static final String USES = "uses";
	private static final String MAX_USES = "max_uses";

	/** 当次还剩余的可用次数. */
	public int uses;
	/** 初始最大次数 (影响 UI 显示 / 重新涂抹基线). */
	public int maxUses;

	/** 近战武器的使用次数. */
	public abstract int meleeUses();

	/**
	 * 远程武器每次涂抹的发数, 默认 3.
	 */
	public int missileCountPerApply(){
		return 3;
	}

	/**
	 * 远程武器每发的使用次数: meleeUses / 发数, 下限 1.
	 */
	public int missileUsesPerItem(){
		// Default per item is meleeUses / count, floored at 1; for example, 30 / 3 gives 10. The
		// inner max keeps a count of 0 from dividing by zero.
		return Math.max(1, meleeUses() / Math.max(1, missileCountPerApply()));
	}

	/**
	 * 涂抹到一个武器上: 重置剩余次数.
	 *  - 近战武器: uses = maxUses = meleeUses.
	 *  - 远程武器: uses = maxUses = missileUsesPerItem.
	 */
	public void initializeFor(Weapon target){
		if (target instanceof MissileWeapon){
			maxUses = missileUsesPerItem();
		} else {
			maxUses = meleeUses();
		}
		uses = maxUses;
	}

	/**
	 * 为武器涂抹涂层, 远程武器堆叠时拆包.
	 *
	 * 行为:
	 *  - 非远程武器 → 直接 applyCoating.
	 *  - 远程堆叠数 ≤ count → applyCoating, 若在容器中则取出后重新放入, 放不下则掉到地上.
	 *  - 远程堆叠数 > count  → 拆出 count 发:
	 *      · splitOut = target.splitCoatedStack(count, coating)
	 *      · 若 container 不能放, 掉到地上
	 *      · 返回 splitOut
	 *
	 * @param newCoating 待涂涂层
	 * @param user 持有者
	 * @param container 涂后所在容器
	 * @param target 目标武器
	 * @return 涂好涂层武器实例 (可能是拆出来的/原实例), null 代表失败.
	 */
	public static Weapon applyToStack(WeaponCoating newCoating, Char user, Bag container, Weapon target){
		if (newCoating == null || target == null || !target.canApplyCoating()) return null;
		if (target instanceof MissileWeapon){
			MissileWeapon mw = (MissileWeapon)target;
			// Only up to count items are coated. For example, a stack of 5 with count 3 splits off
			// 3 coated items and leaves 2 uncoated.
			int n = Math.min(target.quantity(), newCoating.missileCountPerApply());
			if (target.quantity() > n){
				MissileWeapon splitOut = mw.splitCoatedStack(n, newCoating);
				// The split stack goes into the container. If that fails, it drops at the user's
				// feet. Without a level or user it is returned but neither stored nor dropped.
				if (container != null && !splitOut.collect(container)){
					if (Dungeon.level != null && user != null) {
						Dungeon.level.drop(splitOut, user.pos).sprite.drop();
					}
				}
				return splitOut;
			} else {
				target.applyCoating(newCoating);
				// 原武器重新放入容器
				if (container != null && container.contains(target)){
					target.detachAll(container);
					if (!target.collect(container) && Dungeon.level != null && user != null) {
						Dungeon.level.drop(target, user.pos).sprite.drop();
					}
				}
				return target;
			}
		} else {
			target.applyCoating(newCoating);
			return target;
		}
	}

	/**
	 * 复制为新实例并重置剩余次数到 maxUses.
	 * 默认通过反射实例化, 仅复制类型; 子类需要附带参数的请 override.
	 */
	public WeaponCoating copyFresh(){
		WeaponCoating copy = Reflection.newInstance(getClass());
		if (copy != null) {
			// A copy always starts full, whatever uses this instance has left. A non-positive
			// maxUses falls back to meleeUses.
			copy.maxUses = (maxUses > 0 ? maxUses : meleeUses());
			copy.uses = copy.maxUses;
		}
		return copy;
	}

	/**
	 * 判定是否同一类型涂层.
	 */
	public boolean sameType(WeaponCoating other){
		// Only an exact class match counts, so a subclass is a different type.
		return other != null && this.getClass() == other.getClass();
	}

	/**
	 * 命中效果.
	 *
	 * @param weapon    持有该涂层的武器实例
	 * @param attacker  攻击者
	 * @param defender  被命中目标
	 * @param damage    当前预期伤害
	 * @return 处理后的伤害值.
	 */
	public abstract int onHit(Weapon weapon, Char attacker, Char defender, int damage);

	/** 涂层显示名. */
	public String name(){
		return Messages.get(this, "name");
	}

	/** 涂层描述. */
	public String desc(){
		return Messages.get(this, "desc", uses, maxUses);
	}

	/** 简短状态标签, 给 UI 用. */
	public String statusTag(){
		return uses + "/" + maxUses;
	}

	// ---- bundling ----

	@Override
	public void storeInBundle(Bundle bundle) {
		bundle.put(USES, uses);
		bundle.put(MAX_USES, maxUses);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		uses = bundle.getInt(USES);
		maxUses = bundle.getInt(MAX_USES);
		// A non-positive stored maxUses falls back to meleeUses, then uses is clamped into
		// 0..maxUses.
		if (maxUses <= 0) maxUses = meleeUses();
		if (uses < 0) uses = 0;
		else if (uses > maxUses) uses = maxUses;
	}

}
