/*
 * Confirm, cancel, opening the Placing2d screen and advance, plus the pad callbacks.
 */
package com.talderex.isometricviewer.control.listener;

/** Buttons of Toolbar3D (top-down placing). */
public interface Controls3D extends CameraControls {
    void onConfirm();

    void onCancel();

    void openPlacing2dScreen();

    void advance();
}
