// Stand-in of the engine: the base node of the scene graph; it keeps its flags, its parent and its camera.
package com.watabou.noosa;

public class Gizmo {

	// exists: still in play (groups skip it otherwise); alive: not killed;
	// active: updated each frame; visible: shown
	public boolean exists = true;
	public boolean alive = true;
	public boolean active = true;
	public boolean visible = true;

	public Group parent;

	public Camera camera;

	public void update() {
	}

	public void draw() {
	}

	public void destroy() {
		parent = null;
	}

	public void kill() {
		alive = exists = false;
	}

	// brings a killed node back into play; active and visible are left as they are
	public void revive() {
		alive = exists = true;
	}

	// its own camera, or else the nearest parent's
	public Camera camera() {
		return camera != null ? camera : parent != null ? parent.camera() : null;
	}

	// camera() asks the parents on every call and keeps no copy, so a moved node always
	// reports the camera of its new place and there is nothing to drop here
	public void invalidateCameraCache() {
	}

	public boolean isVisible() {
		return visible && (parent == null || parent.isVisible());
	}

	// visible together with all of its parents (whatever its camera shows)
	public boolean isTreeVisible() {
		return visible && (parent == null || parent.isTreeVisible());
	}

	public boolean isActive() {
		return active && (parent == null || parent.isActive());
	}

	public void killAndErase() {
		kill();
		if (parent != null) parent.erase(this);
	}

	public void remove() {
		if (parent != null) parent.remove(this);
	}
}
