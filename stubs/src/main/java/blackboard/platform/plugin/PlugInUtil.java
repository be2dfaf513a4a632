// Stand-in for the LMS host's API, written from the plug-in's calls (not the host's own code).
package blackboard.platform.plugin;

import java.io.File;

public class PlugInUtil {
	private PlugInUtil() {
	}

	/**
	 * The plug-in's own configuration folder, <lms.home>/config/plugins/<vendor>-<handle>, created
	 * when missing. The base folder is the system property lms.home, else lms-home in the working
	 * directory.
	 */
	public static File getConfigDirectory(String vendorId, String handle) throws PlugInException {
		if (!isPlainName(vendorId) || !isPlainName(handle)) {
			throw new PlugInException("bad plug-in vendor or handle: " + vendorId + ", " + handle);
		}
		File base = new File(System.getProperty("lms.home", "lms-home"));
		File dir = new File(new File(new File(base, "config"), "plugins"), vendorId + "-" + handle);
		if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
			throw new PlugInException("cannot create " + dir.getAbsolutePath());
		}
		return dir;
	}

	private static boolean isPlainName(String name) {
		return name != null && name.length() > 0 && !name.contains("/") && !name.contains("\\")
				&& !name.contains("..");
	}
}
