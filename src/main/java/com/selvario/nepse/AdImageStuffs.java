/*
 * Holds one advertisement's image link, name, version number and visiting-image link as plain
 * mutable fields, filled by the constructor and changed through the setters.
 */
package com.selvario.nepse;

public class AdImageStuffs {
	
	private String adimageLink;
	private String adname;
	/**
	 * Stored and returned exactly as given; nothing in this class compares or checks it, so any
	 * meaning of the version is up to the callers.
	 */
	private int adVersion;
	private String adVisitingimageLink;

	public AdImageStuffs(String adimageLink, String adname, int adVersion, String adVisitingimageLink) {
		this.adimageLink = adimageLink;
		this.adname = adname;
		this.adVersion = adVersion;
		this.adVisitingimageLink = adVisitingimageLink;
	}
	
	public String getAdimageLink() {
		return adimageLink;
	}
	public void setAdimageLink(String adimageLink) {
		this.adimageLink = adimageLink;
	}
	public String getAdname() {
		return adname;
	}
	public void setAdname(String adname) {
		this.adname = adname;
	}
	public int getAdVersion() {
		return adVersion;
	}
	public void setAdVersion(int adVersion) {
		this.adVersion = adVersion;
	}
	public String getAdVisitingimageLink() {
		return adVisitingimageLink;
	}
	public void setAdVisitingimageLink(String adVisitingimageLink) {
		this.adVisitingimageLink = adVisitingimageLink;
	}

}
