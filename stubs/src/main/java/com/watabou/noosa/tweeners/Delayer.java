// Stand-in of the engine: a tweener that changes nothing, only waits and then reports completion.
package com.watabou.noosa.tweeners;

public class Delayer extends Tweener {

	public Delayer(float time) {
		super(null, time);
	}

	@Override
	protected void updateValues(float progress) {
	}
}
