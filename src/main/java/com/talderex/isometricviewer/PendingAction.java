/*
 * A no-argument callback with no result; whoever holds it decides when run is called.
 */
package com.talderex.isometricviewer;

/** Work that WorldsListActivity hands to handleEvent once a building was placed. */
public interface PendingAction {
    void run();
}
