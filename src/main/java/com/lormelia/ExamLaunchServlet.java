package com.lormelia;

import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.platform.context.Context;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.plugin.PlugInException;

import java.io.IOException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ExamLaunchServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	
    /**
     * Default constructor. 
     */
    public ExamLaunchServlet() {}

    /**
     * Handle POST requests.
     * @param request The HTTP request.
     * @param response The HTTP response.
     * @throws ServletException
     * @throws IOException
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	doGet(request, response);
    	return;
    }
    
    /**
     * Handle GET requests.
     * @param request The HTTP request.
     * @param response The HTTP response.
     * @throws ServletException
     * @throws IOException
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	// Stores a value indicating errors during this page launch; a POST keeps it set.
    	boolean hasErrors = true;
    	try {
    		// We do not want to refresh if errors occur
    		if (request.getMethod().equals("GET"))
    			hasErrors = false;
    		// Get the current user logged in to Bb
    		Context context = (Context)request.getAttribute("bbContext");
    		User user = context.getUser();
    		
    		if (Configuration.shouldLog(LogLevel.DEBUG)) {
				System.out.printf("LaunchServlet.doGet() user - %s,%s,%s\n", 
						user.getGivenName(), user.getFamilyName(), user.getEmailAddress());
			}
    		
    		// Get query string parameters from the request
    		String courseBatchUid = request.getParameter("courseBatchUid");
    		String examRowId = request.getParameter("rowid");
    		String customExamGuid = request.getParameter("customexam");
    		String transferScores = request.getParameter("transferScores");
    		String possiblePoints = request.getParameter("poss");    		
    		if (transferScores == null)
    			transferScores = "off";			
    		boolean activationCodes = Boolean.parseBoolean(request.getParameter("activationCodes"));
    		String actCode = request.getParameter("actCode");    		   		
    		String gradebookPrefix = request.getParameter("gradebookPrefix");    		
    		String isbn = request.getParameter("isbn");

    		if (Configuration.shouldLog(LogLevel.DEBUG)) {
    			System.out.printf("LaunchServlet.doGet(%s,%b,%s,%s,%s,%s,%s,%s,%s)\n", 
						courseBatchUid, activationCodes, actCode, transferScores,
						gradebookPrefix, isbn,
						customExamGuid, examRowId, possiblePoints);
    		}
			
			// Get the current course for the current user
			BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
			CourseDbLoader cloader = (CourseDbLoader)bbPm.getLoader("CourseDbLoader");
			Course course = cloader.loadByBatchUid(courseBatchUid);			
    		
    		// Determine if the user is a teacher or a student
    		String userType = OrbisPartnerService.getUserType(course, user);
    		boolean isAllowed = userType.equals("T") || userType.equals("S");
			    		
    		// New up a default server response JSON object
    		String defaultServerResponse = "{" +
	        		"integrationValidated: false, " +
	        		"isActivated: false, " +        		
	        		"login: \"\", " +
	        		"cdid: -1, " +
	        		"errorMessage: \"\"" +
	        		"}";   		
    		
    		// Configuration settings for the exam launch page
    		request.setAttribute("isConfigured", Configuration.getIsConfigured());
    		request.setAttribute("activationUrl", Configuration.getActivationCodeHelpUrl());
    		
    		// Get the appropriate response if in allowActivationCodes mode
    		if (activationCodes) {
    			String url = buildActivationUrl(user, isbn, course, true, actCode, 
    					transferScores, gradebookPrefix, examRowId, possiblePoints);
    			if (Configuration.shouldLog(LogLevel.DEBUG))
    				System.out.println(url);
    			String serverResponse = OrbisPartnerService.getResponseFromServer(new URL(url));

				// Check for a blank server response
				if (serverResponse == null || serverResponse.length() == 0)
					serverResponse = defaultServerResponse;             
    			
    			// Set the appropriate page attributes        		
        		request.setAttribute("isAllowed", true);
        		request.setAttribute("showActivationCodes", true);   
                JSONObject serverResponseObject = new JSONObject(serverResponse);
				
				// Logging
				if (Configuration.shouldLog(LogLevel.DEBUG)) {
					System.out.printf("ExamLaunchServlet.doGet() got %s\n", serverResponseObject);
				}
								
                boolean integrationValidated = serverResponseObject.has("integrationValidated") ?
                		serverResponseObject.getBoolean("integrationValidated") : false;
                boolean isActivated = serverResponseObject.has("isActivated") ?
                        serverResponseObject.getBoolean("isActivated") : false;                    
				int cdId = serverResponseObject.has("cdid") ? serverResponseObject.getInt("cdid") : 0;
				String login = serverResponseObject.has("login") ? serverResponseObject.getString("login") : "";        
				String errorMessage = serverResponseObject.has("errorMessage") ? 
						serverResponseObject.getString("errorMessage") : "";                        
                boolean canTakeExam = serverResponseObject.has("canTakeExam") ? 
                		serverResponseObject.getBoolean("canTakeExam") : true;  
				
				// Assign the JSONObject attributes to the page
				request.setAttribute("integrationValidated", integrationValidated);
				request.setAttribute("isActivated", isActivated);        
				request.setAttribute("cdId", cdId);
				request.setAttribute("login", login);
				request.setAttribute("canTakeExam", canTakeExam);       
				request.setAttribute("errorMessage", errorMessage);
				
				// After processing without an error reset the error, there are no attributes to reset
				if (errorMessage.length() == 0 && hasErrors) {
					hasErrors = false;
				}
												
				if (serverResponseObject.isNull("examSessionid")) {
					request.setAttribute("examSessionId", "");
				} else {
					request.setAttribute("examSessionId", serverResponseObject.getString("examSessionid"));
				}				
				
				// Logging
				if (Configuration.shouldLog(LogLevel.DEBUG)) {
					System.out.printf("ExamLaunchServlet.doGet() - attributes %b,%b,%b,%b,%d,%s,%s\n", 
							true, true, integrationValidated, isActivated, cdId, login, errorMessage);
				}
										
    		} else if (!isAllowed) {
    			
    			// Other users are not allowed without activation code support    			
        		request.setAttribute("isAllowed", false);
        		request.setAttribute("showActivationCodes", false);
        		
        		if (Configuration.shouldLog(LogLevel.DEBUG)) {
        			System.out.printf("LaunchServlet.doGet() - attributes %b,%b\n", false, false);
        		}
        		
    		} else{
    			
    			// Teacher and student, launch a custom exam
    			String url = buildActivationUrl(user, isbn, course, false, actCode, 
    					transferScores, gradebookPrefix, examRowId, possiblePoints);

    			if (Configuration.shouldLog(LogLevel.DEBUG))
    				System.out.println(url);

	    		String serverResponse = OrbisPartnerService.getResponseFromServer(new URL(url));		
				// Check for a blank server response
	    		if (serverResponse == null || serverResponse.length() == 0)
	    			serverResponse = defaultServerResponse;	    			      			   		    		
			    
                // Set some page attributes
        		request.setAttribute("isAllowed", true);
        		request.setAttribute("showActivationCodes", false);
                
	    		// Parse the JSON object found in the server response string
                boolean isActivated = false;
                boolean canTakeExam = true;
                int cdId = 0;
                String login = "";
                String errorMessage = "";
                boolean integrationValidated = false;
                JSONObject serverResponseObject = new JSONObject(serverResponse);
				// Logging
				if (Configuration.shouldLog(LogLevel.DEBUG)) {
					System.out.printf("ExamLaunchServlet.doGet() got %s\n", serverResponseObject);
				}
                
                integrationValidated = serverResponseObject.has("integrationValidated") ?
                		serverResponseObject.getBoolean("integrationValidated") : false;
                isActivated = serverResponseObject.has("isActivated") ?
                        serverResponseObject.getBoolean("isActivated") : false;   
                canTakeExam = serverResponseObject.has("canTakeExam") ? 
                		serverResponseObject.getBoolean("canTakeExam") : true;                        
				cdId = serverResponseObject.has("cdid") ? serverResponseObject.getInt("cdid") : 0;
				login = serverResponseObject.has("login") ? serverResponseObject.getString("login") : "";        
				errorMessage = serverResponseObject.has("errorMessage") ? 
						serverResponseObject.getString("errorMessage") : "";
				
				// Assign the JSONObject attributes to the page
				request.setAttribute("integrationValidated", integrationValidated);
				request.setAttribute("isActivated", isActivated);
				request.setAttribute("canTakeExam", canTakeExam);        
				request.setAttribute("cdId", cdId);
				request.setAttribute("login", login);
				request.setAttribute("errorMessage", errorMessage);
								
				// Always set the examSessionId if not activation codes
				if (serverResponseObject.isNull("examSessionid")) {
					request.setAttribute("examSessionId", "");
				} else {
					request.setAttribute("examSessionId", serverResponseObject.getString("examSessionid"));
				}				
				
				// After processing without an error reset the error, there are no attributes to reset
				if (errorMessage.length() == 0 && hasErrors) {
					hasErrors = false;
				}
				
				// Logging
				if (Configuration.shouldLog(LogLevel.DEBUG)) {
					System.out.printf("ExamLaunchServlet.doGet() - attributes %b,%b,%b,%b,%d,%s,%s,%s\n", 
							isAllowed, false, integrationValidated, isActivated, cdId, login, errorMessage, canTakeExam);
				}
    		}
			
			// Set the development flag and session URL
			if (Configuration.isUseDevServers())
				request.setAttribute("launchUrlBase", 
						"http://labsim.vendor.example/LabSim.html?db=azuredev&dev=true&");
	        else
	        	request.setAttribute("launchUrlBase", "http://labsim.vendor.example/LabSim.html?"); 
			
			// Only refresh after 1st launch
			if (!hasErrors && request.getMethod().equals("POST"))
				request.setAttribute("forceRefresh", true);
			else
				request.setAttribute("forceRefresh", false);
			
			// Main page stuff done, forward to the JSP
    		request.getRequestDispatcher("/WEB-INF/examLaunch.jsp").forward(request, response);
    	} catch (Exception e) {
    		if (Configuration.shouldLog(LogLevel.ERRORS)) {
		        System.err.printf("LaunchServlet.doGet() %s\n", e.getMessage());
				e.printStackTrace(System.err);
    		}

			// Set the error code
			request.setAttribute("errorCode", "LS 1001");
			request.getRequestDispatcher("/WEB-INF/error.jsp").forward(request, response);
			OrbisPartnerService.logToServer("error", String.format("LaunchServer.doGet() %s", e.getMessage()));
		}
    }
    
    /** 
	 * Builds an activation URL with the use of a URL builder.
     * @throws PlugInException
     * @throws PersistenceException
     * @throws IOException
	 */
	private String buildActivationUrl(User user, String isbn, Course course, 
			boolean checkOnly, String actCode, 
			String transferScores, String gradebookPrefix, String rowId, String possPoints) 
					throws IOException, PersistenceException, PlugInException, 
					InvalidKeyException, NoSuchAlgorithmException {

		String userType = OrbisPartnerService.getUserType(course, user);
		User teacher = OrbisPartnerService.getTeacherForCourse(course);

		// Construct the query URL
		URLBuilder url = new URLBuilder(OrbisPartnerService.getOrbisPartnerHost() + 
				"/OrbisPartner/LMSIntegration/customexamsession.aspx");
		url.addQuery("consumerkey", Configuration.getConsumerKey());
		url.addQuery("isbn", isbn);
		url.addQuery("user_id", user.getId().toExternalString());
		url.addQuery("user_firstname", user.getGivenName());
		url.addQuery("user_lastname", user.getFamilyName());
		url.addQuery("user_email", user.getEmailAddress());      
		url.addQuery("user_type", userType);        
		url.addQuery("course_id", course.getId().toExternalString());
		url.addQuery("course_name", course.getCourseId());      
		if (teacher != null) {
			url.addQuery("teacher_id", teacher.getId().toExternalString());
			url.addQuery("teacher_firstname", teacher.getGivenName());
			url.addQuery("teacher_lastname", teacher.getFamilyName());
			url.addQuery("teacher_email", teacher.getEmailAddress());
		}

		// Only students are limited to a check when using activation codes
    	url.addQuery("check_only", String.valueOf(checkOnly && userType.equals("S")));
		if (actCode != null)
			url.addQuery("activation_code", actCode);
		
		if (transferScores == null || transferScores.length() == 0)
			transferScores = "true";    	
    	url.addQuery("transfer_scores", transferScores);     		
    	url.addQuery("gradebook_prefix", gradebookPrefix);		
    	// These are the params needed for custom exams
    	url.addQuery("possPoints", possPoints);		
    	url.addQuery("row_id", rowId);

		return url.getSignedURL();
	}
}
