/*
 * Collects the TestOut content items of one Blackboard course as TestOutCourse objects.
 * loadExisting reads the course's table-of-contents entries and looks inside those whose content
 * is a folder. checkTestOutContent and checkFolderContent then recurse through nested folders.
 * Every non-folder item whose handler matches is built into a TestOutCourse and passed to
 * addToCourseList, which can skip items whose ISBN is already listed. Each call replaces the list,
 * so it only ever holds the results of the last course scanned.
 */
package com.lormelia;

import blackboard.data.content.Content;
import blackboard.data.navigation.CourseToc;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.navigation.CourseTocDbLoader;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class TestOutContent {
	/**
	 * Must equal the handler TestOutCourse.persist sets on new items, or those items will not be
	 * found here.
	 */
	private static final String TESTOUT_CONTENT_TYPE = "resource/x-testout_labsim";
	
	private List<TestOutCourse> courseList = new ArrayList<>();
	
	public List<TestOutCourse> getCourseList() {
		return courseList;
	}

	/**
	 * courseIdString is an external course id. Persistence and decoding failures propagate to the
	 * caller.
	 */
	public void loadExisting(String courseIdString, boolean deDupe) throws PersistenceException, UnsupportedEncodingException
	{
		
		// Replaces rather than clears the list, so a list returned earlier by getCourseList is
		// left as it was.
		courseList = new ArrayList<TestOutCourse>();
		
		BbPersistenceManager bbPersistenceManager = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
	    ContentDbLoader contentDbLoader = (ContentDbLoader) bbPersistenceManager.getLoader("ContentDbLoader");  
	    CourseTocDbLoader tocLoader = (CourseTocDbLoader)bbPersistenceManager.getLoader("CourseTocDbLoader");
	    
	    Id courseId = bbPersistenceManager.generateId(blackboard.data.course.Course.DATA_TYPE, courseIdString);
	    List<CourseToc> tocList = tocLoader.loadByCourseId(courseId);
	    for (CourseToc toc : tocList)
	    {

		    Id contentId = toc.getContentId();
		    Content tocContent = contentDbLoader.loadByTocId(toc.getId());
		    // Table-of-contents entries that are not folders are skipped entirely; only children
		    // of folder entries are examined.
		    if (tocContent != null && tocContent.getIsFolder()) {
		    	List<Content> tocChildren = contentDbLoader.loadChildren(contentId);
		    	for (Content child : tocChildren) {
		    		checkTestOutContent(contentDbLoader, child, deDupe);
		    	}
		    }
	    	
	    }
	}
	
	/**
	 * A null or non-folder argument does nothing. The recursion depth follows the folder nesting
	 * depth.
	 */
	private void checkFolderContent(ContentDbLoader contentDbLoader, Content content, boolean deDupe ) throws KeyNotFoundException, PersistenceException, UnsupportedEncodingException
	{
		if (Configuration.shouldLog(LogLevel.DEBUG))
			System.out.printf("checkFolderContent(%s)\n", content == null ? "null" : content.getId().toString());
	    if (content != null && content.getIsFolder()) {
			if (Configuration.shouldLog(LogLevel.DEBUG))
				System.out.printf("checkFolderContent %s\n", content.getId());
	    	List<Content> children = contentDbLoader.loadChildren(content.getId());
	    	for (Content child : children) {
	    		checkTestOutContent(contentDbLoader, child, deDupe);
	    	}
	    }
	}
	
	private void checkTestOutContent(ContentDbLoader contentDbLoader, Content child, boolean deDupe) throws KeyNotFoundException, PersistenceException, UnsupportedEncodingException
	{
		Id contentId = child.getId();
		if (Configuration.shouldLog(LogLevel.DEBUG))
			System.out.printf("checkTestOut %s\n", child.getId());
		// Folders are never treated as TestOut items themselves; only their contents are checked.
		if (child.getIsFolder()) {
    		checkFolderContent(contentDbLoader, child, deDupe);
    		return;
    	}
    	
    	// The item is reloaded by id to read its handler, and the TestOutCourse constructor loads
    	// it a third time to parse its body.
    	if (contentId.isSet()) {
    		Content childContent = contentDbLoader.loadById(contentId);
    		if (childContent.getContentHandler().equals(TESTOUT_CONTENT_TYPE)) {
    			TestOutCourse course = new TestOutCourse(childContent.getId().toExternalString());
	    		addToCourseList(course, deDupe);
	    	}
    	}
	}
	
	private void addToCourseList(TestOutCourse course, boolean deDupe)
	{
		// A linear scan by ISBN that keeps the first occurrence: ISBNs A, B, A give [A, B]. A null
		// ISBN on either side makes compareTo throw NullPointerException.
		if (deDupe) {
			boolean found = false;
			for (TestOutCourse inList : courseList) {
				if (inList.getIsbn().compareTo(course.getIsbn()) == 0) {
					found = true;
					break;
				}
			}
			if (found)
				return;
		}
		
		courseList.add(course);
	}

}
