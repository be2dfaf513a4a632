/*
 * A mutable record of one score result for a user on a resource within a class, with a success
 * flag and an integer reason code. toQueryString joins most of the fields into a single
 * "~"-separated string.
 */
package com.lormelia;

public class ScoreUpdate {
	private String classId;
	private String resourceGuid;
	private String userId;
	private String resultDateTime;
	private Double score;
	private boolean success;
	private int reason;
	
	/**
	 * The no-argument form uses empty strings, a score of 0.0, false and 0, so no getter returns
	 * null unless a setter or the other constructor stores one.
	 */
	public ScoreUpdate()
	{
		this.classId = "";
		this.resourceGuid = "";
		this.userId = "";
		this.resultDateTime = "";
		this.score = 0.0;
		this.success = false;
		this.reason = 0;
	}
	
	public ScoreUpdate(String classId, String resourceGuid, String userId, String resultDateTime, Double score, boolean success, int reason)
	{
		this.classId = classId;
		this.resourceGuid = resourceGuid;
		this.userId = userId;
		this.resultDateTime = resultDateTime;
		this.score = score;
		this.success = success;
		this.reason = reason;
	}

	public String getClassId() {
		return classId;
	}

	public void setClassId(String classId) {
		this.classId = classId;
	}

	public String getResourceGuid() {
		return resourceGuid;
	}

	public void setResourceGuid(String resourceGuid) {
		this.resourceGuid = resourceGuid;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getResultDateTime() {
		return resultDateTime;
	}

	public void setResultDateTime(String resultDateTime) {
		this.resultDateTime = resultDateTime;
	}

	public Double getScore() {
		return score;
	}

	public void setScore(Double score) {
		this.score = score;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public int getReason() {
		return reason;
	}

	public void setReason(int reason) {
		this.reason = reason;
	}
	
	public String toQueryString()
	{
		// Joins six fields in a fixed order and leaves out score. For example, classId "c",
		// resourceGuid "r", userId "u", resultDateTime "t", success true and reason 2 give
		// "c~r~u~t~true~2".
		return String.format("%s~%s~%s~%s~%s~%s", classId, resourceGuid, userId, resultDateTime, success, reason);
	}
}
