package com.prisatro.ipc;

import android.content.Context;

import com.prisatro.util.Log;

/**
 * The library's side of the exchange with the Tango application: when that application has handed
 * back what was asked of it, the library calls bringToForeground so the user returns to the app.
 */
public class CommunicatorToService {
	private static final String TAG = "CommunicatorToService";
	private static final CommunicatorToService s_instance = new CommunicatorToService();

	private Context m_context;
	private TaskStateController m_taskStateController;

	public static CommunicatorToService getInstance() {
		return s_instance;
	}

	public synchronized void init(Context context) {
		m_context = context;
	}

	public synchronized void setTaskStateController(TaskStateController controller) {
		m_taskStateController = controller;
	}

	public synchronized void bringToForeground() {
		Log.v(TAG, "bringToForeground(context=" + m_context + ")");
		if (m_taskStateController != null) {
			m_taskStateController.bringToForeground();
		}
	}
}
