/*
 * Holds the plug-in's settings in static fields, loading them lazily from a JSON text file in the
 * Blackboard plug-in config directory and writing them back whenever a new configuration is
 * applied. Every getter that needs saved values first triggers the one-time load, either directly
 * or through getIsConfigured. The loaded flag then stops later calls from re-reading the file and
 * overwriting values held in memory. Both applyConfig overloads replace the fields, persist them,
 * and then ask OrbisPartnerService whether the integration validates.
 */
package com.lormelia;

import blackboard.platform.plugin.PlugInException;
import blackboard.platform.plugin.PlugInUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class Configuration {

	public static final long DEFAULT_GRADE_SERVICE_REFRESH_INTERVAL = 300000; //ms seconds; 300000 = 5 minutes
	/**
	 * Floor enforced by getGradeServiceRefreshInterval: 30000 ms is thirty seconds, and any
	 * smaller loaded or applied value is raised to it.
	 */
	public static final long MINIMUM_GRADE_SERVICE_REFRESH_INTERVAL = 30000;
	public static final int DEFAULT_LOG_LEVEL = LogLevel.ERRORS;
	/**
	 * The vendor id and handle together locate the plug-in's config directory through PlugInUtil,
	 * and load and save both use this same pair, so they read and write the same file.
	 */
	static final String VENDOR_ID = "tout";
	private static final String CONFIG_FILE_NAME = "config.txt";
	static final String CONFIG_HANDLE = "testoutintegrate";
	/**
	 * JSON key names in the saved file; load looks values up by these exact strings, so renaming
	 * one means a previously saved file no longer supplies that setting.
	 */
	private static final String CONSUMER_KEY_KEY = "ConsumerKey";
	private static final String CONSUMER_SECRET_KEY = "ConsumerSecret";
	private static final String ALLOW_ACTIVATION_CODES_KEY = "AllowActivationCodes";
	private static final String ALLOW_LICENSES_KEY = "AllowLicenses";
	private static final String ACTIVATION_URL_KEY = "ActivationUrl";
	private static final String GRADE_SERVICE_REFRESH_INTERVAL_KEY = "GradeServiceRefreshInterval";
	private static final String LOG_LEVEL_KEY = "LogLevel";
	private static final String USE_DEV_SERVERS_KEY = "UseDevServers";
	private static final String ADMINS_CANNOT_BE_TEACHERS_KEY = "AdminsCannotBeTeachers";
	public static final String DEFAULT_LAUNCH_BUTTON_TEXT = "Launch LabSim Course";
	private static final String LAUNCH_BUTTON_TEXT_KEY = "LaunchButtonText";
	private static final String IS_GET_HIGHEST_GRADE_KEY = "GetHighestGrade";
	/**
	 * Set only after a non-empty file parses fully, or by the request form of applyConfig. While
	 * it is false, each getter tries the load again, so a missing or empty file keeps the defaults
	 * below in effect and the file is checked again on every call.
	 */
	private static boolean loaded = false;
	private static String consumerKey = "";
	private static String consumerSecret = "";
	private static boolean allowActivationCodes = true;
	private static String activationCodeHelpUrl = "";
	private static boolean allowLicenses = true;
	private static int logLevel = DEFAULT_LOG_LEVEL;
	private static long gradeServiceRefreshInterval = DEFAULT_GRADE_SERVICE_REFRESH_INTERVAL;
	private static boolean useDevServers = false;
	private static boolean isAdminsNotTeachers = false;
	private static String launchButtonText = DEFAULT_LAUNCH_BUTTON_TEXT;
	private static boolean isGetHighestGrade = false;
	
	/**
	 * Reads the whole file into one string, with line breaks dropped, and parses it as a single
	 * JSON object. The first five keys are read with throwing getters and so must be present; the
	 * rest fall back to defaults when absent. Any exception, such as malformed JSON or a missing
	 * required key, is printed and swallowed, leaving loaded false. Fields assigned before the
	 * failure keep their new values, and the next call tries again.
	 */
	private static void loadConfiguration() throws PlugInException, IOException {
		if (!loaded) {
			try {
				File myConfigDir = PlugInUtil.getConfigDirectory(VENDOR_ID, CONFIG_HANDLE);
				File myConfigFile = new File(myConfigDir, CONFIG_FILE_NAME);
				if (myConfigFile.exists()) {
					BufferedReader bufferedReader = new BufferedReader(new FileReader(myConfigFile));
					String fullText = "";
					String inputLine;
					while((inputLine = bufferedReader.readLine()) != null) {
						fullText += inputLine;
					}
					bufferedReader.close();
					if (fullText.length() > 0) {
						JSONObject config = new JSONObject(fullText);
						// log the configuration without the consumer secret
						JSONObject loggedConfig = new JSONObject(config.toString());
						loggedConfig.remove(CONSUMER_SECRET_KEY);
						System.out.println(loggedConfig.toString());
						consumerKey = config.getString(CONSUMER_KEY_KEY);
						consumerSecret = config.getString(CONSUMER_SECRET_KEY);
						allowActivationCodes = config.getBoolean(ALLOW_ACTIVATION_CODES_KEY);
						activationCodeHelpUrl = config.getString(ACTIVATION_URL_KEY);
						allowLicenses = config.getBoolean(ALLOW_LICENSES_KEY);
						if (config.has(GRADE_SERVICE_REFRESH_INTERVAL_KEY)) {
							gradeServiceRefreshInterval = config.getLong(GRADE_SERVICE_REFRESH_INTERVAL_KEY);
						} else {
							gradeServiceRefreshInterval = Configuration.DEFAULT_GRADE_SERVICE_REFRESH_INTERVAL;
						}
						if (config.has(LOG_LEVEL_KEY)) {
							logLevel = config.getInt(LOG_LEVEL_KEY);
						} else {
							logLevel = Configuration.DEFAULT_LOG_LEVEL;
						}
						if (config.has(USE_DEV_SERVERS_KEY)) {
							useDevServers= config.getBoolean(USE_DEV_SERVERS_KEY);
						} else {
							useDevServers = false;
						}
						if (config.has(Configuration.ADMINS_CANNOT_BE_TEACHERS_KEY)) {
							isAdminsNotTeachers = config.getBoolean(Configuration.ADMINS_CANNOT_BE_TEACHERS_KEY);
						} else {
							isAdminsNotTeachers = false;
							System.out.println("AdminsCannotBeTeachers not found, set to default");
						}
						if (config.has(Configuration.LAUNCH_BUTTON_TEXT_KEY)) {
							launchButtonText = config.getString(Configuration.LAUNCH_BUTTON_TEXT_KEY);
						} else {
							launchButtonText = Configuration.DEFAULT_LAUNCH_BUTTON_TEXT;
						}
						if (config.has(Configuration.IS_GET_HIGHEST_GRADE_KEY)) {
							isGetHighestGrade = config.getBoolean(Configuration.IS_GET_HIGHEST_GRADE_KEY);
						} else {
							isGetHighestGrade = false;
							System.out.println("GetHighestGrade not found, set to default");
						}						
						// Reached only after every key has been read, so a parse that fails
						// partway is retried on the next call.
						loaded = true;
					}
				}
				
			} catch (Exception e) {
				System.out.printf("Configuration.loadConfiguration error %s\n", e);
			}
		}
	}
	
	/**
	 * Rewrites the file as a single-line JSON object holding every current field, including the
	 * secret, then logs a copy with the secret removed. Errors while building or writing are
	 * printed to stderr and rethrown, and the writer is closed in every case. Errors from locating
	 * the directory or opening the writer are thrown before the try.
	 */
	private static void saveConfiguration() throws PlugInException, IOException {
		File myConfigDir = PlugInUtil.getConfigDirectory(VENDOR_ID, CONFIG_HANDLE);
		File myConfigFile = new File(myConfigDir, CONFIG_FILE_NAME);
		if (myConfigFile.exists()) {
			myConfigFile.delete();
		}
		BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(myConfigFile));
		try {
			JSONObject configObject = new JSONObject();
			configObject.put(CONSUMER_KEY_KEY, consumerKey);
			configObject.put(CONSUMER_SECRET_KEY, consumerSecret);
			configObject.put(ALLOW_ACTIVATION_CODES_KEY, allowActivationCodes);
			configObject.put(ALLOW_LICENSES_KEY, allowLicenses);
			configObject.put(ACTIVATION_URL_KEY, activationCodeHelpUrl);
			configObject.put(GRADE_SERVICE_REFRESH_INTERVAL_KEY, gradeServiceRefreshInterval);
			configObject.put(LOG_LEVEL_KEY, logLevel);
			configObject.put(USE_DEV_SERVERS_KEY, useDevServers);
			configObject.put(Configuration.ADMINS_CANNOT_BE_TEACHERS_KEY, isAdminsNotTeachers);
			configObject.put(Configuration.LAUNCH_BUTTON_TEXT_KEY, launchButtonText);
			configObject.put(Configuration.IS_GET_HIGHEST_GRADE_KEY, isGetHighestGrade);
			// log the configuration without the consumer secret
			JSONObject loggedConfig = new JSONObject(configObject.toString());
			loggedConfig.remove(CONSUMER_SECRET_KEY);
			System.out.println(loggedConfig.toString());
			bufferedWriter.write(configObject.toString());
		} catch (Exception e) {
			System.err.printf("Configuration.saveConfiguration error %s", e);
			throw e;
		} finally {
			bufferedWriter.close();
		}
	}
	
	public static String getConsumerKey() throws IOException, PlugInException {
		loadConfiguration();
		return consumerKey;
	}
	
	public static String getConsumerSecret() throws IOException, PlugInException {
		loadConfiguration();
		return consumerSecret;
	}
	
	public static boolean getAllowActivationCodes() throws IOException, PlugInException {
		loadConfiguration();
		return allowActivationCodes;
	}
	
	public static String getAllowActivationCodesStr() throws IOException, PlugInException {
		loadConfiguration();
		return (allowActivationCodes) ? "on" : "off";
	}
	
	public static String getActivationCodeHelpUrl() throws IOException, PlugInException {
		loadConfiguration();
		return activationCodeHelpUrl; 
	}
	
	public static boolean getAllowLicenses() throws IOException, PlugInException {
		loadConfiguration();
		return allowLicenses;
	}
	
	public static String getAllowLicensesStr() throws IOException, PlugInException {
		loadConfiguration();
		return (allowLicenses) ? "on" : "off";
	}
	
	/**
	 * Unlike the earlier getters it declares no checked exceptions, because it loads through
	 * getIsConfigured, which swallows load failures.
	 */
	public static String getLaunchButtonText() {
		getIsConfigured(); // loads the saved configuration once
		return launchButtonText;
	}
	
	/**
	 * Takes every setting from form parameters, and a flag is true when its parameter is present
	 * at all, whatever its value. A missing logLevel becomes LogLevel.OFF rather than the default,
	 * and a missing gradeRefreshInterval becomes the five-minute default. A non-numeric value for
	 * either throws NumberFormatException before saving, after the fields above it already hold
	 * their new values. The launch button text is not read, so its current value is saved
	 * unchanged.
	 */
	public static boolean applyConfig(HttpServletRequest request) throws IOException, PlugInException, NoSuchAlgorithmException, InvalidKeyException, JSONException {
		consumerKey = request.getParameter("consumerKey");
		consumerSecret = request.getParameter("consumerSecret");
		allowActivationCodes = (request.getParameter("activationCodes") != null);
		activationCodeHelpUrl = request.getParameter("activationCodeHelpUrl");
		allowLicenses = (request.getParameter("licenses") != null);
		logLevel = (request.getParameter("logLevel") == null) ? LogLevel.OFF : Integer.parseInt(request.getParameter("logLevel"));
		gradeServiceRefreshInterval = (request.getParameter("gradeRefreshInterval") == null) ?  Configuration.DEFAULT_GRADE_SERVICE_REFRESH_INTERVAL : Long.parseLong(request.getParameter("gradeRefreshInterval"));
		useDevServers = (request.getParameter("useDevServers") != null);
		isAdminsNotTeachers = (request.getParameter("isAdminsNotTeachers") != null);
		isGetHighestGrade = (request.getParameter("isGetHighestGrade") != null);
		// Marking the config as loaded stops a later getter from reloading the file over these
		// in-memory values, even if the save below throws.
		loaded = true;
		saveConfiguration();
		// The result is the IntegrationValidated flag from the partner product list, fetched after
		// the save.
		JSONObject response = new JSONObject(OrbisPartnerService.getAvailTestOutProducts());
		return response.getBoolean("IntegrationValidated");
	}
	
	/**
	 * Same as the request overload, but every value, including the launch button text, comes in as
	 * an argument. It does not set loaded, so if nothing had loaded before, the next getter reads
	 * the freshly saved file back.
	 */
	public static boolean applyConfig(String consumerKey, String consumerSecret, boolean allowActivationCodes, boolean allowLicenses, 
			String activationCodeHelperUrl, int logLevel, long refreshInterval, boolean useDevServers, boolean isAdminsNotTeachers,
			String launchButtonText, boolean isGetHighestGrade) throws InvalidKeyException, JSONException, PlugInException, NoSuchAlgorithmException, IOException {
		Configuration.consumerKey = consumerKey;
		Configuration.consumerSecret = consumerSecret;
		Configuration.allowActivationCodes = allowActivationCodes;
		Configuration.allowLicenses = allowLicenses;
		Configuration.activationCodeHelpUrl = activationCodeHelperUrl;
		Configuration.logLevel = logLevel;
		Configuration.gradeServiceRefreshInterval = refreshInterval;
		Configuration.useDevServers = useDevServers;
		Configuration.isAdminsNotTeachers = isAdminsNotTeachers;
		Configuration.launchButtonText = launchButtonText;
		Configuration.isGetHighestGrade = isGetHighestGrade;
		saveConfiguration();
		JSONObject response = new JSONObject(OrbisPartnerService.getAvailTestOutProducts());
		return response.getBoolean("IntegrationValidated");
	}
	
	/**
	 * Tries the one-time load and returns true only when the config has been loaded or applied and
	 * both the consumer key and the secret are non-empty. A failed load leaves loaded false, so
	 * the result is false.
	 */
	public static boolean getIsConfigured() {
		try {
			loadConfiguration();
		} catch (Exception e) {
		}
		if (loaded && consumerKey != null && consumerKey.length() > 0 && consumerSecret != null && consumerSecret.length() > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Triggers no load, so until another getter has loaded the file it compares against
	 * DEFAULT_LOG_LEVEL. A message passes when its level value is less than or equal to the
	 * configured one, so a higher configured value admits more levels.
	 */
	public static boolean shouldLog(int level) {
		if (level <= logLevel) {
			return true;
		} else {
			return false;
		}
	}
	
	public static long getGradeServiceRefreshInterval() {
		getIsConfigured(); // loads the saved configuration once
		// The clamped value is stored as well as returned, e.g. a saved 10000 becomes 30000, and
		// that stored value is what the next save writes.
		if (gradeServiceRefreshInterval < Configuration.MINIMUM_GRADE_SERVICE_REFRESH_INTERVAL) {
			gradeServiceRefreshInterval = Configuration.MINIMUM_GRADE_SERVICE_REFRESH_INTERVAL;
		}
		return gradeServiceRefreshInterval;
	}
	
	public static boolean isUseDevServers() {
		getIsConfigured(); // loads the saved configuration once
		return useDevServers;
	}
	
	public static int getLogLevel() {
		getIsConfigured(); // loads the saved configuration once
		return logLevel;
	}
	
	public static boolean isAdminsNotTeachers() {
		getIsConfigured(); // loads the saved configuration once
		return isAdminsNotTeachers;
	}
	
	/**
	 * Changes memory only, and nothing is persisted until an applyConfig call saves. If the file
	 * has not loaded yet, the first load overwrites this value.
	 */
	public static void setAdminsNotTeachers(boolean isAdminsNotTeachers) {
		Configuration.isAdminsNotTeachers = isAdminsNotTeachers;
	}
	public static boolean isGetHighestGrade() {
		getIsConfigured(); // loads the saved configuration once
		return isGetHighestGrade;
	}

	public static void setGetHighestGrade(boolean isGetHighestGrade) {
		Configuration.isGetHighestGrade = isGetHighestGrade;
	}
}
