/*
 * Lays out the movement pad from buildLayout, then on a new root row a bottom-aligned table of a
 * back and a cancel button. Both forward onPress to the listener cast to Placing3DListener.
 */
package com.talderex.isometricviewer.View.toolbar;

import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.talderex.isometricviewer.control.listener.Placing3DListener;

/** Reviewing: the movement pad above a back and a cancel button. */
public class Placing3DView extends ToolbarBase {

    public Placing3DView() {
        buildLayout();
        // row() puts the button table below the pad instead of beside it.
        root.row();
        Table innerTable = new Table();
        root.add(innerTable).expand().bottom();

        innerTable.add(createButton("backUp", "backDown", new SelectingView.Press() {
            @Override
            public void onPress(int amount) {
                ((Placing3DListener) listener).onBack();
            }
        })).size(buttonSize);

        innerTable.add(createButton("cancelUp", "cancelDown", new SelectingView.Press() {
            @Override
            public void onPress(int amount) {
                ((Placing3DListener) listener).cancel();
            }
        })).size(buttonSize);
    }

    @Override
    protected ToolbarContent createContent() {
        return null;
    }
}
