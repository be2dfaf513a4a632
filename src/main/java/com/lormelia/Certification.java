/*
 * Holds one certification as plain get/set properties: a guid, an ISBN, a title and a numeric id.
 */
package com.lormelia;

public class Certification {
	private String certificationGuid;
	private String isbn;
	private String title;
	private int cdId;
	
	/**
	 * Starts each string as empty rather than null and the id at zero, so a fresh instance has
	 * nothing null to print.
	 */
	public Certification()
	{
		certificationGuid = "";
		isbn = "";
		title = "";
		cdId = 0;
	}
	
	public String getCertificationGuid() {
		return certificationGuid;
	}
	public void setCertificationGuid(String certificationGuid) {
		this.certificationGuid = certificationGuid;
	}
	public String getIsbn() {
		return isbn;
	}
	public void setIsbn(String isbn) {
		this.isbn = isbn;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public int getCdId() {
		return cdId;
	}
	public void setCdId(int cdId) {
		this.cdId = cdId;
	}
}
