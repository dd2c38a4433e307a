package com.obletra.shatteredpixeldungeon.custom.testmode.generator;

/**
 * A generator whose bar sets how many of the chosen item are given, from 1 to 99.
 */
public abstract class StackGenerator extends TestGenerator {

	@Override
	protected int minValue() {
		return 1;
	}

	@Override
	protected int maxValue() {
		return 99;
	}

	@Override
	protected boolean valueIsAmount() {
		return true;
	}
}
