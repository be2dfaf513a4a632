package com.lormelia;

import blackboard.platform.plugin.PlugInException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class SettingsServlet
 */
public class SettingsServlet extends HttpServlet {   
	private static final long serialVersionUID = 1L;
      
    /**
     * If reading Configuration throws PlugInException, filling stops at that point and the page is
     * still forwarded, so later attributes are simply absent for the JSP.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
    {
    	  try {
			boolean isConfigured = Configuration.getIsConfigured();
			request.setAttribute("isConfigured", isConfigured);
	    	request.setAttribute("consumerKey", Configuration.getConsumerKey());
	    	request.setAttribute("consumerSecret", Configuration.getConsumerSecret());
	    	request.setAttribute("allowLicenses", Configuration.getAllowLicenses());
	    	request.setAttribute("allowActivationCodes", Configuration.getAllowActivationCodes());
	    	request.setAttribute("activationUrl", Configuration.getActivationCodeHelpUrl());
	    	// The same flags are also given as "on"/"off" strings for the form's checkboxes,
	    	// alongside the boolean attributes above.
	    	request.setAttribute("allowLicensesCheck", Configuration.getAllowLicenses() ? "on" : "off" );
	    	request.setAttribute("allowActivationCodesCheck", Configuration.getAllowActivationCodes() ? "on" : "off" );
	    	request.setAttribute("useDevServers", Configuration.isUseDevServers());
	    	// Converts the stored milliseconds to seconds for the form, which doPost multiplies
	    	// back by 1000; 300000 is shown as 300.
	    	request.setAttribute("gradeServiceRefreshInterval", Configuration.getGradeServiceRefreshInterval()/1000);
	    	request.setAttribute("logLevel", Configuration.getLogLevel());
	    	request.setAttribute("isAdminsNotTeachers", Configuration.isAdminsNotTeachers());
	    	request.setAttribute("launchButtonText", Configuration.getLaunchButtonText());
	    	request.setAttribute("isGetHighestGrade", Configuration.isGetHighestGrade());
	    	if (Configuration.shouldLog(LogLevel.DEBUG))
	    	{
	    		// The consumer secret is replaced by a fixed mask so it never reaches the log.
	    		System.out.printf("Key set %s, %s, %b, %b, %s, %b, %b\n", 
	    					Configuration.getConsumerKey(), "****", Configuration.getAllowLicenses(), 
	    					Configuration.getAllowActivationCodes(), Configuration.getActivationCodeHelpUrl(), Configuration.isAdminsNotTeachers(),
	    					Configuration.isGetHighestGrade());
	    	}
	    	if (Configuration.shouldLog(LogLevel.DEBUG))
	    	{
	    		System.out.printf("Remote address %s Local address %s port %s host %s\n", getRemoteAddress(request), request.getLocalAddr(), request.getLocalPort(), request.getRemotePort());
	    	}
	    	// Tests the raw connection address, not the X-Forwarded-For value from
	    	// getRemoteAddress. doPost uses the same test to decide whether the debug fields are
	    	// read.
	    	if ("127.0.0.1".equals(request.getRemoteAddr()) || request.getLocalPort() == 8080)
	    		request.setAttribute("showDebugSettings", true);
	    	else 
	    		request.setAttribute("showDebugSettings", false);
	    	
	
		  } catch (PlugInException e) {
			// we can still safely service the HTTP request
			}
    	  
    	// Kept outside the try so the page renders even when Configuration failed.
    	request.getRequestDispatcher("/WEB-INF/settings.jsp").forward(request, response);
    }
    
    /**
     * Uses the first entry of an X-Forwarded-For header when one is present: replaceFirst removes
     * everything from the first comma, so "a, b" becomes "a". Spaces before the comma are kept.
     * Without the header it falls back to the connection's remote address.
     */
    public static String getRemoteAddress(HttpServletRequest request) 
	{
	    String ipAddress = request.getHeader("X-FORWARDED-FOR");
	    if (ipAddress != null) {
	        ipAddress = ipAddress.replaceFirst(",.*", "");
	    } else {
	        ipAddress = request.getRemoteAddr();
	    }
	    return ipAddress;
	}
    
    /**
     * Any exception in here ends on error.jsp with code 1001. That includes a non-numeric or
     * missing logLevel or interval on a local request, or a missing launchButtonText.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
    {
    	try {
    		String consumerKey     = request.getParameter("consumerKey");
    		String consumerSecret  = request.getParameter("consumerSecret");
        	// Checkboxes count as checked whenever the parameter is present, whatever its value.
        	boolean allowLicenses  = request.getParameter("allowLicenses") != null;
        	boolean allowActivationCodes = request.getParameter("allowActivationCodes") != null;
        	String activationCodeUrl = request.getParameter("activationCodeUrl");
    		// Non-local requests always save these defaults: dev servers off, the default log
    		// level and 300 seconds, whatever the form sent.
    		boolean useDevServers = false;
    		int logLevel = Configuration.DEFAULT_LOG_LEVEL;
    		long refreshInterval = 300;
    		boolean isAdminsNotTeachers = request.getParameter("isAdminsNotTeachers") != null;
    		String launchButtonText = request.getParameter("launchButtonText");
    		boolean isGetHighestGrade = request.getParameter("isGetHighestGrade") != null; 
        	
        	// debug settings are only taken from the localhost or on port 8080
        	if ("127.0.0.1".equals(request.getRemoteAddr()) || request.getLocalPort() == 8080)
        	{
	    		useDevServers = request.getParameter("useDevServers") != null;
	    		// Presence turns dev servers on, except that the literal value "false" turns them
	    		// off again.
	    		if (request.getParameter("useDevServers") != null && "false".equals(request.getParameter("useDevServers")))
	    			useDevServers = false;
	    		// parseInt and parseLong throw on a missing or malformed value, which sends the
	    		// request to the error page.
	    		logLevel = Integer.parseInt(request.getParameter("logLevel"));
	    		refreshInterval = Long.parseLong(request.getParameter("gradeServiceRefreshInterval"));
	    		if (Configuration.shouldLog(LogLevel.DEBUG))
	    			System.out.printf("SettingsServlet save %s,%s,%s,%s,%s,%s,%s,%s,%s,%s\n", 
	    					consumerKey, "****", allowLicenses, allowActivationCodes, activationCodeUrl, 
	    							useDevServers, logLevel, refreshInterval*1000, isAdminsNotTeachers, isGetHighestGrade);
        	}
        	
        	// An empty text falls back to the default. A missing parameter leaves null here, and
        	// isEmpty throws into the catch below.
        	if (launchButtonText.isEmpty())
        		launchButtonText = Configuration.DEFAULT_LAUNCH_BUTTON_TEXT;

        	// Seconds become milliseconds here: 300 is passed as 300000. Activation codes come
        	// before licenses in this argument list, the reverse of the order the form fields were
        	// read.
        	boolean success = Configuration.applyConfig(consumerKey, consumerSecret, allowActivationCodes,
        			allowLicenses, activationCodeUrl, logLevel, refreshInterval*1000, useDevServers, 
        			isAdminsNotTeachers, launchButtonText, isGetHighestGrade);
        	if (Configuration.shouldLog(LogLevel.DEBUG))
        		System.out.printf("Success: %b", success);
        	if (success)
        	{
        		request.getRequestDispatcher("/WEB-INF/settingSaved.jsp").forward(request, response);
        	}
        	else
        		request.getRequestDispatcher("/WEB-INF/settingFailed.jsp").forward(request, response);	
    	} catch( Exception e)
    	{
    		// Logging depends on the level, but the error page is forwarded either way.
    		if (Configuration.shouldLog(LogLevel.ERRORS))
    		{
    			System.err.printf("SettingsServlet.doPost error %s\n", e);
    			e.printStackTrace(System.err);
    		}
    		request.setAttribute("errorCode", "Failed to save settings 1001");
    		request.getRequestDispatcher("/WEB-INF/error.jsp").forward(request, response);
    	}
		
    }

}
