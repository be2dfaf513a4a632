package com.lormelia;

import static com.lormelia.PluginHost.*;
import static org.junit.jupiter.api.Assertions.*;

import blackboard.data.content.Content;
import blackboard.persist.content.ContentDbLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CertificationLinkTest {

	/**
	 * PluginHost.start returns at once when the runner is already up, so every test class can call
	 * it and the host starts once per run.
	 */
	@BeforeAll
	static void startHost() throws Exception {
		start();
	}

	/** Adds a link to the certification cert-1 in course D through the form; returns its content id. */
	private static String addLink() throws Exception {
		// A one-element array lets the lambda hand back the response page, since a lambda may only
		// capture effectively final locals.
		String[] page = new String[1];
		String printed = printed(() -> page[0] = post("/createcertification", "teacher", "course_id", COURSE_D, "parent_id", "_52_1",
				"certification", "cert-1", "certTitle", "Pro One", "certIsbn", "111", "actOptions", "1", "prefix", "Cert",
				"transferScoresCheck", "on", "possPoints", "100"));
		assertTrue(page[0].contains("<h1>Certification link saved</h1>"), page[0]);
		// createdContentId keeps the last "[lms] content created" id in the captured output, so it
		// names the link this post saved.
		return createdContentId(printed);
	}

	private static Content content(String contentId) throws Exception {
		// generateId turns the external id string, such as "_52_1", into the Id object the content
		// loader expects.
		return ((ContentDbLoader) pm().getLoader("ContentDbLoader")).loadById(pm().generateId(Content.DATA_TYPE, contentId));
	}

	@Test
	void certificationLinkFormOffersTheVendorsCertifications() throws Exception {
		String page = get("/createcertification?course_id=" + COURSE_D + "&content_id=_52_1", "teacher");
		assertTrue(page.contains("Pro One") && page.contains("Pro Two") && page.contains("action=\"createcertification\""), page);
	}

	@Test
	void creatingACertificationLinkSavesItsLaunchPageAndSettings() throws Exception {
		Content content = content(addLink());
		assertEquals("resource/x-testout-procert", content.getContentHandler());
		assertEquals("cert-1", content.getExtendedData().getValue("CertificationId"));
		// The launch URL keeps its query in the form's order: certification, ISBN, score transfer,
		// prefix and points, each taken from addLink's fields.
		assertTrue(content.getBody().getText().contains("/launchcert?activationCodes=true&cert=cert-1&isbn=111&transferScores=on&gradebookPrefix=Cert&poss=100&"));
	}

	@Test
	void modifyingACertificationLinkRewritesItAndTellsTheVendor() throws Exception {
		String contentId = addLink();
		String form = get("/modifycertification?course_id=" + COURSE_D + "&content_id=" + contentId, "teacher");
		assertTrue(form.contains("value=\"Cert\"") && form.contains("action=\"modifycertification\""), form);

		String printed = printed(() -> assertTrue(post("/modifycertification", "teacher", "course_id", COURSE_D, "parent_id", contentId,
				"prefix", "Cert 2", "transferScoresCheck", "on", "possPoints", "40").contains("Certification link saved")));
		Content content = content(contentId);
		assertEquals("Cert 2", content.getExtendedData().getValue("Prefix"));
		// The new prefix "Cert 2" is form-encoded in the launch URL, so its space appears as "+".
		assertTrue(content.getBody().getText().contains("gradebookPrefix=Cert+2&poss=40&"));
		assertTrue(printed.contains("[vendor] certification link recorded"), printed);
	}

	@Test
	void removingACertificationLinkRemovesItsColumnAndTellsTheVendor() throws Exception {
		String contentId = addLink();
		// The synch and poll make the gradebook column TESTOUT-PC-cert-1 exist, so its removal
		// with the link can be seen.
		OrbisPartnerService.resetCertSynch(COURSE_D, "cert-1", "on", "", "100");
		poll();
		assertNotNull(column(COURSE_D, "TESTOUT-PC-cert-1"));
		String printed = printed(() -> get("/removecertification?course_id=" + COURSE_D + "&content_id=" + contentId, "teacher"));
		assertNull(column(COURSE_D, "TESTOUT-PC-cert-1"));
		assertTrue(printed.contains("[vendor] certification link dropped"), printed);
		// A content id that names no link gives a page carrying the code CS 1005.
		assertTrue(get("/removecertification?course_id=" + COURSE_D + "&content_id=_999_1", "teacher").contains("CS 1005"));
	}

	@Test
	void certificationLaunchAsksForACodeAndShowsTheRefusal() throws Exception {
		String launch = "/launchcert?activationCodes=true&cert=cert-1&isbn=111&transferScores=on&gradebookPrefix=Cert&poss=100&courseBatchUid=D_BATCH";
		assertTrue(get(launch, "pupil").contains("name=\"actCode\""));
		assertTrue(post(launch + "&actCode=CODE-1", "pupil").contains("accepts no activation code"));
		// Twenty refused POSTs run beside twenty GETs; none of the refusal pages may reload the
		// launch page.
		assertEquals(0, refreshesAfterRefusals(launch));
	}
}
