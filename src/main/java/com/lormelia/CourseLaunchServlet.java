/*
 * Builds the launch page for a product linked from a course, handling both a normal launch and a
 * follow-up account-merge submission; POST runs the same code as GET. A normal launch asks
 * OrbisPartnerService for an activation object for the current Blackboard user and copies its
 * login, activation and permission fields into request attributes for courseLaunch.jsp. A merge
 * request sends the supplied account details: success goes straight to the launch page, while
 * failure falls through with an error message and activation codes shown. The hasErrors flag,
 * together with the HTTP method, decides whether the page is told to force a refresh.
 */
package com.lormelia;

import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.platform.context.Context;
import blackboard.platform.plugin.PlugInException;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class CourseLaunchServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	
	public CourseLaunchServlet() {
		super();
	}
	
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		// The Blackboard context is expected as the request attribute bbContext, and its current
		// user is sent with the activation request.
		Context context = (Context)request.getAttribute("bbContext");
		User user = context.getUser();
		String isbn  = request.getParameter("isbn");
		String courseBatchUid = request.getParameter("courseBatchUid");
		boolean activationCodes = Boolean.parseBoolean(request.getParameter("activationCodes"));
		String actCode = request.getParameter("actCode");
		String allowedResourceTypes = request.getParameter("allowedResourceTypes");
		String gradebookPrefix = request.getParameter("gradebookPrefix");
		String section = request.getParameter("section");
		String columns = request.getParameter("columns");
		String isMergeRequest = request.getParameter("isMergeRequest");
		String errorMessage = "";
		boolean isConfigured = Configuration.getIsConfigured();
		if (Configuration.shouldLog(LogLevel.DEBUG))
			System.out.printf("\n***\nCourseLaunchServlet - %s %s %s\n***\n", actCode, isMergeRequest, isbn);
		request.setAttribute("launchButtonText", Configuration.getLaunchButtonText());
		request.setAttribute("isConfigured", isConfigured);
		boolean hasErrors = true; //go true by default in case error is not formally caught; kept per request
		try {
			// Only GET clears the flag up front. A POST keeps it set unless a launch response
			// arrives with an empty error message.
			if (request.getMethod().equals("GET")) {
				hasErrors = false;
			}
			// The value must be exactly "y"; any other value, or none, takes the normal launch
			// path.
			if (isMergeRequest != null && isMergeRequest.equals("y")) {
				if (Configuration.shouldLog(LogLevel.DEBUG))
					System.out.println("Handling merge request");
				String userGuid = request.getParameter("userGuid");
				String mergeAccount = request.getParameter("mergeAccount");
				String mergePassword = request.getParameter("mergePassword");
				JSONObject mergeResponse = OrbisPartnerService.sendMergeRequest(userGuid, actCode, isbn, mergeAccount, mergePassword);
				if (Configuration.shouldLog(LogLevel.DEBUG))
					System.out.println(mergeResponse);
				boolean isValid = mergeResponse.getJSONObject("response").getBoolean("isValid");
				// The error field is copied only when it is a string, so a JSON null or object
				// there leaves the message empty.
				if (mergeResponse.getJSONObject("response").has("error") && mergeResponse.getJSONObject("response").get("error") instanceof String) {
					errorMessage = mergeResponse.getJSONObject("response").getString("error");
				}
				// A valid merge forwards here with forceRefresh true and returns, skipping the
				// common attribute setup below. Its dev base URL differs from the one the common
				// path uses.
				if (isValid) {
					request.setAttribute("forceRefresh", true);
					if (Configuration.isUseDevServers()) {
						request.setAttribute("launchUrlBase", "http://labs.example/client5/current_rc_dev.html?db=azuredev&dev=true&");
					} else {
						request.setAttribute("launchUrlBase", "http://labs.example/launch.html?");
					}
					request.getRequestDispatcher("/WEB-INF/courseLaunch.jsp").forward(request, response);
					return; //no more to do if successful
				} else {
					// A failed merge tells the page that integration is validated and allowed,
					// with activation codes shown. Setting hasErrors makes the common path below
					// set forceRefresh false.
					request.setAttribute("errorMessage", errorMessage);
					hasErrors = true;
					request.setAttribute("integrationValidated", true);
					request.setAttribute("isAllowed", true);
					request.setAttribute("showActivationCodes", true);
				}
			} else { //launch request 
			 	JSONObject activationObject = OrbisPartnerService.getActivationObject(user, isbn, courseBatchUid, activationCodes, actCode, 
						allowedResourceTypes, gradebookPrefix, columns);
				if (Configuration.shouldLog(LogLevel.DEBUG))
					System.out.println(activationObject);
				JSONObject responseObject = activationObject.getJSONObject("response");
				String login = responseObject.getString("login");
				int cdId = responseObject.getInt("cdid");
				boolean integrationValidated = responseObject.getBoolean("integrationValidated");
				boolean isActivated = responseObject.getBoolean("isActivated");
				errorMessage = responseObject.getString("errorMessage");
				boolean isAllowed = activationObject.getBoolean("isAllowed");
				boolean showActivationCodes = activationObject.getBoolean("showActivationCodes");
				// userGuid and canMerge are optional in the response and default to empty and
				// false.
				String userGuid = (responseObject.has("userGuid")) ? responseObject.getString("userGuid") : "";
				boolean canMerge = (responseObject.has("canMerge")) ? responseObject.getBoolean("canMerge") : false;
				String activationCodeHelpUrl = Configuration.getActivationCodeHelpUrl();
				boolean hasActivationCodeHelpUrl= activationCodeHelpUrl.length() > 0;
				if (Configuration.shouldLog(LogLevel.DEBUG))
					System.out.printf("canMerge: %s, userGuid: %s\n", canMerge, userGuid);
				// These are the same values the merge path later reads back as request parameters.
				if (canMerge) {
					if (Configuration.shouldLog(LogLevel.DEBUG))
						System.out.println("Is merge request");
					request.setAttribute("userGuid", userGuid);
					request.setAttribute("actCode", actCode);
					request.setAttribute("canMerge", canMerge);
				}
				// A section without a dot is sent as empty, e.g. "3" becomes "" while "3.2" is
				// kept.
				if (!section.contains(".")) {
					section = "";
				}
				request.setAttribute("login", login);
				request.setAttribute("cdid", cdId);
				request.setAttribute("integrationValidated", integrationValidated);
				request.setAttribute("isAllowed", isAllowed);
				request.setAttribute("isActivated", isActivated);
				request.setAttribute("showActivationCodes", showActivationCodes);
				request.setAttribute("errorMessage", errorMessage);
				request.setAttribute("section", section);
				request.setAttribute("columns", columns);
				// Only a POST can reach this with hasErrors still true, and it is cleared when the
				// response carries no error message.
				if (errorMessage.length() == 0 && hasErrors) {
					hasErrors = false;
				}
				request.setAttribute("hasActivationCodeHelpUrl", hasActivationCodeHelpUrl);
				request.setAttribute("activationCodeHelpUrl", activationCodeHelpUrl);
			}
			// Example: a POST launch with an empty error message sets forceRefresh true, while a
			// GET, or a POST whose merge failed, sets it false.
			if (!hasErrors && request.getMethod().equals("POST")) {
				//set for forceRefresh
				request.setAttribute("forceRefresh", true);
			} else {
				request.setAttribute("forceRefresh", false);
			}
			if (Configuration.isUseDevServers()) {
				request.setAttribute("launchUrlBase", "http://labs.example/launch.html?db=azuredev&dev=true&");
			} else {
				request.setAttribute("launchUrlBase", "http://labs.example/launch.html?");
			}
			request.getRequestDispatcher("/WEB-INF/courseLaunch.jsp").forward(request, response);
			return;
		} catch (InvalidKeyException | PersistenceException | NoSuchAlgorithmException | PlugInException | JSONException e) {
			if (Configuration.shouldLog(LogLevel.ERRORS)) {
				System.err.printf("CourseLaunchServlet.doGet() %s\n", e.getMessage());
				e.printStackTrace(System.err);
			}
			OrbisPartnerService.logToServer("Error", "CourseLaunchServlet exception " + e.getMessage());
			request.setAttribute("errorCode", "CLS 1001");
			request.getRequestDispatcher("/WEB-INF/error.jsp").forward(request, response);
		}
        
	}
		
	/**
	 * POST shares the GET logic, and the handler tells the two apart through request.getMethod().
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doGet(request, response);
	}
	
}
