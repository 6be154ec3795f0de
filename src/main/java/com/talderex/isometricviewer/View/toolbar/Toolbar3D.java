/*
 * Builds a cross of four movement buttons at the bottom left of the root table, then a row of
 * rotate, direction and confirm buttons, and supplies an extra panel whose button opens the 2D
 * placing screen. Movement buttons call the base CameraControls listener and check it for null.
 * The action buttons cast it to Controls3D and act only on touch-down. Touch-down passes the count
 * of quick repeated presses on the same button.
 */
package com.talderex.isometricviewer.View.toolbar;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.talderex.isometricviewer.control.listener.Controls3D;
import com.kotcrab.vis.ui.widget.VisCheckBox;
import com.kotcrab.vis.ui.widget.VisTextButton;

public class Toolbar3D extends ToolbarBase {

    public Toolbar3D() {
        // The movement table goes into root first, and row() puts the action buttons below it.
        buildBuildingButtons();
        root.row();

        // Create rotation button.
        Table innerTable = new Table();

        root.add(innerTable).center().bottom().size(buttonSize);
        // Rotate calls onConfirm and direction opens the 2D placing screen; both casts need a
        // non-null Controls3D listener.
        ImageButton rotateButton = createButton("rotateUp", "rotateDown", new ButtonAction() {
            @Override
            public void onTap() {
            }

            @Override
            public void onPress(int amount) {
                ((Controls3D) listener).onConfirm();
            }
        });
        innerTable.add(rotateButton).size(buttonSize);

        ImageButton directionButton = createButton("up3d", "down3d", new ButtonAction() {
            @Override
            public void onTap() {
            }

            @Override
            public void onPress(int amount) {
                ((Controls3D) listener).openPlacing2dScreen();
            }
        });
        innerTable.add(directionButton).size(buttonSize);

        ImageButton tickButton = createButton("tickUp", "tickDown", new ButtonAction() {
            @Override
            public void onTap() {
            }

            @Override
            public void onPress(int amount) {
                ((Controls3D) listener).advance();
            }
        });
        innerTable.add(tickButton).size(buttonSize);
    }

    private void buildBuildingButtons() {
        // Create inner table (buttons).
        Table innerTable = new Table();
        innerTable.defaults().size(buttonSize);
        // expand with bottom and left pins the cross to the lower-left corner of its cell.
        root.add(innerTable).expand().bottom().left();

        // Create up button.
        innerTable.add(createButton("buildingupUp", "buildingupDown", new ButtonAction(){
            @Override
            public void onTap() {
                // Release calls the matching End method, pairing with the Start call that
                // touch-down made with the repeat count.
                if(listener != null) listener.onMoveForwardEnd();
            }

            @Override
            public void onPress(int amount) {
                if(listener != null) listener.onMoveForwardStart(amount);
            }
        })).padLeft(buttonSize);

        innerTable.row();

        innerTable.add(createButton("buildingLeftUp", "buildingLeftDown", new ButtonAction(){
            @Override
            public void onTap() {
                if(listener != null) listener.onMoveLeftEnd();
            }
            @Override
            public void onPress(int amount) {
                if(listener != null)listener.onMoveLeftStart(amount);
            }
        })).left();

        innerTable.add(createButton("buildingRightUp", "buildingRightDown", new ButtonAction(){
            @Override
            public void onTap() {
                if(listener != null) listener.onStrafeRightEnd();
            }
            @Override
            public void onPress(int amount) {
                if(listener != null) listener.onStrafeRightStart(amount);
            }
        }));

        innerTable.row();

        innerTable.add(createButton("buildingdownUp", "buildingdownDown", new ButtonAction(){
            @Override
            public void onTap() {
                if(listener != null) listener.onMoveBackwardEnd();
            }
            @Override
            public void onPress(int amount) {
                if(listener != null) listener.onMoveBackwardStart(amount);
            }
        })).padLeft(buttonSize);
    }

    @Override
    protected ToolbarContent createContent() {
        return new ToolbarContent() {

            @Override
            public void populate() {
                add(new VisCheckBox("Copy air")).row();
                Preferences dimensionPreferences = Gdx.app.getPreferences("dimensionPrefs");
                // The label is read from preferences on each populate: 3D when placing2d is true,
                // otherwise 2D.
                String dimension = dimensionPreferences.getBoolean("placing2d", false) ? "3D" : "2D";
                // Unlike the 2D toolbar's panel, this button opens the 2D placing screen instead
                // of saving a placement.
                VisTextButton buildButton = new VisTextButton(dimension, new ChangeListener() {
                    @Override
                    public void changed(ChangeEvent event, Actor actor) {
                        ((Controls3D) Toolbar3D.this.listener).openPlacing2dScreen();
                    }
                });
                add(buildButton);
            }
        };
    }

}
