// Stand-in of the engine: an object that saves into and restores from a Bundle.
package com.watabou.utils;

public interface Bundlable {
	void restoreFromBundle(Bundle bundle);
	void storeInBundle(Bundle bundle);
}
