/*
 * Manages course content items that link to certifications: it shows a form to add or edit a link,
 * saves it, and removes it. doGet, doPost and the private helpers choose their action from a
 * substring of the request URL. A new item gets an HTML body whose iframe calls /launchcert with
 * the settings as query parameters. The same settings go into the item's extended data under
 * CertificationId, Isbn, Prefix, Scores and PossPoints, which the edit form, modifyCert and
 * removeCert read back. Every failure forwards to error.jsp with a distinct CS error code and is
 * also sent to OrbisPartnerService.logToServer.
 */
package com.lormelia;

import blackboard.base.FormattedText;
import blackboard.data.ExtendedData;
import blackboard.data.content.Content;
import blackboard.data.content.CourseDocument;
import blackboard.data.gradebook.Lineitem;
import blackboard.data.gradebook.Score;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.ContentDbPersister;
import blackboard.persist.gradebook.LineitemDbLoader;
import blackboard.persist.gradebook.LineitemDbPersister;
import blackboard.persist.gradebook.ScoreDbPersister;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.plugin.PlugInException;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/*    This class handles the management of the exams/certifications imported
 * 
 */

public class CertServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	// doGet: Starts the process of creating/editing a cert
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// Any exception below, including a failed JSP forward or a runtime exception escaping
		// removeCert, ends on the error page with code CS 1001.
		try {
			if(Configuration.shouldLog(LogLevel.DEBUG))
				System.out.printf("CertServlet.doGet() %s %s\n", request.getRequestURI(), request.getServletPath());
			boolean isConfigured = Configuration.getIsConfigured();
			request.setAttribute("isConfigured", isConfigured);
			// The certification list is fetched before routing, so even the remove path needs a
			// working OrbisPartnerService call and an integrationValidated key; if that key is
			// missing, getBoolean throws and the request goes to the error page.
			JSONObject certList = OrbisPartnerService.certList();
			boolean integrationOK = false;
			String courseId = request.getParameter("course_id");
			String parentId = request.getParameter("content_id");
			String submitUrl = "createcertification";
			String submitButtonLabel = "Add Pro Certification Link";
			// A validated integration is only accepted once the plugin is also configured;
			// otherwise every route shows notConfigured.jsp.
			if (isConfigured && certList.getBoolean("integrationValidated"))
				integrationOK = true;
			if (!integrationOK) {
				request.getRequestDispatcher("/WEB-INF/notConfigured.jsp")
						.forward(request, response);
				return;
			}
			if(Configuration.shouldLog(LogLevel.DEBUG))
				System.out.println(request.getRequestURL());
			// The URL is checked for create, then modify, then remove. A URL matching none of them
			// still renders the form with create's submitUrl and label, but without the possPoints
			// and editing attributes.
			if (request.getRequestURL().indexOf("createcertification") >= 0) {
				request.setAttribute("possPoints", "100");
				request.setAttribute("editing", false);
				if(Configuration.shouldLog(LogLevel.DEBUG))
					System.out.println("Creating new procert");
			} else if(request.getRequestURL().indexOf("modifycertification") >= 0) {
				if(Configuration.shouldLog(LogLevel.DEBUG))
					System.out.println("Editing procert");
				submitUrl = "modifycertification";
				submitButtonLabel = "Modify Link";
				// Editing an existing one, get existing values
				BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
				ContentDbLoader loader = (ContentDbLoader)bbPm.getLoader("ContentDbLoader");
				// For editing, the content_id parameter names the existing link item itself rather
				// than a parent folder.
				Id contentId = bbPm.generateId(CourseDocument.DATA_TYPE, parentId);
		        Content courseContent = loader.loadById(contentId);
		        // If the item is not found, the form still renders, but with no saved values and
		        // no editing attribute.
		        if(courseContent == null) {
		        	if(Configuration.shouldLog(LogLevel.DEBUG))
		        		System.out.println("CourseContent not found");
		        } else {
		        	try {
		        		ExtendedData extendedData = courseContent.getExtendedData();
						String certificationId = extendedData.getValue("CertificationId");
						String isbn = extendedData.getValue("Isbn");
						String prefix = extendedData.getValue("Prefix");
						String transferScores = extendedData.getValue("Scores");
						String possPoints = extendedData.getValue("PossPoints");
						// Missing keys fall back to empty strings, transferScores "on" and
						// possPoints "100". doPost instead stores "off" when the checkbox is
						// absent, so only items saved without a Scores value show the box checked
						// by default.
						if(certificationId == null)
		        			certificationId = "";
		        		if(isbn == null)
		        			isbn = "";
		        		if(prefix == null)
		        			prefix = "";
		        		if(transferScores == null)
		        			transferScores = "on";
		        		if(possPoints == null)
		        			possPoints = "100";
		        		request.setAttribute("certificationId", certificationId);
		        		request.setAttribute("isbn", isbn);
		        		request.setAttribute("prefix", prefix);
		        		request.setAttribute("transferScores", transferScores);
		        		request.setAttribute("possPoints", possPoints);
		        		request.setAttribute("editing",  true);
		        		if(Configuration.shouldLog(LogLevel.DEBUG))
		        			System.out.printf("Editing with attributes CertId %s, Isbn %s, Prefix '%s', Transfer %s, PossPoints %s\n", certificationId, isbn, prefix, transferScores, possPoints);
		        	} catch(Exception e) {
			 			if(Configuration.shouldLog(LogLevel.ERRORS)) {
							System.err.printf("CertServlet get existing attributes %s", e.getMessage());
							e.printStackTrace(System.err);
			 			}
		        	}
		        }
			} else if (request.getRequestURL().indexOf("removecertification") >= 0) {
				request.setAttribute("editing", false);
				submitUrl = "removecertification";
				submitButtonLabel = "Remove Certification Link";
				// Returning here keeps the form from rendering after a removal; removeCert only
				// writes a response of its own on error.
				removeCert(request, response);
				return;
			}
			request.setAttribute("submitUrl", submitUrl);
			// The attribute name uses a lowercase b, so the JSP must read it under exactly this
			// spelling.
			request.setAttribute("submitbuttonLabel", submitButtonLabel);
			request.setAttribute("integrationOK", integrationOK);
			request.setAttribute("allowLicenses", Configuration.getAllowLicenses());
			request.setAttribute("allowActivationCodes",
					Configuration.getAllowActivationCodes());
			request.setAttribute("courseId", courseId);
			request.setAttribute("parentId", parentId);
			List<Certification> certsList = new ArrayList<Certification>();
			// Each entry must carry CertificationGuid, Isbn, Title and CdId. getString or getInt
			// throws a JSONException for a missing one, which sends the whole request to CS 1001.
			JSONArray exams = certList.getJSONArray("certifications");
			for (int n = 0; n < exams.length(); n++) {
				JSONObject certObject = (JSONObject) exams.get(n);
				Certification certification = new Certification();
				certification.setCertificationGuid(certObject
						.getString("CertificationGuid"));
				certification.setIsbn(certObject.getString("Isbn"));
				certification.setTitle(certObject.getString("Title"));
				certification.setCdId(certObject.getInt("CdId"));
				if(Configuration.shouldLog(LogLevel.INFO))
					System.out.printf("Certification(%s,%s,%s)\n", certification
							.getIsbn(), certification.getCertificationGuid(),
							certification.getTitle());
				certsList.add(certification);
			}
			request.setAttribute("certsList", certsList);
			// JSONObject.quote wraps the array text in quotes and escapes it, so the JSP can embed
			// the full list as one string literal.
			request.setAttribute("certsListJson",
					JSONObject.quote(certList.getJSONArray("certifications").toString()));
			// Forward the request to the JSP page for rendering
			request.getRequestDispatcher("/WEB-INF/certification.jsp").forward(
					request, response);
		} catch (Exception e) {
			if (Configuration.shouldLog(LogLevel.ERRORS)) {
				System.err.printf("CertServlet.doGet() %s", e.getMessage());
				e.printStackTrace(System.err);
			}
			OrbisPartnerService.logToServer("error", String.format("CertServlet.doGet() CS1001 error %s", e.getMessage()));
			request.setAttribute("errorCode", "CS 1001");
			request.getRequestDispatcher("/WEB-INF/error.jsp")
					.forward(request, response);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		try 
		{
			if(Configuration.shouldLog(LogLevel.DEBUG))
				System.out.printf("CertServlet.doPost() %s\n", request.getRequestURL());
			// Modify and removeItem URLs are delegated and return at once; any other POST URL
			// creates a new link item.
			if(request.getRequestURL().indexOf("modifycertification") >= 0) {
				modifyCert(request, response);
				return;
			} else if(request.getRequestURL().indexOf("removeItem") >= 0) {
				removeCert(request, response);
				return;
			}
			String selectedCert = request.getParameter("certification");
			String courseId = request.getParameter("course_id");
			// On create the folder comes from parent_id, while doGet passes content_id.
			String parentId = request.getParameter("parent_id");
			String activationOption = request.getParameter("actOptions");
			String contextPath = request.getContextPath();
			String prefix = request.getParameter("prefix");
			String title = request.getParameter("certTitle");
			String isbn = request.getParameter("certIsbn");
			String transferScores = request.getParameter("transferScoresCheck");
			// An unchecked checkbox sends no parameter, so its absence is stored as "off".
			if(transferScores == null)
				transferScores = "off";
			String possPoints = request.getParameter("possPoints");
			if(Configuration.shouldLog(LogLevel.DEBUG))
				System.out.printf("ExamServlet.doPost(%s,%s,%s,%s,%s,%s,%s,%s)\n",selectedCert,courseId,parentId,activationOption,contextPath,prefix,title,transferScores);
		
			boolean activationCodes = false;
			// Only the exact value "1" turns activation codes on; a null or any other value leaves
			// them off.
			if(activationOption != null && activationOption.equals("1")) {
				activationCodes = true;
			}
	        
			BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
			Content content = new Content();
			content.setTitle(title);
	        // The body is a spinner style and div followed by an iframe to the plugin's launchcert
	        // endpoint, with each setting URL-encoded into the query string. Parameter order
	        // matters: transferScores, gradebookPrefix and poss are each followed by another "&"
	        // parameter, and modifyCert's regexes depend on that. The courseBatchUid value stays a
	        // literal @X@ token in the SMART_TEXT body.
	        FormattedText text = new FormattedText(new StringBuilder("<div><style>.testout_loader {border: 6px solid #f3f3f3;border-top: 6px solid #0d8ba2;border-radius: 50%;width: 17px;height: 17px;animation: testout_spin 2s linear infinite;margin-top: 1px;position: absolute;}@keyframes testout_spin {0% { transform: rotate(0deg); } 100% { transform: rotate(360deg); }}</style><div class=\"testout_loader\"></div><iframe width=\"100%\" height=\"75\" frameborder=\"0\" scrolling=\"no\" src=\"").append(contextPath)
					.append("/launchcert?activationCodes=").append(String.valueOf(activationCodes))
					.append("&cert=").append(encodeParam(selectedCert))
					.append("&isbn=").append(encodeParam(isbn))
					.append("&transferScores=")
					.append(encodeParam(transferScores))
					.append("&gradebookPrefix=")
					.append(URLEncoder.encode(prefix, "UTF-8"))
					.append("&poss=")
					.append(encodeParam(possPoints))
					.append("&courseBatchUid=@X@course.batch_uid@X@\" />")
					.append("</div>").toString(), FormattedText.Type.SMART_TEXT);
			if(Configuration.shouldLog(LogLevel.DEBUG))
				System.out.println(text.getText());
			content.setBody(text);
	        // This handler string marks the item as the plugin's own content type.
	        content.setContentHandler("resource/x-testout-procert");
	    	// Course and parent Ids are built from the raw request strings; a malformed value
	    	// throws and leads to CS 1002.
	    	Id courseIdId = bbPm.generateId(blackboard.data.course.Course.DATA_TYPE, courseId);
	    	Id parentIdId = bbPm.generateId(Content.DATA_TYPE, parentId);
	    	content.setCourseId(courseIdId);
	    	content.setParentId(parentIdId);
	        // The extended data repeats the query settings so that later edits and removals can
	        // read them without parsing the body.
	        ExtendedData extendedData = new ExtendedData();
	    	extendedData.setValue("CertificationId", selectedCert);
	    	extendedData.setValue("Isbn", isbn);
	    	extendedData.setValue("Prefix", prefix);
	    	extendedData.setValue("Scores", transferScores);
	    	extendedData.setValue("PossPoints", possPoints);
	    	content.setExtendedData(extendedData);
	        ContentDbPersister persister = (ContentDbPersister)bbPm.getPersister("ContentDbPersister");
	        // Without a persister nothing is saved, and the user gets error code CS 1003.
	        if(persister == null) {
				if(Configuration.shouldLog(LogLevel.ERRORS))
					System.err.printf("CertServlet.doPost() %s", "no persister");
				OrbisPartnerService.logToServer("error",
						String.format("CertServlet.doPost() CS1003 error no persister"));
				request.setAttribute("errorCode", "CS 1003 - Blackboard could not save the certification link");
				request.getRequestDispatcher("/WEB-INF/error.jsp").forward(request, response);
				return;
	        }
	        System.out.println(content);
	        System.out.println(persister);
            persister.persist(content);
			request.getRequestDispatcher("/WEB-INF/certsaved.jsp").forward(request, response);
		} catch (Exception e) {
			if(Configuration.shouldLog(LogLevel.ERRORS)) {
				System.err.printf("CertServlet.doPost() %s", e.getMessage());
				e.printStackTrace(System.err);
			}
			OrbisPartnerService.logToServer("error",
					String.format("CertServlet.doPost() CS1002 error %s", e.getMessage()));
			request.setAttribute("errorCode", "CS 1002");
			request.getRequestDispatcher("/WEB-INF/error.jsp").forward(request, response);
		}
	}

	private void modifyCert(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try 
		{
			// Here parent_id is the Id of the link item being edited, loaded as a Content record
			// rather than as a folder.
			String courseId = request.getParameter("course_id");
			String parentId = request.getParameter("parent_id");
			String contextPath = request.getContextPath();
			String prefix = request.getParameter("prefix");

			String transferScores = request.getParameter("transferScoresCheck");
			if(transferScores == null)
				transferScores = "off";
			String possPoints = request.getParameter("possPoints");
			// Defaults match the create form: 100 points and an empty prefix, so the URL encoding
			// below never sees null.
			if(possPoints == null)
				possPoints = "100";
			if(prefix == null)
				prefix = "";
			if(Configuration.shouldLog(LogLevel.DEBUG))
				System.out.printf("CertServlet.modifyCert(%s,%s,%s,%s,%s)\n",courseId,parentId,contextPath,prefix,transferScores);
		
			BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
			ContentDbLoader contentDbLoader = (ContentDbLoader)bbPm.getLoader("ContentDbLoader");
	    	Id id = bbPm.generateId(Content.DATA_TYPE, parentId);
			Content content = contentDbLoader.loadById(id);
			FormattedText bodyText = content.getBody();
			String text = bodyText.getText();
			// Each non-greedy pattern stops at the first "&" and only the first match is replaced.
			// For example, "transferScores=on&gradebookPrefix=Unit+1&poss=100&courseBatchUid=..."
			// with a new prefix "Ch 2", poss 50 and the box unchecked becomes
			// "transferScores=off&gradebookPrefix=Ch+2&poss=50&courseBatchUid=...". URL-encoded
			// values contain no "$" or "\", so replaceFirst reads no group references in them.
			Matcher m = Pattern.compile("transferScores=(.*?)&").matcher(text);
			text = m.replaceFirst("transferScores="+encodeParam(transferScores)+"&");
			m = Pattern.compile("gradebookPrefix=.*?&").matcher(text);
			text = m.replaceFirst("gradebookPrefix="+URLEncoder.encode(prefix, "UTF-8")+"&");
			m = Pattern.compile("poss=.*?&").matcher(text);
			text = m.replaceFirst("poss="+encodeParam(possPoints)+"&");
			// The activationCodes, cert and isbn parameters in the body are left as they were;
			// only the three editable settings change.
			content.setBody(new FormattedText(text, FormattedText.Type.SMART_TEXT));
			
			// The same three settings are updated in the existing extended data, and
			// CertificationId is read back unchanged to tell the partner service which
			// certification changed.
			ExtendedData extendedData = content.getExtendedData();
			extendedData.setValue("Prefix", prefix);
			extendedData.setValue("Scores", transferScores);
			extendedData.setValue("PossPoints", possPoints);
			String	certId = extendedData.getValue("CertificationId");
			content.setExtendedData(extendedData);
	        ContentDbPersister persister = (ContentDbPersister)bbPm.getPersister("ContentDbPersister");
	        persister.persist(content);
	        // The sync reset runs only after the persist succeeds; a failure before it sends CS
	        // 1004 and skips the reset.
	        OrbisPartnerService.resetCertSynch(courseId, certId, transferScores, prefix, possPoints);
			request.getRequestDispatcher("/WEB-INF/certsaved.jsp").forward(request, response);
		} catch (Exception e) {
			if(Configuration.shouldLog(LogLevel.ERRORS)) {
				System.err.printf("CertServlet.modifyCert() %s", e.getMessage());
				e.printStackTrace(System.err);
			}
			OrbisPartnerService.logToServer("error",
					String.format("CertServlet.modifyCert() CS1003 error %s", e.getMessage()));
			request.setAttribute("errorCode", "CS 1004");
			request.getRequestDispatcher("/WEB-INF/error.jsp").forward(request, response);
		}
	}

	private static String encodeParam(String value) throws IOException {
		// String.valueOf turns a null parameter into the text "null", so a missing value is
		// encoded as that word instead of throwing.
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}

	private void removeCert(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			if(Configuration.shouldLog(LogLevel.DEBUG))
				System.out.println("CertServlet.removeCert()");
			BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
			ContentDbLoader contentloader = (ContentDbLoader)bbPm.getLoader("ContentDbLoader");
			// The item to remove is named by content_id, unlike modifyCert, which uses parent_id.
			Id contentId = bbPm.generateId(Content.DATA_TYPE, request.getParameter("content_id"));
			Content content = contentloader.loadById(contentId);
			ExtendedData extendedData = content.getExtendedData();
			String certId = extendedData.getValue("CertificationId");
			LineitemDbPersister lineItemPersister = (LineitemDbPersister)bbPm.getPersister("LineitemDbPersister");
			Id courseId = bbPm.generateId(blackboard.data.course.Course.DATA_TYPE, request.getParameter("course_id"));
			// Items without a certification id have nothing removed and no partner call made.
			if(certId != null && certId.length() > 0) {
				// Tell Orbis we deleted the procert link
				OrbisPartnerService.removeCertSynch(courseId, certId);
				LineitemDbLoader liloader = (LineitemDbLoader)bbPm.getLoader("LineitemDbLoader");
				ScoreDbPersister scorePersister = (ScoreDbPersister)bbPm.getPersister("ScoreDbPersister");
				List<Lineitem> items = liloader.loadByCourseId(courseId);
				for(Lineitem item:items) {
					// Only line items with external assessments are considered, and they match by
					// prefix, so every assessment id that starts with "TESTOUT-PC-" plus the cert
					// id is removed whatever follows it.
					if(item.getAssessmentLocation() == Lineitem.AssessmentLocation.EXTERNAL) {
						String id = item.getAssessmentId().toString();
						if(id.startsWith("TESTOUT-PC-"+certId)) {
							List<Score> scores = item.getScores();
							// Each score under the line item is deleted before the line item
							// itself.
							for (Score score : scores) {
								scorePersister.deleteById(score.getId());
							}
							lineItemPersister.deleteById(item.getId());
						}
					}
				}	
			}
		}
		catch (PersistenceException | InvalidKeyException | NoSuchAlgorithmException | PlugInException e) {
			if(Configuration.shouldLog(LogLevel.ERRORS)) {
				System.err.printf("CertServlet.removeCert() %s\n", e.getMessage());
				e.printStackTrace(System.err);
			}
			OrbisPartnerService.logToServer("error",
					String.format("CertServlet.removeCert() CS1005 error %s", e.getMessage()));
			request.setAttribute("errorCode", "CS 1005");
			request.getRequestDispatcher("/WEB-INF/error.jsp").forward(request, response);
		}
        
	}
}
