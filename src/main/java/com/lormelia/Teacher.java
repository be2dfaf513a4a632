/*
 * Holds a teacher's first and last name, guid and external id as plain get/set properties.
 */
package com.lormelia;

public class Teacher {
	private String firstName;
	private String lastName;
	private String teacherGuid;
	private String externalId;
	
	/**
	 * Starts all four fields as empty strings, so a new instance returns no null name or id until
	 * a setter is given one.
	 */
	public Teacher()
	{
		firstName = "";
		lastName = "";
		teacherGuid = "";
		externalId = "";
	}
	
	public String getFirstName() {
		return firstName;
	}
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	public String getLastName() {
		return lastName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	public String getTeacherGuid() {
		return teacherGuid;
	}
	public void setTeacherGuid(String teacherGuid) {
		this.teacherGuid = teacherGuid;
	}
	public String getExternalId() {
		return externalId;
	}
	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}
}
