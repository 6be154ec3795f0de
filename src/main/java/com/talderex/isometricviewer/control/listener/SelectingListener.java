/*
 * SelectingView's undo, mode switch and confirm buttons call these from onPress.
 */
package com.talderex.isometricviewer.control.listener;

/** Buttons of SelectingView and TapSelectingView. */
public interface SelectingListener extends CameraControls {
    void onSwitchMode();

    void onUndo();

    void advance();
}
