/*
 * Keeps a single ProjectManager for the whole process and creates it on the first request.
 */
package net.torverex.android.library.logic;

import android.content.Context;

/**
 * The one manager of the project's data, made when the SDK session is up (MainActivity, message
 * 10010).
 */
public class ProjectManager {

	private static ProjectManager projectManager = null;

	/**
	 * synchronized makes sure two threads calling at once still share one instance. The context is
	 * not stored.
	 */
	public static synchronized ProjectManager getProjectManager(Context context) {
		if (projectManager == null) {
			projectManager = new ProjectManager();
		}
		return projectManager;
	}
}
