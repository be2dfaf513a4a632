/*
 * Serves the two steps of adding a custom exam to a course. A GET asks OrbisPartnerService for the
 * exam and teacher lists and stops at a not-configured page unless both the local configuration
 * and the remote integration are valid; otherwise it fills request attributes for the examSelect
 * JSP. The POST from that page turns the chosen exam into a Blackboard content item whose body is
 * an iframe pointing at the launchexam servlet with the exam's parameters. It persists that item
 * under the given parent and shows a saved page. Any exception sends the request to the error
 * page, with code ES 1001 for GET and ES 1002 for POST.
 */
package com.lormelia;

import blackboard.base.FormattedText;
import blackboard.data.ExtendedData;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.content.ContentDbPersister;
import blackboard.platform.context.Context;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ExamServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	public ExamServlet() {}

    public void doGet(HttpServletRequest request, HttpServletResponse response) 
			throws IOException, ServletException {
    	
		try {
			boolean isConfigured = Configuration.getIsConfigured();
			request.setAttribute("isConfigured", isConfigured);
			
			// The response must contain exams and teachers arrays, and integrationValidated
			// whenever configuration is present; a missing key throws a JSONException that ends on
			// the error page.
			JSONObject examList = OrbisPartnerService.examList();
			
			boolean integrationOK = false;
			// Because of short-circuiting, the remote flag is read only when configuration is
			// present, and both must be true to continue.
			if (isConfigured && examList.getBoolean("integrationValidated"))
				integrationOK = true;
			
			// Nothing else to do here without a working integration
			if (!integrationOK) {
				request.getRequestDispatcher("/WEB-INF/notConfigured.jsp").forward(request, response);
	    		return;
			}
			
			Context context = (Context)request.getAttribute("bbContext");
			User user = context.getUser();
			
			request.setAttribute("integrationOK", integrationOK);
			request.setAttribute("allowLicenses", Configuration.getAllowLicenses());
			request.setAttribute("allowActivationCodes", Configuration.getAllowActivationCodes());
	    	
	    	// Pass the course and parent content IDs on to the page
	    	String courseId = request.getParameter("course_id");
	    	String parentId = request.getParameter("content_id");
	    	request.setAttribute("courseId", courseId);
	    	request.setAttribute("parentId", parentId);	    	
	    	// The page always receives a fixed default of 100 possible points.
	    	request.setAttribute("possPoints", "100");	
	    	
	    	List<CustomExam> examsList = new ArrayList<CustomExam>();
	    	JSONArray exams = examList.getJSONArray("exams");
		// Each exams entry must have examGuid, teacherGuid, title and canSelect; a missing or
		// mistyped field aborts the whole page through the catch block.
		for(int n = 0; n < exams.length(); n++){
			JSONObject examObject = (JSONObject)exams.get(n);	
			CustomExam customExam = new CustomExam();	
			customExam.setCustomExamGuid(examObject.getString("examGuid"));
			customExam.setTeacherGuid(examObject.getString("teacherGuid"));
			customExam.setTitle(examObject.getString("title"));	
			customExam.setSelectable(examObject.getBoolean("canSelect"));
			
			if (Configuration.shouldLog(LogLevel.INFO)) {
				System.out.printf("CustomExam(%s,%s,%s,%b)\n", 
					customExam.getCustomExamGuid(),
					customExam.getTeacherGuid(),
					customExam.getTitle(),
					customExam.isSelectable());
			}
			
			examsList.add(customExam);
		}	
		
		JSONArray teachers = examList.getJSONArray("teachers");
		List<Teacher> teacherList = new ArrayList<Teacher>();
		String currentTeacherGuid = "";
		for(int n = 0; n < teachers.length(); n++){
		    JSONObject teacherObject = (JSONObject)teachers.get(n);	
		    Teacher teacher = new Teacher();	
		    teacher.setFirstName(teacherObject.getString("firstName"));
		    teacher.setLastName(teacherObject.getString("lastName"));
		    teacher.setTeacherGuid(teacherObject.getString("teacherGuid"));
	            teacher.setExternalId(teacherObject.getString("externalId"));
	            // The user's Blackboard id string is compared with each teacher's externalId. If
	            // several match, the last one wins, and if none match, currentTeacher stays the
	            // empty string.
	            if(teacher.getExternalId().equals(user.getId().toString()))
	                currentTeacherGuid = teacher.getTeacherGuid();
		    teacherList.add(teacher);
		}	
		
	    request.setAttribute("examList", examsList);
	    request.setAttribute("teacherList", teacherList);
		// The raw JSON arrays are also passed, escaped for use inside a JavaScript string literal,
		// so page script can read them alongside the typed lists.
		request.setAttribute("examListJson", StringEscapeUtils.escapeJavaScript(
				examList.getJSONArray("exams").toString()));
	    request.setAttribute("teacherListJson", StringEscapeUtils.escapeJavaScript(
	    		examList.getJSONArray("teachers").toString()));
	    request.setAttribute("currentTeacher", currentTeacherGuid);
	    request.getRequestDispatcher("/WEB-INF/examSelect.jsp").forward(request, response);
		} catch (Exception e) {
    		if (Configuration.shouldLog(LogLevel.ERRORS)) {
		        System.err.printf("ExamServlet.doGet() %s", e.getMessage());
				e.printStackTrace(System.err);
    		}

			// Set the error code
			request.setAttribute("errorCode", "ES 1001");
			request.getRequestDispatcher("/WEB-INF/error.jsp").forward(request, response);
		}
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) 
			throws IOException, ServletException {
    	
    	try {
        if (Configuration.shouldLog(LogLevel.DEBUG))
        	System.out.printf("ExamServlet.doPost()\n");
    		
		// Get the form parameters for the new exam content
		String selectedExam = request.getParameter("testoutExam");
		String courseId = request.getParameter("course_id");
		String parentId = request.getParameter("parent_id");
		String activationOption = request.getParameter("actOptions");
		String contextPath = request.getContextPath();
		String prefix = request.getParameter("prefix");
		String title = request.getParameter("examTitle");
		String transferScores = request.getParameter("transferScoresCheck");
		if (transferScores == null)
			transferScores = "off";

		String examCdId = request.getParameter("examCDId");
		String examISBN = request.getParameter("examISBN");
		String examRowId = request.getParameter("examRowId");
		String possPoints = request.getParameter("possPoints");
		        	
    	// Set defaults for activation option
		if (activationOption == null) {			
			// When the form sends no actOptions, '1' (activation codes) is chosen if the
			// configuration allows activation codes, and '2' otherwise.
			if (Configuration.getAllowActivationCodes())
				activationOption = "1";
			else
				activationOption = "2";
		}
        	
        	
        if (Configuration.shouldLog(LogLevel.DEBUG))
        	System.out.printf("ExamServlet.doPost(%s,%s,%s,%s,%s,%s,%s,%s)\n", 
					selectedExam, courseId, parentId, activationOption,
					contextPath, prefix, title, transferScores);

    	boolean activationCodes = false;
    	// Only the exact value '1' turns activation codes on; any other value, such as '2', leaves
    	// them off.
    	if (activationOption.equals("1")) {
			activationCodes = true;
		}        	
        	
        	BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
        	Content content = new Content();
		content.setTitle(title);
        	// The body shows a spinner beneath a borderless iframe, 75 pixels tall, that loads the
        	// launch servlet when displayed. Values go through encodeQueryValue, but prefix is
        	// encoded directly, so a missing prefix parameter throws and the POST ends on the
        	// error page. The courseBatchUid value is a literal @X@ token rather than an encoded
        	// value. ExamRemoveServlet later reads rowid and customexam back out of this text and
        	// relies on each being followed by '&'.
        	FormattedText text = new FormattedText(
                    "<div><style>" +
                    ".testout_loader {border: 6px solid #f3f3f3;" +
                    "border-top: 6px solid #0d8ba2;" +
                    "border-radius: 50%;" +
                    "width: 17px;" +
                    "height: 17px;" +
                    "animation: testout_spin 2s linear infinite;" +
                    "margin-top: 1px;" +
                    "position: absolute;}" +
                    "@keyframes testout_spin {0% { transform: rotate(0deg); } 100% { transform: rotate(360deg); }}" +
                    "</style>" +
                    "<div class=\"testout_loader\"></div>" + 
                    "<iframe width=\"100%\" height=\"75\" frameborder=\"0\" scrolling=\"no\" src=\"" + 
					contextPath + "/launchexam?activationCodes=" + String.valueOf(activationCodes) + 
					"&customexam=" + encodeQueryValue(selectedExam) + 
					"&transferScores=" + encodeQueryValue(transferScores) +
					"&gradebookPrefix=" + URLEncoder.encode(prefix,"UTF-8") +
					"&cdId=" + encodeQueryValue(examCdId) +
					"&isbn=" + encodeQueryValue(examISBN) +
					"&rowid=" + encodeQueryValue(examRowId) +        	        	
					"&poss=" + encodeQueryValue(possPoints) +
					"&courseBatchUid=@X@course.batch_uid@X@\" />" + 
					"</div>", FormattedText.Type.SMART_TEXT);
            
            if (Configuration.shouldLog(LogLevel.DEBUG))
        	System.out.println(text.getText());
        	
        	content.setBody(text);
        	content.setContentHandler("resource/x-testout-ce");
        	// course_id and parent_id must be valid external id strings for generateId; the new
        	// item is placed under the content named by parent_id.
        	Id courseIdId = bbPm.generateId(Course.DATA_TYPE, courseId);
        	Id parentIdId = bbPm.generateId(Content.DATA_TYPE, parentId);
        	content.setCourseId(courseIdId);
        	content.setParentId(parentIdId);
        	
        	// CDId and ISBN are kept in extended data as well as in the iframe URL, so the item
        	// itself also carries them.
        	ExtendedData extendedData = new ExtendedData();
        	extendedData.setValue("CDId", examCdId);
        	extendedData.setValue("ISBN", examISBN);
        	content.setExtendedData(extendedData);
        	
        	ContentDbPersister persister = (ContentDbPersister)bbPm.getPersister("ContentDbPersister");        	
        	// Nothing is written to the database until this call, so a failure here or earlier
        	// leaves no content item and forwards to the error page.
        	persister.persist(content);
        	
		request.getRequestDispatcher("/WEB-INF/examSaved.jsp").forward(request, response);
    	} catch (Exception e) {
    		if (Configuration.shouldLog(LogLevel.ERRORS)) {
		        System.err.printf("ExamServlet.doGet() %s", e.getMessage());
				e.printStackTrace(System.err);
    		}

			// Set the error code
			request.setAttribute("errorCode", "ES 1002");
			request.getRequestDispatcher("/WEB-INF/error.jsp").forward(request, response);
		}
    }

    /**
     * String.valueOf turns a null parameter into the text null, so an absent value encodes as
     * 'null' instead of throwing. UTF-8 form encoding turns spaces into '+' and, for example, a&b
     * into a%26b.
     */
    private static String encodeQueryValue(String value) throws IOException {
    	return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }
}
