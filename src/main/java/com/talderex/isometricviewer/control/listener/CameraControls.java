package com.talderex.isometricviewer.control.listener;

/** The movement pad of ToolbarBase: each press starts a camera move (count = quick presses, 2 or more is fast), its release stops it. */
public interface CameraControls {
    void onMoveRightStart(int count);

    void dispatchZoomEnd();

    void onStrafeLeftStart(int count);

    void dispatchPanEnd();

    void onMoveLeftStart(int count);

    void dispatchLongPressEnd();

    void onStrafeRightStart(int count);

    void dispatchTapEnd();

    void onMoveUpStart(int count);

    void dispatchPinch();

    void onMoveDownStart(int count);

    void dispatchFling();
}
