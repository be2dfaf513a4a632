/*
 * Holds one custom exam's GUID, title, teacher GUID and selectable flag. It keeps a " (N/A)" title
 * suffix in step with the flag: whenever the title or the flag is set, the suffix is added for a
 * non-selectable exam and removed for a selectable one.
 */
package com.lormelia;

public class CustomExam {
	private static final String NonSelectableSuffix = " (N/A)";
	
	private String customExamGuid;
	private String title = "";
	private String teacherGuid = ""; 
	private boolean selectable;
	
	public CustomExam()
	{
		customExamGuid = "";
		selectable = true;
	}
	
	public String getCustomExamGuid() {
		return customExamGuid;
	}
	public void setCustomExamGuid(String customExamGuid) {
		this.customExamGuid = customExamGuid;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
		fixTitleBasedOnSelectable();
	}
	public String getTeacherGuid() {
		return teacherGuid;
	}
	public void setTeacherGuid(String teacherGuid) {
		this.teacherGuid = teacherGuid;
	}
	public boolean isSelectable() {
		return selectable;
	}
	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
		fixTitleBasedOnSelectable();
	}
	
	/**
	 * For example, title "Quiz" followed by setSelectable(false) gives "Quiz (N/A)", and
	 * setSelectable(true) turns it back into "Quiz". The suffix is not added to null or empty
	 * titles or to titles that already end with it, so repeated calls never stack it.
	 */
	private void fixTitleBasedOnSelectable()
	{
		if (selectable == false && title != null && title.length() > 0 && title.endsWith(NonSelectableSuffix) == false)
		{
			title += NonSelectableSuffix;
		}
		else if (selectable && title != null && title.endsWith(NonSelectableSuffix))
		{
			title = title.substring(0, title.length() - NonSelectableSuffix.length());
		}
	}
}
