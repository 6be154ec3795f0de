/*
 * Shared layout of both selecting toolbars: the protected constructor adds the movement pad only
 * when asked, then one bottom row of undo, mode switch and confirm. The switch images come from
 * the caller and every button forwards onPress to the listener cast to SelectingListener. Press
 * gives these buttons an empty onTap so only presses act.
 */
package com.talderex.isometricviewer.View.toolbar;

import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.talderex.isometricviewer.control.listener.SelectingListener;

/** Top-down selecting: undo, switch to the perspective view and confirm, in a row at the bottom. */
public class SelectingView extends ToolbarBase {

    public SelectingView() {
        // The public form uses the 3d switch images and no pad; TapSelectingView passes the 2d
        // images and true.
        this("up3d", "down3d", false);
    }

    protected SelectingView(String switchUp, String switchDown, boolean movementPad) {
        if (movementPad) {
            buildLayout();
            root.row();
        }
        Table innerTable = new Table();
        root.add(innerTable).expand().bottom();

        innerTable.add(createButton("undoUp", "undoDown", new Press() {
            @Override
            public void onPress(int amount) {
                ((SelectingListener) listener).onUndo();
            }
        })).size(buttonSize);

        innerTable.add(createButton(switchUp, switchDown, new Press() {
            @Override
            public void onPress(int amount) {
                ((SelectingListener) listener).onSwitchMode();
            }
        })).size(buttonSize);

        innerTable.add(createButton("tickUp", "tickDown", new Press() {
            @Override
            public void onPress(int amount) {
                ((SelectingListener) listener).advance();
            }
        })).size(buttonSize);
    }

    /** A button that acts on press only. */
    abstract static class Press implements ButtonAction {
        /**
         * Package-private, so other toolbars here such as AreaSelectingView and Placing3DView
         * reuse it and supply only onPress.
         */
        @Override
        public void onTap() {
        }
    }

    @Override
    protected ToolbarContent createContent() {
        return null;
    }
}
