/*
 * Supplies a scene2d stage whose full-screen root table holds a subclass's buttons, plus a centred
 * busy spinner that replaces the buttons while hidden. Subclasses build buttons through
 * createButton, which turns each touch-down into onPress with a count of quick repeated presses on
 * the same button, and each release into onTap. They route those calls to the CameraControls
 * listener given by setListener. Field initializers, including the createContent call, run before
 * the subclass constructor adds its buttons, and render must be called each frame for the stage to
 * act and draw.
 */
package com.talderex.isometricviewer.View.toolbar;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.TimeUtils;
import com.talderex.isometricviewer.control.listener.CameraControls;
import com.talderex.isometricviewer.util.Assets;

public abstract class ToolbarBase {

    /**
     * clickCount is shared by every button of this toolbar, so a press on another button resets
     * it.
     */
    private int clickCount;
    private long lastClickTime;
    private long doubleClickNanos = 300000000L; // maximum gap between presses counted as a repeat
    /**
     * Presses are told apart by ClickListener identity; each button gets its own listener
     * instance.
     */
    protected ClickListener previousPress;
    protected ClickListener currentPress;


    protected interface ButtonAction {
        /** Called when the button is released. */
        void onTap();

        /** Called when the button is pressed, with the number of quick successive presses on it. */
        void onPress(int amount);
    }

    /**
     * Integer division of the screen width: 1080 pixels give 83, not 83.08.
     */
    protected final float buttonSize = Gdx.graphics.getWidth() / 13;
    protected CameraControls listener;

    protected Stage stage = new Stage();
    protected Table root = new Table();
    /**
     * This runs during field initialisation, before the subclass constructor body, so a subclass's
     * createContent must not depend on that subclass's own fields.
     */
    private ToolbarContent content = createContent();
    private BusyIndicator spinner;

    public ToolbarBase(){
        root.defaults().pad(10);
        root.setFillParent(true);
        stage.addActor(root);

        // Initiate spinner.
        spinner = new BusyIndicator(buttonSize);
        stage.addActor(spinner);
        // Subtracting the origin, which is half the size, centres the spinner on the screen.
        spinner.setPosition(Gdx.graphics.getWidth() / 2 - spinner.getOriginX(), Gdx.graphics.getHeight() / 2 - spinner.getOriginY());
    }

    /** Creates an image button style from the drawables for the up and down states. */
    protected ImageButton.ImageButtonStyle createStyle(String up, String down) {
        ImageButton.ImageButtonStyle buttonStyle = new ImageButton.ImageButtonStyle();
        buttonStyle.up = Assets.getInstance().getDrawable(up);
        buttonStyle.down = Assets.getInstance().getDrawable(down);
        return buttonStyle;
    }

    /** Creates an image button that forwards its presses and releases to the given action. */
    protected ImageButton createButton(String up, String down, final ButtonAction listener) {
        ImageButton btn = new ImageButton(createStyle(up, down));
        btn.addListener(new ClickListener(){
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                currentPress = this;
                long currentClickTime = TimeUtils.nanoTime();
                // The count continues only when the same button is pressed again within
                // doubleClickNanos of the last press; otherwise it restarts. Example: presses on
                // one button at 0 s and 0.2 s give 1 and 2, a third at 0.6 s gives 1, and a press
                // on another button in between also gives 1.
                if(!(previousPress != null && currentPress != null && previousPress == currentPress && currentClickTime - lastClickTime <= doubleClickNanos)){
                    clickCount = 0;
                }
                clickCount++;
                lastClickTime = currentClickTime;
                previousPress = currentPress;
                listener.onPress(clickCount);
                return super.touchDown(event, x, y, pointer, button);
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                // A release calls onTap after touch-down has already called onPress, so each touch
                // invokes both.
                listener.onTap();
                super.touchUp(event, x, y, pointer, button);
            }

        });
        return btn;
    }

    /**
     * Shared movement layout for subclasses that call it: forward and fly-up on the first row,
     * left, right and fly-down on the second, and backward on the third. Each button reports Start
     * on touch-down with the repeat count and End on release.
     */
    protected void buildLayout() {
        // Create inner table (buttons).
        Table innerTable = new Table();
        innerTable.defaults().size(buttonSize);
        root.add(innerTable).expand().fill();

        // Create up button.
        innerTable.add(createButton("topUp", "topDown", new ButtonAction(){
            @Override
            public void onTap() {
                if(listener != null) listener.onMoveForwardEnd();
            }

            @Override
            public void onPress(int amount) {
                if(listener != null) listener.onMoveForwardStart(amount);
            }

        })).padLeft(buttonSize).expandY().fillY().bottom();

        // Create fly-up button.
        innerTable.add(createButton("flyupUp", "flyupDown", new ButtonAction(){
            @Override
            public void onTap() {
                if(listener != null)  listener.onMoveUpEnd();
            }

            @Override
            public void onPress(int amount) {
                if(listener != null) listener.onMoveUpStart(amount);
            }
        })).top().right().expandX().fillX().colspan(3).bottom();

        innerTable.row();

        innerTable.add(createButton("leftUp", "leftDown", new ButtonAction(){
            @Override
            public void onTap() {
                if(listener != null) listener.onMoveLeftEnd();
            }

            @Override
            public void onPress(int amount) {
                if(listener != null) listener.onMoveLeftStart(amount);
            }
        })).padLeft(-buttonSize);

        innerTable.add(createButton("rightUp", "rightDown", new ButtonAction(){
            @Override
            public void onTap() {
                if(listener != null) listener.onStrafeRightEnd();
            }

            @Override
            public void onPress(int amount) {
                if(listener != null) listener.onStrafeRightStart(amount);
            }
        })).left();

        innerTable.add(createButton("flydownUp", "flydownDown", new ButtonAction(){
            @Override
            public void onTap() {
                if(listener != null) listener.onMoveDownEnd();
            }

            @Override
            public void onPress(int amount) {
                if(listener != null) listener.onMoveDownStart(amount);
            }
        })).top().right().expandX().fillX();

        innerTable.row();

        innerTable.add(createButton("bottomUp", "bottomDown", new ButtonAction(){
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

    public void render(float dt) {
        stage.act(dt);
        // Applying the stage viewport before drawing keeps the toolbar from being drawn with the
        // scene's viewport.
        stage.getViewport().apply();
        stage.draw();
    }

    /**
     * buttonSize keeps the value taken at construction; only the viewport follows the new size.
     */
    public void resize(int width, int height){
        stage.getViewport().update(width, height);
    }

    public void setListener(CameraControls listener) {
        this.listener = listener;
    }

    public void dispose() {
        if (stage != null) stage.dispose();
    }

    public Stage getStage() {
        return stage;
    }

    /**
     * show and hide swap the root table and the spinner, and the spinner keeps turning until show
     * resets it.
     */
    public void show(){
        spinner.hide();
        root.setVisible(true);
    }

    protected abstract ToolbarContent createContent();

    public void hide() {
        spinner.show();
        root.setVisible(false);
    }

    protected void addFadeWindow() {
        // Nothing is added when createContent returned null, as in BuildToolbar.
        if (content != null) stage.addActor(content.fadeIn());
    }
}
