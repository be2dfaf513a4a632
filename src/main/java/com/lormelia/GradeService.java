/*
 * Keeps Blackboard gradebook columns and scores in step with a remote grade service by polling it
 * on a background timer. The servlet context's start callback schedules PollingTask and the stop
 * callback cancels it. Each run pages through getClassSyncs responses by token. Each class sync on
 * a page either rebuilds a course's columns or writes student results into them, then the page's
 * custom exam and certification results are handled, and per-result statuses are sent back.
 * Columns are recognized by external assessment ids made of a fixed prefix plus isbn, section and
 * guid, and the static remove methods delete columns and their scores by matching the start of
 * that id.
 */
package com.lormelia;

import blackboard.base.FormattedText;
import blackboard.data.content.Content;
import blackboard.data.course.CourseMembership;
import blackboard.data.gradebook.Lineitem;
import blackboard.data.gradebook.Score;
import blackboard.data.gradebook.impl.Attempt;
import blackboard.data.gradebook.impl.OutcomeDefinitionScale;
import blackboard.data.user.User;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.gradebook.LineitemDbLoader;
import blackboard.persist.gradebook.LineitemDbPersister;
import blackboard.persist.gradebook.ScoreDbLoader;
import blackboard.persist.gradebook.ScoreDbPersister;
import blackboard.persist.gradebook.ext.OutcomeDefinitionScaleDbLoader;
import blackboard.persist.gradebook.ext.OutcomeDefinitionScaleDbPersister;
import blackboard.persist.gradebook.impl.OutcomeDefinitionDbPersister;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.plugin.PlugInException;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * As a ServletContextListener it gets the container's start and stop callbacks; apart from the
 * timer it keeps no state, and each poll loads what it needs fresh from the Blackboard persistence
 * manager.
 */
public class GradeService implements ServletContextListener {
	/**
	 * Created in contextInitialized and cancelled in contextDestroyed; it is null until the start
	 * callback has run.
	 */
	private Timer timer;
	
	///////////////////////////////////////////////////////////////////////////////////
	//
	// contextInitialized
	//
	// contextInitialized is called when the app server starts - this starts the timer 
	// that polls for grade updates
	//
	///////////////////////////////////////////////////////////////////////////////////
	@Override
	public void contextInitialized(ServletContextEvent servletContextEvent) {
		// The true argument makes the timer thread a daemon, so it does not keep the JVM alive at
		// shutdown; a Timer runs its tasks one after another on this single thread, so two polls
		// never overlap.
		timer = new Timer("GradeService-Polling Timer", true);
		// The configured value is used as milliseconds for both the first delay and the period, so
		// the first poll happens one interval after startup rather than at once.
		long interval = Configuration.getGradeServiceRefreshInterval();
		if(Configuration.shouldLog(LogLevel.DEBUG))
			System.out.printf("\n\ncontextInitialized - grade service timer interval: %s\n\n", interval);
		
		// Fixed-rate scheduling keys on the planned start times: if one poll runs longer than the
		// interval, the delayed polls then start back to back to catch up instead of the whole
		// schedule sliding.
		timer.scheduleAtFixedRate(
				new GradeService.PollingTask(), interval, interval);
	}

	///////////////////////////////////////////////////////////////////////////////////
	//
	// contextDestroyed
	//
	// contextDestroyed is called when the app server exits - this stops the timer 
	// that polls for grade updates
	//
	///////////////////////////////////////////////////////////////////////////////////
	@Override
	public void contextDestroyed(ServletContextEvent servletContextEvent) {
		// Cancelling stops future polls but does not interrupt a poll already running, which
		// finishes its page loop.
		timer.cancel();
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	//
	// PollingTask
	//
	// PollingTask is executed by the timer and gets grade updates from the TestOut server 
	// and updates grades in the specified Blackboard courses
	//
	///////////////////////////////////////////////////////////////////////////////////
	public class PollingTask extends TimerTask {
		
		/**
		 * Maps assessment id string to line item for one course. The map is a snapshot taken at
		 * call time, so callers rebuild it after deleting columns; if two columns share an id, the
		 * later one in the loader's list wins.
		 */
		private HashMap<String, Lineitem> buildResourceLineItemHash(Id courseId) throws PersistenceException {
			BbPersistenceManager bbPm = PersistenceServiceFactory
					.getInstance().getDbPersistenceManager();
			HashMap<String, Lineitem> existingItems = new HashMap<String, Lineitem>();

			LineitemDbLoader liloader = (LineitemDbLoader) bbPm.getLoader("LineitemDbLoader");
			List<Lineitem> items = liloader.loadByCourseId(courseId);
			// check for existing items
			for (Lineitem item : items) {
				// Only external columns are considered because every column this class creates is
				// given an external assessment location.
				if (item.getAssessmentLocation() == Lineitem.AssessmentLocation.EXTERNAL) {
					String id = item.getAssessmentId().toString();
					if (id.startsWith("TESTOUT-")) {
						existingItems.put(id, item);
					}
				}
			}
			
			return existingItems;
		}
		
		///////////////////////////////////////////////////////////////////////////////////
		//
		// run
		//
		// Calls the TestOut web service getClassSyncs to get grades for courses, then
		// update grades in Blackboard courses
		//
		///////////////////////////////////////////////////////////////////////////////////
		@Override
		public void run() {

			// Carries the next page's token between iterations; the loop test at the bottom
			// repeats only while it is non-null and non-empty.
			String lastTokenId = null;
			do {
				try {
					// The first call passes null. Later calls pass the token from the previous
					// page. The token is cleared until this page's own is read, so a request that
					// fails ends the poll instead of being repeated at once.
					String pageTokenId = lastTokenId;
					lastTokenId = null;
					JSONObject response = OrbisPartnerService.getClassSyncs(pageTokenId);
					if (!response.has("tokenId")) {
						if(Configuration.shouldLog(LogLevel.DEBUG)) {
							System.out.printf("no tokenId %s\n", response);
							OrbisPartnerService.logToServer("Debug", "no token id " + response.toString());
						}
						// In a do-while, continue jumps to the loop test. With no tokenId, the
						// loop ends, and the next poll asks again.
						continue;
					}
					else if(Configuration.shouldLog(LogLevel.DEBUG))
						System.out.printf("%s\n", response);
					// From here on the token is set, so if anything later in this page throws, the
					// outer catch logs it and the loop still goes on to request the next page.
					lastTokenId = response.getString("tokenId");
					// An empty token ends paging at once, and the class syncs and other results in
					// this same response are not processed.
					if (lastTokenId.equals("")) {
						lastTokenId = null;
						break;
					}

					// get persisters for DB persistence
					BbPersistenceManager bbPm = PersistenceServiceFactory
							.getInstance().getDbPersistenceManager();
					// Persisters and loaders are fetched once per page and shared by every class
					// sync and by the custom exam and certification handlers below.
					LineitemDbPersister lineItemPersister = (LineitemDbPersister) bbPm
							.getPersister("LineitemDbPersister");
					ScoreDbPersister scorePersister = (ScoreDbPersister) bbPm.getPersister("ScoreDbPersister");
					ScoreDbLoader scoreDbLoader = (ScoreDbLoader) bbPm.getLoader("ScoreDbLoader");
					CourseDbLoader cloader = (CourseDbLoader) bbPm.getLoader("CourseDbLoader");
					CourseMembershipDbLoader cmloader = (CourseMembershipDbLoader) bbPm.getLoader("CourseMembershipDbLoader");
					// get grades for section
					JSONArray classSynchs = response.getJSONArray("classSynchs");
					if(Configuration.shouldLog(LogLevel.DEBUG)) {
						System.out.printf("Got class synchs %s\n", classSynchs.length());
						if( classSynchs.length() == 0 )
							System.out.printf("Response = %s\n", response.toString());
					}
					// Gathers one status entry per handled result on this page; the whole list is
					// sent in one call after every class sync and the extra result arrays are
					// handled.
					List<ScoreUpdate> scoreUpdates = new ArrayList<>();
					for (int i = 0; i < classSynchs.length(); i++) {
						JSONObject classSynch = classSynchs.getJSONObject(i);
						// The classId from the response is taken as a Blackboard course id in
						// external string form.
						Id courseId = bbPm.generateId(blackboard.data.course.Course.DATA_TYPE, classSynch.getString("classId"));
						// check whether Blackboard course exists
						blackboard.data.course.Course c;
						// A course that is missing or fails to load skips only this class sync;
						// the rest of the page still runs.
						try {
							c = cloader.loadById(courseId);
						}
						catch( KeyNotFoundException ke ) {
							if(Configuration.shouldLog(LogLevel.ERRORS))
								System.err.printf("TestOut GradeService course %s not found\n", courseId);
							continue;
						}
						catch(Exception e) {
							if(Configuration.shouldLog(LogLevel.ERRORS)) {
								System.err.printf("TestOut GradeService load course %s failed\n", courseId);
								e.printStackTrace(System.err);
							}
							continue;
						}
						// Each class sync is handled either as column definitions, when
						// isResourceDefinitions is true, or as student results; the column map
						// built here is the one the results branch uses.
						if (c != null) {
							// build hash of current resource line items
							HashMap<String, Lineitem> existingItems = buildResourceLineItemHash(courseId);
							// check for new resources
							if (classSynch.getBoolean("isResourceDefinitions")) {
								if(Configuration.shouldLog(LogLevel.DEBUG)) {
									System.out.printf("Got gradebook columns %s\n", classSynchs.length());
									System.out.printf("%s\n", response.toString());
									if( classSynchs.length() == 0 )
										System.out.printf("Response = %s\n", response.toString());
								}
								// Definitions replace the existing columns: the matching columns
								// and their scores are deleted first, then each listed resource is
								// added back, so a resource dropped from the list loses its column
								// and all of its scores.
								String isbn = classSynch.getString("isbn");
								String classId = classSynch.getString("classId");
								String section = "";
								if(classSynch.has("section") && classSynch.getString("section").length() > 0) {
									section = classSynch.getString("section");
									if(Configuration.shouldLog(LogLevel.DEBUG)) {
										System.out.printf("run() removeScoresForSection(%s,%s,%s)\n", classSynch.getString("classId"), section, isbn);
									}
									
									// Only columns whose id starts with the prefix plus isbn plus
									// section are deleted; removeSynch is false, so the remote
									// sync record is kept.
									GradeService.removeScoresForSection(classId, isbn, section, false);									
								}
								else {
									// If not run for a section all scores for the
									// isbn must be removed in case a resource has
									// been removed
									if(Configuration.shouldLog(LogLevel.DEBUG)) {
										System.out.printf("run() removeScoresForISBN(%s,%s)\n", classSynch.getString("classId"), isbn);
									}
									
									// This deletes every column whose id starts with the prefix
									// plus isbn, which also covers the section columns of that
									// isbn; false keeps the remote sync record.
									GradeService.removeScoresForISBN(classId, isbn, false);
								}
							
								// rebuild hash of resources after delete
								existingItems = buildResourceLineItemHash(courseId);
								
								// add resources not already defined as gradebook items
								JSONArray resources = classSynch.getJSONArray("resources");
								// Without the rebuild just above, the deleted columns would still
								// be in the map and their resources would be skipped here instead
								// of recreated.
								for (int j = 0; j < resources.length(); j++) {
									JSONObject resource = resources.getJSONObject(j);
									String resourceGuid = resource.getString("resourceGuid");
									String displayTitle = resource.getString("displayTitle");
									String resourceType = resource.getString("resourceType");
									int possPoints = resource.getInt("possPoints");
									// The id joins prefix, isbn, section (empty when absent) and
									// resource guid with no separator; the results branch builds
									// the same string to find the column, so both must stay in
									// step. For isbn 123, section A and guid g1 the id is the
									// prefix followed by 123Ag1.
									String id = "TESTOUT-" + isbn + section + resourceGuid;
									// A match means a column with this exact id survived the
									// delete above; it is left as it is, and its name and points
									// are not updated.
									if (existingItems.containsKey(id)) {
										if(Configuration.shouldLog(LogLevel.DEBUG))
											System.out.printf("run() Column exists %s %s\n", courseId, id);
									} else {
										Lineitem li = new Lineitem();
										li.setCourseId(courseId);
										li.setAssessmentId(id, Lineitem.AssessmentLocation.EXTERNAL);
										li.setName(displayTitle);
										li.setIsAvailable(true);
										li.setPointsPossible(possPoints);
										// The one-letter resource type picks the column type
										// label; any other value, including an empty string, gets
										// the generic resource label.
										if (resourceType.equals("V"))
											li.setType("LabSim Video");
										else if (resourceType.equals("D"))
											li.setType("LabSim Demo");
										else if (resourceType.equals("T"))
											li.setType("LabSim Text Lesson");
										else if (resourceType.equals("E"))
											li.setType("LabSim Exam");
										else if (resourceType.equals("S"))
											li.setType("LabSim Lab");
										else
											li.setType("LabSim Resource");
										li.setWeight(1.0f);
										
										if(Configuration.shouldLog(LogLevel.DEBUG)) 
											System.out.printf("run() Add column %s %s-%s-%s\n", courseId, id, li.getType(), li.getName());
										
										// The map is not updated after this write; later class
										// syncs still see the new column because the map is
										// rebuilt for each class sync.
										lineItemPersister.persist(li);
									}
								}
							}
							// process grades
							else {
								// Section is read the same way as in the definitions branch so
								// that the column id rebuilt below matches the one created there.
								String isbn = classSynch.getString("isbn");
								JSONArray results = classSynch.getJSONArray("results");
								String section = "";
								if(classSynch.has("section") && classSynch.getString("section").length() > 0) 
									section = classSynch.getString("section");
								
								if(Configuration.shouldLog(LogLevel.DEBUG))
									System.out.printf("Process grades for %s,%s\n", isbn, results.length());
								for (int j = 0; j < results.length(); j++) {
									String loggingId = "";
									// Each result has its own try, so a bad entry adds a status 3
									// update and the loop goes on with the next result.
									try {
										JSONObject result = results.getJSONObject(j);
										String userIdStr = result.getString("userId");									
										String resourceGuid = result.getString("resourceGuid");
										String resultDateTime = result.getString("resultDateTime");
										// getDouble throws when score or possPoints is missing or
										// not numeric, which the per-result catch turns into
										// status 3.
										Double scoreValue = result.getDouble("score");
										Double possPoints = result.getDouble("possPoints");
										loggingId = String.format("User: %s Resource: %s Section: %s ResultDateTime: %s", userIdStr, resourceGuid, section, resultDateTime);
										// score is a fraction: round it to two places, then scale by the possible points
										int grade = (int)Math.round( Math.round( scoreValue * 100.0 ) / 100.0 * possPoints);
										// Worked example of the grade above: score 0.876 with
										// possPoints 50 gives round(87.6) = 88, then 0.88 times 50
										// = 44.0, stored as 44. The column id here uses the same
										// formula as the definitions branch.
										String resourceId = "TESTOUT-" + isbn + section + resourceGuid;
										// does line item exist
										if(Configuration.shouldLog(LogLevel.DEBUG))
											System.out.printf("Update grade %s,%s,%s\n", userIdStr, resultDateTime, scoreValue);
										// A result whose resource has no column is reported with
										// status 2 and nothing is stored.
										if (existingItems.containsKey(resourceId)) {
											Lineitem li = existingItems.get(resourceId);
											// userId is taken as a Blackboard user id in external
											// string form; the membership lookup ties it to this
											// course.
											Id userId = bbPm.generateId(User.DATA_TYPE, userIdStr);
											// find course membership for user
											CourseMembership cm;
											// If the membership lookup throws, status 1 is
											// reported and the result is skipped; this log line is
											// printed whatever the log level.
											try {
												cm = cmloader
														.loadByCourseAndUserId(c.getId(),userId);
											} catch (Exception e) {
												System.out.printf("run() loadByCourseAndUserId(%s,%s) failed %s\n", c.getId(), userId, e.toString());
												OrbisPartnerService.logToServer("Info", "loadByCourseAndUserId failed - " + c.getId().toString() + "," + userId.toString() + " " + e.toString());
												
												scoreUpdates.add(new ScoreUpdate(classSynch.getString("classId"), resourceGuid, userIdStr,
														resultDateTime, scoreValue, false, 1));
												
												continue;
											}
											if(Configuration.shouldLog(LogLevel.DEBUG)) {
												System.out.printf("LineItem %s,%s,%s,%s,%s\n", li.getId(), li.getName(), li.getType(), li.getWeight(), li.getOutcomeDefinition().getScale().getTitle());
												System.out.printf("User id %s, Membership Id %s Membership User Id %s\n", 
														userId,cm.getId(), cm.getUserId());
											}

											// The current scale is read before the score is
											// written; it decides below whether the column still
											// has to be switched to the percentage scale.
											OutcomeDefinitionScale existingScale = li.getOutcomeDefinition().getScale();
											if(Configuration.shouldLog(LogLevel.DEBUG)) {
												System.out.println("existing scale");
												System.out.println(existingScale);
											}
											// update score
											Score score = new Score();
											// the result time is used as the attempt id
											score.setAttemptId(resultDateTime, Score.AttemptLocation.EXTERNAL);											
											score.setCourseMembershipId(cm.getId()); 		// course membership user
											score.setLineitemId(li.getId());
											// Result times are parsed as yyyy.MM.dd HH:mm:ss in
											// UTC; a string in another format throws here, which
											// lands in the per-result catch as status 3.
											SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
											sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
											Date scoreDate = sdf.parse(resultDateTime);
											Calendar resultTimeCalendar = Calendar.getInstance();
											resultTimeCalendar.setTime(scoreDate);
											Calendar nowCalendar = Calendar.getInstance();
											// The score's added and changed dates are the
											// processing time; the parsed result time is used only
											// for the course end-date check below.
											score.setDateAdded(nowCalendar);
											score.setDateChanged(nowCalendar);
											score.setModifiedDate(nowCalendar);
											// set outcome score
											score.setGrade(String.valueOf(grade));
											if(Configuration.shouldLog(LogLevel.DEBUG)) {
												System.out.println(cm);
												System.out.println(c);
											}
											
											// Three conditions skip the write: the membership is
											// unavailable, the course is unavailable, or the
											// course end date is before the result time, so a
											// result dated after the course ended is not stored.
											boolean shouldUpdateScore = true;
											if( (cm != null && !cm.getIsAvailable()) ||
												(c != null && !c.getIsAvailable()) ||
												(c != null && c.getEndDate() != null && c.getEndDate().before(resultTimeCalendar))){
												if(Configuration.shouldLog(LogLevel.DEBUG))
													System.out.printf("Course membership indicates unavailable, skip grade update\n");
												shouldUpdateScore = false;
											}
											// In highest-grade mode all scores of the column are
											// loaded and only this membership's score is compared:
											// an existing outcome score strictly greater than the
											// new integer grade blocks the write, while an equal
											// one is overwritten. Existing 45 against new 44
											// skips; existing 44 against new 44 writes.
											if(Configuration.isGetHighestGrade()){
												// have to check for existing, higher score
												List<Score> scoreList = scoreDbLoader.loadByLineitemId(li.getId());
												if(Configuration.shouldLog(LogLevel.DEBUG))
													System.out.printf("Scorelist length: %s\n", scoreList.size());
												for(Score sc : scoreList){
													if(Configuration.shouldLog(LogLevel.DEBUG)) {
														System.out.printf("ScoreDb existing score: %s\n", sc.getGrade());
														System.out.print(sc);
													}
													if(sc.getCourseMembershipId().equals(cm.getId())){
														if(Configuration.shouldLog(LogLevel.DEBUG))
															System.out.printf("Current user score: %s, %s new score %s\n", sc.getGrade(), sc.getOutcome().getScore(), grade);
														if(sc.getOutcome().getScore() > grade){
															shouldUpdateScore = false;
															if(Configuration.shouldLog(LogLevel.DEBUG))
																System.out.printf("Existing score: %s higher than grade to be updated %s score will not be updated\n", sc.getGrade(), sc.getOutcome().getScore());
														}
													}
												}
											}											
											
											if(shouldUpdateScore){
												// The score is written before the scale check, so a
												// failure in the scale block below is only logged:
												// the score stays stored and status 0 is still
												// reported.
												scorePersister.persist(score);
	
												// make sure scale is set to Percentage
												try {
													// This block runs when the column's scale type is
													// not yet "Percentage.title". It loads the course
													// scale by that title, flags it percentage and
													// numeric, and persists both the scale and the
													// outcome definition.
													if (!existingScale.getType().equals("Percentage.title")) {
														if(Configuration.shouldLog(LogLevel.DEBUG))
															System.out.println("Set scale to percentage");
	
														OutcomeDefinitionDbPersister odPersister = OutcomeDefinitionDbPersister.Default.getInstance();
														
														if(Configuration.shouldLog(LogLevel.DEBUG)) {
															System.out.println(li);
															System.out.println(li.getOutcomeDefinition());
															System.out.println(li.getOutcomeDefinition().getScale());
														}
														OutcomeDefinitionScaleDbLoader outcomeDefinitionScaleLoader = OutcomeDefinitionScaleDbLoader.Default.getInstance();
														OutcomeDefinitionScaleDbPersister outcomeDefinitionScaleDbPersister = OutcomeDefinitionScaleDbPersister.Default.getInstance();
														
														// The percentage scale is looked up per course by
														// its title, and that same scale object is then
														// attached to this column's outcome definition.
														OutcomeDefinitionScale outcomeDefinitionScale = outcomeDefinitionScaleLoader.loadByCourseIdAndTitle(courseId, "Percentage.title");
														outcomeDefinitionScale.setPercentageScale(true);
														outcomeDefinitionScale.setNumericScale(true);
														// The scale is persisted before the outcome
														// definition that points to it, and the scorable
														// flag set here is saved with the definition's
														// persist below.
														li.getOutcomeDefinition().setScorable(true);
														outcomeDefinitionScaleDbPersister.persist(outcomeDefinitionScale);
														li.getOutcomeDefinition().setScale(outcomeDefinitionScale);
														if(Configuration.shouldLog(LogLevel.DEBUG)) {
															System.out.println("Before outcomedefinition persist");
															System.out.println(li.getOutcomeDefinition());
															System.out.println(li.getOutcomeDefinition().getScale());
														}
														odPersister.persist(li.getOutcomeDefinition());
														if(Configuration.shouldLog(LogLevel.DEBUG)) {
															System.out.println("Before persist");
															System.out.println(li.getOutcomeDefinition());
															System.out.println(li.getOutcomeDefinition().getScale());
														}
													}
												} catch(Exception e) {
													System.out.printf("setScale failed %s\n",  e.toString());
													e.printStackTrace(System.err);
												}
												
												// Status 0 with true marks a stored score; the value
												// sent back is the raw score from the response, not
												// the integer grade.
												scoreUpdates.add( new ScoreUpdate(classSynch.getString("classId"), resourceGuid, userIdStr,
														resultDateTime, scoreValue, true, 0) );
											}
											else{
												if(Configuration.shouldLog(LogLevel.DEBUG))
													System.out.println("Higher score found, not updated");
												// Status 4 is reported whenever shouldUpdateScore
												// was cleared, whether by availability, by the end
												// date or by a higher existing score.
												scoreUpdates.add( new ScoreUpdate(classSynch.getString("classId"), resourceGuid, userIdStr,
														resultDateTime, scoreValue, false, 4) );
											}
										} else {
											if(Configuration.shouldLog(LogLevel.DEBUG))
												System.out.printf("Update grades %s not found\n", resourceId);

											scoreUpdates.add( new ScoreUpdate(classSynch.getString("classId"), resourceGuid, userIdStr,
													resultDateTime, scoreValue, false, 2) );
										}
									} 
									catch( Exception e ) {
										if(Configuration.shouldLog(LogLevel.ERRORS)) {
											System.err.println(String.format("TestOut GradeService Polling: Error processing result - %s%s", loggingId, e.toString()));
											e.printStackTrace(System.err);
										}
										OrbisPartnerService.logToServer("Error", String.format("TestOut GradeService Polling: Error processing result - %s", e.getMessage()));

										// The failing entry is reported under its class id, with
										// empty guid, user and time, a zero score and status 3.
										scoreUpdates.add( new ScoreUpdate(classSynch.getString("classId"), "", "",
												"", 0d, false, 3) );											
									}
								}
							}
						}
					}
					// load Custom Exam Result, which is a JSONArray
					if(response.has("CustomExamResults")) {
						JSONArray customExamResults = response.getJSONArray("CustomExamResults");
						processCustomExamScores (customExamResults, bbPm, lineItemPersister, cmloader, cloader, scorePersister);
					}
					else
						System.out.printf("CustomExamResults not found %s\n\n", response);
					
					if(response.has("ProCertResults")) {
						System.out.println("Process Pro cert results");
						JSONArray proCertResults = response.getJSONArray("ProCertResults");
						processCertScores (proCertResults, bbPm, lineItemPersister, cmloader, cloader, scorePersister);
					}
					else
						System.out.println("ProCertResults not found");
													
					// send score updates to Orb.is
					if(scoreUpdates.isEmpty() == false ) {
						// Nothing is sent when the page produced no statuses, such as a page that
						// held only column definitions.
						OrbisPartnerService.sendScoreUpdates(scoreUpdates);									
					}

				} catch (Exception ex) {
					// Anything escaping the page body lands here: statuses gathered so far on this
					// page are not sent, and the loop test still decides from lastTokenId whether
					// another page is requested.
					System.out.println("run() exception");
					ex.printStackTrace(System.out);
					OrbisPartnerService.logToServer("Error", "run() exception " + ex.getMessage());
				}
			} while (lastTokenId != null && lastTokenId.length() > 0);

		}
		
		///////////////////////////////////////////////////////////////////////////////////
		//
		// processCustomExamScores
		//
		// create a line item for a custom exam in each course as needed
		// post scores and times to the newly created line items
		//
		///////////////////////////////////////////////////////////////////////////////////
		public void processCustomExamScores(JSONArray customExamScores, 
				BbPersistenceManager bbPersistenceManager, 
				LineitemDbPersister lineItemPersister, 
				CourseMembershipDbLoader courseMembershipLoader,
				CourseDbLoader courseDbLoader,
				ScoreDbPersister scoreDbPersister ) {
			// Entries are handled in order; an exception outside the per-entry inner try, such as
			// a missing required field, jumps to the outer catch and stops the remaining entries
			// of the array.
			try {
				if(Configuration.shouldLog(LogLevel.DEBUG))
					System.out.printf("processCustomExamScores() %s to process\n%s\n", customExamScores.length(), customExamScores);
				// This loader serves only the duplicate-score check further down.
				ScoreDbLoader scoreLoader = (ScoreDbLoader) bbPersistenceManager.getLoader("ScoreDbLoader");
				// process custom exams saved results
				for(int i = 0; i < customExamScores.length(); i++) {
					JSONObject customExamScore = customExamScores.getJSONObject(i);
					if(Configuration.shouldLog(LogLevel.DEBUG))
						System.out.printf("processCustomExamScores() process %s", customExamScore);
					// ClassId is read as an external course id; a course that fails to load or
					// comes back null skips only this entry.
					Id courseId = bbPersistenceManager.generateId(blackboard.data.course.Course.DATA_TYPE, customExamScore.getString("ClassId"));
					blackboard.data.course.Course course;
					try{
						course = courseDbLoader.loadById(courseId);
					}
					catch( Exception e ) {
						System.out.printf("courseLoader.loadById(%s) exception %s\n", courseId, e.getMessage());
						continue;
					}
					
					if(course == null) {
						if(Configuration.shouldLog(LogLevel.INFO))
							System.out.printf("processCustomExamScores() course %s not found\n", courseId);							
						continue;
					}

					// Built for each entry, so a column created for an earlier entry of the same
					// exam is found here instead of being created again.
					HashMap<String, Lineitem> existingItems = buildResourceLineItemHash(courseId);
					String examGuid = customExamScore.getString("ExamGuidString");
					String displayTitle = customExamScore.getString("Title");
					// All fields are read before the remove check, so even a removal entry must
					// carry Title, PossiblePoints, ResultTime and UserId; a missing one throws
					// into the outer catch.
					float possiblePoints = (float)customExamScore.getDouble("PossiblePoints");
					boolean remove = false;
					if(customExamScore.has("Remove")) {
						remove = customExamScore.getBoolean("Remove");
					}
					// Custom exam columns use their own prefix plus the exam guid, with no isbn or
					// section in the id.
					String testOutId = "TESTOUT-CE-"+examGuid;
					String resultDateTime = customExamScore.getString("ResultTime");
					double resultScore = 0d;
					try {
						resultScore = customExamScore.getDouble("Score");
					}
					catch(Exception ex){
						// missing or invalid score counts as zero
					}
					String userIdStr = customExamScore.getString("UserId");
					// An unparseable result time falls back to the current time; the value is used
					// only for the attempt dates of a new score.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
					sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
					Date scoreDate;
					try{
						scoreDate = sdf.parse(resultDateTime);
					}
					catch(Exception e){
						scoreDate = new Date();
					}
					Calendar resultTimeCalendar = Calendar.getInstance();
					resultTimeCalendar.setTime(scoreDate);
					
					Calendar nowCalendar = Calendar.getInstance();
					if(Configuration.shouldLog(LogLevel.DEBUG))
						System.out.printf("processCustomExamScores() got %s,%s,%s,%s,%s\n", examGuid, displayTitle, resultDateTime, userIdStr, resultScore);
					
					// remove the line item and scores saved for this exam
					if(remove) {
						// Removal deletes the exam's column and all its scores only if the column
						// exists; in every case no score is written for this entry.
						if(existingItems.containsKey(testOutId)) {
							if(Configuration.shouldLog(LogLevel.DEBUG))
								System.out.printf("processCustomExamScores() remove existing %s,%s,%s\n", courseId, testOutId, displayTitle);
							removeExamScores(courseId, examGuid);
						}
						continue;
					}					
					
					// check for existing line item					
					Lineitem lineItem;
					// A missing column is created; an existing one has its possible points
					// replaced when the response carries a different value, compared as floats.
					if(!existingItems.containsKey(testOutId)) { 
						// add a line item
						lineItem = new Lineitem();
						lineItem.setCourseId(courseId);
						lineItem.setAssessmentId(testOutId, Lineitem.AssessmentLocation.EXTERNAL);
						lineItem.setName(displayTitle);
						lineItem.setIsAvailable(true);
						lineItem.setPointsPossible(possiblePoints);
						lineItem.setType("LabSim Custom Exam");
						lineItem.setWeight(1.0f);
						lineItem.setModifiedDate(nowCalendar);	
						lineItem.setDateChanged(nowCalendar);
						lineItemPersister.persist(lineItem);
						if(Configuration.shouldLog(LogLevel.INFO))
							System.out.printf("processCustomExamScores() lineitem created %s,%s,%s\n", courseId, testOutId, displayTitle);
					}
					else {
						lineItem = existingItems.get(testOutId);
						if( lineItem.getPointsPossible() != possiblePoints ) {
							// update value
							lineItem.setPointsPossible(possiblePoints);
							lineItemPersister.persist(lineItem);							
						}
						if(Configuration.shouldLog(LogLevel.INFO))
							System.out.printf("processCustomExamScores() get existing %s,%s,%s\n", courseId, testOutId, displayTitle);							
					}
					String loggingId = "";
					try{
						// A null or empty UserId means a column-only entry: the column is created
						// or updated above and no score is written.
						if(userIdStr != null && !userIdStr.isEmpty()) {
							loggingId = "user:" + userIdStr + ", resourceGuid"
									+ examGuid + ", resultDateTime"
									+ resultDateTime;
							// Unlike class-sync results, this score is taken as points and only
							// rounded half up: 72.5 becomes 73 and 72.4 becomes 72.
							int grade = (int)Math.round(resultScore);
							Id userId = bbPersistenceManager.generateId(User.DATA_TYPE, userIdStr);
							// find course membership for user
							CourseMembership cm;
							try {
								cm = courseMembershipLoader.loadByCourseAndUserId(course.getId(),userId);
							} catch (Exception e) {	
								System.out.printf("processCustomExamScores() loadByCourseAndUserId(%s) course membership not found %s\n", userId, e.getMessage());
								// continue leaves the inner try and moves on to the next entry of
								// the array.
								continue;
							}
							if(cm == null){
								System.out.printf("processCustomExamScores() loadByCourseAndUserId(%s) course membership not found\n", userId);							
								continue;
							}
							// a score of this membership with the same attempt id (result time) is a duplicate
							boolean found = false;
							// If loading the existing scores fails, found stays false and the
							// score is written anyway.
							try {
								List<Score> existingScores = scoreLoader.loadByLineitemId(lineItem.getId());
								if(existingScores != null && !existingScores.isEmpty()){
									for(Score existingScore:existingScores){
										// A duplicate needs both the same attempt id, which holds
										// the result time string, and the same membership; a
										// different result time for the same user is not treated
										// as a duplicate.
										if(existingScore.getAttemptId().equals(resultDateTime) && existingScore.getCourseMembershipId().equals(cm.getId())){
											found = true;
											break;
										}
									}
								}
							} catch (Exception e) {
								if(Configuration.shouldLog(LogLevel.INFO)){
									System.out.printf("processCustomExamScores(): load existing scores failed %s\n", e.getMessage());
								}
							}
							
							if( !found ){
								Score score = new Score();
								score.setAttemptId(resultDateTime, Score.AttemptLocation.EXTERNAL);
								score.setCourseMembershipId(cm.getId()); 		// course membership user
								score.setLineitemId(lineItem.getId());
								score.setDateAdded(nowCalendar);
								score.setDateChanged(nowCalendar);								
								score.setModifiedDate(nowCalendar);
								// set outcome score
								score.setGrade(String.valueOf(grade));
								// Each attempt in the new score's outcome gets the result time as
								// its attempted date, while the score's own dates stay at the
								// processing time.
								List<Attempt> attempts = score.getOutcome().getAttemptList();
								for(int n = 0; n < attempts.size(); n++){
									attempts.get(n).setAttemptedDate(resultTimeCalendar);
								}
			
								// update Blackboard grade
								if(Configuration.shouldLog(LogLevel.DEBUG))
									System.out.printf("processCustomExamScores(): Persist %s,%s,%s,%s,%s\n", examGuid, displayTitle, userIdStr, resultScore, score);
								scoreDbPersister.persist(score);								
							}
							else
								if(Configuration.shouldLog(LogLevel.INFO))
									System.out.printf("processCustomExamScores(): Duplicate score %s,%s,%s,%s,%s\n", examGuid, displayTitle, userIdStr, resultScore, resultDateTime);
						}
						else
							if(Configuration.shouldLog(LogLevel.INFO))
								System.out.printf("processCustomExamScores() no user (%s) passed in. Ignored.\n", userIdStr);
					} 
					catch( Exception ex ) {
						// Per-entry failures are logged only at debug level and are neither
						// reported to the server nor added to any status list.
						if(Configuration.shouldLog(LogLevel.DEBUG)) {
							System.err.printf("TestOut processCustomExamScores(): Error processing result for %s - %s\n", loggingId, ex);
							System.err.println(ex);
							ex.printStackTrace(System.err);
						}
					}
				}
			}
			catch( Exception ex ) {
				// The outer catch logs and reports to the server; entries after the failing one
				// are not processed.
				if(Configuration.shouldLog(LogLevel.ERRORS)) {
					System.err.printf("processCustomExamScores() exception %s\n", ex.getMessage());
					System.err.println(ex);
					ex.printStackTrace(System.err);
				}
				OrbisPartnerService.logToServer("Error", "processCustomExamScores() exception " + ex.getMessage());
			}											
		}
		
		/**
		 * Follows the same steps as processCustomExamScores for certification results, with its
		 * own id prefix and column type; a removal entry here calls removeCertScores without first
		 * checking that a column exists, and a null course is logged by the else branch at the
		 * end.
		 */
		private void processCertScores(JSONArray certScores, BbPersistenceManager bbPersistenceManager,
				LineitemDbPersister lineItemPersister, CourseMembershipDbLoader courseMembershipLoader, CourseDbLoader courseDbLoader,
				ScoreDbPersister scoreDbPersister) {
			try {
				if(Configuration.shouldLog(LogLevel.DEBUG))
					System.out.printf("processCertScores() %s to process\n%s\n", certScores.length(), certScores);
				ScoreDbLoader scoreLoader = (ScoreDbLoader) bbPersistenceManager.getLoader("ScoreDbLoader");
				// process certification results
				for(int i = 0; i < certScores.length(); i++) {
					JSONObject certScore = certScores.getJSONObject(i);
					if(Configuration.shouldLog(LogLevel.DEBUG))
						System.out.printf("processCertScores() process %s", certScore);
					// A course load exception skips the entry; a null course falls through to the
					// else branch at the bottom.
					Id courseId = bbPersistenceManager.generateId(blackboard.data.course.Course.DATA_TYPE, certScore.getString("ClassId"));
					blackboard.data.course.Course course;
					try{
						course = courseDbLoader.loadById(courseId);
					}
					catch( Exception e ) {
						System.out.printf("courseLoader.loadById(%s) exception %s\n", courseId, e.getMessage());
						continue;
					}
					
					if(course != null) {
						String certGuid = certScore.getString("CertificationGuidString");
						String displayTitle = certScore.getString("Title");
						// These fields are read before the remove check, so a removal entry must
						// carry them too or the outer catch ends the array.
						float possiblePoints = (float)certScore.getDouble("PossiblePoints");
						HashMap<String, Lineitem> existingItems = buildResourceLineItemHash(courseId);
						
						boolean remove = false;
						if(certScore.has("Remove")) {
							remove = certScore.getBoolean("Remove");
						}
						// Certification columns use their own prefix plus the certification guid.
						String testOutId = "TESTOUT-PC-"+certGuid;
						String resultDateTime = certScore.getString("ResultTime");
						double resultScore = 0d;
						try {
							resultScore = certScore.getDouble("Score");
						}
						catch(Exception ex){
							// missing or invalid score counts as zero
						}
						String userIdStr = certScore.getString("UserId");
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
						sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
						Date scoreDate;
						try{
							scoreDate = sdf.parse(resultDateTime);
						}
						catch(Exception e){
							scoreDate = new Date();
						}
						Calendar resultTimeCalendar = Calendar.getInstance();
						resultTimeCalendar.setTime(scoreDate);
						
						Calendar nowCalendar = Calendar.getInstance();
						if(Configuration.shouldLog(LogLevel.DEBUG))
							System.out.printf("processCertScores() got %s,%s,%s,%s,%s\n", certGuid, displayTitle, resultDateTime, userIdStr, resultScore);
						
						// remove the line item and scores saved for this certification
						if(remove) {
							if(Configuration.shouldLog(LogLevel.DEBUG))
								System.out.printf("processCertScores() remove existing %s,%s,%s\n", courseId, testOutId, displayTitle);
							// When no column exists, removeCertScores finds nothing to match and
							// deletes nothing, so no existence check is made here.
							removeCertScores(courseId, certGuid);
							continue;
						}					
						
						// check for existing line item					
						Lineitem lineItem;
						if(!existingItems.containsKey(testOutId)) { 
							// add a line item
							lineItem = new Lineitem();
							lineItem.setCourseId(courseId);
							lineItem.setAssessmentId(testOutId, Lineitem.AssessmentLocation.EXTERNAL);
							lineItem.setName(displayTitle);
							lineItem.setIsAvailable(true);
							lineItem.setPointsPossible(possiblePoints);
							lineItem.setType("LabSim Pro Certification");
							lineItem.setWeight(1.0f);
							lineItem.setModifiedDate(nowCalendar);	
							lineItem.setDateChanged(nowCalendar);
							lineItemPersister.persist(lineItem);
							if(Configuration.shouldLog(LogLevel.INFO))
								System.out.printf("processCertScores() lineitem created %s,%s,%s\n", courseId, testOutId, displayTitle);
						}
						else {
							lineItem = existingItems.get(testOutId);
							// Possible points of an existing column are replaced only when they
							// differ, compared as floats.
							if( lineItem.getPointsPossible() != possiblePoints ) {
								// update value
								lineItem.setPointsPossible(possiblePoints);
								lineItemPersister.persist(lineItem);							
							}
							if(Configuration.shouldLog(LogLevel.INFO))
								System.out.printf("processCertScores() get existing %s,%s,%s\n", courseId, testOutId, displayTitle);							
						}
						String loggingId = "";
						try{
							if(userIdStr != null && !userIdStr.isEmpty()) {
								loggingId = "user:" + userIdStr + ", resourceGuid"
										+ certGuid + ", resultDateTime"
										+ resultDateTime;
								// Same rounding as the custom exam handler: the score is points,
								// rounded half up.
								int grade = (int)Math.round(resultScore);
								Id userId = bbPersistenceManager.generateId(User.DATA_TYPE, userIdStr);
								// find course membership for user
								CourseMembership cm;
								try {
									cm = courseMembershipLoader.loadByCourseAndUserId(course.getId(),userId);
								} catch (Exception e) {	
									System.out.printf("processCertScores() loadByCourseAndUserId(%s) course membership not found %s\n", userId, e.getMessage());
									continue;
								}
								if(cm == null){
									System.out.printf("processCertScores() loadByCourseAndUserId(%s) course membership not found\n", userId);							
									continue;
								}
								// a score of this membership with the same attempt id (result time) is a duplicate
								boolean found = false;
								try {
									// Same duplicate rule as for custom exams: equal attempt id
									// (the result time) and equal membership.
									List<Score> existingScores = scoreLoader.loadByLineitemId(lineItem.getId());
									if(existingScores != null && !existingScores.isEmpty()){
										for(Score existingScore:existingScores){
											if(existingScore.getAttemptId().equals(resultDateTime) && existingScore.getCourseMembershipId().equals(cm.getId())){
												found = true;
												break;
											}
										}
									}
								} catch (Exception e) {
									if(Configuration.shouldLog(LogLevel.INFO)){
										System.out.printf("processCertScores(): load existing scores failed %s\n", e.getMessage());
									}
								}
								
								if( !found ){
									Score score = new Score();
									score.setAttemptId(resultDateTime, Score.AttemptLocation.EXTERNAL);
									score.setCourseMembershipId(cm.getId()); 		// course membership user
									score.setLineitemId(lineItem.getId());
									score.setDateAdded(nowCalendar);
									score.setDateChanged(nowCalendar);								
									score.setModifiedDate(nowCalendar);
									// set outcome score
									score.setGrade(String.valueOf(grade));
									List<Attempt> attempts = score.getOutcome().getAttemptList();
									for(int n = 0; n < attempts.size(); n++){
										attempts.get(n).setAttemptedDate(resultTimeCalendar);
									}
				
									// update Blackboard grade
									if(Configuration.shouldLog(LogLevel.DEBUG))
										System.out.printf("processCertScores(): Persist %s,%s,%s,%s,%s\n", certGuid, displayTitle, userIdStr, resultScore, score);
									scoreDbPersister.persist(score);								
								}
								else
									if(Configuration.shouldLog(LogLevel.INFO))
										System.out.printf("processCertScores(): Duplicate score %s,%s,%s,%s,%s\n", certGuid, displayTitle, userIdStr, resultScore, resultDateTime);
							}
							else
								if(Configuration.shouldLog(LogLevel.INFO))
									System.out.printf("processCertScores() no user (%s) passed in. Ignored.\n", userIdStr);							
						} 
						catch( Exception ex ) {
							// As with custom exams, per-entry failures are logged only at debug
							// level.
							if(Configuration.shouldLog(LogLevel.DEBUG)) {
								System.err.printf("TestOut processCertScores(): Error processing result for %s - %s\n", loggingId, ex);
								System.err.println(ex);
								ex.printStackTrace(System.err);
							}
						}
					}
					else
						if(Configuration.shouldLog(LogLevel.INFO))
							System.out.printf("processCertScores() course %s not found\n", courseId);							
				}
			}
			catch( Exception ex ) {
				// Entries after the failing one are not processed; the error is logged and
				// reported to the server.
				if(Configuration.shouldLog(LogLevel.ERRORS)) {
					System.err.printf("processCertScores() exception %s\n", ex.getMessage());
					ex.printStackTrace(System.err);
				}
				OrbisPartnerService.logToServer("Error", "processCertScores() exception " + ex.getMessage());
			}				
		}
	}

	///////////////////////////////////////////////////////////////////////////////////
	//
	// removeScoresForContent
	//
	// removeScoresForContent is called after an instructor has removed a TestOut content item
	// in Blackboard.  The content id passed in is used to get the html content data, which 
	// contains the isbn for the particular TestOut course content item. All line items and
	// scores for the specified isbn are then removed
	//
	///////////////////////////////////////////////////////////////////////////////////
	public static void removeScoresForContent(String course_id, String content_id, boolean removeSynch) throws PersistenceException,
			NoSuchAlgorithmException, PlugInException, InvalidKeyException,
			IOException {
		BbPersistenceManager bbPm = PersistenceServiceFactory
				.getInstance().getDbPersistenceManager();

		ContentDbLoader contentloader = (ContentDbLoader) bbPm.getLoader("ContentDbLoader");
		Id contentId = bbPm.generateId(Content.DATA_TYPE, content_id);
		// content_id is taken as an external content id; the isbn is then searched for in the
		// content's body text.
		Content content = contentloader.loadById(contentId);

		// get isbn from content
		FormattedText bodyText = content.getBody();
		String text = bodyText.getText();
		String isbn = null;
		// The lazy group takes the text after the first isbn= up to the next &: a body containing
		// ?isbn=ABC12&mode=x yields ABC12, and a parameter with no & after it does not match.
		Matcher m = Pattern.compile("isbn=(.*?)&").matcher(text);
		if (m.find()) {
			isbn = m.group(1);
		}
		
		// With no match isbn stays null, and removeScoresForISBN then does nothing, not even the
		// remote sync removal.
		removeScoresForISBN(course_id, isbn, removeSynch);
	}

	///////////////////////////////////////////////////////////////////////////////////
	//
	// removeScoresForISBN
	//
	// removeScoresForISBN is called after an instructor has removed a TestOut content item
	// in Blackboard.  The isbn for the particular TestOut course content item. All line items and
	// scores for the specified isbn are then removed.  This method is called by 
	// removeScoresForContent
	//
	///////////////////////////////////////////////////////////////////////////////////
	public static void removeScoresForISBN(String course_id, String isbn, boolean removeSynch) 
			throws PersistenceException, NoSuchAlgorithmException,
			PlugInException, InvalidKeyException, IOException {
		BbPersistenceManager bbPm = PersistenceServiceFactory
				.getInstance().getDbPersistenceManager();
		LineitemDbPersister lineItemPersister = (LineitemDbPersister) bbPm
				.getPersister("LineitemDbPersister");

		// course_id is taken as an external course id string.
		Id courseId = bbPm.generateId(blackboard.data.course.Course.DATA_TYPE, course_id);

		// A null or empty isbn is ignored; an empty one would make the prefix match every column
		// this class creates.
		if (isbn != null && isbn.length() > 0) {
			// remove the synch for all sections
			if(removeSynch)
				OrbisPartnerService.removeSynch(courseId, isbn,"");
			
			LineitemDbLoader liloader = (LineitemDbLoader) bbPm
					.getLoader("LineitemDbLoader");
			ScoreDbPersister scorePersister = (ScoreDbPersister) bbPm
					.getPersister("ScoreDbPersister");
			List<Lineitem> items = liloader.loadByCourseId(courseId);

			// check for existing items
			for (Lineitem item : items) {
				try {
					if (item.getAssessmentLocation() == Lineitem.AssessmentLocation.EXTERNAL) {
						String id = item.getAssessmentId().toString();
						// The prefix plus isbn also matches the section columns of that isbn,
						// since the section follows the isbn in the id.
						if (id.startsWith("TESTOUT-" + isbn)) {
							// Scores are deleted before their column; each column has its own try,
							// so a failed delete is logged and the loop goes on with the next
							// column.
							List<Score> scores = item.getScores();
							for (Score score : scores) {
								scorePersister.deleteById(score.getId());
							}
							lineItemPersister.deleteById(item.getId());
						}
					}
				} catch (Exception e) {
					if(Configuration.shouldLog(LogLevel.ERRORS)) {
						System.err.println("removeScoresForISBN" + e.toString());
						e.printStackTrace(System.err);
					}
				}
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////////////
	//
	// removeScoresForSection
	//
	// removeScoresForSection removes the line items and scores of a TestOut course
	// content item for one instructor section.  The isbn and the section are used to
	// identify line items for removal.
	//
	///////////////////////////////////////////////////////////////////////////////////
	public static void removeScoresForSection(String course_id, String sectionIsbn, String section, boolean removeSynch) 
			throws PersistenceException, NoSuchAlgorithmException,
			PlugInException, InvalidKeyException, IOException {
		BbPersistenceManager bbPm = PersistenceServiceFactory
				.getInstance().getDbPersistenceManager();
		LineitemDbPersister lineItemPersister = (LineitemDbPersister) bbPm
				.getPersister("LineitemDbPersister");

		Id courseId = bbPm.generateId(blackboard.data.course.Course.DATA_TYPE, course_id);

		// An empty section does nothing; run calls removeScoresForISBN instead in that case.
		if (section != null && section.length() > 0) {
			if(removeSynch)
				OrbisPartnerService.removeSynch(courseId, sectionIsbn, section);
			LineitemDbLoader liloader = (LineitemDbLoader) bbPm
					.getLoader("LineitemDbLoader");
			ScoreDbPersister scorePersister = (ScoreDbPersister) bbPm
					.getPersister("ScoreDbPersister");
			List<Lineitem> items = liloader.loadByCourseId(courseId);

			// check for existing items
			for (Lineitem item : items) {
				try {
					if (item.getAssessmentLocation() == Lineitem.AssessmentLocation.EXTERNAL) {
						String id = item.getAssessmentId().toString();
						// For isbn 123 and section A this matches every id that starts with the
						// prefix followed by 123A.
						String checkSection = "TESTOUT-" + sectionIsbn + section;
						if(Configuration.shouldLog(LogLevel.DEBUG))
							System.out.printf("removeScoresForSection(%s,%s,%s) check %s starts with %s\n", course_id, sectionIsbn, section, id, checkSection);
						if (id.startsWith(checkSection)) {
							if(Configuration.shouldLog(LogLevel.DEBUG))
								System.out.printf("removeScoresForSection(%s,%s,%s) remove scores %s\n", course_id, sectionIsbn, section, id);							
							List<Score> scores = item.getScores();
							for (Score score : scores) {
								scorePersister.deleteById(score.getId());
							}
							lineItemPersister.deleteById(item.getId());
						}
					}
				} catch (Exception e) {
					if(Configuration.shouldLog(LogLevel.ERRORS)) {
						System.err.println("removeScoresForISBN" + e.toString());
						e.printStackTrace(System.err);
					}
				}
			}
		}
	}
	
	/**
	 * Deletes each column in the course whose id starts with the custom exam prefix plus examGuid,
	 * together with its scores. All work is inside one try, so the first failure stops the
	 * remaining columns and is logged and reported to the server rather than thrown.
	 */
	public static void removeExamScores(Id courseId, String examGuid) {
		BbPersistenceManager bbPersistenceManager = PersistenceServiceFactory
				.getInstance().getDbPersistenceManager();
		try {
			LineitemDbPersister lineItemPersister = (LineitemDbPersister) bbPersistenceManager
					.getPersister("LineitemDbPersister");
			// A null or empty guid does nothing, since the bare prefix would match every custom
			// exam column.
			if(examGuid != null && examGuid.length() > 0) {
				LineitemDbLoader lineItemLoader = (LineitemDbLoader) bbPersistenceManager
						.getLoader("LineitemDbLoader");
				ScoreDbPersister scorePersister = (ScoreDbPersister) bbPersistenceManager
						.getPersister("ScoreDbPersister");
				List<Lineitem> lineItems = lineItemLoader.loadByCourseId(courseId);			
				for(Lineitem lineItem : lineItems) {
					if (lineItem.getAssessmentLocation() == Lineitem.AssessmentLocation.EXTERNAL) {
						String id = lineItem.getAssessmentId().toString();
						String checkId = "TESTOUT-CE-" + examGuid;
						if (id.startsWith(checkId)) {						
							List<Score> scores = lineItem.getScores();
							for (Score score : scores) {
								scorePersister.deleteById(score.getId());
							}
							lineItemPersister.deleteById(lineItem.getId());
						}
					}
				}
			}
		} catch (Exception e) {
			System.out.printf("removeExamScores(%s,%s) %s", courseId, examGuid, e);
			// courseId is reported in its external string form so the server log carries the same
			// id the response used.
			OrbisPartnerService.logToServer("Error", "removeExamScores failed - " + courseId.getExternalString() + "," + examGuid + " " + e.toString());
		}
	}	
	
	/**
	 * Same steps as removeExamScores for certification columns; processCertScores calls it for
	 * each removal entry, and the first failure likewise stops the remaining columns.
	 */
	public static void removeCertScores(Id courseId, String certificationGuid) {
		BbPersistenceManager bbPersistenceManager = PersistenceServiceFactory
				.getInstance().getDbPersistenceManager();
		try {
			LineitemDbPersister lineItemPersister = (LineitemDbPersister) bbPersistenceManager
					.getPersister("LineitemDbPersister");
			// A null or empty guid does nothing, since the bare prefix would match every
			// certification column.
			if(certificationGuid != null && certificationGuid.length() > 0) {
				LineitemDbLoader lineItemLoader = (LineitemDbLoader) bbPersistenceManager
						.getLoader("LineitemDbLoader");
				ScoreDbPersister scorePersister = (ScoreDbPersister) bbPersistenceManager
						.getPersister("ScoreDbPersister");
				List<Lineitem> lineItems = lineItemLoader.loadByCourseId(courseId);			
				for(Lineitem lineItem : lineItems) {
					if (lineItem.getAssessmentLocation() == Lineitem.AssessmentLocation.EXTERNAL) {
						String id = lineItem.getAssessmentId().toString();
						String checkId = "TESTOUT-PC-" + certificationGuid;
						if (id.startsWith(checkId)) {						
							List<Score> scores = lineItem.getScores();
							for (Score score : scores) {
								scorePersister.deleteById(score.getId());
							}
							lineItemPersister.deleteById(lineItem.getId());
						}
					}
				}
			}
		} catch (Exception e) {
			System.out.printf("removeCertScores(%s,%s) %s", courseId, certificationGuid, e);
			OrbisPartnerService.logToServer("Error", "removeCertScores failed - " + courseId.getExternalString() + "," + certificationGuid + " " + e.toString());
		}
	}
}
