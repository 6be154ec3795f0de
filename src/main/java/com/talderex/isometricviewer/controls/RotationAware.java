/*
 * PlacingCameraController turns its drag vectors back by getRotation, read as degrees, before
 * calling the pan methods.
 */
package com.talderex.isometricviewer.controls;

/** A placing screen whose building the controllers move: panLeft moves it by `by` world units along x, panForward along z. */
public interface RotationAware {
    float getRotation();

    void panLeft(float by);

    void panForward(float by);
}
