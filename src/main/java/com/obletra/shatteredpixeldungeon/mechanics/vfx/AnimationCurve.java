package com.obletra.shatteredpixeldungeon.mechanics.vfx;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Keyframed curve modelled on Unity's AnimationCurve (evaluate, evaluateNormalized, addKey).
 * Pure Java: binary search + Hermite spline interpolation over sorted keyframes.
 *
 * Example (Singularity Collapse curve):
 * <pre>
 *   AnimationCurve curve = new AnimationCurve();
 *   curve.addKey(0f,   1.0f,  0f,  -0.2f);
 *   curve.addKey(0.65f, 0.85f, -0.4f, -0.8f);
 *   curve.addKey(0.9f, 0.35f, -3.5f, -5f);
 *   curve.addKey(1f,   0f,   -8f,   0f);
 *   float gravity = curve.evaluateNormalized(progress);
 * </pre>
 */
public class AnimationCurve {

	/**
	 * Fields are mutable, but keys are sorted only inside addKey. A time changed after adding is
	 * not reordered.
	 */
	public static class Keyframe {
		public float time;
		public float value;
		public float inTangent;
		public float outTangent;

		public Keyframe(float time, float value) {
			this(time, value, 0f, 0f);
		}

		public Keyframe(float time, float value, float inTangent, float outTangent) {
			this.time = time;
			this.value = value;
			this.inTangent = inTangent;
			this.outTangent = outTangent;
		}
	}

	private final List<Keyframe> keys = new ArrayList<>();

	public AnimationCurve() {
	}

	public AnimationCurve(Keyframe... keyframes) {
		for (Keyframe k : keyframes) {
			addKey(k);
		}
	}

	public void addKey(Keyframe key) {
		keys.add(key);
		// List.sort is stable, so keys with equal times keep insertion order. Every add re-sorts
		// the whole list.
		keys.sort(Comparator.comparingDouble(k -> k.time));
	}

	public void addKey(float time, float value, float inTangent, float outTangent) {
		addKey(new Keyframe(time, value, inTangent, outTangent));
	}

	public float evaluate(float time) {
		if (keys.isEmpty()) return 0f;
		if (keys.size() == 1) return keys.get(0).value;
		// Outside the key range the end value is held, with no extrapolation.
		if (time <= keys.get(0).time) return keys.get(0).value;
		if (time >= keys.get(keys.size() - 1).time) return keys.get(keys.size() - 1).value;

		// 手写二分查找匹配的 keyframe 区间
		int low = 0;
		int high = keys.size() - 1;
		while (low <= high) {
			int mid = (low + high) >>> 1;
			// Afterwards high is the last key with time <= t and low is high + 1. Because t lies
			// strictly inside the range, both are valid indices. Example: times 0, 0.65, 0.9, 1
			// and t = 0.7 give i0 = 1 and i1 = 2.
			if (keys.get(mid).time <= time) low = mid + 1;
			else high = mid - 1;
		}
		int i0 = Math.max(0, high);
		int i1 = Math.min(keys.size() - 1, low);

		Keyframe k0 = keys.get(i0);
		Keyframe k1 = keys.get(i1);

		float dt = k1.time - k0.time;
		// Guards the division below against a near-zero interval.
		if (dt <= 0.00001f) return k0.value;

		// 规范化时间 u
		float u = (time - k0.time) / dt;

		// Hermite 样条插值公式
		// h00 = 2u^3 - 3u^2 + 1
		// h10 = u^3 - 2u^2 + u
		// h01 = -2u^3 + 3u^2
		// h11 = u^3 - u^2
		float u2 = u * u;
		float u3 = u2 * u;

		float h00 = (2 * u3 - 3 * u2 + 1);
		float h10 = (u3 - 2 * u2 + u);
		float h01 = (-2 * u3 + 3 * u2);
		float h11 = (u3 - u2);

		// 切线按区间长度缩放
		float m0 = k0.outTangent * dt;
		float m1 = k1.inTangent * dt;

		// At u = 0 this equals k0.value, and as u nears 1 it approaches k1.value.
		return h00 * k0.value + h10 * m0 + h01 * k1.value + h11 * m1;
	}

	public float evaluateNormalized(float progress) {
		if (keys.isEmpty()) return 0f;
		float startTime = keys.get(0).time;
		float endTime = keys.get(keys.size() - 1).time;
		// Progress is clamped to [0, 1] and mapped linearly onto the span from the first to the
		// last key. Example: keys from 0.2 to 1 with progress 0.5 give t = 0.6.
		float t = startTime + (endTime - startTime) * Math.max(0f, Math.min(1f, progress));
		return evaluate(t);
	}

	// ==================== 预设曲线 ====================

	/** 狂暴蓄力与爆发曲线 (Frenzy Charge Curve) -> 核心：结晶相、狂暴罩爆破 */
	public static AnimationCurve frenzyCharge() {
		// Keys are listed in time order. The constructor sorts them anyway, one add at a time.
		return new AnimationCurve(
				new Keyframe(0.0f,  0.00f, 0.0f,  3.2f),      // 从 0 开始，快速起势
				new Keyframe(0.35f, 0.65f, 0.8f,  0.1f),      // 蓄力早期的快速积压放大
				new Keyframe(0.70f, 0.72f, 0.1f,  0.2f),      // 蓄力中后，稳固聚结质量的微调
				new Keyframe(0.90f, 0.88f, 1.2f,  4.5f),      // 达到临界点
				new Keyframe(1.0f,  1.0f,  6.0f,  0.0f)       // 爆破释放的强力加速度
		);
	}

	/** 码神祈愿脉冲曲线 (Divine Pulse Curve) -> 核心：神域 AOE 展开、圣光屏障淘洗 */
	public static AnimationCurve divinePulse() {
		return new AnimationCurve(
				new Keyframe(0.0f,  0.20f, 0.0f,  2.5f),      // 初始瞬时投影
				new Keyframe(0.25f, 1.00f, 1.5f,  0.0f),      // 拓展爆发高峰
				new Keyframe(0.60f, 0.75f, -0.5f, 0.2f),      // 呼吸式回充衰减
				new Keyframe(0.85f, 1.20f, 2.0f,  0.0f),      // 余波淘洗符号二次爆发 (震荡)
				new Keyframe(1.0f,  0.0f,  -4.0f, 0.0f)       // 圣域消融散落
		);
	}

	/** 时界奇点/引力塌陷曲线 (Singularity Collapse Curve) -> 核心：时界塌陷、场域坍塌 */
	public static AnimationCurve singularityCollapse() {
		return new AnimationCurve(
				new Keyframe(0.0f,  1.00f, 0.0f, -0.2f),      // 时间停滞的冻结高启
				new Keyframe(0.65f, 0.85f, -0.4f, -0.8f),     // 时界压力积压逐渐下沉
				new Keyframe(0.90f, 0.35f, -3.5f, -5.0f),     // 引力塌陷触发，剧烈坍缩
				new Keyframe(1.0f,  0.0f,  -8.0f,  0.0f)      // 虚无消散隐藏
		);
	}
}
