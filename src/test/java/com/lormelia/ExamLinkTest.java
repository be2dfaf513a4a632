/*
 * Tests custom exam links through the plug-in's pages: the exam list, the launch URL saved in the
 * link body, editing points and score transfer, removal with its gradebook column, and a launch as
 * pupil and outsider. Each link-based test adds its own link in course D with addLink, and body
 * reads the saved content text back through the content loader.
 */
package com.lormelia;

import static com.lormelia.PluginHost.*;
import static org.junit.jupiter.api.Assertions.*;

import blackboard.data.content.Content;
import blackboard.persist.content.ContentDbLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ExamLinkTest {

	@BeforeAll
	static void startHost() throws Exception {
		start();
	}

	/** Adds a link to the custom exam ex-1 (row 7) in course D through the form; returns its content id. */
	private static String addLink() throws Exception {
		// The array carries the response page out of the lambda, which may only capture
		// effectively final locals.
		String[] page = new String[1];
		String printed = printed(() -> page[0] = post("/createexam", "teacher", "course_id", COURSE_D, "parent_id", "_52_1",
				"testoutExam", "ex-1", "examTitle", "Midterm", "prefix", "Unit 1", "transferScoresCheck", "on", "possPoints", "100",
				"actOptions", "1", "examCDId", "70", "examISBN", "111", "examRowId", "7"));
		assertTrue(page[0].contains("<h1>Custom exam link saved</h1>"), page[0]);
		return createdContentId(printed);
	}

	private static String body(String contentId) throws Exception {
		// Converts the external content id to an Id and returns the stored body text holding the
		// launch URL.
		Content content = ((ContentDbLoader) pm().getLoader("ContentDbLoader")).loadById(pm().generateId(Content.DATA_TYPE, contentId));
		return content.getBody().getText();
	}

	@Test
	void examLinkFormOffersTheVendorsExams() throws Exception {
		String page = get("/createexam?course_id=" + COURSE_D + "&content_id=_52_1", "teacher");
		assertTrue(page.contains("Midterm") && page.contains("Final (N/A)"), page);
		// The exam options must appear in a fixed order, with t-1 listed before t-2.
		assertTrue(page.indexOf("value=\"t-1\"") < page.indexOf("value=\"t-2\""), page);
	}

	@Test
	void creatingAnExamLinkSavesItsLaunchPage() throws Exception {
		String body = body(addLink());
		// The prefix "Unit 1" is stored form-encoded as "Unit+1", and the CD id, ISBN and row come
		// from the hidden exam fields.
		assertTrue(body.contains("/launchexam?activationCodes=true&customexam=ex-1&transferScores=on&gradebookPrefix=Unit+1&cdId=70&isbn=111&rowid=7&poss=100&"), body);
	}

	@Test
	void editingAnExamLinkKeepsItsPrefixAndTellsTheVendor() throws Exception {
		String contentId = addLink();
		String form = get("/modifyexam?course_id=" + COURSE_D + "&content_id=" + contentId, "teacher");
		assertTrue(form.contains("value=\"Unit 1\""), form);

		// The post omits transferScoresCheck, so the rewritten URL must say transferScores=off
		// while the points change from 100 to 50.
		String printed = printed(() -> assertTrue(post("/modifyexam", "teacher", "content_id", contentId, "course_id", COURSE_D,
				"prefix", "Unit 1", "possPoints", "50").contains("Custom exam link saved")));
		assertTrue(body(contentId).contains("transferScores=off&gradebookPrefix=Unit+1&cdId=70&isbn=111&rowid=7&poss=50&"), body(contentId));
		assertTrue(printed.contains("[vendor] custom exam link recorded"), printed);

		// markup typed in the points field stays inside the launch URL
		post("/modifyexam", "teacher", "content_id", contentId, "course_id", COURSE_D, "prefix", "Unit 1", "possPoints", "<b>50</b>");
		// "<b>50</b>" is stored percent-encoded, so "<" becomes %3C and "/" becomes %2F, leaving
		// no markup in the body.
		assertTrue(body(contentId).contains("&poss=%3Cb%3E50%3C%2Fb%3E&"), body(contentId));
	}

	@Test
	void removingAnExamLinkRemovesItsColumnAndTellsTheVendor() throws Exception {
		String contentId = addLink();
		// Unlike resetCertSynch, the exam synch takes the course as an Id and the exam by its row,
		// here 7, the row addLink sent.
		OrbisPartnerService.resetExamSynch(id(COURSE_D), "7", "on", "", "100");
		poll();
		assertNotNull(column(COURSE_D, "TESTOUT-CE-ex-1"));
		String printed = printed(() -> get("/removeexam?course_id=" + COURSE_D + "&content_id=" + contentId, "teacher"));
		assertNull(column(COURSE_D, "TESTOUT-CE-ex-1"));
		assertTrue(printed.contains("[vendor] custom exam link dropped"), printed);
		// Removing a content id that names no link gives the code ERS 1001.
		assertTrue(get("/removeexam?course_id=" + COURSE_D + "&content_id=_999_1", "teacher").contains("ERS 1001"));
	}

	@Test
	void examLaunchAsksForACodeAndShowsTheRefusal() throws Exception {
		String launch = "/launchexam?activationCodes=true&customexam=ex-1&transferScores=on&gradebookPrefix=Unit&cdId=70&isbn=111&rowid=7&poss=100&courseBatchUid=D_BATCH";
		assertTrue(get(launch, "pupil").contains("name=\"actCode\""));
		assertTrue(post(launch + "&actCode=CODE-1", "pupil").contains("accepts no activation code"));
		assertEquals(0, refreshesAfterRefusals(launch));
		// With codes off, a pupil is told the exam is not open to the account, and a user outside
		// the course gets the teachers-and-students message.
		assertTrue(get(launch.replace("activationCodes=true", "activationCodes=false"), "pupil").contains("not available to your account"));
		assertTrue(get(launch.replace("activationCodes=true", "activationCodes=false"), "outsider").contains("Only the teachers and students"));
	}
}
