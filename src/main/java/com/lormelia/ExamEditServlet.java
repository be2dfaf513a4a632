/*
 * Edits the settings of an exam item stored as Blackboard content, where the settings sit as
 * name=value& pairs inside the content body text. GET checks that the integration is configured
 * and validated, loads the content named by content_id, pulls out transferScores, gradebookPrefix
 * and poss with regexes, and forwards them to examEdit.jsp. POST loads the same content, rewrites
 * those pairs from the form, saves it through ContentDbPersister, then passes the new values and
 * the body's rowid to OrbisPartnerService.resetExamSynch. Any exception forwards to error.jsp with
 * EES 1001 for GET or EES 1002 for POST.
 */
package com.lormelia;

import blackboard.base.FormattedText;
import blackboard.data.content.Content;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.ContentDbPersister;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ExamEditServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		try {
			if (Configuration.shouldLog(LogLevel.DEBUG)) System.out.println("ExamEditServlet.doGet()");
			boolean integrationOK = false;
			boolean isConfigured = Configuration.getIsConfigured();
			request.setAttribute("isConfigured", isConfigured);
			// The exam list is fetched even when the integration is not configured, and only its
			// integrationValidated flag is used here.
			JSONObject examList = OrbisPartnerService.examList();
			if (isConfigured && examList.getBoolean("integrationValidated")) {
				integrationOK = true;
			}
			if (!integrationOK) {
				request.getRequestDispatcher("/WEB-INF/notConfigured.jsp").forward(request, response);
				return;
			}
			request.setAttribute("integrationOK", integrationOK);

			// Load current content.
			BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
			ContentDbLoader contentloader = (ContentDbLoader) bbPm.getLoader("ContentDbLoader");
			String contentIdString = request.getParameter("content_id");
			String courseIdString = request.getParameter("course_id");
			Id contentId = bbPm.generateId(Content.DATA_TYPE, contentIdString);
			Content content = contentloader.loadById(contentId);
			
			// Find parameters in the current content.
			FormattedText bodyText = content.getBody();
			String text = bodyText.getText();
			// Each pattern matches lazily up to the next &, so a value is found only when an &
			// follows it. A value at the very end of the body is missed, and its default is kept.
			Matcher transferScoresMatcher = Pattern.compile("transferScores=(.*?)&").matcher(text);
			Matcher gradePrefixMatcher = Pattern.compile("gradebookPrefix=(.*?)&").matcher(text);
			Matcher possPointsMatcher = Pattern.compile("poss=(.*?)&").matcher(text);
			// These defaults apply when a pair is absent: the transfer box is ticked, the prefix
			// is empty and the possible points are 100.
			String transferScoresOn = "checked";
			String gradebookPrefix = "";
			String possPoints = "100";
			if (transferScoresMatcher.find())
			{
				transferScoresOn = transferScoresMatcher.group(1);
				if (Configuration.shouldLog(LogLevel.INFO)) System.out.printf("ExamEditServlet.doGet() %s %s\n", transferScoresOn, gradebookPrefix);
				// The stored value becomes a checkbox attribute: "on" gives "checked", and
				// anything else gives an empty string.
				if (transferScoresOn.equals("on")) {
					transferScoresOn = "checked";
				} else {
					transferScoresOn = "";
				}
			}
			if (gradePrefixMatcher.find())
			{
				// Only the prefix is URL-decoded; the points value is passed on as stored.
				gradebookPrefix = URLDecoder.decode(gradePrefixMatcher.group(1), "UTF-8");
			}
			if (possPointsMatcher.find())
			{
				possPoints =possPointsMatcher.group(1);
			}
			request.setAttribute("transferScores", transferScoresOn);
			request.setAttribute("gradebookPrefix", gradebookPrefix);
			request.setAttribute("contentId", contentIdString);
			request.setAttribute("courseId", courseIdString);
			request.setAttribute("possPoints", possPoints);
			request.getRequestDispatcher("/WEB-INF/examEdit.jsp").forward(request, response);
			if (Configuration.shouldLog(LogLevel.DEBUG)) System.out.printf("ExamEditServlet.doGet() %s %s\n", transferScoresOn, gradebookPrefix);
		} catch (Exception ex) {
			if (Configuration.shouldLog(LogLevel.ERRORS))
			{
				System.err.printf("ExamEditServlet.doGet() %s\n", ex.getMessage());
				ex.printStackTrace(System.err);
			}
			request.setAttribute("errorCode", "EES 1001");
			request.getRequestDispatcher("/WEB-INF/error.jsp").forward(request, response);
		}
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		try {
			if (Configuration.shouldLog(LogLevel.DEBUG)) System.out.println("ExamEditServlet.doPost()");
			String transferScores = request.getParameter("transferScoresCheck");
			// An unticked checkbox sends no parameter, so null is saved as "off", and GET later
			// shows any value other than "on" as unticked.
			if (transferScores == null) {
				transferScores = "off";
			}
			// Neither value is null-checked. When its pair exists in the body, a missing value
			// makes URLEncoder.encode throw, which ends the request at EES 1002.
			String gradebookPrefix = request.getParameter("prefix");
			String possPoints = request.getParameter("possPoints");
			
			// Load existing exam content
			BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
			ContentDbLoader contentloader = (ContentDbLoader) bbPm.getLoader("ContentDbLoader");
			Id contentId = bbPm.generateId(Content.DATA_TYPE, request.getParameter("content_id"));
			Content content = contentloader.loadById(contentId);

			// Fix up the content parameters
			FormattedText bodyText = content.getBody();
			String text = bodyText.getText();
			// replaceFirst searches again from the start, so only the first transferScores pair
			// changes. URL-encoding also keeps $ and \ out of the replacement string, where
			// Matcher would treat them specially.
			Matcher m = Pattern.compile("transferScores=.*?&").matcher(text);
			if (m.find()) {
				text = m.replaceFirst("transferScores=" + URLEncoder.encode(transferScores, "UTF-8") + "&");
			}
			m = Pattern.compile("gradebookPrefix=.*?&").matcher(text);
			if (m.find()) {
				text = m.replaceFirst("gradebookPrefix="
				+ URLEncoder.encode(gradebookPrefix, "UTF-8") + "&");
			}
			
			Matcher possPointsMatcher = Pattern.compile("poss=.*?&").matcher(text);
			// With no poss pair, one is inserted after transferScores, so
			// "transferScores=on&rowid=7&" becomes "transferScores=on&poss=50&rowid=7&". If
			// neither pair exists, the body gets no points value.
			if (possPointsMatcher.find()) {
				text = possPointsMatcher.replaceFirst("poss=" + URLEncoder.encode(possPoints, "UTF-8") + "&");
			} else
			// Content without a poss parameter gets one inserted
			// just after the transferScores parameter
			{
				Matcher transferMatcher = Pattern.compile("transferScores=.*?&").matcher(text);
				if (transferMatcher.find())
				{
					text = transferMatcher.replaceFirst("transferScores=" + URLEncoder.encode(transferScores, "UTF-8")
							+ "&poss=" + URLEncoder.encode(possPoints, "UTF-8") + "&");
				}
			}

			// Extract the row id value so we can update the exam data in the database.
			content.setBody(new FormattedText(text, FormattedText.Type.SMART_TEXT));
			// rowid is read from the rewritten text. If it is absent or not followed by &, it
			// stays null and is passed to resetExamSynch as null.
			String rowId = null;
			m = Pattern.compile("rowid=(.*?)&").matcher(text);
			if (m.find()) {
				rowId = m.group(1);
			}
			// Update the content record.
			ContentDbPersister persister = (ContentDbPersister) bbPm.getPersister("ContentDbPersister");
			// The content is saved before the remote reset, so if resetExamSynch throws, the body
			// already holds the new values while the request reports EES 1002.
			persister.persist(content);
			
			// Update the examdata record in the DB.
			Id courseId = bbPm.generateId(blackboard.data.course.Course.DATA_TYPE, request.getParameter("course_id"));
			OrbisPartnerService.resetExamSynch(courseId, rowId, transferScores, gradebookPrefix, possPoints);
			request.getRequestDispatcher("/WEB-INF/examSaved.jsp").forward(request, response);
		} catch (Exception ex) {
			if (Configuration.shouldLog(LogLevel.ERRORS))
			{
				System.err.printf("ExamEditServlet.doPost() %s", ex.getMessage());
				ex.printStackTrace(System.err);
			}
			request.setAttribute("errorCode", "EES 1002");
			request.getRequestDispatcher("/WEB-INF/error.jsp").forward(request, response);
		}
	}
}
