// Stand-in of the engine: the base node of the scene graph.
package com.watabou.noosa;

public class Gizmo {

	public boolean exists;
	public boolean alive;
	public boolean active;
	public boolean visible;

	public Group parent;

	public Camera camera;

	public Gizmo() {
		exists = true;
		alive = true;
		active = true;
		visible = true;
	}

	public void destroy() {
		parent = null;
	}

	public void update() {
	}

	public void draw() {
	}

	public void kill() {
		alive = false;
		exists = false;
	}

	// not exactly opposite to "kill" method
	public void revive() {
		alive = true;
		exists = true;
	}

	public Camera camera() {
		if (camera != null) {
			return camera;
		} else if (parent != null) {
			return parent.camera();
		} else {
			return null;
		}
	}

	// camera() asks the parents on every call and keeps no copy, so a moved node always
	// reports the camera of its new place and there is nothing to drop here
	public void invalidateCameraCache() {
	}

	public boolean isVisible() {
		if (parent == null) {
			return visible;
		} else {
			return visible && parent.isVisible();
		}
	}

	// visible together with all of its parents (whatever its camera shows)
	public boolean isTreeVisible() {
		return visible && (parent == null || parent.isTreeVisible());
	}

	public boolean isActive() {
		if (parent == null) {
			return active;
		} else {
			return active && parent.isActive();
		}
	}

	public void killAndErase() {
		kill();
		if (parent != null) {
			parent.erase(this);
		}
	}

	public void remove() {
		if (parent != null) {
			parent.remove(this);
		}
	}
}
