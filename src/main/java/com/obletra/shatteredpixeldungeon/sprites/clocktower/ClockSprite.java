package com.obletra.shatteredpixeldungeon.sprites.clocktower;

import com.obletra.shatteredpixeldungeon.sprites.jungle.JungleSprite;
import com.watabou.noosa.MovieClip;

/**
 * clocktower 怪物 sprite 的基类：从 clocktower 目录加载 24x20 帧的 sheet，
 * 并在 zap 动画结束时回调 {@link Shooter}。
 */
public abstract class ClockSprite extends JungleSprite {

	// 所有 clocktower 怪物 png 的目录前缀
	public static final String DIR = "fpd/png/clocktower_mobs/";

	// clocktower 怪物 sheet 的帧尺寸：24x20
	public static final int W = 24;
	public static final int H = 20;

	protected void clockSheet( String file ) {
		sheetAt( DIR + file, W, H );
	}

	private int zapCell = -1;

	@Override
	public void zap( int cell ) {
		// The zap target is kept until the zap animation completes so it can be passed to onShoot.
		// It stays -1 until the first zap.
		zapCell = cell;
		super.zap( cell );
	}

	@Override
	public void onComplete( MovieClip.Animation anim ) {
		// idle() runs before onShoot, so any animation the callback starts is not overwritten by
		// idle. Zap completion is never passed to super.onComplete.
		if (anim == zap) {
			idle();
			if (ch instanceof Shooter) ((Shooter) ch).onShoot( this, zapCell );
		} else {
			super.onComplete( anim );
		}
	}

	// 远程怪在 zap 动画完成时回调，传入目标格
	public interface Shooter {
		void onShoot( ClockSprite sprite, int cell );
	}
}
