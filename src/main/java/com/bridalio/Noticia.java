/*
 * Holds one parsed record of download metadata as plain strings, filled through the setters and
 * read through the getters. RssParserSax reads the first record's fields to fill its dialog and to
 * store the type in shared preferences. No value is checked, so any field may stay null.
 */
package com.bridalio;

public class Noticia {
	private String objectURI;
	private String size;
	private String type;
	private String name;
	private String DDVersion;
	private String vendor;
	private String description;
	private String installNotifyURI;
	public void comparaObjects(Noticia uno, Noticia dos){
	}
	
	
	
	public String getObjectURI() {
		return objectURI;
	}
	public String getSize() {
		return size;
	}
	public String getType() {
		return type;
	}
	public String getName() {
		return name;
	}
	public String getDDVersion() {
		return DDVersion;
	}
	public String getVendor() {
		return vendor;
	}
	public String getDescription() {
		return description;
	}
	public String getInstallNotifyURI() {
		return installNotifyURI;
	}
	public void setObjectURI(String objectURI) {
		this.objectURI = objectURI;
	}
	public void setSize(String size) {
		this.size = size;
	}
	public void setType(String type) {
		this.type = type;
	}
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * The parameter differs from the field only in the case of its first letter, so plain
	 * assignment reaches the field without this.
	 */
	public void setDDVersion(String dDVersion) {
		DDVersion = dDVersion;
	}
	public void setVendor(String vendor) {
		this.vendor = vendor;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setInstallNotifyURI(String installNotifyURI) {
		this.installNotifyURI = installNotifyURI;
	}
}
