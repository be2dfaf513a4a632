/*
 * Drives the course-selection step. GET asks OrbisPartnerService for the available products and
 * parses the JSON reply. It puts configuration flags, the product list and the course's existing
 * content on the request, then forwards to courseSelect.jsp. POST reads the submitted selection,
 * builds a TestOutCourse from it and persists it, forwarding to courseSaved.jsp on success. Every
 * failure sets an errorCode attribute and forwards to error.jsp: GET uses CS 1001 to CS 1004 by
 * exception type, and POST uses CS 2006 when persist returns false and CS 2005 when anything
 * throws.
 */
package com.lormelia;

import blackboard.persist.PersistenceException;
import blackboard.platform.plugin.PlugInException;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class CourseServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		try {
			String productsResponseStr = OrbisPartnerService.getAvailTestOutProducts();
			// The reply must be a JSON object holding an IntegrationValidated boolean and a
			// Products array. Bad JSON or a missing key makes org.json throw JSONException, which
			// none of the catch blocks below name, so it propagates out of doGet.
			JSONObject productsResponse = new JSONObject(productsResponseStr);
			boolean isValidated = productsResponse.getBoolean("IntegrationValidated");
			String courseId = request.getParameter("course_id");

			// The raw reply string is also handed to the page, alongside the values parsed from
			// it.
			request.setAttribute("productsResponse", productsResponseStr);
			request.setAttribute("activationAndLicenses", Configuration.getAllowActivationCodes() && Configuration.getAllowLicenses());
			// The page counts as ready only when the local configuration flag and the remote
			// validation flag are both true.
			request.setAttribute("configuredAndValidated", Configuration.getIsConfigured() && isValidated);
			request.setAttribute("allowActivationCodes", Configuration.getAllowActivationCodes());
			request.setAttribute("allowLicenses", Configuration.getAllowLicenses());
			request.setAttribute("course_id", courseId );
			request.setAttribute("content_id", request.getParameter("content_id"));
			
			List<Course> courseList = new ArrayList<Course>();
			JSONArray productsArray = productsResponse.getJSONArray("Products");
			// Each product becomes a Course holding only its ISBN and title, in array order. For
			// example, a Products array of three entries yields a three-item courseList.
			for (int n = 0; n < productsArray.length(); ++n) {
				JSONObject productObject = productsArray.getJSONObject(n);
				Course course = new Course();
				course.setIsbn(productObject.getString("ProductISBN"));
				course.setTitle(productObject.getString("ProductTitle"));
				courseList.add(course);
			}
			request.setAttribute("courseList", courseList);

			TestOutContent testOutContent = new TestOutContent();
			// The raw course_id parameter is passed to loadExisting, and the resulting list is
			// exposed as existingContent.
			testOutContent.loadExisting(courseId, true);
			request.setAttribute("existingContent", testOutContent.getCourseList());

			request.getRequestDispatcher("/WEB-INF/courseSelect.jsp").forward(
					request, response);
			return;
		} catch (InvalidKeyException ex) {
			if (Configuration.shouldLog(LogLevel.ERRORS))
			{
				System.err.printf("CourseServlet.doGet() %s\n", ex.getMessage());
				ex.printStackTrace(System.err);
			}
			// CS 1001 marks an InvalidKeyException. The handlers below use 1002, 1003 and 1004 for
			// PlugInException, NoSuchAlgorithmException and PersistenceException.
			request.setAttribute("errorCode", "CS 1001");
			request.getRequestDispatcher("/WEB-INF/error.jsp").forward(
					request, response);
			return;
		} catch (PlugInException ex) {
			if (Configuration.shouldLog(LogLevel.ERRORS))
			{
				System.err.printf("CourseServlet.doGet() %s\n", ex.getMessage());
				ex.printStackTrace(System.err);
			}
			request.setAttribute("errorCode", "CS 1002");
			request.getRequestDispatcher("/WEB-INF/error.jsp").forward(
					request, response);
			return;
		} catch (NoSuchAlgorithmException ex) {
			if (Configuration.shouldLog(LogLevel.ERRORS))
			{
				System.err.printf("CourseServlet.doGet() %s\n", ex.getMessage());
				ex.printStackTrace(System.err);
			}
			request.setAttribute("errorCode", "CS 1003");
			request.getRequestDispatcher("/WEB-INF/error.jsp").forward(
					request, response);
			return;
		} catch (PersistenceException ex) {
			if (Configuration.shouldLog(LogLevel.ERRORS))
			{
				System.err.printf("CourseServlet.doGet() %s\n", ex.getMessage());
				ex.printStackTrace(System.err);
			}
			request.setAttribute("errorCode", "CS 1004");
			request.getRequestDispatcher("/WEB-INF/error.jsp").forward(
					request, response);
			return;
		}
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		// All form values are read up front as raw parameters, and any that are absent are null.
		String contextPath = request.getContextPath();
		String course_id = request.getParameter("course_id");
		String parent_id = request.getParameter("parent_id");
		String activationCodes = request.getParameter("activation_codes");
		String isbn = request.getParameter("selected_isbn");
		String title = request.getParameter("selected_title");
		String allowedResourceTypes = request.getParameter("allowed_resource_types");
		String prefix = request.getParameter("prefix");
		String selectedSection = request.getParameter("startsection");
		String selectedSectionName = request.getParameter("selected_section_name");
		String columns =  request.getParameter("selected_columns");

		try {
			if (Configuration.shouldLog(LogLevel.DEBUG)) System.out.printf("CourseServlet.doPost(%s,%s,%s,%s,%s,%s,%s,%s,%s)",
					contextPath, course_id, parent_id, activationCodes, isbn, title, allowedResourceTypes, prefix, selectedSection);
			
			// Add the sub-level to the course title?
			if (selectedSection != null && !"0".equals(selectedSection))
			{
				// For example, a title of "Biology" with startsection "3" and section name "Cells"
				// becomes "Biology - Cells". A startsection of "0", or none at all, leaves the
				// title as it is. An empty startsection also passes this test, so the name is
				// appended in that case too.
				title += " - " + selectedSectionName;
			}
			
			// If the selected section is blank the user does not want to open an
			// existing module.
			// So put in the section name.
			if (selectedSection != null && selectedSection.length() == 0) {
				// An empty startsection is replaced by the URL-encoded section name, so "Unit 1"
				// becomes "Unit+1". The title step above has already used the raw name. A null
				// name makes encode throw, which ends at CS 2005.
				selectedSection = URLEncoder.encode(selectedSectionName,
						"UTF-8");
			}

			TestOutCourse course = new TestOutCourse(course_id, parent_id,
					isbn, activationCodes, selectedSection, title,
					allowedResourceTypes, prefix, columns);
			// setSrc receives only the web application's context path, and it is set before
			// persist runs.
			course.setSrc(contextPath);
			// persist reports failure by returning false instead of throwing, which falls through
			// to CS 2006.
			if (course.persist()) {
				request.setAttribute("selectedTitle", title);
				request.setAttribute("op", "added");
				request.getRequestDispatcher("/WEB-INF/courseSaved.jsp").forward(request,response);
				return;
			}
			request.setAttribute("errorCode", "CS 2006");
			request.getRequestDispatcher("/WEB-INF/error.jsp").forward(request,response);
			return;
		} catch (Exception ex) {
			if (Configuration.shouldLog(LogLevel.ERRORS))
			{
				System.err.printf("CourseServlet.doPost() %s\n", ex.getMessage());
				ex.printStackTrace(System.err);
			}
			// Because the handler catches Exception, runtime failures such as a null passed to
			// URLEncoder also land here as CS 2005.
			request.setAttribute("errorCode", "CS 2005");
			request.getRequestDispatcher("/WEB-INF/error.jsp").forward(
					request, response);
			return;
		}
	}
}
