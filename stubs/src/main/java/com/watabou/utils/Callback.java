// Stand-in of the engine: a deferred action.
package com.watabou.utils;

public interface Callback {
	void call();
}
