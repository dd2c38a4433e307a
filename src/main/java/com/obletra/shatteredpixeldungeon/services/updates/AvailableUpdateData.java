package com.obletra.shatteredpixeldungeon.services.updates;

/**
 * One update offered by the update manifest: its version, notes and web page, and up to two
 * downloadable packages (the direct one and an alternative one).
 */
public class AvailableUpdateData {

	public String versionName;
	public int versionCode;
	public String desc;
	// web page of the release
	public String URL;
	public String publishedAt;
	// true when the server's version equals the local one (it can still be pulled again)
	public boolean sameVersion;

	// the direct package
	public String directURL;
	public String fileName;
	public long sizeBytes;
	public String sha256;

	// the alternative package
	public String altURL;
	public String altFileName;
	public long altSizeBytes;
	public String altSha256;

	public boolean hasDirectPackage() {
		return directURL != null && !directURL.isEmpty();
	}

	public boolean hasAltPackage() {
		return altURL != null && !altURL.isEmpty();
	}

	// the same update with the alternative package as its direct one
	public AvailableUpdateData asAltPackageData() {
		AvailableUpdateData d = new AvailableUpdateData();
		d.versionName = versionName;
		d.versionCode = versionCode;
		d.desc = desc;
		d.URL = URL;
		d.publishedAt = publishedAt;
		d.sameVersion = sameVersion;
		d.directURL = altURL;
		d.fileName = altFileName;
		d.sizeBytes = altSizeBytes;
		d.sha256 = altSha256;
		return d;
	}
}
