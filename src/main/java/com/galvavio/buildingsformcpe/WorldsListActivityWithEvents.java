/*
 * Fills in WorldsListActivity's hooks: its events go to AppSingleton.logEvent, both outcomes of
 * the world search are logged by name, and each PendingAction passed to handleEvent runs at once
 * on the calling thread.
 */
package com.galvavio.buildingsformcpe;

import com.talderex.isometricviewer.PendingAction;
import com.talderex.isometricviewer.WorldsListActivity;

/**
 * The world list of the app: its events go to AppSingleton's log, and a pending action runs.
 */
public class WorldsListActivityWithEvents extends WorldsListActivity {

	@Override
	protected void logEvent(String eventName) {
		AppSingleton.logEvent(eventName);
	}

	@Override
	protected void onNoWorldsFound() {
		logEvent("noWorldsFound");
	}

	@Override
	protected void onWorldsFound() {
		logEvent("worldsFound");
	}

	@Override
	protected void handleEvent(PendingAction action) {
		action.run();
	}
}
