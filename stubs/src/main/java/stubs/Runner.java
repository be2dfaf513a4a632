/*
 * Stand-in for the LMS host: the runner that plays the host's part. It is not the host, only what
 * lets the plug-in run here: an embedded Tomcat 9 with Jasper that deploys the plug-in's war (or,
 * for tests, src/main/webapp with the classes already on the class path), serves the vendor
 * service stand-in under /OrbisPartner/LMSIntegration/* and points the plug-in at it through the
 * system property orbispartner.host, and signs a user in through ContextFilter.
 */
package stubs;

import java.io.File;
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;

import blackboard.data.course.Course;
import blackboard.data.navigation.CourseToc;

public class Runner {
	public static final String CONTEXT_PATH = "/plugin";

	private final Tomcat tomcat;

	private Runner(Tomcat tomcat) {
		this.tomcat = tomcat;
	}

	/** Starts the host on the port (0 for a free one) with the plug-in deployed from a war or a folder. */
	public static Runner start(int port, File webapp) throws Exception {
		File lmsHome = new File(System.getProperty("lms.home", "target/lms-home"));
		System.setProperty("lms.home", lmsHome.getPath());
		lmsHome.mkdirs();
		Tomcat tomcat = new Tomcat();
		File baseDir = Files.createTempDirectory(lmsHome.toPath(), "tomcat").toFile();
		new File(baseDir, "webapps").mkdirs();
		tomcat.setBaseDir(baseDir.getPath());
		tomcat.setPort(port);
		tomcat.getConnector();
		// The plug-in sees the host's classes (blackboard.*) through this loader, as in the host.
		tomcat.getServer().setParentClassLoader(Runner.class.getClassLoader());

		Context plugin = tomcat.addWebapp(CONTEXT_PATH, webapp.getAbsolutePath());
		// The host's pages are UTF-8, and so are the forms they post.
		plugin.setRequestCharacterEncoding("UTF-8");
		plugin.addServletContainerInitializer((classes, servletContext) ->
				servletContext.addFilter("bbContext", new ContextFilter()).addMappingForUrlPatterns(null, false, "/*"), null);

		Context vendor = tomcat.addContext("/OrbisPartner", null);
		Tomcat.addServlet(vendor, "vendor", new VendorServlet());
		vendor.addServletMappingDecoded("/LMSIntegration/*", "vendor");

		tomcat.start();
		System.setProperty("orbispartner.host", "http://localhost:" + tomcat.getConnector().getLocalPort());
		return new Runner(tomcat);
	}

	public int getPort() {
		return tomcat.getConnector().getLocalPort();
	}

	public void stop() throws LifecycleException {
		tomcat.stop();
		tomcat.destroy();
	}

	public static void main(String[] args) throws Exception {
		File war = new File(System.getProperty("plugin.war", "target/plugin.war"));
		if (!war.isFile()) {
			System.err.println("No plug-in war at " + war.getAbsolutePath() + ": build it first.");
			System.exit(1);
		}
		Runner runner = start(Integer.getInteger("port", 8080), war);
		String base = "http://localhost:" + runner.getPort() + CONTEXT_PATH;
		System.out.println("[lms] plug-in at " + base + "   (add bb_user=<user name> to any URL to sign in as another user)");
		System.out.println("[lms]   settings: " + base + "/settings");
		for (Course course : HostStore.get().getCourses()) {
			for (CourseToc toc : HostStore.get().getTocs(course.getId())) {
				String query = "?course_id=" + course.getId() + "&content_id=" + toc.getContentId();
				System.out.println("[lms] course " + course.getCourseId() + " (batch uid " + course.getBatchUid() + "), content area " + toc.getContentId() + ":");
				System.out.println("[lms]   add a course link:        " + base + "/createcourse" + query);
				System.out.println("[lms]   add a custom exam link:   " + base + "/createexam" + query);
				System.out.println("[lms]   add a certification link: " + base + "/createcertification" + query);
			}
		}
		runner.tomcat.getServer().await();
	}
}
