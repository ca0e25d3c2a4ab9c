package com.prisatro.ipc;

/**
 * Brings the application's task back to the front, e.g. once the Tango application has answered.
 */
public interface TaskStateController {
	void bringToForeground();
}
