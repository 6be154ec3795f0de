/*
 * Single-method interface, so a lambda or method reference can implement it.
 */
package com.talderex.isometricviewer.control;

/** A tap on the selecting screens, in screen coordinates. */
public interface SelectingCallbacks {
    void onTap(float screenX, float screenY);
}
