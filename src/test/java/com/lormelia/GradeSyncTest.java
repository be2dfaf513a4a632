/*
 * Checks the grade service's polling task against the test vendor's data file: column creation,
 * score rounding and scaling, skipped members and courses, the highest-grade rule, missing columns
 * and memberships, and custom exam and certification results. Tests seed the vendor through
 * resetSynch calls and addResult, run one poll, then read columns and scores back through the
 * gradebook loaders. A raw socket stub stands in for a vendor that breaks its JSON, to check that
 * the saved last-sync time is kept. The last-sync file in the plug-in's config directory is shared
 * by every poll, so later polls only see results newer than it.
 */
package com.lormelia;

import static com.lormelia.PluginHost.*;
import static org.junit.jupiter.api.Assertions.*;

import blackboard.data.gradebook.Lineitem;
import blackboard.data.gradebook.Score;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.gradebook.LineitemDbPersister;
import blackboard.persist.gradebook.ScoreDbPersister;
import blackboard.platform.plugin.PlugInUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GradeSyncTest {

	@BeforeAll
	static void startHost() throws Exception {
		start();
	}

	/**
	 * Returns the grade of the score whose membership external id matches, or null when the column
	 * holds none, which is how a skipped grade is detected.
	 */
	private static String grade(Lineitem column, String membershipId) {
		for (Score score : column.getScores()) {
			if (score.getCourseMembershipId().toExternalString().equals(membershipId)) {
				return score.getGrade();
			}
		}
		return null;
	}

	/**
	 * Builds a regex for one reported update; for example "_2_1", "r-e", true, 0 gives user
	 * "_2_1", resource "r-e", then anything, then applied true, reason 0.
	 */
	private static String update(String userId, String resource, boolean applied, int reason) {
		return String.format("user \"%s\", resource \"%s\"", userId, resource) + ".*applied " + applied + ", reason " + reason;
	}

	private static boolean reported(String printed, String update) {
		// find searches anywhere in the output, so other printed lines around the update do not
		// matter.
		return java.util.regex.Pattern.compile(update).matcher(printed).find();
	}

	/**
	 * A UTC time some minutes ahead, such as later(1), makes a result newer than any already
	 * stored; the 60000L keeps the millisecond sum in long arithmetic.
	 */
	private static String later(int minutes) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(System.currentTimeMillis() + minutes * 60000L));
	}

	@Test
	void pollBringsColumnsScoresExamAndCertificationResultsAndReportsThem() throws Exception {
		OrbisPartnerService.resetSynch(id(COURSE_A), "111", "", "Unit", "", "1.1");
		OrbisPartnerService.resetExamSynch(id(COURSE_A), "7", "on", "", "100");
		OrbisPartnerService.resetCertSynch(COURSE_A, "cert-1", "on", "", "100");
		String printed = poll();

		// The column's assessment id joins TESTOUT-, ISBN 111, section 1.1 and resource guid r-e.
		Lineitem exam = column(COURSE_A, "TESTOUT-1111.1r-e");
		assertEquals("Unit Exam", exam.getName());
		assertEquals(50f, exam.getPointsPossible());
		assertNotNull(column(COURSE_A, "TESTOUT-1111.1r-v"));
		// 0.625 is rounded to 0.63 before it is scaled: 31.5 gives 32, not 31
		assertEquals("32", grade(exam, "_21_1"));
		assertEquals("Percentage.title", exam.getOutcomeDefinition().getScale().getTitle());
		// The exam and certification columns are keyed by TESTOUT-CE- and TESTOUT-PC- plus their
		// guid.
		assertEquals("90", grade(column(COURSE_A, "TESTOUT-CE-ex-1"), "_21_1"));
		assertEquals("75", grade(column(COURSE_A, "TESTOUT-PC-cert-1"), "_21_1"));
		assertTrue(reported(printed, update("_2_1", "r-e", true, 0)), printed);
	}

	@Test
	void gradesOfUnavailableMembersAndCoursesAndOfEndedCoursesAreSkipped() throws Exception {
		OrbisPartnerService.resetSynch(id(COURSE_A), "111", "", "", "", "1.1");
		OrbisPartnerService.resetSynch(id(COURSE_B), "111", "", "", "", "1.1");
		OrbisPartnerService.resetSynch(id(COURSE_C), "111", "", "", "", "1.1");
		String printed = poll();

		// Memberships _22_1, _33_1 and _43_1 in courses A, B and C get no score even though their
		// columns exist.
		assertNull(grade(column(COURSE_A, "TESTOUT-1111.1r-e"), "_22_1"));
		assertNull(grade(column(COURSE_B, "TESTOUT-1111.1r-e"), "_33_1"));
		assertNull(grade(column(COURSE_C, "TESTOUT-1111.1r-e"), "_43_1"));
		assertTrue(reported(printed, "course \"" + COURSE_B + "\", " + update("_2_1", "r-e", false, 4)), printed);
		assertTrue(reported(printed, "course \"" + COURSE_C + "\", " + update("_2_1", "r-e", false, 4)), printed);
		assertTrue(reported(printed, update("_3_1", "r-e", false, 4)), printed);
	}

	@Test
	void aLowerGradeIsKeptOutOnlyWithGetHighestGrade() throws Exception {
		OrbisPartnerService.resetSynch(id(COURSE_D), "222", "", "", "", "2.1");
		poll();
		// The first poll stores 8 for this member before any lower result is added.
		assertEquals("8", grade(column(COURSE_D, "TESTOUT-2222.1q-t"), "_54_1"));

		// A lower result dated one minute ahead is polled with GetHighestGrade on; finally turns
		// it back off so later polls use the default.
		addResult("resourceResults", new JSONObject().put("userId", "_2_1").put("resourceGuid", "q-t").put("time", later(1)).put("score", 0.3));
		configure(true);
		String printed;
		try {
			printed = poll();
		} finally {
			configure(false);
		}
		// With GetHighestGrade on, the stored 8 stays and the update is reported as not applied
		// with reason 4.
		assertEquals("8", grade(column(COURSE_D, "TESTOUT-2222.1q-t"), "_54_1"));
		assertTrue(reported(printed, update("_2_1", "q-t", false, 4)), printed);

		// A newer result polled with the setting off replaces 8 with 3.
		addResult("resourceResults", new JSONObject().put("userId", "_2_1").put("resourceGuid", "q-t").put("time", later(2)).put("score", 0.3));
		poll();
		assertEquals("3", grade(column(COURSE_D, "TESTOUT-2222.1q-t"), "_54_1"));
	}

	@Test
	void resultsWithoutColumnOrMembershipAreReported() throws Exception {
		OrbisPartnerService.resetSynch(id(COURSE_A), "111", "", "", "", "1.1");
		String printed = poll();
		// User _6_1's result for r-e is reported unapplied with reason 1.
		assertTrue(reported(printed, update("_6_1", "r-e", false, 1)), printed);

		((LineitemDbPersister) pm().getPersister("LineitemDbPersister")).deleteById(column(COURSE_A, "TESTOUT-1111.1r-v").getId());
		addResult("resourceResults", new JSONObject().put("userId", "_2_1").put("resourceGuid", "r-v").put("time", later(1)).put("score", 0.5));
		printed = poll();
		assertTrue(reported(printed, update("_2_1", "r-v", false, 2)), printed);
	}

	private static void processCustomExamScores(JSONArray results) throws Exception {
		// PollingTask is an inner class, so a GradeService instance is built just to create one
		// and call its custom-exam step with the real persisters.
		new GradeService().new PollingTask().processCustomExamScores(results, pm(),
				(LineitemDbPersister) pm().getPersister("LineitemDbPersister"),
				(CourseMembershipDbLoader) pm().getLoader("CourseMembershipDbLoader"),
				(CourseDbLoader) pm().getLoader("CourseDbLoader"), (ScoreDbPersister) pm().getPersister("ScoreDbPersister"));
	}

	@Test
	void customExamAttemptsAreKeptOnceAndRemovedOnRequest() throws Exception {
		JSONObject attempt = new JSONObject().put("ClassId", COURSE_D).put("ExamGuidString", "ex-once").put("Title", "Quiz")
				.put("PossiblePoints", 20).put("ResultTime", "2024.05.01 08:00:00").put("Score", 17.5).put("UserId", "_2_1");
		// Two attempts share exam, user and time but differ in score; only the first is kept, and
		// 17.5 is stored as 18.
		processCustomExamScores(array(attempt, new JSONObject(attempt.toString()).put("Score", 3)));
		List<Score> scores = column(COURSE_D, "TESTOUT-CE-ex-once").getScores();
		assertEquals(1, scores.size());
		assertEquals("18", scores.get(0).getGrade());

		// The same attempt marked Remove deletes the exam's column.
		processCustomExamScores(array(new JSONObject(attempt.toString()).put("Remove", true)));
		assertNull(column(COURSE_D, "TESTOUT-CE-ex-once"));
	}

	@Test
	void examAndCertificationResultsOfTwoMembersAtOneTimeAreBothKept() throws Exception {
		JSONObject attempt = new JSONObject().put("ClassId", COURSE_A).put("ExamGuidString", "ex-pair").put("Title", "Pair")
				.put("PossiblePoints", 20).put("ResultTime", "2024.06.01 08:00:00").put("Score", 12).put("UserId", "_2_1");
		// Two users with the same result time must both be stored; _4_1's membership _23_1 gets
		// 15.
		processCustomExamScores(array(attempt, new JSONObject(attempt.toString()).put("UserId", "_4_1").put("Score", 15)));
		assertEquals("15", grade(column(COURSE_A, "TESTOUT-CE-ex-pair"), "_23_1"));

		String time = later(1);
		// Both certification results share one timestamp, so a time-only key would lose one of
		// them.
		addResult("certificationResults", new JSONObject().put("userId", "_2_1").put("certificationGuid", "cert-2").put("time", time).put("score", 0.5));
		addResult("certificationResults", new JSONObject().put("userId", "_4_1").put("certificationGuid", "cert-2").put("time", time).put("score", 0.6));
		OrbisPartnerService.resetCertSynch(COURSE_A, "cert-2", "on", "", "100");
		poll();
		// Scores 0.5 and 0.6 of 100 possible points give 50 and 60.
		assertEquals("50", grade(column(COURSE_A, "TESTOUT-PC-cert-2"), "_21_1"));
		assertEquals("60", grade(column(COURSE_A, "TESTOUT-PC-cert-2"), "_23_1"));
	}

	@Test
	void aVendorReplyThatIsNotJsonEndsThePollAndKeepsTheSyncDate() throws Exception {
		// a vendor that gives a first page, then text that is not JSON
		AtomicInteger requests = new AtomicInteger();
		// Port 0 takes a free loopback port, so the stub cannot clash with the runner.
		ServerSocket vendor = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread server = new Thread(() -> {
			while (true) {
				try (Socket connection = vendor.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
					String request = in.readLine();
					// Reads and discards header lines up to the blank line that ends them.
					for (String header = request; header != null && !header.isEmpty(); header = in.readLine()) {
					}
					requests.incrementAndGet();
					// The first request gets a JSON page with token t-1 and no synchs; any request
					// carrying tokenid= gets text that is not JSON.
					String body = request.contains("tokenid=") ? "Service Unavailable" : "{tokenId: \"t-1\", classSynchs: []}";
					connection.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length()
							+ "\r\nConnection: close\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
				} catch (IOException e) {
					return;
				}
			}
		});
		// As a daemon thread the stub cannot keep the JVM alive; closing the socket in finally
		// makes accept throw and the loop return.
		server.setDaemon(true);
		server.start();
		String host = System.getProperty("orbispartner.host");
		System.setProperty("orbispartner.host", "http://127.0.0.1:" + vendor.getLocalPort());
		try {
			// The poll must end within 30 seconds after exactly two requests, the first page and
			// the failed next one.
			assertTimeoutPreemptively(Duration.ofSeconds(30), () -> poll());
			assertEquals(2, requests.get());

			File lastSync = new File(PlugInUtil.getConfigDirectory("tout", "testoutintegrate"), "lastsync.txt");
			byte[] saved = Files.readAllBytes(lastSync.toPath());
			// Waiting a few milliseconds means a rewritten time would differ from the saved bytes.
			Thread.sleep(5);
			// Fetching the next page directly throws JSONException and must leave the last-sync
			// file byte for byte as it was.
			assertThrows(JSONException.class, () -> OrbisPartnerService.getClassSyncs("t-1"));
			assertArrayEquals(saved, Files.readAllBytes(lastSync.toPath()));
		} finally {
			System.setProperty("orbispartner.host", host);
			vendor.close();
		}
	}

	@Test
	void theLastSyncDateAsksOnlyForNewerResults() throws Exception {
		OrbisPartnerService.resetSynch(id(COURSE_C), "111", "", "", "", "1.2");
		long before = System.currentTimeMillis();
		// A null token asks for the first page; the call saves the current time in milliseconds to
		// the last-sync file.
		int all = results(OrbisPartnerService.getClassSyncs(null), COURSE_C, "1.2");
		assertTrue(all > 0);
		File lastSync = new File(PlugInUtil.getConfigDirectory("tout", "testoutintegrate"), "lastsync.txt");
		long saved = Long.parseLong(new String(Files.readAllBytes(lastSync.toPath()), StandardCharsets.UTF_8).trim());
		assertTrue(saved >= before && saved <= System.currentTimeMillis());

		// A second call sends the saved time, so results already fetched are not returned again.
		assertEquals(0, results(OrbisPartnerService.getClassSyncs(null), COURSE_C, "1.2"));

		// an unreadable date sends no resultsafter, so every result is asked for again
		Files.write(lastSync.toPath(), "not a date\n".getBytes(StandardCharsets.UTF_8));
		assertEquals(all, results(OrbisPartnerService.getClassSyncs(null), COURSE_C, "1.2"));
	}

	private static int results(JSONObject page, String courseId, String section) {
		int count = 0;
		// Counts results only in synchs for the given course and section, skipping entries that
		// are resource definitions.
		JSONArray synchs = page.getJSONArray("classSynchs");
		for (int i = 0; i < synchs.length(); i++) {
			JSONObject synch = synchs.getJSONObject(i);
			if (synch.getString("classId").equals(courseId) && synch.getString("section").equals(section) && !synch.getBoolean("isResourceDefinitions")) {
				count += synch.getJSONArray("results").length();
			}
		}
		return count;
	}
}
