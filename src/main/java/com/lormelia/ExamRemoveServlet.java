/*
 * Removes a custom exam that was placed in a course. It loads the content item named by
 * content_id, pulls the rowid and customexam values out of its HTML body, and asks
 * OrbisPartnerService to delete the exam remotely. It then deletes every matching external
 * gradebook column along with its scores. GET and POST behave the same, and a persistence, key or
 * plug-in failure forwards to the error page with code ERS 1001.
 */
package com.lormelia;

import blackboard.base.FormattedText;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.gradebook.Lineitem;
import blackboard.data.gradebook.Score;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.gradebook.LineitemDbLoader;
import blackboard.persist.gradebook.LineitemDbPersister;
import blackboard.persist.gradebook.ScoreDbPersister;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.plugin.PlugInException;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ExamRemoveServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	
    public ExamRemoveServlet() {}

    public void doGet(HttpServletRequest request, HttpServletResponse response) 
			throws IOException, ServletException {

    	try {
	    	if (Configuration.shouldLog(LogLevel.DEBUG)) {
        		System.out.println("ExamRemoveServlet.doGet()");
        	}
	    	BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
	    	ContentDbLoader contentloader = (ContentDbLoader)bbPm.getLoader("ContentDbLoader");
	    	
	    	// content_id must name an existing content item, because its stored body is the only
	    	// source of the exam identifiers used below.
	    	Id contentId = bbPm.generateId(Content.DATA_TYPE, request.getParameter("content_id"));
	    	Content content = contentloader.loadById(contentId);
	    	FormattedText bodyText = content.getBody();
	    	String text = bodyText.getText();
	    	
	    	// Search for and capture the rowID and custom exam GUID from the body text.
	    	String rowId = null;
	    	String examGuid = null;
	    	// Each pattern takes the shortest text between the key and the next '&', so a value is
	    	// only found when an '&' follows it. The body built by ExamServlet.doPost puts rowid
	    	// before &poss and customexam before &transferScores, which satisfies this. The
	    	// captured values are still URL-encoded.
	    	Matcher m = Pattern.compile("rowid=(.*?)&").matcher(text);
	    	if (m.find())
	    		rowId = m.group(1);
	    	m = Pattern.compile("customexam=(.*?)&").matcher(text);
	    	if (m.find())
	    		examGuid = m.group(1);
	    	
	    	LineitemDbPersister lineItemPersister = (LineitemDbPersister)bbPm.getPersister("LineitemDbPersister");
	    		
	    	Id courseId = bbPm.generateId(Course.DATA_TYPE, request.getParameter("course_id"));
	    	
	    	// Delete the exam from Orbis Partner. 
	    	if (rowId != null && rowId.length() > 0) {
	    		// Reached only when a non-empty rowid was found; otherwise the request ends with
	    		// no deletions and no forward.
	    		OrbisPartnerService.removeExamSynch(courseId, rowId);
	    		
		    	// Remove the corresponding line item and all scores from the Bb Gradebook. 
		    	LineitemDbLoader liloader = (LineitemDbLoader)bbPm.getLoader("LineitemDbLoader");
			    ScoreDbPersister scorePersister = (ScoreDbPersister)bbPm.getPersister("ScoreDbPersister");
		    	List<Lineitem> items = liloader.loadByCourseId(courseId);
		    	for (Lineitem item : items) {
		    		if (item.getAssessmentLocation() == Lineitem.AssessmentLocation.EXTERNAL) {
			    		String id = item.getAssessmentId().toString();
			    		// Columns are matched by prefix, so the guid abc matches the assessment id
			    		// TESTOUT-CE-abc and any longer id that starts with it.
			    		if (id.startsWith("TESTOUT-CE-" + examGuid)) {
			    			List<Score> scores = item.getScores();
			    			// Every score of a matching column is deleted first, and then the
			    			// column itself.
			    			for (Score score : scores) {
			    				scorePersister.deleteById(score.getId());
			    			}
			    			lineItemPersister.deleteById(item.getId());
			    		}
			    	}
		    	}
	    	}
	    	
		} catch (PersistenceException | InvalidKeyException | NoSuchAlgorithmException | PlugInException e) {
    		if (Configuration.shouldLog(LogLevel.ERRORS)) {
		        System.err.printf("ExamRemoveServlet.doGet() %s\n", e.getMessage());
				e.printStackTrace(System.err);
    		}
			request.setAttribute("errorCode", "ERS 1001");
			request.getRequestDispatcher("/WEB-INF/error.jsp").forward(request, response);
		}
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) 
			throws IOException, ServletException {
    	doGet(request, response);
    }
    
}
