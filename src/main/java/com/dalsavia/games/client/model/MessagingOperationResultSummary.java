/*
 * Holds the outcome of a messaging operation: MSISDNs and BSB ids split into successful and
 * unsuccessful lists, plus a project id. Callers fill it through the setters or by adding to the
 * returned lists, then read it back or log it through toString.
 */
package com.dalsavia.games.client.model;

import java.util.ArrayList;
import java.util.List;

public class MessagingOperationResultSummary {
	/**
	 * Every list starts empty, so a getter returns null only after a setter was given null.
	 */
	private List<String> successfulMsisdns = new ArrayList<String>();
	private List<String> successfulBSBIds = new ArrayList<String>();
	private List<String> unsuccessfulBSBIds = new ArrayList<String>();
	private String projectId = null;
	private List<String> unsuccessfulMsisdns = new ArrayList<String>();


	/**
	 * 
	 * @return successfulMsisdns
	 **/
	public List<String> getSuccessfulMsisdns() {
		return successfulMsisdns;
	}

	public void setSuccessfulMsisdns(List<String> successfulMsisdns) {
		// Keeps the caller's list itself rather than a copy, so later edits through either
		// reference are shared.
		this.successfulMsisdns = successfulMsisdns;
	}

	/**
	 * 
	 * @return successfulBSBIds
	 **/
	public List<String> getSuccessfulBSBIds() {
		return successfulBSBIds;
	}

	public void setSuccessfulBSBIds(List<String> successfulBSBIds) {
		this.successfulBSBIds = successfulBSBIds;
	}

	/**
	 * 
	 * @return unsuccessfulBSBIds
	 **/
	public List<String> getUnsuccessfulBSBIds() {
		return unsuccessfulBSBIds;
	}

	public void setUnsuccessfulBSBIds(List<String> unsuccessfulBSBIds) {
		this.unsuccessfulBSBIds = unsuccessfulBSBIds;
	}

	/**
	 * 
	 * @return projectId
	 **/
	public String getProjectId() {
		return projectId;
	}

	/**
	 * The project id starts as null and may stay null.
	 */
	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	/**
	 * 
	 * @return unsuccessfulMsisdns
	 **/
	public List<String> getUnsuccessfulMsisdns() {
		return unsuccessfulMsisdns;
	}

	public void setUnsuccessfulMsisdns(List<String> unsuccessfulMsisdns) {
		this.unsuccessfulMsisdns = unsuccessfulMsisdns;
	}


	@Override
	public String toString()  {
		StringBuilder sb = new StringBuilder();
		sb.append("class MessagingOperationResultSummary {\n");
		sb.append("  successfulMsisdns: ").append(successfulMsisdns).append("\n");
		sb.append("  successfulBSBIds: ").append(successfulBSBIds).append("\n");
		sb.append("  unsuccessfulBSBIds: ").append(unsuccessfulBSBIds).append("\n");
		// A null projectId appends as the text "null".
		sb.append("  projectId: ").append(projectId).append("\n");
		sb.append("  unsuccessfulMsisdns: ").append(unsuccessfulMsisdns).append("\n");
		// Output looks like "class MessagingOperationResultSummary {", then one "  name: value"
		// line for each field, then "}".
		sb.append("}\n");
		return sb.toString();
	}

}
