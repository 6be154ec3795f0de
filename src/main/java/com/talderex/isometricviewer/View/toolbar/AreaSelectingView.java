/*
 * Builds a table pinned to the lower right with two level rows, each a label spanning two cells
 * above a raise and a lower button, and a confirm button beneath. Every button forwards to the
 * toolbar's listener cast to AreaSelectingListener, so that listener must implement it or the
 * first button event throws ClassCastException. onPress calls the matching increase or decrease
 * method and onTap the matching settle method; the labels change only when setMinLevel or
 * setMaxLevel is called.
 */
package com.talderex.isometricviewer.View.toolbar;

import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.talderex.isometricviewer.control.listener.AreaSelectingListener;
import com.talderex.isometricviewer.util.Assets;

/**
 * Level trimming: the lower and the upper level, each with its value and raise and lower buttons
 * (held to keep moving), then confirm.
 */
public class AreaSelectingView extends ToolbarBase {
    private final VisLabel minLabel = new VisLabel();
    private final VisLabel maxLabel = new VisLabel();

    public AreaSelectingView() {
        Table innerTable = new Table();
        // expand with bottom and right pushes the inner table into the lower right corner of root.
        root.add(innerTable).expand().bottom().right();

        // The upper level row is added first so it sits above the lower one; colspan(2) lets the
        // label span both button columns.
        innerTable.add(maxLabel).colspan(2).row();
        // The amount given to onPress is not used; every call is forwarded as it comes.
        innerTable.add(createButton("buildingupUp", "buildingupDown", new ButtonAction() {
            @Override
            public void onTap() {
                ((AreaSelectingListener) listener).settleMaxIncrease();
            }

            @Override
            public void onPress(int amount) {
                ((AreaSelectingListener) listener).increaseMax();
            }
        })).size(buttonSize);
        // The row() after this second button closes the row, so the lower level label starts a new
        // one.
        innerTable.add(createButton("buildingdownUp", "buildingdownDown", new ButtonAction() {
            @Override
            public void onTap() {
                ((AreaSelectingListener) listener).settleMaxDecrease();
            }

            @Override
            public void onPress(int amount) {
                ((AreaSelectingListener) listener).decreaseMax();
            }
        })).size(buttonSize).row();

        innerTable.add(minLabel).colspan(2).row();
        innerTable.add(createButton("buildingupUp", "buildingupDown", new ButtonAction() {
            @Override
            public void onTap() {
                ((AreaSelectingListener) listener).settleMinIncrease();
            }

            @Override
            public void onPress(int amount) {
                ((AreaSelectingListener) listener).increaseMin();
            }
        })).size(buttonSize);
        innerTable.add(createButton("buildingdownUp", "buildingdownDown", new ButtonAction() {
            @Override
            public void onTap() {
                ((AreaSelectingListener) listener).settleMinDecrease();
            }

            @Override
            public void onPress(int amount) {
                ((AreaSelectingListener) listener).decreaseMin();
            }
        })).size(buttonSize).row();

        // Confirm is a SelectingView.Press, so its tap does nothing and only onPress calls
        // advance; colspan(2) stretches it under both button columns.
        innerTable.add(createButton("tickUp", "tickDown", new SelectingView.Press() {
            @Override
            public void onPress(int amount) {
                ((AreaSelectingListener) listener).advance();
            }
        })).size(buttonSize).colspan(2);
    }

    public void setMinLevel(int level) {
        // The label reads the localized bottomlevel string, a space and the number, so level 12
        // gives that string followed by " 12".
        minLabel.setText(Assets.getInstance().getLocalized("bottomlevel") + " " + level);
    }

    public void setMaxLevel(int level) {
        maxLabel.setText(Assets.getInstance().getLocalized("toplevel") + " " + level);
    }

    @Override
    protected ToolbarContent createContent() {
        // Null means no options window for this toolbar.
        return null;
    }
}
