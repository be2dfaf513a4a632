/*
 * Serves the edit page for one placed course item and saves its changes. GET loads the
 * TestOutCourse named by content_id. When a section other than "0" is selected, it looks up the
 * course's ISBN in the partner product list and passes that section's child resources and the
 * ISBN's details to courseEdit.jsp. POST writes the new resource types, gradebook prefix and
 * columns back to the course, propagates them, resets synchronization and shows courseSaved.jsp.
 * On failure either method forwards to error.jsp with its own error code.
 */
package com.lormelia;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class CourseEditServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
	
	public CourseEditServlet() {
		super();
    }   
    
    /**
     * If no ISBN entry matches, neither resources nor isbnDetails is set and the page renders
     * without them. If the ISBN matches but no section does, only isbnDetails is set.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    	try {
    		String contentIdString = request.getParameter("content_id");
    		TestOutCourse course = new TestOutCourse(contentIdString);
    		String resourceTypes = course.getResourceTypes();
    		String prefix = course.getPrefix();
    		String title = course.getTitle();
    		String columns = course.getColumns();
    		String isbn = course.getIsbn();
    		String selectedSection = course.getSection();
    		String course_id = request.getParameter("course_id");
    		// Section "0" skips the remote product lookup entirely and gives the page an empty
    		// string in place of a resource array.
    		if (!selectedSection.equals("0")) {
	    		String productsResponseStr = OrbisPartnerService.getAvailTestOutProducts();
	    		JSONObject productsResponse = new JSONObject(productsResponseStr);
	    		JSONArray isbnsArray = productsResponse.getJSONArray("Isbns");
	    		for (int n = 0; n < isbnsArray.length(); n ++) {
	    			JSONObject isbnObject = isbnsArray.getJSONObject(n);
	    			if (Configuration.shouldLog(LogLevel.DEBUG))
	            		System.out.printf("CourseEditServlet.doGet() get available (%s) %s\n",isbnObject.getString("Isbn"), isbn);
	    			// The ISBN must match exactly; the first matching entry is used and the loop
	    			// stops there.
	    			if (isbnObject.getString("Isbn").equals(isbn)) {
	    				if (Configuration.shouldLog(LogLevel.DEBUG))
	    					System.out.printf("CourseEditServlet.doGet() Found isbn (%s)\n", isbn);
	    				JSONArray sectionsArray = isbnObject.getJSONArray("Sections");
	    				for (int m = 0; m < sectionsArray.length(); m++) {
	    					JSONObject sectionObject = sectionsArray.getJSONObject(m);
	    					// Section numbers are compared as strings, so "1.1" and "1.10" are
	    					// distinct and must match character for character.
	    					if (sectionObject.getString("SectionNumber").equals(selectedSection)) {
	    						request.setAttribute("resources", sectionObject.getJSONArray("Children"));
	    						break;
	    					}
	    				}
	    				request.setAttribute("isbnDetails", isbnObject.toString());
	    				break;
	    			}
	    		}
    		} else {
    			request.setAttribute("resources", "");
    		}
            request.setAttribute("selected_section", selectedSection);
            request.setAttribute("resourceTypes", resourceTypes);
            request.setAttribute("prefix", prefix);
            request.setAttribute("title", title);
            request.setAttribute("content_id", contentIdString);
            request.setAttribute("course_id", course_id);
            request.setAttribute("columns", columns);
    		request.getRequestDispatcher("/WEB-INF/courseEdit.jsp").forward(request, response);
		} catch (Exception e) {
			if (Configuration.shouldLog(LogLevel.ERRORS)) { 
				System.err.printf("CourseEditServlet error %s\n", e);
				e.printStackTrace(System.err);
			}
			request.setAttribute("errorCode", "CM 1001");
        	// The server-side log call runs only after the error page has already been dispatched.
        	request.getRequestDispatcher("/WEB-INF/error.jsp").forward(request, response);
        	OrbisPartnerService.logToServer("Error", "CourseEditServlet exception " + e.getMessage());
		} 
    }

    /**
     * The title parameter is not stored on the course; it is only echoed to the saved page.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    	String contentIdString = request.getParameter("content_id");
    	if (Configuration.shouldLog(LogLevel.DEBUG)) 
    		System.out.printf("CourseEditServlet.doPost() update(%s)\n", contentIdString);
        String allowedResourceTypes = request.getParameter("allowed_resource_types");
        String gradebookPrefix = request.getParameter("prefix");
        String title = request.getParameter("title");
        String columns = request.getParameter("selected_columns");
        try {
        	if (Configuration.shouldLog(LogLevel.DEBUG))
        		System.out.printf("CourseEditServlet.doPost()\n");
        	// The steps run in order: update, then updateRelatedContent, then resetSynch. An
        	// exception in any step skips the rest and shows error code CMP 1002, and the earlier
        	// steps stay done.
        	TestOutCourse course = new TestOutCourse(contentIdString);
        	course.setResourceTypes(allowedResourceTypes);
        	course.setPrefix(gradebookPrefix);
			course.setColumns(columns);
        	if (Configuration.shouldLog(LogLevel.DEBUG))
        		System.out.printf("CourseEditServlet.doPost() update(%s,%s)\n", contentIdString, gradebookPrefix);
        	course.update();
        	if (Configuration.shouldLog(LogLevel.DEBUG))
        		System.out.printf("CourseEditServlet.doPost() updateRelated(%s,%s)\n", contentIdString, gradebookPrefix);
        	course.updateRelatedContent();
        	if (Configuration.shouldLog(LogLevel.DEBUG))
        		System.out.printf("CourseEditServlet.doPost() resetSynch(%s,%s)\n", contentIdString, gradebookPrefix);
        	course.resetSynch();
        	if (Configuration.shouldLog(LogLevel.DEBUG))
        		System.out.printf("CourseEditServlet.doPost() done(%s,%s)\n", contentIdString, gradebookPrefix);
        	request.setAttribute("selectedTitle", title);
	        request.setAttribute("op", "updated");
	        request.getRequestDispatcher("/WEB-INF/courseSaved.jsp").forward(request, response);
        } catch (Exception e) {
        	if (Configuration.shouldLog(LogLevel.ERRORS)) {
        		System.err.printf("CourseEditServlet post error %s\n", e);
        		e.printStackTrace(System.err);
        	}
        	OrbisPartnerService.logToServer("Error", "CourseEditServlet post exception " + e.getMessage());
        	request.setAttribute("errorCode", "CMP 1002");
        	request.getRequestDispatcher("/WEB-INF/error.jsp").forward(request, response);
        }
    }
}
