/*
 * Represents one TestOut launch item in a Blackboard course and moves its settings between these
 * fields and the item's HTML body. One constructor reads an existing item and uses regexes to pull
 * query parameters out of the body. persist creates a new item whose body is an iframe carrying
 * those parameters, and update rewrites four of them in an existing body. After creating the item,
 * persist calls updateRelatedContent, which copies this item's resource types and prefix onto
 * other same-ISBN items in the course, and resetSynch, which passes the settings to
 * OrbisPartnerService. All four write methods catch every exception, log it, and return false.
 */
package com.lormelia;

import blackboard.base.FormattedText;
import blackboard.data.content.Content;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.ContentDbPersister;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TestOutCourse {
	private static final String TESTOUT_CONTENT_TYPE = "resource/x-testout_labsim";
	private String isbn;
	private String resourceTypes;
	private String prefix;
	private String src;
	private boolean activationCodes;
	private String section;
	private String title;
	private String courseId;
	/**
	 * Holds the item's own external id when loaded or updated, but persist uses it as the parent
	 * folder id of the new item.
	 */
	private String contentId;
	/**
	 * Held URL-decoded; persist and update encode it when writing it into the body.
	 */
	private String columns;
	
	public String getIsbn() {
		return isbn;
	}
	public void setIsbn(String isbn) {
		this.isbn = isbn;
	}
	public String getResourceTypes() {
		return resourceTypes;
	}
	public void setResourceTypes(String resourceTypes) {
		this.resourceTypes = resourceTypes;
	}
	public String getPrefix() {
		return prefix;
	}
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	public String getSrc() {
		return src;
	}
	public void setSrc(String src) {
		this.src = src;
	}
	public boolean isActivationCodes() {
		return activationCodes;
	}
	public void setActivationCodes(boolean activationCodes) {
		this.activationCodes = activationCodes;
	}
	public String getSection() {
		return section;
	}
	public void setSection(String section) {
		this.section = section;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getCourseId() {
		return courseId;
	}
	public void setCourseId(String courseId) {
		this.courseId = courseId;
	}
	public String getContentId() {
		return contentId;
	}
	public void setContentId(String contentId) {
		this.contentId = contentId;
	}
	public String getColumns() {
		return columns;
	}
	public void setColumns(String columns) {
		this.columns = columns;
	}

	/**
	 * isbn, courseId and contentId start as null; every other field gets a non-null default, and
	 * section starts as "0".
	 */
	public TestOutCourse()
	{
		this.isbn = null;
		this.resourceTypes = "";
		this.prefix = "";
		this.src = "";
		this.activationCodes = false;
		this.section = "0";
		this.title = "";
		this.courseId = null;
		this.contentId = null;
		this.columns = "";
	}
	
	
	/**
	 * This constructor does not apply the no-argument defaults. Any parameter that is not found
	 * leaves its field null, or false for activationCodes.
	 */
	public TestOutCourse(String contentId) throws PersistenceException, UnsupportedEncodingException
	{
		
		BbPersistenceManager bbPersistenceManager = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
	    ContentDbLoader contentDbLoader = (ContentDbLoader) bbPersistenceManager.getLoader("ContentDbLoader");
	    
	    Id id = bbPersistenceManager.generateId(Content.DATA_TYPE, contentId);
		Content content = contentDbLoader.loadById(id);
		FormattedText bodyText = content.getBody();
   	    String text = bodyText.getText();
   	    
   	    // Each pattern takes the text between "name=" and the next "&", first occurrence only, so
   	    // a parameter with no "&" after it is not found. For
   	    // "...?activationCodes=true&isbn=123&section=2&..." isbn becomes "123".
   	    Pattern isbnPattern = Pattern.compile("isbn=(.*?)&");
   	    Matcher m = isbnPattern.matcher(text);
   	    if (m.find()) {
   	    	this.isbn = m.group(1);
   	    }

   	    Pattern resourceTypePattern = Pattern.compile("allowedResourceTypes=(.*?)&");
   	    m = resourceTypePattern.matcher(text);
   	    if (m.find()) {
   	    	this.resourceTypes = m.group(1);
   	    }

   	    // prefix and columns are decoded because persist and update URL-encode them. resourceTypes
   	    // and section are written raw, so they are read raw.
   	    Pattern prefixPattern = Pattern.compile("gradebookPrefix=(.*?)&");
   	    m = prefixPattern.matcher(text);
   	    if (m.find()) {
   	    	this.prefix = URLDecoder.decode(m.group(1), "UTF-8");
   	    }
   	 
  	    Pattern columnsPattern = Pattern.compile("columns=(.*?)&");
   	    m = columnsPattern.matcher(text);
   	    if (m.find()) {
   	    	this.columns = URLDecoder.decode(m.group(1), "UTF-8");
   	    }
   	    
   	    Pattern activationPattern = Pattern.compile("activationCodes=(.*?)&");
   	    m = activationPattern.matcher(text);
   	    if (m.find()) {
   	    	// Only "true", in any letter case, gives true; any other value gives false.
   	    	this.activationCodes = Boolean.parseBoolean(m.group(1));
   	    }

   	    Pattern sectionPattern = Pattern.compile("section=(.*?)&");
   	    m = sectionPattern.matcher(text);
   	    if (m.find()) {
   	    	this.section = m.group(1);
   	    }

   	    // Captures the iframe's src value up to the "?" that starts its query string.
   	    Pattern srcPattern = Pattern.compile("src=\"(.*?)\\?");
   	    m = srcPattern.matcher(text);
   	    if (m.find()) {
   	    	this.src = m.group(1);
   	    }
   	    
   	    title = content.getTitle();
   	    courseId = content.getCourseId().toExternalString();
   	    this.contentId = contentId;
   	    if (Configuration.shouldLog(LogLevel.DEBUG))
   	    	System.out.printf("TestOutCourse loaded(%s,%s,%s,%s,%s,%s,%s,%s,'%s')\n", 
   	    					courseId, this.contentId, isbn, resourceTypes, prefix, src, activationCodes, section, title);
	}
	
	/**
	 * src is not set here and stays null. Boolean.valueOf gives true only for "true" in any letter
	 * case, and false for null.
	 */
	public TestOutCourse(String courseId, String contentId, String isbn, String activationCodesString, String section, String title,
							String resourceTypes, String prefix, String columns)
	{
		this.courseId = courseId;
		this.contentId = contentId;
		this.isbn = isbn;
		this.activationCodes = Boolean.valueOf(activationCodesString);
		this.section = section;
		this.title = title;
		this.resourceTypes = resourceTypes;
		this.prefix = prefix;
		this.columns = columns;
	}
	
	/**
	 * Returns true once the new item is stored, even when updateRelatedContent or resetSynch later
	 * report false.
	 */
	public boolean persist()
	{
		try
		{
			
			BbPersistenceManager bbPersistenceManager = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
		    Content content = new Content();
			content.setTitle(title);
			
			// Every launch parameter is followed by "&" and courseBatchUid comes last. That lets
			// the constructor's "name=(.*?)&" patterns find all the others when the body is read
			// back. columns and prefix are URL-encoded to match the decoding done there.
			FormattedText text = new FormattedText(("<div>" +
					"\t<style>" +
					"\t\t.testout_loader {" +
					"border: 6px solid #f3f3f3;" +
					"border-top: 6px solid #0d8ba2;" +
					"border-radius: 50%;" +
					"width: 17px;" +
					"height: 17px;" +
					"animation: testout_spin 2s linear infinite;" +
					"\t\tmargin-top: 1px;" +
					"position: absolute;" +
					"}" +
					"\t\t@keyframes testout_spin {" +
					"0% { transform: rotate(0deg); } " +
					"100% { transform: rotate(360deg); }" +
					"}" +
					"\t</style>" +
					"\t<div class=\"testout_loader\">" +
					"\t</div>" +
					"\t<iframe width=\"100%\" height=\"75\" frameborder=\"0\" scrolling=\"no\" " +
					"\t\tsrc=\"" + src + "/launchcourse?activationCodes=" +
					activationCodes + "&isbn=" + isbn + "&section=" + section + "&allowedResourceTypes=" + resourceTypes +
					"&columns=" + URLEncoder.encode(columns, "UTF-8") + "&gradebookPrefix=" + URLEncoder.encode(prefix, "UTF-8") + "&courseBatchUid=@X@course.batch_uid@X@\" />" +
					"</div>"), FormattedText.Type.SMART_TEXT);
			
			content.setBody(text);
			
			// This handler is what TestOutContent looks for when scanning a course.
			content.setContentHandler(TESTOUT_CONTENT_TYPE);
			
			Id courseId = bbPersistenceManager.generateId(blackboard.data.course.Course.DATA_TYPE, this.courseId);
			// The new item is placed under the folder whose id is held in contentId.
			Id parentId = bbPersistenceManager.generateId(Content.DATA_TYPE, contentId);
			
			content.setCourseId(courseId);
			content.setParentId(parentId);
			if (Configuration.shouldLog(LogLevel.DEBUG))
				System.out.printf("TestOutCourse.persist(%s,%s,%s,%s,%s)\n", contentId, resourceTypes, prefix, columns, section);
			ContentDbPersister persister = (ContentDbPersister)bbPersistenceManager.getPersister("ContentDbPersister");
			persister.persist(content);
			// Runs after the new item is saved. The scan finds the new item too, but its types and
			// prefix already match, so it is left unchanged.
			updateRelatedContent();
			resetSynch();
			return true;
		} catch( Exception e) {
    		if (Configuration.shouldLog(LogLevel.ERRORS))
    		{
    			System.err.printf("TestOutCourse.persist() %s\n", e.getMessage());
    			e.printStackTrace(System.err);
    		}
		}
		
		return false;
	}
	
	/**
	 * Rescans the course without de-duplication. Each other item with the same ISBN whose resource
	 * types or prefix differ gets this item's values and is rewritten through its own update. A
	 * listed item with a null ISBN or contentId throws, and the method returns false.
	 */
	public boolean updateRelatedContent()
	{
		try {
			TestOutContent testOutContent = new TestOutContent();
			testOutContent.loadExisting(this.courseId, false);
			for (TestOutCourse course : testOutContent.getCourseList()) {
				// Example: this item has ISBN "X", types "a" and prefix "P"; another item with
				// ISBN "X" and types "b" becomes "a" and "P". An item with ISBN "Y" is left alone.
				if (!course.getContentId().equals(contentId) &&
				    course.getIsbn().equals(isbn) && 
				   (!course.getResourceTypes().equals(resourceTypes) || !course.getPrefix().equals(prefix)))
				{
					course.setResourceTypes(resourceTypes);
					course.setPrefix(prefix);
					course.update();
				}
			}
			return true;
		} catch( Exception e) {
    		if (Configuration.shouldLog(LogLevel.ERRORS))
    		{
    			System.err.printf("TestOutCourse.persist() %s\n", e.getMessage());
    			e.printStackTrace(System.err);
    		}
    		return false;
		}
	}
	
	/**
	 * Converts the external course id to an Id before handing the settings to OrbisPartnerService.
	 */
	public boolean resetSynch()
	{
		try {
			BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
			Id courseId = bbPm.generateId(blackboard.data.course.Course.DATA_TYPE, this.courseId);
			OrbisPartnerService.resetSynch(courseId, isbn, resourceTypes, prefix, columns, section);
			return true;
		} catch( Exception e) {
    		if (Configuration.shouldLog(LogLevel.ERRORS))
    		{
    			System.err.printf("TestOutCourse.resetSynch() %s\n", e.getMessage());
    			e.printStackTrace(System.err);
    		}
    		return false;
		}
	}
	
	/**
	 * Edits the stored body in place rather than rebuilding it, so src, isbn and activationCodes
	 * keep their stored values. A parameter missing from the body is left absent, because
	 * replaceFirst returns the text unchanged when nothing matches.
	 */
	public boolean update()
	{

		try
		{
			BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
		    ContentDbLoader contentloader = (ContentDbLoader) bbPm.getLoader("ContentDbLoader");
		    Id contentId = bbPm.generateId(Content.DATA_TYPE, this.contentId);
			Content content = contentloader.loadById(contentId);
			FormattedText bodyText = content.getBody();
	   	    String text = bodyText.getText();
	   	    
	   	    // we have to replace the four parameters that we care about
	   	    Pattern resourceTypePattern = Pattern.compile("allowedResourceTypes=.*?&");
	   	    Matcher m = resourceTypePattern.matcher(text);
	   	    text = m.replaceFirst("allowedResourceTypes=" + resourceTypes + "&");
	   	    
	   	    Pattern prefixPattern = Pattern.compile("gradebookPrefix=.*?&");
	   	    m = prefixPattern.matcher(text);
	   	    // prefix and columns are encoded again so the loading constructor's decode gets back
	   	    // the same values.
	   	    text = m.replaceFirst("gradebookPrefix=" + URLEncoder.encode(prefix, "UTF-8") + "&");
	   	    
	   	    Pattern columnsPattern = Pattern.compile("columns=.*?&");
	   	    m = columnsPattern.matcher(text);
	   	    text = m.replaceFirst("columns=" + URLEncoder.encode(columns, "UTF-8") + "&");
	   	    
	   	    Pattern sectionsPattern = Pattern.compile("section=.*?&");
	   	    m = sectionsPattern.matcher(text);
	   	    text = m.replaceFirst("section=" + section + "&");
	   	    
	   	    // The loaded item keeps the id it was read with, so persisting it writes over that
	   	    // same item.
	   	    content.setBody(new FormattedText(text, FormattedText.Type.SMART_TEXT));
	   	    if (Configuration.shouldLog(LogLevel.DEBUG))
	   	    	System.out.printf("TestOutCourse.update(%s,%s,%s,%s,%s)\n", contentId.toExternalString(), resourceTypes, prefix, columns, section);
	   	    ContentDbPersister persister = (ContentDbPersister)bbPm.getPersister("ContentDbPersister");
	   	    persister.persist(content);
		} catch(Exception e) {
    		if (Configuration.shouldLog(LogLevel.ERRORS))
    		{
    			System.err.printf("TestOutCourse.update() %s\n", e.getMessage());
    			e.printStackTrace(System.err);
    		}
    		return false;
		}
	    
	    // Reached only when every step above succeeded.
	    return true;
	}
}
