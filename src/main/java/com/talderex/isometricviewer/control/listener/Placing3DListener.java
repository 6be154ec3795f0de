/*
 * Placing3DView's back and cancel buttons call these from onPress.
 */
package com.talderex.isometricviewer.control.listener;

/** Buttons of Placing3DView (reviewing). */
public interface Placing3DListener extends CameraControls {
    void onBack();

    void cancel();
}
