/*
 * Handles GET by storing Configuration's configured flag as the isConfigured request attribute and
 * looping over the request parameter names. It neither forwards nor writes a response body.
 */
package com.lormelia;

import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SyncServlet extends HttpServlet {
	
	
    protected void doGet(HttpServletRequest request, HttpServletResponse response) 
    {
  	  boolean isConfigured = Configuration.getIsConfigured();
		request.setAttribute("isConfigured", isConfigured);

    	Map<String, String[]> settings = request.getParameterMap();
    	Set<String> keys = settings.keySet();
    	for (String key : keys)
    	{
    	}
    }
	
}
