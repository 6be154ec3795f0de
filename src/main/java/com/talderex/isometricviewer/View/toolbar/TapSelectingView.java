/*
 * Differs from SelectingView only in switch images and the pad; its listener must still be a
 * SelectingListener.
 */
package com.talderex.isometricviewer.View.toolbar;

/** Perspective selecting: the movement pad above the undo, switch-to-top-down and confirm row. */
public class TapSelectingView extends SelectingView {

    public TapSelectingView() {
        super("up2d", "down2d", true);
    }
}
