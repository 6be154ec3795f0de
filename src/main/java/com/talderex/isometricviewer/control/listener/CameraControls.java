/*
 * Six directions, each with a Start and an End method; only Start receives the count.
 */
package com.talderex.isometricviewer.control.listener;

/** The movement pad of ToolbarBase: each press starts a camera move (count = quick presses, 2 or more is fast), its release stops it. */
public interface CameraControls {
    void onMoveForwardStart(int count);

    void onMoveForwardEnd();

    void onMoveBackwardStart(int count);

    void onMoveBackwardEnd();

    void onMoveLeftStart(int count);

    void onMoveLeftEnd();

    void onStrafeRightStart(int count);

    void onStrafeRightEnd();

    void onMoveUpStart(int count);

    void onMoveUpEnd();

    void onMoveDownStart(int count);

    void onMoveDownEnd();
}
