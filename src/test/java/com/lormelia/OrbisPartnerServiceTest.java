/*
 * Tests the vendor service's helpers directly: URL signing, the user type code sent for a course
 * member, and the HTML product list. These checks call static methods against data loaded from the
 * running test host, and one toggles a configuration flag, restoring it in finally.
 */
package com.lormelia;

import static com.lormelia.PluginHost.*;
import static org.junit.jupiter.api.Assertions.*;

import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.user.UserDbLoader;

import java.net.URLEncoder;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class OrbisPartnerServiceTest {

	@BeforeAll
	static void startHost() throws Exception {
		start();
	}

	@Test
	void signedUrlSignsEachRawValueAfterItsName() throws Exception {
		// The signature base string joins each name and raw value in order, with opv, version and
		// sid first; a null value signs and sends as empty, and a null name drops the pair.
		URLBuilder builder = new URLBuilder("http://vendor.test/x.aspx");
		builder.addQuery("consumerkey", "test-key");
		builder.addQuery("prefix", "Unit 1&2");
		builder.addQuery("empty", null);
		builder.addQuery(null, "dropped");
		String sid = OrbisPartnerService.getServerId();
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec("test-secret".getBytes("UTF-8"), "HmacSHA256"));
		// The HMAC-SHA256 of that string with the test secret is Base64-encoded, then URL-encoded
		// as the last parameter, while "Unit 1&2" is sent encoded as Unit+1%262.
		String signature = Base64.getEncoder().encodeToString(
				mac.doFinal(("opv2version1.2.0.1sid" + sid + "consumerkeytest-keyprefixUnit 1&2empty").getBytes("UTF-8")));
		assertEquals("http://vendor.test/x.aspx?opv=2&version=1.2.0.1&sid=" + sid + "&consumerkey=test-key&prefix=Unit+1%262&empty="
				+ "&signature=" + URLEncoder.encode(signature, "UTF-8"), builder.getSignedURL());
	}

	private static String userType(String userId) throws Exception {
		Course course = ((CourseDbLoader) pm().getLoader(CourseDbLoader.TYPE)).loadById(id(COURSE_A));
		User user = ((UserDbLoader) pm().getLoader(UserDbLoader.TYPE)).loadById(id(userId));
		return OrbisPartnerService.getUserType(course, user);
	}

	@Test
	void userTypeIsStudentTeacherOrOther() throws Exception {
		// Users come back as S, T or F for course A; _5_1 counts as T until admins are set not to
		// be teachers, and finally restores the flag.
		assertEquals("S", userType("_2_1"));
		assertEquals("T", userType("_1_1"));
		assertEquals("T", userType("_4_1"));
		assertEquals("F", userType("_6_1"));
		assertEquals("T", userType("_5_1"));
		Configuration.setAdminsNotTeachers(true);
		try {
			assertEquals("F", userType("_5_1"));
			assertEquals("T", userType("_1_1"));
		} finally {
			Configuration.setAdminsNotTeachers(false);
		}
	}

	@Test
	void productSelectEscapesIsbnAndTitle() {
		JSONObject products = new JSONObject().put("products",
				array(new JSONObject().put("productISBN", "1<2").put("productTitle", "A&B's \"Lab\"")));
		// The ISBN and title are HTML-escaped in both the value and the label, and a null product
		// list gives an empty string.
		assertTrue(OrbisPartnerService.constructProductSelect(products)
				.contains("<option value='1&lt;2'>A&amp;B&#39;s &quot;Lab&quot; (ISBN: 1&lt;2)</option>"));
		assertEquals("", OrbisPartnerService.constructProductSelect(null));
	}
}
