/*
 * Stand-in for the face of the native core library (com.prisatro.corefacade): it hands out the
 * core's logger, which keeps the UI events that the telephony driver reports.
 */
package com.prisatro.corefacade.coremanagement;

import com.prisatro.corefacade.logger.CoreLogger;

public class CoreManager {

	private static final CoreManager s_service = new CoreManager();
	private final CoreLogger m_logger = new CoreLogger();

	public static CoreManager getService() {
		return s_service;
	}

	public CoreLogger getCoreLogger() {
		return m_logger;
	}
}
