/*
 * Builds a column of two level buttons and a confirm button inside the base toolbar's root table,
 * and forwards their touches to the listener cast to BuildingControls. Each touch-down calls
 * onPress with the repeat count and each release calls onTap, so a single touch on the up button
 * changes the max level and then rebuilds.
 */
package com.talderex.isometricviewer.View.toolbar;

import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.talderex.isometricviewer.control.listener.BuildingControls;

public class BuildToolbar extends ToolbarBase {
    public BuildToolbar(){
        // Create inner table (buttons).
        Table innerTable = new Table();
        root.add(innerTable).expand().fill().size(buttonSize).bottom();

        // Create level up button.
        ImageButton buildingUpButton = createButton("buildingupUp", "buildingupDown", new ButtonAction(){
            @Override
            public void onTap() {
                ((BuildingControls) listener).onRebuild();
            }

            @Override
            public void onPress(int amount) {
                ((BuildingControls) listener).onMaxLevelChanged(amount);
            }
        });
        innerTable.add(buildingUpButton).size(buttonSize).center().bottom().expandY().fillY();

        // Create level down button.
        ImageButton buildingDownButton = createButton("buildingdownUp", "buildingdownDown", new ButtonAction() {
            @Override
            public void onTap() {
                ((BuildingControls) listener).onRefresh();
            }

            @Override
            public void onPress(int amount) {
                ((BuildingControls) listener).onMinLevelChanged(amount);
            }
        });
        innerTable.add(buildingDownButton).size(buttonSize).center().bottom();

        // Create confirm button.
        ImageButton tickButton = createButton("tickUp", "tickDown", new ButtonAction() {
            @Override
            public void onTap() {
            }

            @Override
            public void onPress(int amount) {
                ((BuildingControls) listener).advance();
            }
        });
        innerTable.add(tickButton).size(buttonSize).center().bottom();
    }

    @Override
    protected ToolbarContent createContent() {
        // With no extra content, addFadeWindow adds nothing for this toolbar.
        return null;
    }
}
