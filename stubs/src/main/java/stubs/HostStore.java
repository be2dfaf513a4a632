// Stand-in for the LMS host's API, written from the plug-in's calls (not the host's own code).
package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.gradebook.Lineitem;
import blackboard.data.gradebook.Score;
import blackboard.data.gradebook.impl.Attempt;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.data.gradebook.impl.OutcomeDefinitionScale;
import blackboard.data.navigation.CourseToc;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

/**
 * The host's data, held in memory: the one store behind every loader and persister. Users, courses,
 * memberships and content areas are read on first use from the JSON file named by the system
 * property lms.data (default stubs/lms-data.json); everything the plug-in persists lives only here.
 * Each persist and delete prints one line starting with [lms].
 */
public final class HostStore {
	/** Title and type of the percentage scale every course has. */
	public static final String PERCENTAGE_SCALE = "Percentage.title";

	/**
	 * Keeps the host's records in insertion-ordered maps keyed by Id: load fills them once from
	 * the data file, and after that only the synchronized persist and delete methods change them.
	 * Every new id, whatever its type, comes from the single counter nextId, which load sets to
	 * one past the highest number in the file. For example, if the largest id in the file is
	 * _12_1, the first course's percentage scale gets number 13 and the next course's gets 14.
	 * Lookups of a null or unknown key throw KeyNotFoundException, while the list methods return
	 * fresh lists, empty when nothing matches.
	 */
	private static final DataType MEMBERSHIP_TYPE = new DataType("CourseMembership");
	private static final DataType TOC_TYPE = new DataType("CourseToc");
	private static final DataType LINEITEM_TYPE = new DataType("Lineitem");
	private static final DataType SCORE_TYPE = new DataType("Score");
	private static final DataType DEFINITION_TYPE = new DataType("OutcomeDefinition");
	private static final DataType SCALE_TYPE = new DataType("OutcomeDefinitionScale");
	private static final Pattern ID_PATTERN = Pattern.compile("_([0-9]{1,18})_1");
	private static final Pattern SRC_PATTERN = Pattern.compile("src=\"([^\"]*)\"");
	private static final String BATCH_UID_TOKEN = "@X@course.batch_uid@X@";

	private static HostStore instance;

	private final Map<Id, User> users = new LinkedHashMap<Id, User>();
	private final Map<Id, Course> courses = new LinkedHashMap<Id, Course>();
	private final Map<Id, CourseMembership> memberships = new LinkedHashMap<Id, CourseMembership>();
	private final Map<Id, List<CourseToc>> tocsByCourse = new LinkedHashMap<Id, List<CourseToc>>();
	private final Map<Id, Content> contents = new LinkedHashMap<Id, Content>();
	private final Map<Id, List<OutcomeDefinitionScale>> scalesByCourse =
			new LinkedHashMap<Id, List<OutcomeDefinitionScale>>();
	private final Map<Id, Lineitem> lineitems = new LinkedHashMap<Id, Lineitem>();
	private final Map<Id, Score> scores = new LinkedHashMap<Id, Score>();
	private long nextId;

	/** The one store, read from the data file on first use. */
	public static synchronized HostStore get() {
		if (instance == null) {
			instance = new HostStore(new File(System.getProperty("lms.data", "stubs/lms-data.json")));
		}
		return instance;
	}

	/** Reads an id written as _N_1 (N at least 1). */
	public static Id parseId(DataType dataType, String text) throws PersistenceException {
		if (text == null) {
			throw new PersistenceException("no id given");
		}
		Matcher m = ID_PATTERN.matcher(text);
		if (!m.matches() || Long.parseLong(m.group(1)) < 1) {
			throw new PersistenceException("not an id: " + text);
		}
		return new Id(dataType, Long.parseLong(m.group(1)));
	}

	/** Instructors and teaching assistants carry the instructor flag. */
	public static boolean hasInstructorFlag(CourseMembership.Role role) {
		return role == CourseMembership.Role.INSTRUCTOR || role == CourseMembership.Role.TEACHING_ASSISTANT;
	}

	private HostStore(File dataFile) {
		try {
			String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
			load(new JSONObject(text));
		} catch (IOException | JSONException | PersistenceException | ParseException | IllegalArgumentException e) {
			throw new IllegalStateException("cannot read the LMS data file " + dataFile.getAbsolutePath() + ": "
					+ e, e);
		}
		System.out.println("[lms] data read from " + dataFile.getPath() + ": " + users.size() + " users, "
				+ courses.size() + " courses, " + memberships.size() + " memberships");
	}

	private void load(JSONObject data) throws PersistenceException, ParseException {
		long maxId = 0;
		JSONArray userArray = data.getJSONArray("users");
		for (int i = 0; i < userArray.length(); i++) {
			JSONObject u = userArray.getJSONObject(i);
			Id id = parseId(User.DATA_TYPE, u.getString("id"));
			User user = new User(id, u.getString("userName"), u.getString("givenName"), u.getString("familyName"),
					u.getString("email"), User.SystemRole.valueOf(u.getString("systemRole")));
			maxId = Math.max(maxId, checkNew(id));
			users.put(id, user);
		}
		JSONArray courseArray = data.getJSONArray("courses");
		for (int i = 0; i < courseArray.length(); i++) {
			JSONObject c = courseArray.getJSONObject(i);
			Id id = parseId(Course.DATA_TYPE, c.getString("id"));
			Calendar endDate = null;
			if (!c.isNull("endDate")) {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				format.setLenient(false);
				endDate = Calendar.getInstance();
				endDate.setTime(format.parse(c.getString("endDate")));
			}
			maxId = Math.max(maxId, checkNew(id));
			courses.put(id, new Course(id, c.getString("courseId"), c.getString("title"), c.getString("batchUid"),
					c.getBoolean("available"), endDate));
			List<CourseToc> tocs = new ArrayList<CourseToc>();
			JSONArray areas = c.getJSONArray("contentAreas");
			for (int j = 0; j < areas.length(); j++) {
				JSONObject a = areas.getJSONObject(j);
				Id tocId = parseId(TOC_TYPE, a.getString("tocId"));
				Id contentId = parseId(Content.DATA_TYPE, a.getString("contentId"));
				maxId = Math.max(maxId, checkNew(tocId));
				maxId = Math.max(maxId, checkNew(contentId));
				Content folder = new Content();
				folder.setId(contentId);
				folder.setCourseId(id);
				folder.setTitle(a.getString("title"));
				folder.setIsFolder(true);
				contents.put(contentId, folder);
				tocs.add(new CourseToc(tocId, contentId));
			}
			tocsByCourse.put(id, tocs);
		}
		JSONArray membershipArray = data.getJSONArray("memberships");
		for (int i = 0; i < membershipArray.length(); i++) {
			JSONObject m = membershipArray.getJSONObject(i);
			Id id = parseId(MEMBERSHIP_TYPE, m.getString("id"));
			Id courseId = parseId(Course.DATA_TYPE, m.getString("courseId"));
			Id userId = parseId(User.DATA_TYPE, m.getString("userId"));
			if (!courses.containsKey(courseId) || !users.containsKey(userId)) {
				throw new PersistenceException("membership " + id + " names an unknown course or user");
			}
			maxId = Math.max(maxId, checkNew(id));
			memberships.put(id, new CourseMembership(id, courseId, userId,
					CourseMembership.Role.valueOf(m.getString("role")), m.getBoolean("available")));
		}
		nextId = maxId + 1;
		for (Id courseId : courses.keySet()) {
			OutcomeDefinitionScale percentage = new OutcomeDefinitionScale(PERCENTAGE_SCALE, PERCENTAGE_SCALE);
			percentage.setId(newId(SCALE_TYPE));
			List<OutcomeDefinitionScale> scales = new ArrayList<OutcomeDefinitionScale>();
			scales.add(percentage);
			scalesByCourse.put(courseId, scales);
		}
	}

	/** Refuses an id the data file already used; returns its number. */
	private long checkNew(Id id) throws PersistenceException {
		if (users.containsKey(id) || courses.containsKey(id) || memberships.containsKey(id)
				|| contents.containsKey(id) || isTocId(id)) {
			throw new PersistenceException("id " + id + " is used twice");
		}
		String text = id.toExternalString();
		return Long.parseLong(text.substring(1, text.length() - 2));
	}

	private boolean isTocId(Id id) {
		for (List<CourseToc> tocs : tocsByCourse.values()) {
			for (CourseToc toc : tocs) {
				if (toc.getId().equals(id)) {
					return true;
				}
			}
		}
		return false;
	}

	private Id newId(DataType dataType) {
		return new Id(dataType, nextId++);
	}

	private static void log(String line) {
		System.out.println("[lms] " + line);
	}

	// ---- users, courses, memberships, course menus -------------------------------------------

	/** The users, in the order of the data file. */
	public synchronized List<User> getUsers() {
		return new ArrayList<User>(users.values());
	}

	/** The user with this user name, or null. */
	public synchronized User findUserByName(String userName) {
		for (User user : users.values()) {
			if (user.getUserName().equals(userName)) {
				return user;
			}
		}
		return null;
	}

	public synchronized User findUser(Id id) throws KeyNotFoundException {
		User user = id == null ? null : users.get(id);
		if (user == null) {
			throw new KeyNotFoundException("no user " + id);
		}
		return user;
	}

	/** The courses, in the order of the data file. */
	public synchronized List<Course> getCourses() {
		return new ArrayList<Course>(courses.values());
	}

	public synchronized Course findCourse(Id id) throws KeyNotFoundException {
		Course course = id == null ? null : courses.get(id);
		if (course == null) {
			throw new KeyNotFoundException("no course " + id);
		}
		return course;
	}

	public synchronized Course findCourseByBatchUid(String batchUid) throws KeyNotFoundException {
		for (Course course : courses.values()) {
			if (course.getBatchUid().equals(batchUid)) {
				return course;
			}
		}
		throw new KeyNotFoundException("no course with batch uid " + batchUid);
	}

	/** The course's menu entries for its content areas (empty for an unknown course). */
	public synchronized List<CourseToc> getTocs(Id courseId) {
		List<CourseToc> tocs = courseId == null ? null : tocsByCourse.get(courseId);
		return tocs == null ? new ArrayList<CourseToc>() : new ArrayList<CourseToc>(tocs);
	}

	/** The course's memberships, in the order of the data file. */
	public synchronized List<CourseMembership> getMemberships(Id courseId) {
		List<CourseMembership> result = new ArrayList<CourseMembership>();
		for (CourseMembership membership : memberships.values()) {
			if (membership.getCourseId().equals(courseId)) {
				result.add(membership);
			}
		}
		return result;
	}

	public synchronized CourseMembership findMembership(Id courseId, Id userId) throws KeyNotFoundException {
		for (CourseMembership membership : memberships.values()) {
			if (membership.getCourseId().equals(courseId) && membership.getUserId().equals(userId)) {
				return membership;
			}
		}
		throw new KeyNotFoundException("user " + userId + " is not enrolled in course " + courseId);
	}

	private CourseMembership findMembership(Id id) throws KeyNotFoundException {
		CourseMembership membership = id == null ? null : memberships.get(id);
		if (membership == null) {
			throw new KeyNotFoundException("no course membership " + id);
		}
		return membership;
	}

	// ---- content ------------------------------------------------------------------------------

	public synchronized Content findContent(Id id) throws KeyNotFoundException {
		Content content = id == null ? null : contents.get(id);
		if (content == null) {
			throw new KeyNotFoundException("no content " + id);
		}
		return content;
	}

	/** The folder a course menu entry points at. */
	public synchronized Content findContentByToc(Id tocId) throws KeyNotFoundException {
		for (List<CourseToc> tocs : tocsByCourse.values()) {
			for (CourseToc toc : tocs) {
				if (toc.getId().equals(tocId)) {
					return findContent(toc.getContentId());
				}
			}
		}
		throw new KeyNotFoundException("no course menu entry " + tocId);
	}

	/** The direct children of a content item, in the order they were created. */
	public synchronized List<Content> childrenOf(Id parentId) {
		List<Content> result = new ArrayList<Content>();
		for (Content content : contents.values()) {
			if (content.getParentId() != null && content.getParentId().equals(parentId)) {
				result.add(content);
			}
		}
		return result;
	}

	/** Adds new content (giving it an id), or replaces the stored content with the same id. */
	public synchronized void persistContent(Content content) throws PersistenceException {
		if (content == null) {
			throw new PersistenceException("no content given");
		}
		Course course = findCourse(content.getCourseId());
		if (content.getParentId() != null) {
			Content parent = findContent(content.getParentId());
			if (!parent.getCourseId().equals(course.getId())) {
				throw new PersistenceException("parent " + parent.getId() + " is not in course " + course.getId());
			}
		}
		String what;
		if (content.getId() == null) {
			content.setId(newId(Content.DATA_TYPE));
			what = "created";
		} else {
			findContent(content.getId());
			what = "updated";
		}
		contents.put(content.getId(), content);
		String src = "(none)";
		if (content.getBody() != null && content.getBody().getText() != null) {
			Matcher m = SRC_PATTERN.matcher(content.getBody().getText());
			if (m.find()) {
				src = "\"" + m.group(1).replace(BATCH_UID_TOKEN, course.getBatchUid()) + "\"";
			}
		}
		log("content " + what + " " + content.getId() + " title=\"" + content.getTitle() + "\" handler="
				+ content.getContentHandler() + " parent=" + content.getParentId() + " course=" + course.getId()
				+ " src=" + src);
	}

	// ---- gradebook ----------------------------------------------------------------------------

	/** The course's columns, in the order they were created (empty for an unknown course). */
	public synchronized List<Lineitem> lineitemsOfCourse(Id courseId) {
		List<Lineitem> result = new ArrayList<Lineitem>();
		for (Lineitem lineitem : lineitems.values()) {
			if (lineitem.getCourseId().equals(courseId)) {
				result.add(lineitem);
			}
		}
		return result;
	}

	/** Adds a new column (giving it, its outcome definition and its scale ids) or replaces one. */
	public synchronized void persistLineitem(Lineitem lineitem) throws PersistenceException {
		if (lineitem == null) {
			throw new PersistenceException("no column given");
		}
		findCourse(lineitem.getCourseId());
		String what;
		if (lineitem.getId() == null) {
			lineitem.setId(newId(LINEITEM_TYPE));
			what = "created";
		} else {
			findLineitem(lineitem.getId());
			what = "updated";
		}
		OutcomeDefinition definition = lineitem.getOutcomeDefinition();
		giveIds(definition);
		lineitems.put(lineitem.getId(), lineitem);
		log("column " + what + " " + lineitem.getId() + " course=" + lineitem.getCourseId() + " assessmentId="
				+ lineitem.getAssessmentId() + " (" + lineitem.getAssessmentLocation() + ") name=\""
				+ lineitem.getName() + "\" type=" + lineitem.getType() + " points=" + lineitem.getPointsPossible()
				+ " scale=" + scaleTitle(definition));
	}

	private Lineitem findLineitem(Id id) throws KeyNotFoundException {
		Lineitem lineitem = id == null ? null : lineitems.get(id);
		if (lineitem == null) {
			throw new KeyNotFoundException("no column " + id);
		}
		return lineitem;
	}

	private void giveIds(OutcomeDefinition definition) {
		if (definition == null) {
			return;
		}
		if (definition.getId() == null) {
			definition.setId(newId(DEFINITION_TYPE));
		}
		if (definition.getScale() != null && definition.getScale().getId() == null) {
			definition.getScale().setId(newId(SCALE_TYPE));
		}
	}

	private static String scaleTitle(OutcomeDefinition definition) {
		return definition == null || definition.getScale() == null ? null : definition.getScale().getTitle();
	}

	/** Removes a column and any scores it still has. */
	public synchronized void deleteLineitem(Id id) throws KeyNotFoundException {
		Lineitem lineitem = findLineitem(id);
		lineitems.remove(id);
		int removed = 0;
		for (Iterator<Score> it = scores.values().iterator(); it.hasNext();) {
			if (it.next().getLineitemId().equals(id)) {
				it.remove();
				removed++;
			}
		}
		log("column deleted " + id + " assessmentId=" + lineitem.getAssessmentId() + " name=\""
				+ lineitem.getName() + "\"" + (removed > 0 ? " with its " + removed + " remaining score(s)" : ""));
	}

	/** The column's scores, in the order they were created (empty for an unknown or new column). */
	public synchronized List<Score> scoresOfLineitem(Id lineitemId) {
		if (lineitemId == null) {
			return Collections.emptyList();
		}
		List<Score> result = new ArrayList<Score>();
		for (Score score : scores.values()) {
			if (score.getLineitemId().equals(lineitemId)) {
				result.add(score);
			}
		}
		return result;
	}

	/**
	 * Stores a score. A membership has at most one score per column: a new score for a membership
	 * that already has one in the column takes that score's place and id.
	 */
	public synchronized void persistScore(Score score) throws PersistenceException {
		if (score == null) {
			throw new PersistenceException("no score given");
		}
		Lineitem lineitem = findLineitem(score.getLineitemId());
		CourseMembership membership = findMembership(score.getCourseMembershipId());
		if (!membership.getCourseId().equals(lineitem.getCourseId())) {
			throw new PersistenceException("membership " + membership.getId() + " is not in the course of column "
					+ lineitem.getId());
		}
		Score other = null;
		for (Score existing : scores.values()) {
			if (existing != score && existing.getLineitemId().equals(lineitem.getId())
					&& existing.getCourseMembershipId().equals(membership.getId())
					&& (score.getId() == null || !existing.getId().equals(score.getId()))) {
				other = existing;
				break;
			}
		}
		String what;
		if (score.getId() == null) {
			if (other != null) {
				score.setId(other.getId());
				what = "replaced";
			} else {
				score.setId(newId(SCORE_TYPE));
				what = "created";
			}
		} else {
			if (!scores.containsKey(score.getId())) {
				throw new KeyNotFoundException("no score " + score.getId());
			}
			if (other != null) {
				scores.remove(other.getId());
			}
			what = "updated";
		}
		scores.put(score.getId(), score);
		String attempted = "";
		List<Attempt> attempts = score.getOutcome().getAttemptList();
		if (!attempts.isEmpty() && attempts.get(0).getAttemptedDate() != null) {
			attempted = " attempted=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z")
					.format(attempts.get(0).getAttemptedDate().getTime());
		}
		log("score " + what + " " + score.getId() + " column=" + lineitem.getId() + " (" + lineitem.getAssessmentId()
				+ ") membership=" + membership.getId() + " (" + userName(membership) + ") grade=" + score.getGrade()
				+ " attemptId=" + score.getAttemptId() + attempted);
	}

	private String userName(CourseMembership membership) {
		User user = users.get(membership.getUserId());
		return user == null ? "?" : user.getUserName();
	}

	public synchronized void deleteScore(Id id) throws KeyNotFoundException {
		Score score = id == null ? null : scores.remove(id);
		if (score == null) {
			throw new KeyNotFoundException("no score " + id);
		}
		log("score deleted " + id + " column=" + score.getLineitemId() + " membership="
				+ score.getCourseMembershipId() + " grade=" + score.getGrade() + " attemptId=" + score.getAttemptId());
	}

	/** A course's scale by title; every course has one titled Percentage.title. */
	public synchronized OutcomeDefinitionScale findCourseScale(Id courseId, String title) throws KeyNotFoundException {
		findCourse(courseId);
		for (OutcomeDefinitionScale scale : scalesByCourse.get(courseId)) {
			if (scale.getTitle().equals(title)) {
				return scale;
			}
		}
		throw new KeyNotFoundException("course " + courseId + " has no scale titled " + title);
	}

	public synchronized void persistScale(OutcomeDefinitionScale scale) throws PersistenceException {
		if (scale == null) {
			throw new PersistenceException("no scale given");
		}
		if (scale.getId() == null) {
			scale.setId(newId(SCALE_TYPE));
		}
		log("scale persisted " + scale.getId() + " title=" + scale.getTitle() + " type=" + scale.getType()
				+ " percentage=" + scale.isPercentageScale() + " numeric=" + scale.isNumericScale());
	}

	public synchronized void persistOutcomeDefinition(OutcomeDefinition definition) throws PersistenceException {
		if (definition == null) {
			throw new PersistenceException("no outcome definition given");
		}
		giveIds(definition);
		Id column = null;
		for (Lineitem lineitem : lineitems.values()) {
			if (lineitem.getOutcomeDefinition() == definition) {
				column = lineitem.getId();
				break;
			}
		}
		log("outcome definition persisted " + definition.getId() + " column=" + column + " scale="
				+ scaleTitle(definition) + " scorable=" + definition.isScorable());
	}
}
