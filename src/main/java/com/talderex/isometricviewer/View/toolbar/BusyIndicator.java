/*
 * Spins a hidden-by-default image about its centre. The origin is set to half the size, and each
 * act while visible turns it by 3 degrees per frame, not scaled by delta.
 */
package com.talderex.isometricviewer.View.toolbar;

import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.talderex.isometricviewer.util.Assets;

/** Rotating image shown while the toolbar is hidden. */
public class BusyIndicator extends Image {

    public BusyIndicator(float size) {
        super(Assets.getInstance().getDrawable("pickaxeic"));
        this.setVisible(false);
        this.setSize(size, size);
        this.setOrigin(size / 2, size / 2);

    }

    @Override
    public void act(float delta) {
        super.act(delta);
        if (isVisible()) {
            this.rotateBy(-3);
        }
    }

    public void show(){
        this.setVisible(true);
    }

    public void hide(){
        this.setVisible(false);
        // Resetting the rotation makes the next show start upright.
        this.setRotation(0);
    }
}
