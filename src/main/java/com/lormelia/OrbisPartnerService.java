/*
 * Talks to the partner server over HTTP for product lists, class result syncs, activation, account
 * merging, exam and certification syncs, and score upload. It also reads Blackboard course
 * memberships to pick a course teacher and classify users. Most calls build a query with
 * URLBuilder, sign it with getSignedURL and fetch it through getResponseFromServer, which yields
 * null when the plug-in is unconfigured, the server answers not-found, or the connect times out.
 * sendMergeRequest and sendScoreUpdates post their bodies directly instead. getClassSyncs keeps
 * the time of its last successful sync in a file in the plug-in config directory, and getServerId
 * caches its result in a static field.
 */
package com.lormelia;

import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.plugin.PlugInException;
import blackboard.platform.plugin.PlugInUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.tomcat.util.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrbisPartnerService {

	// File to store sync time used to send only new activity to OrbisPartner
	private static final String LAST_SYNC_FILENAME = "lastsync.txt"; 

	/**
	 * Used when Configuration.isUseDevServers is set and the orbispartner.host system property is
	 * absent or empty.
	 */
	public final static String DEV_SERVER = "https://dev.vendor.example";
	public final static String PRODUCTION_SERVER = "https://www.vendor.example";
	public final static String STAGE_SERVER = "https://staging.vendor.example";
	public final static String ORBISPARTNER_VERSION = "2";
	public final static String BUILDINGBLOCK_VERSION = "1.2.0.1";

	
	/**
	 * Cache for getServerId; the empty string means nothing has been computed yet, so the next
	 * call builds it.
	 */
	private static String _serverId = "";

	/**
	 * Every endpoint URL in this class is this value plus a path. It is read again on each call,
	 * so a change to the system property takes effect on the next request.
	 */
	public static String getOrbisPartnerHost() {
		// The system property orbispartner.host, when set, names the host; else the dev or production host.
		String host = System.getProperty("orbispartner.host");
		if (host != null && host.length() > 0) return host;
		if (Configuration.isUseDevServers()) return DEV_SERVER;
		return PRODUCTION_SERVER;
	}
	
	/**
	 * Joins the lines of the body into one string and returns it. It returns null without any
	 * request when the plug-in is unconfigured. It also returns null on FileNotFoundException,
	 * which HttpURLConnection raises from getInputStream for a 404 reply, and on a timeout. Any
	 * other IOException reaches the caller.
	 */
	public static String getResponseFromServer(URL url) throws IOException,
			PlugInException, InvalidKeyException, NoSuchAlgorithmException {		

		if (!Configuration.getIsConfigured()) return null;

		try
		{
			if (Configuration.shouldLog(LogLevel.DEBUG)) System.out.printf("getResponseFromServer %s\n", url);

			URLConnection webConn = url.openConnection();
			// 30000 ms limits the connect step only; no read timeout is set on this connection.
			webConn.setConnectTimeout(30000);

			try (BufferedReader in = new BufferedReader(
					new InputStreamReader(webConn.getInputStream()))) {
				String inputLine;
				String fullResponseStr = "";

				while ((inputLine = in.readLine()) != null)
				{
					// readLine drops the line terminators and nothing is put back, so a body of
					// "a\nb" comes back as "ab".
					fullResponseStr += inputLine;
				}
				return fullResponseStr;
			}
		}
		catch (FileNotFoundException e){
			if (Configuration.shouldLog(LogLevel.ERRORS)) System.err.printf("OrbisPartnerService.getResponseFromServer %s error %s\n", url, e);
			if (Configuration.shouldLog(LogLevel.ERRORS)) e.printStackTrace(System.err);
			return null;
		}
		catch (SocketTimeoutException e)
		{
			if (Configuration.shouldLog(LogLevel.ERRORS)) System.err.printf("OrbisPartnerService.getResponseFromServer %s error %s\n", url, e);
			if (Configuration.shouldLog(LogLevel.ERRORS)) e.printStackTrace(System.err);
			return null;
		}
	}

	/**
	 * When configured, returns the raw products text from the server, or null on not-found or
	 * timeout. When unconfigured, it returns a fixed JSON-style string with empty lists, so the
	 * caller still gets parseable text.
	 */
	public static String getAvailTestOutProducts() throws IOException, PlugInException,
			InvalidKeyException, NoSuchAlgorithmException {

		if (Configuration.getIsConfigured()) {
			URLBuilder u = new URLBuilder(getOrbisPartnerHost() + "/OrbisPartner/LMSIntegration/productswithsections.aspx");
			u.addQuery("consumerkey", Configuration.getConsumerKey());
			URL url = new URL(u.getSignedURL());
			return getResponseFromServer(url);
		}
		else {
			return "{IntegrationValidated: false, Products: [], Isbns: []}";
		}
		
	}

	/**
	 * Builds one option per element of the products array, using the ISBN as the value and showing
	 * it after the title. For example, {productISBN:"123", productTitle:"A&B"} becomes <option
	 * value='123'>A&amp;B (ISBN: 123)</option>. Null input gives an empty string. A missing
	 * products, productISBN or productTitle key makes getJSONArray or getString throw
	 * JSONException.
	 */
	public static String constructProductSelect(JSONObject productsResponse) throws JSONException {
		
		if (productsResponse != null) {
			String options = "";
			JSONArray products = productsResponse.getJSONArray("products");
			for (int i = 0; i < products.length(); i++) {
				JSONObject product = products.getJSONObject(i);
				// Both values are escaped because they go into a single-quoted attribute and into
				// element text; escaping the apostrophe keeps a value from closing the attribute
				// early.
				String isbn = escapeHtml(product.getString("productISBN"));
				String title = escapeHtml(product.getString("productTitle"));
				options += "<option value='" + isbn + "'>" + title + " (ISBN: " + isbn + ")" + "</option>";
			}
			return "<select id='testoutProduct' name='testoutProduct' "
					+ "style='height: 28px; margin-left: 4px; margin-right: 8px; font-size: 12.8px;' "
					+ "title='Example Lab Product' aria-required='true'>"
					+ options
					+ "</select>";
		}
		return "";
	}

	/**
	 * Each input character is mapped once, so entities produced here are never escaped again. For
	 * example, "A&B's" becomes "A&amp;B&#39;s". text must not be null.
	 */
	private static String escapeHtml(String text) {
		// The initial capacity is the input length; the builder grows when entities lengthen the
		// text.
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			switch (ch) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Asks the sync endpoint for class results after the stored last sync time and returns the
	 * parsed reply. The getHighestGrade flag is always sent as true or false, and tokenid is added
	 * only when tokenId is non-null. When unconfigured, or when the reply is null or empty, a
	 * default object is returned instead.
	 */
	public static JSONObject getClassSyncs(String tokenId) throws IOException, PlugInException,
			InvalidKeyException, NoSuchAlgorithmException, JSONException {
		
		if (Configuration.getIsConfigured()) {
			URLBuilder urlBuilder = new URLBuilder(OrbisPartnerService.getOrbisPartnerHost() + "/OrbisPartner/LMSIntegration/synch.aspx");
			urlBuilder.addQuery("consumerkey", Configuration.getConsumerKey());
			urlBuilder.addQuery("getHighestGrade", (Configuration.isGetHighestGrade() ? "true" : "false"));
			if (tokenId != null) {
				urlBuilder.addQuery("tokenid", tokenId);
			}
			
			// getLastSyncDate returns epoch 0 only after an exception. The after(new Date(0)) test
			// then leaves resultsafter out entirely. A missing or empty file gives the built-in
			// default date, which is later than epoch 0, so the parameter is sent.
			Date lastSync = getLastSyncDate();
			Date syncStart = new Date();
			// The pattern separates every field with a dash, so the value has no spaces or colons.
			// It is formatted in the JVM's default time zone.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
			if (lastSync.after(new Date(0))) {
				urlBuilder.addQuery("resultsafter", dateFormat.format(lastSync));
			}
			URL url = new URL(urlBuilder.getSignedURL());
			
			String response = getResponseFromServer(url);
			if (response != null && response.length() > 0) {
				// syncStart was taken before the request, so results recorded while the request
				// was in flight fall after it and are fetched again next time. The date is saved
				// only when a JSON body came back; a null, empty or unreadable response keeps the
				// old date, so the same window is asked for again.
				JSONObject syncs = new JSONObject(response);
				OrbisPartnerService.saveLastSyncDate(syncStart);
				return syncs;
			}
		}
		// Built fresh on each call, with an empty tokenId and an empty classSynchs array, so the
		// caller gets an object with the same two keys a real reply uses.
		return new JSONObject("{tokenId: \"\",classSynchs: []}");
	}
	
	/**
	 * Reads the first line of lastsync.txt in the plug-in config directory as milliseconds since
	 * the epoch, the form saveLastSyncDate writes. A missing file or an empty first line keeps the
	 * fixed default parsed at the start. Any exception, including a non-numeric line, falls
	 * through to epoch 0.
	 */
	private static Date getLastSyncDate() {
		try {
			Date lastSyncDate = (new SimpleDateFormat("MM/dd/yyyy")).parse("01/01/2018");
			File configFolder = PlugInUtil.getConfigDirectory(Configuration.VENDOR_ID, Configuration.CONFIG_HANDLE);
			File lastSyncFile = new File(configFolder, LAST_SYNC_FILENAME);
			if (lastSyncFile.exists()) {
				BufferedReader reader = new BufferedReader(new FileReader(lastSyncFile));
				String line = reader.readLine();
				reader.close();
				if (line != null) {
					
					// The stored value is date.getTime() in milliseconds, so Long.parseLong
					// followed by new Date(value) restores the same instant that was saved.
					long seconds = Long.parseLong(line);
					lastSyncDate = new Date(seconds);
					if (Configuration.shouldLog(LogLevel.DEBUG)) System.out.printf("OrbisPartnerService.getLastSyncDate found %s %s\n", seconds, lastSyncDate);
				}
				else {
					if (Configuration.shouldLog(LogLevel.DEBUG)) System.out.printf("OrbisPartnerService.getLastSyncDate none found\n");
				}
			}
			else {
				if (Configuration.shouldLog(LogLevel.DEBUG)) System.out.printf("OrbisPartnerService.getLastSyncDate file '%s' '%s' not found\n", configFolder.getPath(), lastSyncFile.getAbsolutePath());
			}
			
			return lastSyncDate;
		} catch (PlugInException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NumberFormatException  e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Reached only after an exception; returning epoch 0 makes getClassSyncs send no
		// resultsafter parameter.
		return new Date(0);
	}
	
	/**
	 * Overwrites the sync file with one line holding the time in milliseconds and a newline.
	 * PlugInException and IOException are printed and not rethrown, so getClassSyncs still returns
	 * the result it already parsed.
	 */
	private static void saveLastSyncDate(Date date) {
		
		try
		{
			
			if (Configuration.shouldLog(LogLevel.DEBUG)) System.out.printf("OrbisPartnerService.saveLastSyncDate(%s)\n", date);
			File configFolder = PlugInUtil.getConfigDirectory(Configuration.VENDOR_ID, Configuration.CONFIG_HANDLE);
			File lastSyncFile = new File(configFolder, LAST_SYNC_FILENAME);
			// createNewFile does nothing if the file already exists, so the exists check passes in
			// both cases unless creation failed.
			lastSyncFile.createNewFile();
			if (lastSyncFile.exists()) {
				// FileWriter without the append flag truncates the file, so it always holds just
				// the latest value.
				BufferedWriter writer = new BufferedWriter(new FileWriter(lastSyncFile));
				String line = String.format("%s\n", date.getTime());
				writer.write(line);
				writer.close();
			}
		} catch (PlugInException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// Finds the first available instructor of the course.
	public static User getTeacherForCourse(blackboard.data.course.Course course) throws PersistenceException {
		// Stays null unless one of the two passes below finds an available member; both passes
		// stop at the first match.
		User teacher = null;
		BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
		CourseMembershipDbLoader courseMembershipLoader = (CourseMembershipDbLoader)bbPm.getLoader(CourseMembershipDbLoader.TYPE);
		// The list order decides which instructor is chosen when several are available; the first
		// available one wins.
		List<CourseMembership> memberships = courseMembershipLoader.loadByCourseIdAndRole(course.getId(), CourseMembership.Role.INSTRUCTOR);
		if (memberships != null && memberships.size() > 0) {
			for (CourseMembership cm : memberships) {
				if (cm.getIsAvailable()) {
					UserDbLoader uloader = (UserDbLoader)bbPm.getLoader(UserDbLoader.TYPE);
					teacher = uloader.loadById(cm.getUserId());
					break;
				}
			}
		}
		if (teacher == null) {
			
			// Fall back to members carrying the instructor flag
			if (Configuration.shouldLog(LogLevel.DEBUG)) System.out.printf("OrbisPartnerService.getTeacherForCourse(%s) teacher not found, attempt to get teacher via instructors\n", course.getDisplayTitle());
			List<CourseMembership> otherRoles = courseMembershipLoader.loadByCourseIdAndInstructorFlag(course.getId());
			if (otherRoles != null && otherRoles.size() > 0) {
				for (CourseMembership otherRole : otherRoles) {
					// Only available memberships count here as well, so a flagged but unavailable
					// member is skipped.
					if (otherRole.getIsAvailable()) {
						UserDbLoader userLoader = (UserDbLoader)bbPm.getLoader(UserDbLoader.TYPE);
						teacher = userLoader.loadById(otherRole.getUserId());
						if (Configuration.shouldLog(LogLevel.DEBUG)) System.out.printf("OrbisPartnerService.getTeacherForCourse(%s) teacher found via instructors\n", course.getDisplayTitle());
						break;
					}
				}
			}
		}
		if (teacher == null) {
			if (Configuration.shouldLog(LogLevel.DEBUG)) System.out.printf("OrbisPartnerService.getTeacherForCourse(%s) teacher not found\n", course.getTitle());
		}
		// A null result makes buildActivationUrl leave out all four teacher fields.
		return teacher;
	}

	/**
	 * Builds and signs the activation URL from the user, course and optional teacher fields; the
	 * URL is only built here and fetched by the caller. A null columns becomes the empty string,
	 * so the parameter is always present, and activation_code is added only when non-null.
	 * getUserType and getTeacherForCourse run first because their results feed user_type,
	 * check_only and the teacher fields.
	 */
	public static String buildActivationUrl(User user, String isbn, blackboard.data.course.Course course, boolean checkOnly, String activationCode, String allowedResources, String gradebookPrefix, String columns) throws IOException, PersistenceException, PlugInException, InvalidKeyException, NoSuchAlgorithmException {
		if (columns == null) columns = "";
		User teacher = getTeacherForCourse(course);
		String userType = getUserType(course, user);
		URLBuilder url = new URLBuilder(getOrbisPartnerHost() + "/OrbisPartner/LMSIntegration/activation.aspx");
		url.addQuery("consumerkey", Configuration.getConsumerKey());
		url.addQuery("isbn", isbn);
		url.addQuery("columns", columns);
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
		// check_only is true only for students: checkOnly true with user type T sends false, and
		// checkOnly false always sends false.
		url.addQuery("check_only", String.valueOf(checkOnly && userType.equals("S")));
		if (activationCode != null) {
			url.addQuery("activation_code", activationCode);
		}

		url.addQuery("allowed_resource_types", allowedResources);
		url.addQuery("gradebook_prefix", gradebookPrefix);
		
		return url.getSignedURL();
	}

	/**
	 * Loads the course by batch UID, classifies the user, and wraps either the server's activation
	 * reply or a default reply in an object holding showActivationCodes and isAllowed. The reply
	 * text is spliced into the JSON source unparsed, so it must itself be a JSON value, or the
	 * JSONObject constructor throws JSONException.
	 */
	public static JSONObject getActivationObject(User user, String isbn, String courseBatchUid, boolean useActivationCodes, String activationCode, String allowedResourceTypes, String gradebookPrefix, String columns) 
			throws PersistenceException, IOException, NoSuchAlgorithmException, PlugInException, InvalidKeyException, JSONException {
		
		BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
		CourseDbLoader cloader = (CourseDbLoader)bbPm.getLoader(CourseDbLoader.TYPE);
		blackboard.data.course.Course c = cloader.loadByBatchUid(courseBatchUid);
		
		String userType = getUserType(c, user);
		// Only the teacher (T) and student (S) codes count as allowed. F, which getUserType
		// returns in every other case, is not.
		boolean isAllowed = userType.equals("T") || userType.equals("S");
		
		// Used whenever the server gives null or an empty body, so callers always find the same
		// keys under response.
		String defaultServerResponse = "{integrationValidated: false, isActivated: false, login: \"\", isAllowed: false, cdid: -1, errorMessage: \"\"}";

		// Activation codes in use -- ask OrbisPartner for any existing activation
		if (useActivationCodes) {

			// checkOnly is true here, so students get check_only=true and everyone else false.
			String url = buildActivationUrl(user, isbn, c, true, activationCode, allowedResourceTypes, gradebookPrefix, columns);
			String response = getResponseFromServer(new URL(url));
			
			if (response == null || response.length() == 0) {
				response = defaultServerResponse;
			}
			// In this branch isAllowed is true whatever the user type; only buildActivationUrl's
			// check_only reflects the role.
			return new JSONObject("{showActivationCodes: true, isAllowed: true, response: " + response + "}");
		}
		// No activation codes -- only teachers and students are sent on
		else {
			if (!isAllowed) {
				return new JSONObject("{isAllowed: false, showActivationCodes: false, response: " + defaultServerResponse + "}");
			}
			else {
				// Only T and S users reach this call, and with checkOnly false the request never
				// sets check_only.
				String url = buildActivationUrl(user, isbn, c, false, activationCode, allowedResourceTypes, gradebookPrefix, columns);
				String response = getResponseFromServer(new URL(url));
				
				if (response == null || response.length() == 0) {
					response = defaultServerResponse;
				}
				response = "{showActivationCodes: false, isAllowed: true, response: " + response + "}";
				return new JSONObject(response);
			}
		}
	}
	
	/**
	 * Posts a form with the user guid, activation code, ISBN, account name and a Base64 SHA-256
	 * digest of the password. It wraps the raw reply in the same envelope that getActivationObject
	 * returns.
	 */
	public static JSONObject sendMergeRequest(String userGuid, String activationCode, String isbn, String mergeAccount, String mergePassword) {
		
		String defaultServerResponse = "{isValid: false, errorMessage: \"\"}";
		try {
			// The password is masked as **** in both debug lines, so it never reaches the log in
			// either form.
			if (Configuration.shouldLog(LogLevel.DEBUG)) System.out.printf("sendMergeRequest(%s,%s,%s,%s,%s)\n", userGuid, activationCode, isbn, mergeAccount, "****");
			URL mergeUrl = new URL(getOrbisPartnerHost() + "/OrbisPartner/LMSIntegration/activationmerge.aspx");
			
			// Encode the account name so non-ASCII characters survive the form post
			String mergeAccountEnc = URLEncoder.encode(mergeAccount, "utf-8");
			
			// Converted password into hash in order to not send it in plain text
			String mergePasswordEnc = URLEncoder.encode(encodePassword(mergePassword), "utf-8");
			if (Configuration.shouldLog(LogLevel.DEBUG)) System.out.printf("sendMergeRequest(%s,%s,%s,%s,%s)\n", userGuid, activationCode, isbn, mergeAccountEnc, "****");
			// Every value is URL-encoded, so form-reserved characters such as '&' or '=' stay in it.
			String postData = String.format("userGuid=%s&activationCode=%s&isbn=%s&mergeAccount=%s&mergePassword=%s", 
					URLEncoder.encode(String.valueOf(userGuid), "utf-8"), URLEncoder.encode(String.valueOf(activationCode), "utf-8"),
					URLEncoder.encode(String.valueOf(isbn), "utf-8"), mergeAccountEnc, mergePasswordEnc);
			
			URLConnection connection = mergeUrl.openConnection();
			if (connection instanceof HttpURLConnection) {
				HttpURLConnection c = (HttpURLConnection)connection;
				c.setRequestMethod("POST");
			}
			else if (connection instanceof HttpsURLConnection) {
				HttpsURLConnection c = (HttpsURLConnection)connection;
				c.setRequestMethod("POST");
			}
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("charset", "utf-8");
			connection.setRequestProperty("Accept", "*");
			// postData.length() counts characters, but URL encoding leaves only ASCII, so the
			// count equals the byte count sent.
			connection.setRequestProperty("Content-Length", Integer.toString(postData.length()));
			connection.setUseCaches( false );
			connection.setDoOutput(true);

			// The writer uses the platform default charset; the body is all ASCII, so the bytes
			// are the same under any common default.
			try (OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream())) {
				writer.write(postData);
			}
			
			StringBuilder responseBuilder = new StringBuilder();
			// Reads one character at a time until -1, so line breaks in the reply are kept, unlike
			// in getResponseFromServer.
			try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
				int c = 0;
				while ( (c = in.read()) >= 0 ) {
					responseBuilder.append((char)c);
				}
			}
			
			// The reply is embedded as raw JSON source; a reply that is not a JSON value throws
			// JSONException, which the catch below handles.
			return new JSONObject("{showActivationCodes: true, isAllowed: true, response: " + responseBuilder.toString() + "}");
			
		}
		catch (IOException | JSONException e) {
			logToServer("error", e.getMessage());
			if (Configuration.shouldLog(LogLevel.ERRORS)) System.err.printf("OrbisPartnerService.sendMergeRequest error %s\n", e);
			if (Configuration.shouldLog(LogLevel.ERRORS)) e.printStackTrace(System.err);
			// Every I/O or JSON failure ends here, so callers never get an exception, only a
			// response of isValid false with an empty message, wrapped as the success reply is.
			return new JSONObject("{showActivationCodes: true, isAllowed: true, response: " + defaultServerResponse + "}");
		}
		
	}
	
	/**
	 * Sends a signed reset request and discards the body. There is no configured check here, but
	 * getResponseFromServer returns null without connecting when unconfigured.
	 */
	public static void resetSynch(Id courseId, String isbn, String allowedResourceTypes, String gradebookPrefix, String columns, String sectionIndex) throws PersistenceException, IOException, NoSuchAlgorithmException, PlugInException, InvalidKeyException {
		URLBuilder url = new URLBuilder(getOrbisPartnerHost() + "/OrbisPartner/LMSIntegration/resetsynch.aspx");
		url.addQuery("consumerkey", Configuration.getConsumerKey());
		url.addQuery("course_id", courseId.toExternalString());
		url.addQuery("isbn", isbn);

		url.addQuery("allowed_resource_types", allowedResourceTypes);
		url.addQuery("gradebook_prefix", gradebookPrefix);
		url.addQuery("columns", columns);
		url.addQuery("section", sectionIndex);
		
		
		getResponseFromServer(new URL(url.getSignedURL()));
	}
	
	/**
	 * Same pattern as resetSynch: the body is ignored, so the call returns normally even when the
	 * server answers not-found or times out.
	 */
	public static void removeSynch(Id courseId, String isbn, String section) throws PersistenceException, IOException, NoSuchAlgorithmException, PlugInException, InvalidKeyException {
		URLBuilder url = new URLBuilder(getOrbisPartnerHost() + "/OrbisPartner/LMSIntegration/unsynch.aspx");
		url.addQuery("consumerkey", Configuration.getConsumerKey());
		url.addQuery("course_id", courseId.toExternalString());
		url.addQuery("isbn", isbn);
		url.addQuery("section", section);
		getResponseFromServer(new URL(url.getSignedURL()));
	}
	
	/**
	 * possPoints and the other values are passed through as strings without checks; a null value
	 * goes to URLBuilder.addQuery as it is.
	 */
	public static void resetExamSynch(Id courseId, String rowId, String transferScores, String gradebookPrefix, String possPoints) throws PersistenceException, IOException, NoSuchAlgorithmException, PlugInException, InvalidKeyException {
		URLBuilder url = new URLBuilder(getOrbisPartnerHost() + "/OrbisPartner/LMSIntegration/resetexamsynch.aspx");
		url.addQuery("consumerkey", Configuration.getConsumerKey());
		url.addQuery("course_id", courseId.toExternalString());
		url.addQuery("row_id", rowId);
		url.addQuery("transfer_scores", transferScores);
		url.addQuery("gradebook_prefix", gradebookPrefix);
		url.addQuery("possPoints", possPoints);
		getResponseFromServer(new URL(url.getSignedURL()));
	}
	
	/**
	 * Only IOExceptions other than not-found and timeout, plus signing errors, reach the caller;
	 * the reply itself is ignored.
	 */
	public static void removeExamSynch(Id courseId, String rowId) throws PersistenceException, IOException, NoSuchAlgorithmException, PlugInException, InvalidKeyException {
		URLBuilder url = new URLBuilder(getOrbisPartnerHost() + "/OrbisPartner/LMSIntegration/unsynchexam.aspx");
		url.addQuery("consumerkey", Configuration.getConsumerKey());
		url.addQuery("course_id", courseId.toExternalString());
		url.addQuery("row_id", rowId);
		getResponseFromServer(new URL(url.getSignedURL()));
	}

	/**
	 * Returns the parsed exam list, or null when unconfigured or when the reply is null or empty,
	 * which includes not-found and timeout. Unlike certList, every exception here propagates to
	 * the caller.
	 */
	public static JSONObject examList() throws JSONException, PlugInException, IOException, NoSuchAlgorithmException, InvalidKeyException {
		if (Configuration.getIsConfigured()) {
			URLBuilder urlBuilder = new URLBuilder(OrbisPartnerService.getOrbisPartnerHost() + "/OrbisPartner/LMSIntegration/customexam.aspx");
			urlBuilder.addQuery("consumerkey", Configuration.getConsumerKey());
			URL url = new URL(urlBuilder.getSignedURL());
			String response = getResponseFromServer(url);
			if (response != null && response.length() > 0) {
				JSONObject examListObject = new JSONObject(response);
				if (Configuration.shouldLog(LogLevel.DEBUG)) {
					System.out.println(url);
					System.out.println(examListObject);
				}
				return examListObject;
			}
			if (Configuration.shouldLog(LogLevel.INFO)) System.out.printf("Exam list empty\n");
		}
		else {
			if (Configuration.shouldLog(LogLevel.INFO)) System.out.println("Not configured");
		}
		return null;
	}
	
	/**
	 * Same flow as examList, but plug-in, I/O, key and algorithm exceptions are logged and turned
	 * into null. JSONException is not among the caught types, so a malformed body still reaches
	 * the caller.
	 */
	public static JSONObject certList() {
		try {
			if (Configuration.getIsConfigured()) {
				URLBuilder urlBuilder = new URLBuilder(OrbisPartnerService.getOrbisPartnerHost() + "/OrbisPartner/LMSIntegration/certifications.aspx");
				urlBuilder.addQuery("consumerkey", Configuration.getConsumerKey());
				URL url = new URL(urlBuilder.getSignedURL());
				String response = getResponseFromServer(url);
				if (response != null && response.length() > 0) {
					JSONObject certListObject = new JSONObject(response);
					if (Configuration.shouldLog(LogLevel.DEBUG)) {
						System.out.println(url);
						System.out.println(certListObject);
					}
					return certListObject;
				}
				if (Configuration.shouldLog(LogLevel.INFO)) System.out.printf("Cert list empty\n");
			}
			else {
				if (Configuration.shouldLog(LogLevel.INFO)) System.out.println("Cert List Not configured");
			}
		} catch (PlugInException|IOException|InvalidKeyException|NoSuchAlgorithmException e) {
			logToServer("error", e.getMessage());
			if (Configuration.shouldLog(LogLevel.ERRORS)) System.err.printf("OrbisPartnerService.certList error %s\n", e);
			if (Configuration.shouldLog(LogLevel.ERRORS)) e.printStackTrace(System.err);
		}
		return null;
	}

	/**
	 * Takes the course id as a String already in external form, while removeCertSynch takes an Id
	 * and converts it with toExternalString.
	 */
	public static void resetCertSynch(String courseId, String certId, String transferScores, String gradebookPrefix, String possPoints) throws PersistenceException, IOException, NoSuchAlgorithmException, PlugInException, InvalidKeyException {
		URLBuilder url = new URLBuilder(getOrbisPartnerHost() + "/OrbisPartner/LMSIntegration/resetcertsynch.aspx");
		url.addQuery("consumerkey", Configuration.getConsumerKey());
		url.addQuery("course_id", courseId);
		url.addQuery("cert_id", certId);
		url.addQuery("transfer_scores", transferScores);
		url.addQuery("gradebook_prefix", gradebookPrefix);
		url.addQuery("possPoints", possPoints);
		getResponseFromServer(new URL(url.getSignedURL()));
	}
	
	/**
	 * Fire-and-forget like the other remove calls; the body is discarded.
	 */
	public static void removeCertSynch(Id courseId, String certId) throws PersistenceException, IOException, NoSuchAlgorithmException, PlugInException, InvalidKeyException {
		URLBuilder url = new URLBuilder(getOrbisPartnerHost() + "/OrbisPartner/LMSIntegration/unsynchcert.aspx");
		url.addQuery("consumerkey", Configuration.getConsumerKey());
		url.addQuery("course_id", courseId.toExternalString());
		url.addQuery("cert_id", certId);
		getResponseFromServer(new URL(url.getSignedURL()));
	}

	public static void logToServer(String level, String entry) {
	}

	/**
	 * Posts every update in one JSON object holding a scoreUpdates array and the consumerkey.
	 * Unlike the GET calls, the URL is not signed and no configured check is made. Each exception
	 * is printed and swallowed, so the caller cannot tell whether the scores arrived.
	 */
	public static void sendScoreUpdates(List<ScoreUpdate> scoreUpdates) {
		try {
			URL url = new URL(OrbisPartnerService.getOrbisPartnerHost() + "/OrbisPartner/LMSIntegration/scoreupdates.aspx");
			if (Configuration.shouldLog(LogLevel.DEBUG)) System.out.printf("sendScoreUpdates to %s\n", url);
			JSONObject scoreUpdateObject = new JSONObject();
			// org.json's collection constructor wraps each ScoreUpdate element into JSON as it
			// builds the array.
			JSONArray scoresArray = new JSONArray(scoreUpdates);
			scoreUpdateObject.put("scoreUpdates", scoresArray);
			scoreUpdateObject.put("consumerkey", Configuration.getConsumerKey());
			if (Configuration.shouldLog(LogLevel.DEBUG)) System.out.printf("Scores to send %s\n", scoreUpdateObject.toString());
			URLConnection c = url.openConnection();
			// The connection class is chosen from the host text: a host starting with http: is
			// cast to HttpURLConnection, and any other host to HttpsURLConnection.
			if (getOrbisPartnerHost().startsWith("http:")) {
				((HttpURLConnection)c).setRequestMethod("POST");
			}
			else {
				((HttpsURLConnection)c).setRequestMethod("POST");
			}
			c.setRequestProperty("Content-Type", "application/json");
			c.setRequestProperty("Accept", "*");
			c.setDoOutput(true);

			OutputStreamWriter writer = new OutputStreamWriter(c.getOutputStream());
			writer.write(scoreUpdateObject.toString());
			writer.close();

			// Opening the input stream completes the exchange and surfaces an error status as an
			// IOException; the body itself is never read.
			BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
            in.close();
		} catch (MalformedURLException e) {
			System.err.printf("sendScoreUpdates failed %s\n", e);
		} catch (IOException e) {
			System.err.printf("sendScoreUpdates failed %s\n", e);
		}
		catch(Exception e) {
			System.err.printf("sendScoreUpdates failed %s\n", e);
		}
	}

	/**
	 * Builds an id from every non-loopback, non-multicast address on every interface, each
	 * followed by a dot, with duplicates skipped. Addresses A and B give "A.B.". If no address
	 * qualifies, the local host address is used without a trailing dot. The method is synchronized
	 * so only one thread fills the cache.
	 */
	public static synchronized String getServerId() {
		if (_serverId.equals("")) {
			try {
				List<String> addresses = new ArrayList<String>();
				Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
				while(e.hasMoreElements()) {
					NetworkInterface n = e.nextElement();
					Enumeration<InetAddress> ee = n.getInetAddresses();
					while (ee.hasMoreElements()) {
						InetAddress i = ee.nextElement();
						if (!i.isLoopbackAddress() && !i.isMulticastAddress() && !addresses.contains(i.getHostAddress())) {
							addresses.add(i.getHostAddress());
							_serverId = _serverId.concat(i.getHostAddress() + ".");
						}
					}
				}
				
				if (_serverId.equals("")) _serverId = InetAddress.getLocalHost().getHostAddress();
				System.out.printf("ServerId set to '%s'\n", _serverId);
				return _serverId;
			} catch (UnknownHostException | SocketException e) {
				e.printStackTrace();
				// On failure the empty string is returned and nothing is cached, so the next call
				// tries again.
				return "";
			}
		}
		else {
			return _serverId;
		}
	}
	
	/**
	 * Returns S, T or F. A STUDENT role is checked first and gives S. An INSTRUCTOR role, or an
	 * available membership with the instructor flag, gives T, unless admins-not-teachers is on and
	 * the user is a system admin, which gives F. Every other role gives F. For example, an admin
	 * enrolled as instructor gets T with the setting off and F with it on. Each lookup failure is
	 * logged and treated as a missing result.
	 */
	public static String getUserType(blackboard.data.course.Course course, User user) {
		BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
		String userType = "F";
		try {
			CourseMembershipDbLoader courseMembershipLoader = (CourseMembershipDbLoader) bbPm.getLoader(CourseMembershipDbLoader.TYPE);
			CourseMembership membership = null;
			boolean hasSystemRole = false;
			// hasSystemRole can only become true when this setting is on, so with it off system
			// admins are classified by course role like anyone else.
			boolean isAdminsNotTeachers = Configuration.isAdminsNotTeachers();
			try {
				membership = courseMembershipLoader.loadByCourseAndUserId(course.getId(), user.getId());
			}
			catch (Exception e) {
				if (Configuration.shouldLog(LogLevel.DEBUG)) System.err.printf("OrbisPartnerService.getUserType(%s,%s) loadByCourseAndUserId() error %s\n", course.getDisplayTitle(), user.getUserName(), e);
				if (Configuration.shouldLog(LogLevel.DEBUG)) e.printStackTrace(System.err);
			}
			
			if (isAdminsNotTeachers) {
				try {
					User.SystemRole userSystemRole = user.getSystemRole();
					if (userSystemRole == User.SystemRole.SYSTEM_ADMIN) {
						hasSystemRole = true;
					}
				}
				catch(Exception e) {
					if (Configuration.shouldLog(LogLevel.DEBUG)) System.err.printf("OrbisPartnerService.getUserType(%s,%s) getSystemRole() error %s\n", course.getDisplayTitle(), user.getUserName(), e);
					if (Configuration.shouldLog(LogLevel.DEBUG)) e.printStackTrace(System.err);
				}
			}
			
			boolean isInstructor = false;
			try {
				List<CourseMembership> instructors = courseMembershipLoader.loadByCourseIdAndInstructorFlag(course.getId());
				if (instructors != null && instructors.size() > 0) {
					for (CourseMembership instructor : instructors) {
						// Scans the whole list without breaking; a match on any available entry
						// for this user sets the flag.
						if (instructor.getIsAvailable() && instructor.getUserId().equals(user.getId())) {
							isInstructor = true;
						}
					}
				}
				else {
					if (Configuration.shouldLog(LogLevel.DEBUG)) System.out.printf("OrbisPartnerService.getUserType(%s,%s) no instructors\n", course.getId(), user.getId());
				}
			}
			catch(Exception e) {
				if (Configuration.shouldLog(LogLevel.DEBUG)) System.err.printf("OrbisPartnerService.getUserType(%s,%s) loadByCourseIdAndInstructorFlag() error %s\n", course.getDisplayTitle(), user.getUserName(), e);
				if (Configuration.shouldLog(LogLevel.DEBUG)) e.printStackTrace(System.err);
			}
			
			if (membership != null) {
				if (Configuration.shouldLog(LogLevel.DEBUG)) System.out.printf("OrbisPartnerService.getUserType(%s,%s) hasSystemRole %s isInstructor %s\n", course.getTitle(), user.getUserName(), String.valueOf(hasSystemRole), String.valueOf(isInstructor));
				
				if (membership.getRole() == CourseMembership.Role.STUDENT) {
					userType = "S";
				}
				else if (membership.getRole() == CourseMembership.Role.INSTRUCTOR || isInstructor) {
					if (hasSystemRole) {
						userType = "F";
					}
					else {
						userType = "T";
					}
				}
				else if (membership.getRole() == CourseMembership.Role.COURSE_BUILDER) {
					userType = "F";
				}
				else {
					if (hasSystemRole) {
						userType = "F";
					}
					else {
						userType = "F";
					}
				}
				if (Configuration.shouldLog(LogLevel.DEBUG)) System.out.printf("OrbisPartnerService.getUserType(%s,%s) user type set to '%s'\n", course.getTitle(), user.getUserName(), userType);
			}
			else {
				logToServer("error", String.format("OrbisPartnerService.getUserType(%s,%s) membership was null\n", course, user));
				// With no membership record, which includes a failed load, the instructor-flag
				// list alone can still make the user a teacher.
				if (isInstructor && !hasSystemRole ) {
					userType = "T";
				}
				else {
					userType = "F";
				}
				if (Configuration.shouldLog(LogLevel.DEBUG)) System.err.printf("OrbisPartnerService.getUserType(%s,%s) membership was null\n", course.getId(), user.getId());
			}
			return userType;
		} catch (PersistenceException e) {
			logToServer("error", String.format("OrbisPartnerService.getUserType(%s,%s) error %s\n", course, user, e));
			if (Configuration.shouldLog(LogLevel.ERRORS)) System.err.printf("OrbisPartnerService.getUserType(%s,%s) error %s\n", course, user, e);
			if (Configuration.shouldLog(LogLevel.ERRORS)) e.printStackTrace(System.err);
			// userType still holds its initial F here, so a persistence failure while getting the
			// loader classifies the user as F.
			return userType;
		}
	}
	
	/**
	 * Hashes the UTF-8 bytes with SHA-256 and Base64-encodes the 32-byte digest as 44 characters,
	 * one of them a trailing '='. The caller URL-encodes the result, so '+', '/' and '=' travel as
	 * percent escapes. If SHA-256 is unavailable, the empty string is returned.
	 */
	private static String encodePassword(String password) {
		 String encoded = "";
	        try {
	        	MessageDigest digest = MessageDigest.getInstance("SHA-256");
	        	byte[] encodedhash = digest.digest(password.getBytes(StandardCharsets.UTF_8));
	        	encoded = Base64.encodeBase64String(encodedhash);
	        } catch (NoSuchAlgorithmException e) {
	    	    e.printStackTrace();
	    	}
	    return encoded;
	}
}
