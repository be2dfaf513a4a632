/*
 * Stand-in for the vendor web service that the plug-in calls under
 * /OrbisPartner/LMSIntegration/*.aspx. It is not that service, only a small working replacement
 * written from what the plug-in sends and reads, so the plug-in can be run here: it checks request
 * signatures, serves a catalogue, records the links the plug-in registers (in memory), hands out
 * resource definitions and results in synch pages, prints the score updates it receives, and always
 * refuses the purchase and licence check.
 *
 * Its catalogue, accounts and results are read from the JSON file named by the system property
 * vendor.data (default stubs/vendor-data.json) at each request, so a person can add results while it
 * runs. Every line it prints starts with [vendor].
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VendorServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/** Result times, in the data file and in the answers: UTC. */
	private static final String RESULT_TIME_FORMAT = "yyyy.MM.dd HH:mm:ss";
	/** The synch request's resultsafter: the JVM's default time zone. */
	private static final String RESULTS_AFTER_FORMAT = "yyyy-MM-dd-HH-mm-ss";
	private static final double DEFAULT_POSSIBLE_POINTS = 100;

	private static final String ACTIVATION_REFUSED =
			"This stand-in of the vendor service sells nothing: it accepts no activation code and grants no licence.";
	private static final String MERGE_REFUSED =
			"This stand-in of the vendor service has no accounts to merge.";

	private static final Set<String> GET_ENDPOINTS = new HashSet<String>(Arrays.asList(
			"productswithsections.aspx", "customexam.aspx", "certifications.aspx",
			"resetsynch.aspx", "unsynch.aspx", "resetexamsynch.aspx", "unsynchexam.aspx",
			"resetcertsynch.aspx", "unsynchcert.aspx", "synch.aspx",
			"activation.aspx", "customexamsession.aspx", "certsession.aspx"));
	private static final Set<String> POST_ENDPOINTS = new HashSet<String>(Arrays.asList(
			"scoreupdates.aspx", "activationmerge.aspx"));

	/** Guards the links and tokens below; requests come on several threads. */
	private final Object lock = new Object();
	/** Course links keyed by (course_id, isbn, section). */
	private final Map<List<String>, CourseLink> courseLinks = new LinkedHashMap<List<String>, CourseLink>();
	/** Custom exam links keyed by (course_id, row_id). */
	private final Map<List<String>, ScoreLink> examLinks = new LinkedHashMap<List<String>, ScoreLink>();
	/** Certification links keyed by (course_id, cert_id). */
	private final Map<List<String>, ScoreLink> certLinks = new LinkedHashMap<List<String>, ScoreLink>();
	/** Tokens handed out by synch pages and not yet asked for. */
	private final Set<String> openTokens = new HashSet<String>();

	// ------------------------------------------------------------------------------------------
	// Links

	/** A course's link to an isbn (and a section of it, "0" for all), as resetsynch sent it. */
	private static final class CourseLink {
		final String courseId;
		final String isbn;
		final String section;
		final String allowedResourceTypes;
		final String gradebookPrefix;
		final String columns;
		/** Set by resetsynch; cleared when a synch page carries the definitions. */
		boolean definitionsDue = true;

		CourseLink(String courseId, String isbn, String section, String allowedResourceTypes,
				String gradebookPrefix, String columns) {
			this.courseId = courseId;
			this.isbn = isbn;
			this.section = section;
			this.allowedResourceTypes = allowedResourceTypes;
			this.gradebookPrefix = gradebookPrefix;
			this.columns = columns;
		}

		/** The section as the synch pages name it: "" for all sections. */
		String synchSection() {
			return "0".equals(section) ? "" : section;
		}

		JSONObject describe() {
			return new JSONObject().put("course_id", courseId).put("isbn", isbn).put("section", section)
					.put("allowed_resource_types", allowedResourceTypes).put("gradebook_prefix", gradebookPrefix)
					.put("columns", columns);
		}
	}

	/** A course's link to a custom exam (by row id) or a certification (by guid). */
	private static final class ScoreLink {
		final String courseId;
		final String targetId;
		final String transferScores;
		final String gradebookPrefix;
		final String possPoints;
		/**
		 * Set when the link is new or its parameters changed; the next synch page then carries
		 * all of the target's results, not only those after resultsafter, so a link made after
		 * the plug-in's last synch still gets the results that came before it.
		 */
		boolean allResultsDue = true;

		ScoreLink(String courseId, String targetId, String transferScores, String gradebookPrefix,
				String possPoints) {
			this.courseId = courseId;
			this.targetId = targetId;
			this.transferScores = transferScores;
			this.gradebookPrefix = gradebookPrefix;
			this.possPoints = possPoints;
		}

		boolean sameSettings(ScoreLink other) {
			return other != null && transferScores.equals(other.transferScores)
					&& gradebookPrefix.equals(other.gradebookPrefix) && possPoints.equals(other.possPoints);
		}

		boolean transfersScores() {
			return !"off".equalsIgnoreCase(transferScores);
		}

		double possiblePoints() {
			try {
				double points = Double.parseDouble(possPoints.trim());
				if (points > 0 && !Double.isInfinite(points)) {
					return points;
				}
			} catch (NumberFormatException e) {
				// not a number: the default below
			}
			return DEFAULT_POSSIBLE_POINTS;
		}

		JSONObject describe(String targetName) {
			return new JSONObject().put("course_id", courseId).put(targetName, targetId)
					.put("transfer_scores", transferScores).put("gradebook_prefix", gradebookPrefix)
					.put("possPoints", possPoints);
		}
	}

	// ------------------------------------------------------------------------------------------
	// Dispatch

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String endpoint = endpoint(req);
		if (!GET_ENDPOINTS.contains(endpoint)) {
			refuseEndpoint(endpoint, resp, POST_ENDPOINTS, "POST");
			return;
		}
		JSONObject data;
		try {
			data = loadData();
		} catch (IOException | JSONException e) {
			dataFailure(resp, e);
			return;
		}
		Query query = Query.parse(req.getQueryString());
		boolean valid = signatureValid(query, data);
		if (!valid) {
			report("%s: the signature check failed (consumer key %s); no data is given", endpoint,
					JSONObject.quote(query.get("consumerkey", "")));
		}

		JSONObject answer;
		if (endpoint.equals("productswithsections.aspx")) {
			answer = products(data, valid);
		} else if (endpoint.equals("customexam.aspx")) {
			answer = customExams(data, valid);
		} else if (endpoint.equals("certifications.aspx")) {
			answer = certifications(data, valid);
		} else if (endpoint.equals("resetsynch.aspx")) {
			answer = resetSynch(query, valid);
		} else if (endpoint.equals("unsynch.aspx")) {
			answer = unsynch(query, valid);
		} else if (endpoint.equals("resetexamsynch.aspx")) {
			answer = resetScoreLink(examLinks, "custom exam", "row_id", query.get("row_id", ""), query, valid);
		} else if (endpoint.equals("unsynchexam.aspx")) {
			answer = dropScoreLink(examLinks, "custom exam", "row_id", query.get("row_id", ""), query, valid);
		} else if (endpoint.equals("resetcertsynch.aspx")) {
			answer = resetScoreLink(certLinks, "certification", "cert_id", query.get("cert_id", ""), query, valid);
		} else if (endpoint.equals("unsynchcert.aspx")) {
			answer = dropScoreLink(certLinks, "certification", "cert_id", query.get("cert_id", ""), query, valid);
		} else if (endpoint.equals("synch.aspx")) {
			answer = synch(data, query, valid);
		} else if (endpoint.equals("customexamsession.aspx")) {
			if (valid) {
				refreshScoreLink(examLinks, "custom exam", "row_id", query.get("row_id", ""), query);
			}
			answer = refusal(endpoint, query, valid, true);
		} else if (endpoint.equals("certsession.aspx")) {
			if (valid) {
				refreshScoreLink(certLinks, "certification", "cert_id", query.get("cert", ""), query);
			}
			answer = refusal(endpoint, query, valid, true);
		} else {
			// activation.aspx
			answer = refusal(endpoint, query, valid, false);
		}
		send(resp, answer);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String endpoint = endpoint(req);
		if (!POST_ENDPOINTS.contains(endpoint)) {
			refuseEndpoint(endpoint, resp, GET_ENDPOINTS, "GET");
			return;
		}
		if (endpoint.equals("scoreupdates.aspx")) {
			scoreUpdates(req, resp);
		} else {
			activationMerge(req, resp);
		}
	}

	private static String endpoint(HttpServletRequest req) {
		String path = req.getPathInfo();
		if (path == null) {
			return "";
		}
		return (path.startsWith("/") ? path.substring(1) : path).toLowerCase(Locale.ROOT);
	}

	private static void refuseEndpoint(String endpoint, HttpServletResponse resp, Set<String> otherMethod,
			String allowed) throws IOException {
		if (otherMethod.contains(endpoint)) {
			resp.setHeader("Allow", allowed);
			resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
		} else {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}

	// ------------------------------------------------------------------------------------------
	// Catalogue

	private static JSONObject products(JSONObject data, boolean valid) {
		JSONArray products = new JSONArray();
		JSONArray isbns = new JSONArray();
		if (valid) {
			for (JSONObject product : objects(data.optJSONArray("products"))) {
				String isbn = text(product, "isbn");
				products.put(new JSONObject().put("ProductISBN", isbn).put("ProductTitle", text(product, "title")));
				JSONArray sections = new JSONArray();
				for (JSONObject section : objects(product.optJSONArray("sections"))) {
					JSONArray children = new JSONArray();
					for (JSONObject resource : objects(section.optJSONArray("resources"))) {
						children.put(resourceForCatalogue(resource));
					}
					sections.put(new JSONObject().put("SectionNumber", text(section, "number"))
							.put("SectionName", text(section, "name")).put("Children", children));
				}
				isbns.put(new JSONObject().put("Isbn", isbn).put("Sections", sections));
			}
		}
		return new JSONObject().put("IntegrationValidated", valid).put("Products", products).put("Isbns", isbns);
	}

	private static JSONObject resourceForCatalogue(JSONObject resource) {
		return new JSONObject().put("guid", text(resource, "guid")).put("title", text(resource, "title"))
				.put("type", text(resource, "type")).put("possPoints", resource.optInt("possPoints", 0));
	}

	private static JSONObject customExams(JSONObject data, boolean valid) {
		JSONArray exams = new JSONArray();
		JSONArray teachers = new JSONArray();
		if (valid) {
			for (JSONObject exam : objects(data.optJSONArray("customExams"))) {
				exams.put(new JSONObject().put("examGuid", text(exam, "examGuid"))
						.put("teacherGuid", text(exam, "teacherGuid")).put("title", text(exam, "title"))
						.put("canSelect", exam.optBoolean("canSelect", true)).put("cdId", exam.optInt("cdId", 0))
						.put("isbn", text(exam, "isbn")).put("rowId", exam.opt("rowId") == null ? "" : exam.get("rowId")));
			}
			for (JSONObject teacher : objects(data.optJSONArray("teachers"))) {
				teachers.put(new JSONObject().put("teacherGuid", text(teacher, "teacherGuid"))
						.put("firstName", text(teacher, "firstName")).put("lastName", text(teacher, "lastName"))
						.put("externalId", text(teacher, "externalId")));
			}
		}
		return new JSONObject().put("integrationValidated", valid).put("exams", exams).put("teachers", teachers);
	}

	private static JSONObject certifications(JSONObject data, boolean valid) {
		JSONArray certifications = new JSONArray();
		if (valid) {
			for (JSONObject cert : objects(data.optJSONArray("certifications"))) {
				certifications.put(new JSONObject().put("CertificationGuid", text(cert, "certificationGuid"))
						.put("Isbn", text(cert, "isbn")).put("Title", text(cert, "title"))
						.put("CdId", cert.optInt("cdId", 0)));
			}
		}
		return new JSONObject().put("integrationValidated", valid).put("certifications", certifications);
	}

	// ------------------------------------------------------------------------------------------
	// Links the plug-in registers

	private JSONObject resetSynch(Query query, boolean valid) {
		if (valid) {
			String courseId = query.get("course_id", "");
			String isbn = query.get("isbn", "");
			String section = query.get("section", "");
			if (section.isEmpty()) {
				section = "0";
			}
			if (courseId.isEmpty() || isbn.isEmpty()) {
				report("resetsynch: not recorded, course_id and isbn are needed");
			} else {
				CourseLink link = new CourseLink(courseId, isbn, section, query.get("allowed_resource_types", ""),
						query.get("gradebook_prefix", ""), query.get("columns", ""));
				synchronized (lock) {
					courseLinks.put(Arrays.asList(courseId, isbn, section), link);
				}
				report("resetsynch: course link recorded, definitions due at the next synch %s", link.describe());
			}
		}
		return new JSONObject().put("integrationValidated", valid);
	}

	private JSONObject unsynch(Query query, boolean valid) {
		if (valid) {
			String courseId = query.get("course_id", "");
			String isbn = query.get("isbn", "");
			String section = query.get("section", "");
			int dropped = 0;
			synchronized (lock) {
				for (Iterator<CourseLink> it = courseLinks.values().iterator(); it.hasNext();) {
					CourseLink link = it.next();
					if (link.courseId.equals(courseId) && link.isbn.equals(isbn)
							&& (section.isEmpty() || link.section.equals(section))) {
						it.remove();
						dropped++;
					}
				}
			}
			report("unsynch: %d course link(s) dropped for course %s, isbn %s, %s", dropped, JSONObject.quote(courseId),
					JSONObject.quote(isbn), section.isEmpty() ? "every section" : "section " + JSONObject.quote(section));
		}
		return new JSONObject().put("integrationValidated", valid);
	}

	private JSONObject resetScoreLink(Map<List<String>, ScoreLink> links, String kind, String targetName,
			String targetId, Query query, boolean valid) {
		if (valid) {
			String courseId = query.get("course_id", "");
			if (courseId.isEmpty() || targetId.isEmpty()) {
				report("%s link not recorded: course_id and %s are needed", kind, targetName);
			} else {
				ScoreLink link = new ScoreLink(courseId, targetId, query.get("transfer_scores", ""),
						query.get("gradebook_prefix", ""), query.get("possPoints", ""));
				synchronized (lock) {
					links.put(Arrays.asList(courseId, targetId), link);
				}
				report("%s link recorded %s", kind, link.describe(targetName));
			}
		}
		return new JSONObject().put("integrationValidated", valid);
	}

	/** Records the link a session request describes; prints it only when it is new or changed. */
	private void refreshScoreLink(Map<List<String>, ScoreLink> links, String kind, String targetName,
			String targetId, Query query) {
		String courseId = query.get("course_id", "");
		if (courseId.isEmpty() || targetId.isEmpty()) {
			return;
		}
		ScoreLink link = new ScoreLink(courseId, targetId, query.get("transfer_scores", ""),
				query.get("gradebook_prefix", ""), query.get("possPoints", ""));
		boolean changed;
		synchronized (lock) {
			List<String> key = Arrays.asList(courseId, targetId);
			ScoreLink old = links.get(key);
			changed = !link.sameSettings(old);
			if (changed) {
				links.put(key, link);
			}
		}
		if (changed) {
			report("%s link recorded from a session request %s", kind, link.describe(targetName));
		}
	}

	private JSONObject dropScoreLink(Map<List<String>, ScoreLink> links, String kind, String targetName,
			String targetId, Query query, boolean valid) {
		if (valid) {
			String courseId = query.get("course_id", "");
			ScoreLink old;
			synchronized (lock) {
				old = links.remove(Arrays.asList(courseId, targetId));
			}
			report("%s link %s for course %s, %s %s", kind, old == null ? "not found" : "dropped",
					JSONObject.quote(courseId), targetName, JSONObject.quote(targetId));
		}
		return new JSONObject().put("integrationValidated", valid);
	}

	// ------------------------------------------------------------------------------------------
	// Synch pages

	private JSONObject synch(JSONObject data, Query query, boolean valid) {
		if (!valid) {
			return new JSONObject().put("integrationValidated", false).put("tokenId", "")
					.put("classSynchs", new JSONArray()).put("CustomExamResults", new JSONArray())
					.put("ProCertResults", new JSONArray());
		}
		if (query.has("tokenid")) {
			// Everything due goes in the first page, so the page after it is the last one.
			synchronized (lock) {
				openTokens.remove(query.get("tokenid", ""));
			}
			return new JSONObject().put("tokenId", "").put("classSynchs", new JSONArray());
		}

		Date resultsAfter = null;
		String after = query.get("resultsafter", "");
		if (!after.isEmpty()) {
			try {
				SimpleDateFormat format = new SimpleDateFormat(RESULTS_AFTER_FORMAT);
				format.setLenient(false);
				resultsAfter = format.parse(after);
			} catch (ParseException e) {
				report("synch: resultsafter %s is not %s; all results are sent", JSONObject.quote(after), RESULTS_AFTER_FORMAT);
			}
		}

		JSONArray definitions = new JSONArray();
		JSONArray resultSets = new JSONArray();
		JSONArray examResults = new JSONArray();
		JSONArray certResults = new JSONArray();
		int resultCount = 0;
		String token = UUID.randomUUID().toString();
		synchronized (lock) {
			for (CourseLink link : courseLinks.values()) {
				List<JSONObject> resources = linkedResources(data, link);
				Date cutoff = resultsAfter;
				if (link.definitionsDue) {
					definitions.put(definitionsFor(link, resources));
					link.definitionsDue = false;
					// the plug-in recreates the columns, so they get every result again
					cutoff = null;
				}
				JSONArray results = resultsFor(data, resources, cutoff);
				if (results.length() > 0) {
					resultSets.put(new JSONObject().put("classId", link.courseId).put("isbn", link.isbn)
							.put("section", link.synchSection()).put("isResourceDefinitions", false)
							.put("results", results));
					resultCount += results.length();
				}
			}
			for (ScoreLink link : examLinks.values()) {
				JSONObject exam = find(data.optJSONArray("customExams"), "rowId", link.targetId);
				if (exam != null && link.transfersScores()) {
					addScoreResults(examResults, "ExamGuidString", link, text(exam, "examGuid"), text(exam, "title"),
							data.optJSONArray("customExamResults"), "examGuid", resultsAfter);
				}
			}
			for (ScoreLink link : certLinks.values()) {
				JSONObject cert = find(data.optJSONArray("certifications"), "certificationGuid", link.targetId);
				if (cert != null && link.transfersScores()) {
					addScoreResults(certResults, "CertificationGuidString", link, link.targetId, text(cert, "title"),
							data.optJSONArray("certificationResults"), "certificationGuid", resultsAfter);
				}
			}
			openTokens.add(token);
		}

		JSONArray classSynchs = new JSONArray();
		for (int i = 0; i < definitions.length(); i++) {
			classSynchs.put(definitions.get(i));
		}
		for (int i = 0; i < resultSets.length(); i++) {
			classSynchs.put(resultSets.get(i));
		}
		report("synch: token %s with %d resource definition set(s), %d result(s) in %d result set(s), %d custom exam result(s), %d certification result(s)%s",
				token, definitions.length(), resultCount, resultSets.length(), examResults.length(), certResults.length(),
				resultsAfter == null ? "" : " after " + after);
		return new JSONObject().put("tokenId", token).put("classSynchs", classSynchs)
				.put("CustomExamResults", examResults).put("ProCertResults", certResults);
	}

	/** The resources of the link's isbn and section, narrowed by its types and columns. */
	private static List<JSONObject> linkedResources(JSONObject data, CourseLink link) {
		Set<String> types = new HashSet<String>();
		for (char c : link.allowedResourceTypes.toCharArray()) {
			if (Character.isLetter(c)) {
				types.add(String.valueOf(c).toUpperCase(Locale.ROOT));
			}
		}
		Set<String> columns = new LinkedHashSet<String>();
		for (String column : link.columns.split(",")) {
			if (!column.trim().isEmpty()) {
				columns.add(column.trim());
			}
		}
		List<JSONObject> resources = new ArrayList<JSONObject>();
		for (JSONObject product : objects(data.optJSONArray("products"))) {
			if (!text(product, "isbn").equals(link.isbn)) {
				continue;
			}
			for (JSONObject section : objects(product.optJSONArray("sections"))) {
				if (!"0".equals(link.section) && !text(section, "number").equals(link.section)) {
					continue;
				}
				for (JSONObject resource : objects(section.optJSONArray("resources"))) {
					if ((types.isEmpty() || types.contains(text(resource, "type").toUpperCase(Locale.ROOT)))
							&& (columns.isEmpty() || columns.contains(text(resource, "guid")))) {
						resources.add(resource);
					}
				}
			}
		}
		return resources;
	}

	private static JSONObject definitionsFor(CourseLink link, List<JSONObject> resources) {
		JSONArray list = new JSONArray();
		for (JSONObject resource : resources) {
			list.put(new JSONObject().put("resourceGuid", text(resource, "guid"))
					.put("displayTitle", prefixed(link.gradebookPrefix, text(resource, "title")))
					.put("resourceType", text(resource, "type")).put("possPoints", resource.optInt("possPoints", 0)));
		}
		return new JSONObject().put("classId", link.courseId).put("isbn", link.isbn).put("section", link.synchSection())
				.put("isResourceDefinitions", true).put("resources", list);
	}

	private static JSONArray resultsFor(JSONObject data, List<JSONObject> resources, Date cutoff) {
		Map<String, JSONObject> byGuid = new LinkedHashMap<String, JSONObject>();
		for (JSONObject resource : resources) {
			byGuid.put(text(resource, "guid"), resource);
		}
		JSONArray results = new JSONArray();
		for (JSONObject result : objects(data.optJSONArray("resourceResults"))) {
			JSONObject resource = byGuid.get(text(result, "resourceGuid"));
			Date time = resultTime(result);
			if (resource == null || time == null || (cutoff != null && !time.after(cutoff))) {
				continue;
			}
			results.put(new JSONObject().put("userId", text(result, "userId"))
					.put("resourceGuid", text(resource, "guid")).put("resultDateTime", formatResultTime(time))
					.put("score", result.optDouble("score", 0)).put("possPoints", resource.optInt("possPoints", 0)));
		}
		return results;
	}

	private static void addScoreResults(JSONArray out, String guidKey, ScoreLink link, String guid, String title,
			JSONArray results, String resultGuidKey, Date resultsAfter) {
		Date cutoff = link.allResultsDue ? null : resultsAfter;
		link.allResultsDue = false;
		double points = link.possiblePoints();
		for (JSONObject result : objects(results)) {
			Date time = resultTime(result);
			if (!text(result, resultGuidKey).equals(guid) || time == null || (cutoff != null && !time.after(cutoff))) {
				continue;
			}
			double score = Math.round(result.optDouble("score", 0) * points * 100) / 100.0;
			out.put(new JSONObject().put("ClassId", link.courseId).put(guidKey, guid)
					.put("Title", prefixed(link.gradebookPrefix, title)).put("PossiblePoints", number(points))
					.put("ResultTime", formatResultTime(time)).put("Score", number(score))
					.put("UserId", text(result, "userId")).put("Remove", false));
		}
	}

	// ------------------------------------------------------------------------------------------
	// Purchase and licence check: always refused

	private static JSONObject refusal(String endpoint, Query query, boolean valid, boolean session) {
		boolean codeSent = query.has("activation_code");
		JSONObject answer = new JSONObject().put("integrationValidated", valid).put("isActivated", false)
				.put("login", "").put("cdid", -1).put("errorMessage", codeSent ? ACTIVATION_REFUSED : "");
		if (session) {
			answer.put("canTakeExam", false);
		}
		report("%s: refused for user %s in course %s%s", endpoint, JSONObject.quote(query.get("user_id", "")),
				JSONObject.quote(query.get("course_id", "")), codeSent ? " (an activation code was sent)" : "");
		return answer;
	}

	private static void activationMerge(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		req.setCharacterEncoding("UTF-8");
		report("activationmerge.aspx: refused for user guid %s, activation code %s, isbn %s",
				JSONObject.quote(nonNull(req.getParameter("userGuid"))), JSONObject.quote(nonNull(req.getParameter("activationCode"))),
				JSONObject.quote(nonNull(req.getParameter("isbn"))));
		send(resp, new JSONObject().put("isValid", false).put("error", MERGE_REFUSED));
	}

	// ------------------------------------------------------------------------------------------
	// Score updates

	private static void scoreUpdates(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String body = new String(readAll(req.getInputStream()), StandardCharsets.UTF_8);
		JSONObject message;
		try {
			message = new JSONObject(body);
		} catch (JSONException e) {
			report("scoreupdates.aspx: the body is not a JSON object: %s", e.getMessage());
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		String consumerKey = message.optString("consumerkey", "");
		List<JSONObject> updates = objects(message.optJSONArray("scoreUpdates"));
		for (JSONObject update : updates) {
			report("score update (consumer key %s): course %s, user %s, resource %s, result time %s, score %s, applied %s, reason %s",
					JSONObject.quote(consumerKey), JSONObject.quote(update.optString("classId", "")),
					JSONObject.quote(update.optString("userId", "")), JSONObject.quote(update.optString("resourceGuid", "")),
					JSONObject.quote(update.optString("resultDateTime", "")), update.opt("score"), update.opt("success"),
					update.opt("reason"));
		}
		send(resp, new JSONObject().put("received", updates.size()));
	}

	// ------------------------------------------------------------------------------------------
	// Signature

	/**
	 * True when the signature parameter is the Base64 HMAC-SHA256, keyed by the secret of the
	 * consumerkey parameter's account, of every parameter before it, each as its name followed by
	 * its decoded value.
	 */
	private static boolean signatureValid(Query query, JSONObject data) {
		String secret = secretOf(data, query.get("consumerkey", null));
		if (secret == null) {
			return false;
		}
		StringBuilder base = new StringBuilder();
		String signature = null;
		for (String[] param : query.params) {
			if (param[0].equals("signature")) {
				signature = param[1];
				break;
			}
			base.append(param[0]).append(param[1]);
		}
		if (signature == null) {
			return false;
		}
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.toString().getBytes(StandardCharsets.UTF_8)));
			return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), signature.getBytes(StandardCharsets.UTF_8));
		} catch (GeneralSecurityException e) {
			report("cannot compute a signature: %s", e);
			return false;
		}
	}

	private static String secretOf(JSONObject data, String consumerKey) {
		if (consumerKey == null) {
			return null;
		}
		for (JSONObject account : objects(data.optJSONArray("accounts"))) {
			if (text(account, "consumerKey").equals(consumerKey) && account.has("consumerSecret")) {
				return text(account, "consumerSecret");
			}
		}
		return null;
	}

	/** The query parameters in the order they were sent, names and values decoded leniently. */
	private static final class Query {
		final List<String[]> params = new ArrayList<String[]>();

		static Query parse(String raw) {
			Query query = new Query();
			if (raw != null) {
				for (String part : raw.split("&")) {
					if (part.isEmpty()) {
						continue;
					}
					int eq = part.indexOf('=');
					String name = eq < 0 ? part : part.substring(0, eq);
					String value = eq < 0 ? "" : part.substring(eq + 1);
					query.params.add(new String[] { decode(name), decode(value) });
				}
			}
			return query;
		}

		boolean has(String name) {
			return get(name, null) != null;
		}

		/** The first value of the parameter, or the fallback when it was not sent. */
		String get(String name, String fallback) {
			for (String[] param : params) {
				if (param[0].equals(name)) {
					return param[1];
				}
			}
			return fallback;
		}

		/**
		 * Percent-decoding that keeps what is not an escape: "+" is a space, "%" and two hex
		 * digits is a byte (the bytes are read as UTF-8), and any other "%" stays as it is, so an
		 * unencoded IPv6 scope such as "fe80::1%eth0" survives.
		 */
		static String decode(String s) {
			ByteArrayOutputStream out = new ByteArrayOutputStream(s.length());
			int i = 0;
			while (i < s.length()) {
				char c = s.charAt(i);
				if (c == '+') {
					out.write(' ');
					i++;
				} else if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
					out.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
					i += 3;
				} else {
					int codePoint = s.codePointAt(i);
					byte[] bytes = new String(Character.toChars(codePoint)).getBytes(StandardCharsets.UTF_8);
					out.write(bytes, 0, bytes.length);
					i += Character.charCount(codePoint);
				}
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}

		private static int hex(char c) {
			return c < 128 ? Character.digit(c, 16) : -1;
		}
	}

	// ------------------------------------------------------------------------------------------
	// Helpers

	private static JSONObject loadData() throws IOException {
		String path = System.getProperty("vendor.data", "stubs/vendor-data.json");
		return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
	}

	private static void dataFailure(HttpServletResponse resp, Exception e) throws IOException {
		report("cannot read the data file %s: %s", System.getProperty("vendor.data", "stubs/vendor-data.json"), e);
		resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "The vendor stand-in cannot read its data file.");
	}

	private static void send(HttpServletResponse resp, JSONObject answer) throws IOException {
		resp.setContentType("application/json");
		resp.setCharacterEncoding("UTF-8");
		resp.getWriter().write(answer.toString());
	}

	private static void report(String format, Object... args) {
		System.out.println("[vendor] " + String.format(format, args));
	}

	private static List<JSONObject> objects(JSONArray array) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.optJSONObject(i);
				if (object != null) {
					list.add(object);
				}
			}
		}
		return list;
	}

	/** The value as text, whether the file holds it as a string or a number; "" when absent. */
	private static String text(JSONObject object, String key) {
		return object.isNull(key) ? "" : String.valueOf(object.get(key));
	}

	private static JSONObject find(JSONArray array, String key, String value) {
		for (JSONObject object : objects(array)) {
			if (text(object, key).equals(value)) {
				return object;
			}
		}
		return null;
	}

	private static String prefixed(String prefix, String title) {
		return prefix.isEmpty() ? title : prefix + " " + title;
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}

	/** A whole number as an integer, anything else as a double. */
	private static Object number(double value) {
		if (value == Math.rint(value) && Math.abs(value) < Integer.MAX_VALUE) {
			return Integer.valueOf((int) value);
		}
		return Double.valueOf(value);
	}

	private static Date resultTime(JSONObject result) {
		SimpleDateFormat format = resultTimeFormat();
		format.setLenient(false);
		try {
			return format.parse(text(result, "time"));
		} catch (ParseException e) {
			report("a result with time %s is skipped: it is not %s (UTC)", JSONObject.quote(text(result, "time")),
					RESULT_TIME_FORMAT);
			return null;
		}
	}

	private static String formatResultTime(Date time) {
		return resultTimeFormat().format(time);
	}

	private static SimpleDateFormat resultTimeFormat() {
		SimpleDateFormat format = new SimpleDateFormat(RESULT_TIME_FORMAT);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
