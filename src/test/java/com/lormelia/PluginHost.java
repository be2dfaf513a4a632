package com.lormelia;

import blackboard.data.gradebook.Lineitem;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.gradebook.LineitemDbLoader;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.Runner;

/**
 * The plug-in as its host runs it, started once for all tests: the runner on a free port with
 * src/main/webapp and the test data of src/test/resources, configured with the test account.
 */
final class PluginHost {
	static final String COURSE_A = "_10_1", COURSE_B = "_30_1", COURSE_C = "_40_1", COURSE_D = "_50_1";
	static final File VENDOR_DATA = new File("target/test-vendor-data.json");
	private static Runner runner;

	private PluginHost() {}

	static synchronized void start() throws Exception {
		if (runner != null) {
			return;
		}
		File home = new File("target/test-lms-home");
		if (home.exists()) {
			try (Stream<java.nio.file.Path> paths = Files.walk(home.toPath())) {
				paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
			}
		}
		Files.copy(Paths.get("src/test/resources/vendor-data.json"), VENDOR_DATA.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		System.setProperty("lms.home", home.getPath());
		System.setProperty("lms.data", "src/test/resources/lms-data.json");
		System.setProperty("vendor.data", VENDOR_DATA.getPath());
		runner = Runner.start(0, new File("src/main/webapp"));
		configure(false);
	}

	/** Saves the test account with the given GetHighestGrade setting, as the settings page does. */
	static void configure(boolean highestGrade) throws Exception {
		Configuration.applyConfig("test-key", "test-secret", true, true, "http://help.test/codes", 1, 300000, false, false, "Launch", highestGrade);
	}

	static String get(String path, String user) throws Exception {
		return request("GET", path + (path.contains("?") ? "&" : "?") + "bb_user=" + user, null);
	}

	/** Posts the form fields, given as name, value, name, value... */
	static String post(String path, String user, String... fields) throws Exception {
		StringBuilder body = new StringBuilder("bb_user=" + user);
		for (int i = 0; i < fields.length; i += 2) {
			body.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		return request("POST", path, body.toString());
	}

	private static String request(String method, String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + runner.getPort() + Runner.CONTEXT_PATH + path).openConnection();
		c.setRequestMethod(method);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				page.write(buffer, 0, n);
			}
		}
		return c.getResponseCode() + "\n" + page.toString("UTF-8");
	}

	/**
	 * Sends the launch page 20 POSTs with a code the vendor refuses beside 20 GETs, all at once;
	 * returns how many of the POSTs' pages reload the page that holds them.
	 */
	static int refreshesAfterRefusals(String launch) throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(8);
		List<Future<String>> posts = new ArrayList<>();
		for (int i = 0; i < 20; i++) {
			posts.add(pool.submit(() -> post(launch, "pupil", "actCode", "CODE-1")));
			pool.submit(() -> get(launch, "pupil"));
		}
		int refreshes = 0;
		for (Future<String> page : posts) {
			refreshes += page.get().contains("location.reload") ? 1 : 0;
		}
		pool.shutdown();
		return refreshes;
	}

	/** Runs the action and returns what it printed to System.out (the stand-ins print what they did). */
	static String printed(ThrowingRunnable action) throws Exception {
		PrintStream original = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true, "UTF-8"));
		try {
			action.run();
		} finally {
			System.setOut(original);
		}
		String text = captured.toString("UTF-8");
		original.print(text);
		return text;
	}

	interface ThrowingRunnable {
		void run() throws Exception;
	}

	/** One run of the grade service's polling task, as its timer runs it; returns what was printed. */
	static String poll() throws Exception {
		return printed(() -> new GradeService().new PollingTask().run());
	}

	/** Adds a result to the vendor's data file, as a student's work would. */
	static void addResult(String list, JSONObject result) throws Exception {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(VENDOR_DATA.toPath()), StandardCharsets.UTF_8));
		data.getJSONArray(list).put(result);
		Files.write(VENDOR_DATA.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
	}

	static BbPersistenceManager pm() {
		return PersistenceServiceFactory.getInstance().getDbPersistenceManager();
	}

	static Id id(String externalId) throws Exception {
		return pm().generateId(blackboard.data.course.Course.DATA_TYPE, externalId);
	}

	/** The course's gradebook columns whose assessment id starts with the prefix. */
	static List<Lineitem> columns(String courseId, String prefix) throws Exception {
		List<Lineitem> found = new ArrayList<>();
		for (Lineitem item : ((LineitemDbLoader) pm().getLoader("LineitemDbLoader")).loadByCourseId(id(courseId))) {
			if (item.getAssessmentId().startsWith(prefix)) {
				found.add(item);
			}
		}
		return found;
	}

	static Lineitem column(String courseId, String assessmentId) throws Exception {
		for (Lineitem item : columns(courseId, assessmentId)) {
			if (item.getAssessmentId().equals(assessmentId)) {
				return item;
			}
		}
		return null;
	}

	/** The content id of the newest link the host saved (from its "[lms] content created" line). */
	static String createdContentId(String printed) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\[lms\\] content created (_\\d+_1)").matcher(printed);
		String id = null;
		while (m.find()) {
			id = m.group(1);
		}
		return id;
	}

	static JSONArray array(JSONObject... items) {
		JSONArray array = new JSONArray();
		for (JSONObject item : items) {
			array.put(item);
		}
		return array;
	}
}
