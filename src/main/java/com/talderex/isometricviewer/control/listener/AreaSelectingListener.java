/*
 * AreaSelectingView calls the increase and decrease methods from onPress, the settle methods from
 * onTap and advance from confirm; the pad calls come from CameraControls.
 */
package com.talderex.isometricviewer.control.listener;

/** Buttons of AreaSelectingView: a press starts moving a level, its release settles it. */
public interface AreaSelectingListener extends CameraControls {
    void increaseMin();

    void settleMinIncrease();

    void decreaseMin();

    void settleMinDecrease();

    void increaseMax();

    void settleMaxIncrease();

    void decreaseMax();

    void settleMaxDecrease();

    void advance();
}
