/*
 * Lays out the base movement buttons, then a row of five buttons for level up, level down, rotate,
 * direction and confirm, all reporting to the listener cast to Controls2D. Touch-down calls
 * onPress with the repeat count and release calls onTap, so the level buttons change a level bound
 * on touch and then rebuild or refresh on release. createContent supplies an extra panel with a
 * checkbox and a button that saves the placement.
 */
package com.talderex.isometricviewer.View.toolbar;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.talderex.isometricviewer.control.listener.Controls2D;
import com.kotcrab.vis.ui.widget.VisCheckBox;
import com.kotcrab.vis.ui.widget.VisTextButton;

public class Toolbar2D extends ToolbarBase {

    public Toolbar2D() {
        // buildLayout adds the movement table to root first, and row() puts the action buttons on
        // the line below it.
        buildLayout();
        root.row();


        // Create level and rotation buttons.
        Table innerTable = new Table();
        root.add(innerTable).center().bottom().size(buttonSize);

        // These casts need a non-null Controls2D listener, unlike the movement buttons in
        // buildLayout, which check for null.
        ImageButton levelUpButton = createButton("buildingupUp", "buildingupDown", new ButtonAction(){
            @Override
            public void onTap() {
                ((Controls2D) listener).onRebuild();
            }

            @Override
            public void onPress(int amount) {
                ((Controls2D) listener).onMaxLevelChanged(amount);
            }
        });
        innerTable.add(levelUpButton).size(buttonSize);

        ImageButton levelDownButton = createButton("buildingdownUp", "buildingdownDown", new ButtonAction(){
            @Override
            public void onTap() {
                ((Controls2D) listener).onRefresh();
            }

            @Override
            public void onPress(int amount) {
                ((Controls2D) listener).onMinLevelChanged(amount);
            }
        });
        innerTable.add(levelDownButton).size(buttonSize);

        // Rotate, direction and confirm act only on touch-down; their onTap does nothing.
        ImageButton rotateButton = createButton("rotateUp", "rotateDown", new ButtonAction() {
            @Override
            public void onTap() {
            }

            @Override
            public void onPress(int amount) {
                ((Controls2D) listener).onSecondary();
            }
        });
        innerTable.add(rotateButton).size(buttonSize);

        ImageButton directionButton = createButton("up2d", "down2d", new ButtonAction() {
            @Override
            public void onTap() {
            }

            @Override
            public void onPress(int amount) {
                ((Controls2D) listener).savePlacement();
            }
        });
        innerTable.add(directionButton).size(buttonSize);

        ImageButton tickButton = createButton("tickUp", "tickDown", new ButtonAction() {
            @Override
            public void onTap() {
            }

            @Override
            public void onPress(int amount) {
                ((Controls2D) listener).advance();
            }
        });
        innerTable.add(tickButton).size(buttonSize);
    }

    @Override
    protected ToolbarContent createContent() {
        return new ToolbarContent() {

            @Override
            public void populate() {
                add(new VisCheckBox("Copy air")).row();
                Preferences dimensionPreferences = Gdx.app.getPreferences("dimensionPrefs");
                // The preference is read each time populate runs: when placing2d is true the
                // button reads 3D, otherwise 2D.
                String dimension = dimensionPreferences.getBoolean("placing2d", false) ? "3D" : "2D";
                // Pressing it saves the placement, the same call the direction button makes.
                VisTextButton buildButton = new VisTextButton(dimension, new ChangeListener() {
                    @Override
                    public void changed(ChangeEvent event, Actor actor) {
                        ((Controls2D) Toolbar2D.this.listener).savePlacement();
                    }
                });
                add(buildButton);
            }
        };
    }

}
