/*
 * Covers course links from end to end: the form that lists the vendor's products, saving a link,
 * editing and removing it, and a pupil's launch with its activation-code and account-merge
 * refusals. The last test drives TestOutCourse directly to check that a saved link's body reads
 * back field for field. It also checks that a second link to the same product in a course passes
 * on its resource types and prefix but not its columns.
 */
package com.lormelia;

import static com.lormelia.PluginHost.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CourseLinkTest {
	/**
	 * Launch URL for a link to section 1.2 of product 111, resource type S, no columns and prefix
	 * Unit, as run from course D's batch uid.
	 */
	private static final String LAUNCH = "/launchcourse?activationCodes=true&isbn=111&section=1.2&allowedResourceTypes=S&columns=&gradebookPrefix=Unit&courseBatchUid=D_BATCH";

	@BeforeAll
	static void startHost() throws Exception {
		start();
	}

	/** Adds a link to section 1.2 of product 111 in course D through the form; returns its content id. */
	private static String addLink(String[] page) throws Exception {
		// The page array is an out parameter: the caller reads the saved-link page from page[0]
		// while the return value is the new content id.
		String printed = printed(() -> page[0] = post("/createcourse", "teacher", "course_id", COURSE_D, "parent_id", "_52_1",
				"selected_isbn", "111", "selected_title", "Product One", "startsection", "1.2", "selected_section_name", "Second",
				"allowed_resource_types", "S", "prefix", "Unit 1", "selected_columns", "", "activation_codes", "true"));
		assertTrue(printed.contains("[vendor] resetsynch: course link recorded"), printed);
		return createdContentId(printed);
	}

	@Test
	void courseLinkFormOffersTheVendorsProducts() throws Exception {
		String page = get("/createcourse?course_id=" + COURSE_D + "&content_id=_52_1", "teacher");
		assertTrue(page.contains("<h1>Add a course link</h1>"), page);
		assertTrue(page.contains("Product One") && page.contains("Product Two"), page);
	}

	@Test
	void creatingACourseLinkSavesItsLaunchPageInTheCourse() throws Exception {
		String[] page = new String[1];
		TestOutCourse link = new TestOutCourse(addLink(page));
		assertTrue(page[0].contains("Product One - Second"), page[0]);
		assertEquals("111", link.getIsbn());
		assertEquals("1.2", link.getSection());
		assertEquals("Unit 1", link.getPrefix());

		// A post without course_id is refused with the code CS 2006.
		assertTrue(post("/createcourse", "teacher", "parent_id", "_52_1", "selected_isbn", "111").contains("CS 2006"));
	}

	@Test
	void editingACourseLinkRewritesItsSettings() throws Exception {
		String contentId = addLink(new String[1]);
		String form = get("/modifycourse?course_id=" + COURSE_D + "&content_id=" + contentId, "teacher");
		assertTrue(form.contains("value=\"Unit 1\"") && form.contains("Lab"), form);

		// The title, types, prefix and columns are all resent; the test then reads the link back
		// to see each new value stored.
		String saved = post("/modifycourse", "teacher", "content_id", contentId, "course_id", COURSE_D, "title", "Product One - Second",
				"allowed_resource_types", "S,V", "prefix", "Unit 2", "selected_columns", "r-s");
		assertTrue(saved.contains("updated"), saved);
		TestOutCourse link = new TestOutCourse(contentId);
		assertEquals("Unit 2", link.getPrefix());
		assertEquals("S,V", link.getResourceTypes());
		assertEquals("r-s", link.getColumns());
	}

	@Test
	void removingACourseLinkRemovesItsColumnsAndTellsTheVendor() throws Exception {
		String contentId = addLink(new String[1]);
		poll();
		// The poll makes the product's columns, prefixed TESTOUT-111, so their removal along with
		// the link can be checked.
		assertFalse(columns(COURSE_D, "TESTOUT-111").isEmpty());
		String printed = printed(() -> get("/removecourse?course_id=" + COURSE_D + "&content_id=" + contentId, "teacher"));
		assertTrue(columns(COURSE_D, "TESTOUT-111").isEmpty());
		assertTrue(printed.contains("[vendor] unsynch"), printed);
	}

	@Test
	void courseLaunchAsksForACodeAndShowsTheVendorsRefusals() throws Exception {
		assertTrue(get(LAUNCH, "pupil").contains("name=\"actCode\""));
		assertTrue(post(LAUNCH + "&actCode=CODE-1", "pupil").contains("accepts no activation code"));
		assertEquals(0, refreshesAfterRefusals(LAUNCH));

		String merge = LAUNCH + "&isMergeRequest=y&userGuid=u-1&actCode=CODE-1&mergeAccount=pat&mergePassword=secret";
		assertTrue(post(merge, "pupil").contains("no accounts to merge"));
		// The code goes in the form body rather than the URL; post encodes it, so the "+" must
		// reach the vendor as "+" and not as a space.
		String sent = printed(() -> post(merge.replace("&actCode=CODE-1", ""), "pupil", "actCode", "CODE+1"));
		assertTrue(sent.contains("activation code \"CODE+1\""), sent);
		String vendor = System.getProperty("orbispartner.host");
		// The vendor host is pointed elsewhere for one request; finally restores it so later tests
		// reach the test vendor again.
		System.setProperty("orbispartner.host", "http://127.0.0.1:9");
		String page;
		try {
			page = post(merge, "pupil");
		} finally {
			System.setProperty("orbispartner.host", vendor);
		}
		// On that failure the page must still offer the code field and must not show CLS 1001.
		assertTrue(page.contains("name=\"actCode\"") && !page.contains("CLS 1001"), page);
	}

	@Test
	void courseLinkBodyIsReadBackAndRewrittenWithItsRelatedLinks() throws Exception {
		// A link in course B built in code, with a prefix holding "&", so reading the body back
		// proves the value survives encoding.
		TestOutCourse first = new TestOutCourse(COURSE_B, "_32_1", "222", "false", "2.1", "Third", "T", "A&B 1", "q-t");
		String firstId = createdContentId(printed(() -> assertTrue(first.persist())));
		TestOutCourse read = new TestOutCourse(firstId);
		assertEquals("222", read.getIsbn());
		assertEquals("T", read.getResourceTypes());
		assertEquals("A&B 1", read.getPrefix());
		assertEquals("q-t", read.getColumns());
		assertFalse(read.isActivationCodes());
		assertEquals("2.1", read.getSection());
		assertEquals(COURSE_B, read.getCourseId());

		// a new link to the same product gives its types and prefix to the course's other links
		assertTrue(new TestOutCourse(COURSE_B, "_32_1", "222", "true", "0", "All", "V", "P2", "").persist());
		read = new TestOutCourse(firstId);
		assertEquals("V", read.getResourceTypes());
		assertEquals("P2", read.getPrefix());
		assertEquals("q-t", read.getColumns());

		// Changes only the prefix and columns; the section must stay 2.1 after update.
		read.setPrefix("Lab 2");
		read.setColumns("");
		assertTrue(read.update());
		read = new TestOutCourse(firstId);
		assertEquals("Lab 2", read.getPrefix());
		assertEquals("", read.getColumns());
		assertEquals("2.1", read.getSection());
	}
}
