/*
 * Takes the course_id and content_id request parameters and passes them to
 * GradeService.removeScoresForContent with a true flag. If that call throws one of the four listed
 * checked exceptions, it forwards to error.jsp with code CRS 1001. A POST is handled exactly like
 * a GET.
 */
package com.lormelia;

import blackboard.persist.PersistenceException;
import blackboard.platform.plugin.PlugInException;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CourseRemoveServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		try {
			// Both parameters are passed on as read, so a missing one reaches the service call as
			// null.
			GradeService.removeScoresForContent(request.getParameter("course_id"), request.getParameter("content_id") , true);
			
		} catch (InvalidKeyException | PersistenceException | NoSuchAlgorithmException | PlugInException ex) {
			// Only the logging depends on the configured level; the error forward below runs at
			// any level.
			if (Configuration.shouldLog(LogLevel.ERRORS))
			{
				System.err.printf("CourseRemoveServlet error %s\n", ex);
				ex.printStackTrace(System.err);
			}
			request.setAttribute("errorCode", "CRS 1001");
			request.getRequestDispatcher("/WEB-INF/error.jsp").forward(request, response);
		}
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		doGet(request, response);
	}
}
