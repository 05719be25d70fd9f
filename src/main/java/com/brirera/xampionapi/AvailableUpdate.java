/*
 * Holds the metadata of one downloadable update: name, type, description, notes, version text and
 * numbers, release date, URL, file name, MD5, deployment and product list. The protected fields
 * are filled by same-package or subclass code, and every field but the path is exposed read-only;
 * string fields start empty while the URL and product array start null.
 */
package com.brirera.xampionapi;

import java.net.URL;

public class AvailableUpdate {
	protected String mName = "";
	protected String mType = "";
	protected String mDescr = "";
	protected String mNotes = "";
	protected String mVersion = "";
	protected int mVersionCode = 0;
	protected String mReleaseDate = "";
	protected URL mUrl;
	protected String mFileName = "";
	protected String mMD5 = "";
	protected String mDeployment = "";
	protected String[] mProducts;
	protected int mVersionMajor;
	protected int mVersionMinor;
	private String mPath;

	/**
	 * Starts the path as an empty string so a new object never returns null from getPath.
	 */
	public AvailableUpdate() {
		setPath("");
	}

	public String getName() {
		return mName;
	}

	public String getType() {
		return mType;
	}

	public String getDescr() {
		return mDescr;
	}
	
	public String getNotes() {
		return mNotes;
	}

	public String getVersion() {
		return mVersion;
	}

	public int getVersionMajor() {
		return mVersionMajor;
	}

	public int getVersionMinor() {
		return mVersionMinor;
	}
	
	public int getVersionCode() {
		return mVersionCode;
	}
	
	public String getReleaseDate() {
		return mReleaseDate;
	}

	public URL getUrl() {
		return mUrl;
	}

	public String getFileName() {
		return mFileName;
	}

	public String getMD5() {
		return mMD5;
	}

	public String getDeployment() {
		return mDeployment;
	}

	public String[] getProducts() {
		return mProducts;
	}

	public String getPath() {
		return mPath;
	}

	public void setPath(String path) {
		mPath = path;
	}
}
