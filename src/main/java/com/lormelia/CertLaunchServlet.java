/*
 * Serves the certification launch page inside Blackboard, for both GET and POST. It takes the user
 * from the request context and loads the course by batch UID. Only users whose OrbisPartnerService
 * type is "T" or "S" get further work: for them it builds a signed certsession URL with user,
 * course and teacher details, fetches the remote JSON reply and copies its fields into request
 * attributes. Every path then forwards to certlaunch.jsp, including the exception path if the
 * response is still uncommitted.
 */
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

public class CertLaunchServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Sets every value certlaunch.jsp reads as request attributes. Any exception thrown below is
	 * caught, so a failure sets errorCode instead of escaping. Attributes set before the failure
	 * stay on the request.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Only drives forceRefresh, and is kept per request. A request starts with it set, a GET
		// clears it, and an empty server errorMessage clears it.
		boolean hasErrors = true;
		try {
			if (req.getMethod().equals("GET")) {
				hasErrors = false;
			}
			// If the bbContext attribute is absent, the cast yields null and getUser() throws
			// NullPointerException, which the outer catch turns into errorCode LC 1001.
			User user = ((Context)req.getAttribute("bbContext")).getUser();
			if (Configuration.shouldLog(LogLevel.DEBUG)) {
				// The inner try keeps a failure while reading user details for the debug line from
				// aborting the request.
				try {
					System.out.printf("CertLaunchServlet.doGet() user - %s,%s,%s\n", user.getGivenName(), user.getFamilyName(), user.getEmailAddress());
				} catch (Exception e) {
					System.out.printf("CertLaunchServlet.doGet() user exception - %s\n", e.getMessage());
				}
			}
			String courseBatchUid = req.getParameter("courseBatchUid");
			String cert = req.getParameter("cert");
			String isbn = req.getParameter("isbn");
			String transferScores = req.getParameter("transferScores");
			String gradebookPrefix = req.getParameter("gradebookPrefix");
			String possiblePoints = req.getParameter("poss");
			// parseBoolean gives false for a missing parameter or any value other than "true" in
			// any case.
			boolean activationCodes = Boolean.parseBoolean(req.getParameter("activationCodes"));

			// Because a missing transferScores becomes "off" here, the "true" default in
			// buildActivationUrl applies only when the parameter is sent empty, e.g.
			// "transferScores=".
			if (transferScores == null) {
				transferScores = "off";
			}
			String actCode = req.getParameter("actCode");
			// Built on every request, even with debug logging off, because it also prefixes later
			// debug lines.
			String debugParams = String.format("CertLaunchServlet(%s,%b,%s,%s,%s,%s,%s,%s)", 
					courseBatchUid,activationCodes,actCode,transferScores,gradebookPrefix,cert,possiblePoints,isbn);
			if (Configuration.shouldLog(LogLevel.DEBUG)) {
				System.out.printf("%s\n", debugParams);
			}
			
			BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
			CourseDbLoader cloader = (CourseDbLoader) bbPm.getLoader("CourseDbLoader");
			Course course = cloader.loadByBatchUid(courseBatchUid);
			
			String userType = OrbisPartnerService.getUserType(course, user);
			// Any other user type, including an empty one, takes the not-allowed branch and no
			// server call is made.
			boolean isAllowed = userType.equals("T") || userType.equals("S");
			
			// Used when the reply is null or empty. The keys are unquoted, which org.json's parser
			// accepts. Parsed, it yields false, false, "" and "", and examSessionId becomes "".
			String defaultServerResponse = "{integrationValidated: false, isActivated: false, login: \"\", cdid: -1, errorMessage: \"\"}";
			
			req.setAttribute("isConfigured", Configuration.getIsConfigured());
			
			String url;
			String serverResponse;
			req.setAttribute("activationUrl", Configuration.getActivationCodeHelpUrl());
			// activationCodes && isAllowed calls the server with checkOnly true, !isAllowed skips
			// it, and the remaining case calls with checkOnly false.
			if (activationCodes && isAllowed) {
				// show activation codes
				url = buildActivationUrl(user, course, cert, isbn, true, actCode, transferScores, gradebookPrefix, possiblePoints);
				if (Configuration.shouldLog(LogLevel.DEBUG)) {
					System.out.println(url);
				}
				serverResponse = OrbisPartnerService.getResponseFromServer(new URL(url));
				if (serverResponse == null || serverResponse.length() == 0) {
					serverResponse = defaultServerResponse;
				}
				req.setAttribute("isAllowed", true);
				req.setAttribute("showActivationCodes", true);
				JSONObject serverResponseObject = new JSONObject(serverResponse);
				if (Configuration.shouldLog(LogLevel.DEBUG)) {
					System.out.printf("%s got %s\n", debugParams, serverResponseObject);
				}
				// has() guards each field so a missing key falls back to false or "". A present
				// value that getBoolean or getString cannot convert throws and lands in the catch
				// block.
				boolean integrationValidated = serverResponseObject.has("integrationValidated") ? serverResponseObject.getBoolean("integrationValidated") : false;
				boolean isActivated = serverResponseObject.has("isActivated") ? serverResponseObject.getBoolean("isActivated") : false;
				String login = serverResponseObject.has("login") ? serverResponseObject.getString("login") : "";
				String errorMessage = serverResponseObject.has("errorMessage") ? serverResponseObject.getString("errorMessage") : "";
				req.setAttribute("integrationValidated", integrationValidated);
				req.setAttribute("isActivated", isActivated);
				req.setAttribute("login", login);
				req.setAttribute("errorMessage", errorMessage);
				// For a GET hasErrors is already false. For a POST only an empty errorMessage
				// clears it.
				if (errorMessage.length() == 0 && hasErrors) {
					hasErrors = false;
				}
				// isNull is true both for a missing key and for JSON null, so either gives "".
				// Note the reply key "examSessionid" differs in case from the attribute
				// "examSessionId".
				if (serverResponseObject.isNull("examSessionid")) {
					req.setAttribute("examSessionId", "");
				} else {
					req.setAttribute("examSessionId", serverResponseObject.getString("examSessionid"));
				}
				
				if (Configuration.shouldLog(LogLevel.DEBUG)) {
					System.out.printf("%s attributes %b,%b,%b,%b,%s,%s\n", debugParams, true, true, integrationValidated, isActivated, login, errorMessage);
				}
			} else if (!isAllowed) {
				// user is neither a teacher nor a student in the course, so the module is not started
				req.setAttribute("isAllowed", false);
				req.setAttribute("showActivationCodes", false);
				if (Configuration.shouldLog(LogLevel.DEBUG)) {
					System.out.printf("CertLaunchServlet.doGet() - attributes %b,%b\n", false, false);
				}
			} else {
				// Same flow as the activation-code branch, but check_only is sent as false and
				// showActivationCodes is false.
				url = buildActivationUrl(user, course, cert, isbn, false, actCode, transferScores, gradebookPrefix, possiblePoints);
				if (Configuration.shouldLog(LogLevel.DEBUG)) {
					System.out.println(url);
				}
				serverResponse = OrbisPartnerService.getResponseFromServer(new URL(url));
				if (serverResponse == null || serverResponse.length() == 0) {
					serverResponse = defaultServerResponse;
				}
				
				req.setAttribute("isAllowed", true);
				req.setAttribute("showActivationCodes", false);
				JSONObject serverResponseObject = new JSONObject(serverResponse);
				if (Configuration.shouldLog(LogLevel.DEBUG)) {
					System.out.printf("ExamCertLaunchServlet.doGet() got %s\n", serverResponseObject);
				}
				boolean integrationValidated = serverResponseObject.has("integrationValidated") ? serverResponseObject.getBoolean("integrationValidated") : false;
				boolean isActivated = serverResponseObject.has("isActivated") ? serverResponseObject.getBoolean("isActivated") : false;
				String login = serverResponseObject.has("login") ? serverResponseObject.getString("login") : "";
				String errorMessage = serverResponseObject.has("errorMessage") ? serverResponseObject.getString("errorMessage") : "";
				req.setAttribute("integrationValidated", integrationValidated);
				req.setAttribute("isActivated", isActivated);
				req.setAttribute("login", login);
				req.setAttribute("errorMessage", errorMessage);
				if (serverResponseObject.isNull("examSessionid")) {
					req.setAttribute("examSessionId", "");
				} else {
					req.setAttribute("examSessionId", serverResponseObject.getString("examSessionid"));
				}
				if (errorMessage.length() == 0 && hasErrors) {
					hasErrors = false;
				}
				
				if (Configuration.shouldLog(LogLevel.DEBUG)) {
					System.out.printf("%s - attributes %b,%b,%b,%b,%s,%s\n", debugParams, true, false, integrationValidated, isActivated, login, errorMessage);
				}
			}
			// Both bases end in a query separator ("&" or "?").
			if (Configuration.isUseDevServers()) {
				req.setAttribute("launchUrlBase", "http://launch.example/labsim5client/current_rc_dev.html?db=azuredev&dev=true&");
			} else {
				req.setAttribute("launchUrlBase", "http://launch.example/launch.html?");
			}
			
			// Traces: a GET always gives false. A POST from a disallowed user gives false, since
			// hasErrors was never cleared. A POST whose reply had an empty errorMessage gives
			// true.
			if (!hasErrors && req.getMethod().equals("POST")) {
				req.setAttribute("forceRefresh", true);
			} else {
				req.setAttribute("forceRefresh", false);
			}
			
			req.getRequestDispatcher("/WEB-INF/certlaunch.jsp").forward(req, resp);
		}
	    catch (Exception e) {
			if (Configuration.shouldLog(LogLevel.ERRORS)) {
				System.err.printf("CertLaunchServlet.doGet() %s\n", e.getMessage());
				e.printStackTrace(System.err);
			}
			req.setAttribute("errorCode", "LC 1001");
			// Sent to the server whatever the local log level.
			OrbisPartnerService.logToServer("error", String.format("CertLaunchServlet.doGet() %s", e.getMessage()));
			// A failure while the page was already being sent leaves no page to replace.
			if (!resp.isCommitted()) {
				req.getRequestDispatcher("/WEB-INF/certlaunch.jsp").forward(req, resp);
			}
		}
	}
	
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// A POST stays failed in doGet, so only a clean server reply can clear it.
		doGet (req, resp);
	}

	/**
	 * Assembles the certsession query and returns URLBuilder's signed form. It looks up the user
	 * type and the course teacher again rather than reusing doGet's values. Its checked exceptions
	 * propagate to doGet's catch.
	 */
	private String buildActivationUrl(User user, Course course, String certGuid, String isbn, boolean checkOnly, String actCode, String transferScores, String gradebookPrefix, String possPoints) throws IOException, PersistenceException, PlugInException, InvalidKeyException, NoSuchAlgorithmException  {
		String userType = OrbisPartnerService.getUserType(course, user);
		User teacher = OrbisPartnerService.getTeacherForCourse(course);
		URLBuilder url = new URLBuilder(OrbisPartnerService.getOrbisPartnerHost() + "/OrbisPartner/LMSIntegration/certsession.aspx");
		url.addQuery("consumerkey", Configuration.getConsumerKey());
		url.addQuery("cert", certGuid);
		url.addQuery("isbn", isbn);

		url.addQuery("user_id", user.getId().toExternalString());
		url.addQuery("user_firstname", user.getGivenName());
		url.addQuery("user_lastname", user.getFamilyName());
		url.addQuery("user_email", user.getEmailAddress());
		url.addQuery("user_type", userType);
		
		url.addQuery("course_id", course.getId().toExternalString());
		url.addQuery("course_name", course.getCourseId());

		// The four teacher_* parameters are left out entirely when no teacher is found.
		if (teacher != null) {
			url.addQuery("teacher_id", teacher.getId().toExternalString());
			url.addQuery("teacher_firstname", teacher.getGivenName());
			url.addQuery("teacher_lastname", teacher.getFamilyName());
			url.addQuery("teacher_email", teacher.getEmailAddress());
		}
		
		// True only for a student with checkOnly set. For example, a teacher in the
		// activation-code branch sends "false".
		url.addQuery("check_only", String.valueOf(checkOnly && userType.equals("S")));
		// activation_code is sent only when the actCode parameter was present, even if it was
		// empty.
		if (actCode != null) {
			url.addQuery("activation_code", actCode);
		}
		if (transferScores == null || transferScores.length() == 0) {
			transferScores = "true";
		}
		url.addQuery("transfer_scores", transferScores);
		url.addQuery("gradebook_prefix", gradebookPrefix);
		url.addQuery("possPoints", possPoints);
		return url.getSignedURL();
	}
}
