/*
 * The constructor calls the abstract populate, so a subclass's populate runs before that
 * subclass's own field initialisers.
 */
package com.talderex.isometricviewer.View.toolbar;

import com.kotcrab.vis.ui.widget.VisWindow;

/** A window of extra options that a toolbar may fade in; subclasses add its widgets in populate(). */
public abstract class ToolbarContent extends VisWindow {

    public ToolbarContent() {
        super("");
        populate();
    }

    public abstract void populate();
}
