/*
 * Holds three user data strings in one lazily created shared instance, each starting as "0". Every
 * accessor is synchronized on that instance, so reads and writes of these fields from different
 * threads are serialized.
 */
package com.tms.zenmevel.coop;

public class CoopUser {

	private static CoopUser instance;

	private String userData = "0";
	private String unUpdatedDataOfUser = "0";
	private String tournamentDataServer = "0";

	/**
	 * Creates the instance on the first call and returns the same object afterwards.
	 */
	protected static CoopUser getInstance() {

		if (instance == null) {
			instance = new CoopUser();
		}

		return instance;
	}

	protected synchronized String getUserData() {
		return userData;
	}

	protected synchronized void setUserData(String userData) {
		this.userData = userData;
	}

	protected synchronized String getUnUpdatedDataOfUser() {
		return unUpdatedDataOfUser;
	}

	protected synchronized void setUnUpdatedDataOfUser(String data) {
		this.unUpdatedDataOfUser = data;
	}

	protected synchronized String getTournamentDataServer() {
		return tournamentDataServer;
	}

	public synchronized void setTournamentDataServer(String tournamentDataServer) {
		this.tournamentDataServer = tournamentDataServer;
	}
}
