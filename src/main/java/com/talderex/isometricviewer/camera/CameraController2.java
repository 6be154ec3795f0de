/*
 * Drives a libGDX PerspectiveCamera from keyboard toggles, touch drags and pinch distances, and is
 * meant to be registered both as an input processor and as the listener of a GestureDetector. Key
 * presses and start/stop calls only set flags and speeds; the motion itself happens in update,
 * which must be called once per frame and ends with camera.update. Horizontal moves change only x
 * and z, so height changes come from elevate or translateForward, and only zoom calls clamp the
 * height. All movement helpers write into the static TEMP_VECTOR, which every instance shares.
 */
package com.talderex.isometricviewer.camera;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.talderex.isometricviewer.DebugLogger;
import com.talderex.isometricviewer.WorldConstants;

public class CameraController2 extends InputAdapter implements GestureDetector.GestureListener {

    /**
     * Ramp added to moveSpeed on each update while it is below MAX_SPEED; starting from
     * DEFAULT_SPEED 140 it takes 75 updates to pass 2000 (140 + 75 × 25 = 2015).
     */
    private static final float SPEED_STEP = 25f;
    private static final float MAX_SPEED = 2000f;
    private static final float DEFAULT_SPEED = 140f;

    /**
     * Height speeds are world units that elevate adds per update, not scaled by frame time; from
     * 2, a step of 1 reaches 35 after 33 updates.
     */
    private static final float DEFAULT_HEIGHT_SPEED = 2f;
    private static final float MAX_HEIGHT_SPEED = 35f;
    private static final float HEIGHT_STEP = 1;
    /**
     * Bounds applied by translateForward only on zoom calls, which keep y strictly between them
     * (129 to 16 799).
     */
    protected static final float MAX_HEIGHT = 16_800;
    protected static final float MIN_HEIGHT = 128;
    /**
     * Degrees of yaw or pitch per pixel of drag.
     */
    protected static final float TOUCH_SCALE = 0.25f;
    /**
     * Scratch vector shared by all instances; the Vector3 returned by the move helpers is this
     * object, so its value holds only until the next helper call.
     */
    protected static final Vector3 TEMP_VECTOR = new Vector3();

    /**
     * Static, so a change affects every controller; it turns a normalized pinch change into a
     * distance along the view direction.
     */
    protected static float zoomScale = 2500;
    protected PerspectiveCamera camera;
    protected boolean inertiaEnabled = false;
    protected float velocityX, velocityY;//for swipe inertia
    /**
     * Holds newDist minus initDist from the previous handlePinch call, and touchDown resets it to
     * 0 so each gesture starts fresh.
     */
    protected float lastPinchDistance;//for zoom with 2 fingers
    protected BackKeyListener backKeyListener;

    /**
     * Current horizontal and vertical speeds; the start methods reset them and update ramps them
     * upward.
     */
    private float moveSpeed, heightSpeed;
    private final Vector3 moveVector = new Vector3();
    private boolean strafeRightActive = false;
    private boolean moveLeftActive = false;
    private boolean moveForwardActive = false;
    private boolean moveBackwardActive = false;
    private boolean moveUpActive = false;
    private boolean moveDownActive = false;

    /**
     * Leaves the back key to the platform, since this constructor keeps no listener.
     */
    public CameraController2(PerspectiveCamera camera) {
        this.camera = camera;
        Gdx.input.setCatchBackKey(false);

    }

    public CameraController2(PerspectiveCamera camera, BackKeyListener backKeyListener) {
        this.camera = camera;

        // The back key is caught only when a listener exists to receive it in keyDown; otherwise
        // the platform's default back handling stays on.
        if (backKeyListener != null) {
            this.backKeyListener = backKeyListener;
            Gdx.input.setCatchBackKey(true);
        } else {
            Gdx.input.setCatchBackKey(false);
        }
    }

    /**
     * Toggles the four horizontal moves. Pressing a key whose move is off while any other
     * horizontal move is on only stops the others, so a second press is needed to start it;
     * pressing it while its move is on stops it. Keyboard starts pass pointer 2, which selects the
     * fast speed of MAX_SPEED × 2 = 4000.
     */
    private void handleKey(int key) {
        if (key == Input.Keys.D) {
            if (!strafeRightActive) {
                if (moveBackwardActive || moveForwardActive || moveLeftActive) {
                    stopMoveLeft();
                    stopMoveBackward();
                    stopMoveForward();
                } else {
                    startStrafeRight(2);
                }
            } else stopStrafeRight();
        } else if (key == Input.Keys.A) {
            if (!moveLeftActive) {
                if (moveBackwardActive || moveForwardActive || strafeRightActive) {
                    stopStrafeRight();
                    stopMoveBackward();
                    stopMoveForward();
                } else {
                    startMoveLeft(2);
                }
            } else stopMoveLeft();
        } else if (key == Input.Keys.S) {
            if (!moveBackwardActive) {
                if (moveLeftActive || moveForwardActive || strafeRightActive) {
                    stopStrafeRight();
                    stopMoveLeft();
                    stopMoveForward();
                } else {
                    startMoveBackward(2);
                }
            } else stopMoveBackward();
        } else if (key == Input.Keys.W) {
            if (!moveForwardActive) {
                if (moveBackwardActive || moveLeftActive || strafeRightActive) {
                    stopMoveLeft();
                    stopMoveBackward();
                    stopStrafeRight();
                } else {
                    startMoveForward(2);
                }
            } else stopMoveForward();
        }
    }

    /**
     * Pointer 2 or above picks 70, the doubled maximum, which the ramp in update never raises;
     * lower pointers start at 2 and ramp up.
     */
    private void setHeightSpeed(int pointer) {
        heightSpeed = pointer >= 2 ? MAX_HEIGHT_SPEED * 2 : DEFAULT_HEIGHT_SPEED;
    }

    /**
     * Same rule for horizontal speed: 4000 for pointer 2 or above, otherwise 140, which update
     * then grows by SPEED_STEP.
     */
    private void setMoveSpeed(int pointer) {
        moveSpeed = pointer >= 2 ? MAX_SPEED * 2 : DEFAULT_SPEED;
    }

    /**
     * Returns degrees from the up vector's x and y, from 0 up to but not including 360; for up (0,
     * 1, 0) atan2 gives 0, so the result is 180.
     */
    protected float getHeading(PerspectiveCamera camera) {
        Vector3 up = camera.up;
        float heading = -(float) Math.atan2(up.x, up.y);
        //convert radians to degrees
        heading *= MathUtils.radiansToDegrees;

        heading += 180f;
        return heading;
    }

    /**
     * Direction crossed with world Y gives (-dz, 0, dx); adding its z to x and subtracting its x
     * from z moves along the horizontal part of the view direction, and the negative scale makes
     * that step backward. Normalizing keeps the speed independent of pitch.
     */
    protected Vector3 moveBackward(float deltaTime) {
        TEMP_VECTOR
                .set(camera.direction).crs(Vector3.Y).nor()
                .scl(-deltaTime * moveSpeed);
        camera.position.x += TEMP_VECTOR.z;
        camera.position.z -= TEMP_VECTOR.x;

        return TEMP_VECTOR;
    }

    public void stopMoveDown() {
        moveDownActive = false;
    }

    /**
     * The right vector (direction × up) scaled by -deltaX is added on all three axes, then the up
     * vector scaled by deltaY is added on x and z only.
     */
    protected void panCamera(float deltaX, float deltaY) {
        TEMP_VECTOR
                .set(camera.direction).crs(camera.up).nor()
                .scl(-deltaX);
        camera.position.add(TEMP_VECTOR);
        TEMP_VECTOR.set(camera.up).nor().scl(deltaY);
        camera.position.x += TEMP_VECTOR.x;
        camera.position.z += TEMP_VECTOR.z;
    }

    public void startMoveDown(int pointer) {
        setHeightSpeed(pointer);
        moveDownActive = true;
    }

    /**
     * Turns about the world Y axis through the camera's own position, so the camera stays in place
     * and only its view turns; deltaX is in degrees.
     */
    protected void rotateYaw(PerspectiveCamera camera, float deltaX) {
        rotateYawAround(camera, camera.position, deltaX);
    }

    protected void rotateYawAround(PerspectiveCamera camera, Vector3 target, float deltaX) {
        camera.rotateAround(target,Vector3.Y, deltaX);
    }

    /**
     * The gesture reports distances measured from the start of the pinch, so subtracting the
     * previous total turns deltaD into the change since the last call. For example, on a 1920 ×
     * 1080 screen a pinch that grows by 108 pixels since the last call gives 0.1, which zoom2
     * turns into 250 units forward.
     */
    protected void handlePinch(Vector2 initialPointer1, Vector2 initialPointer2, Vector2 pointer1, Vector2 pointer2) {
        float initDist = initialPointer1.dst(initialPointer2);
        float newDist = pointer1.dst(pointer2);
        float deltaD = newDist - initDist;
        //compare with previous distance
        deltaD -= lastPinchDistance;
        lastPinchDistance = newDist - initDist;

        //normalize the change in distance by the smaller screen side
        float width = Gdx.graphics.getWidth(), height = Gdx.graphics.getHeight();
        float newZoomDelta = deltaD / (width > height ? height : width);
        zoom2(newZoomDelta, true);
    }

    /**
     * Scales the amount by zoomScale and moves along the view direction; clamp is passed on as the
     * zoom flag, so true keeps the height within bounds.
     */
    protected boolean zoom2(float amount, boolean clamp) {
        return translateForward(amount * zoomScale, clamp);
    }

    /**
     * Mirror of moveBackward with a positive scale: for direction (0, -0.7, -0.7) the step goes
     * toward negative z by deltaTime × moveSpeed units, and y never changes.
     */
    protected Vector3 moveForward(float deltaTime) {
        TEMP_VECTOR
                .set(camera.direction).crs(Vector3.Y).nor()
                .scl(deltaTime * moveSpeed);
        camera.position.x += TEMP_VECTOR.z;
        camera.position.z -= TEMP_VECTOR.x;
        return TEMP_VECTOR;
    }

    public void stopMoveUp() {
        moveUpActive = false;
    }

    public void startMoveUp(int pointer) {
        setHeightSpeed(pointer);
        moveUpActive = true;
    }

    protected void rotatePitch(PerspectiveCamera camera, float deltaY) {
        rotatePitchAround(camera, camera.position, deltaY);
    }

    /**
     * Predicts the pitch as direction.y plus deltaY/360 and rotates by deltaY degrees about the
     * right axis only when that stays strictly inside -1..1. For example, direction.y 0.9 with
     * deltaY 45 gives 1.025, so instead of rotating, direction.y is set to 1.
     */
    protected void rotatePitchAround(PerspectiveCamera camera, Vector3 target, float deltaY) {
        float newPitch = deltaY / 360 + camera.direction.y;

        if (newPitch > -1f && newPitch < 1f) {
            TEMP_VECTOR
                    .set(camera.direction)
                    .crs(camera.up).nor();
            camera.rotateAround(target, TEMP_VECTOR, deltaY);
        } else {
            if (camera.direction.y < 0) {
                camera.direction.y = -1f;
            } else {
                camera.direction.y = 1f;
            }
        }
    }

    /**
     * Moves by the full direction vector times amount, so the height changes with pitch. When
     * isZoomCall is true, y at or above 16 800 becomes 16 799 and y at or below 128 becomes 129.
     * Always returns true.
     */
    public boolean translateForward(float amount, boolean isZoomCall) {
        camera.translate(moveVector.set(camera.direction).scl(amount));
        if (isZoomCall) {
            if (camera.position.y >= MAX_HEIGHT) {
                camera.position.y = MAX_HEIGHT - 1;
            }
            if (camera.position.y <= MIN_HEIGHT) {
                camera.position.y = MIN_HEIGHT + 1;
            }
        }
        return true;
    }

    /**
     * Direction × up is the camera's right vector; the negative scale turns it left, and only x
     * and z are applied so the height is kept.
     */
    protected Vector3 moveLeft(float deltaTime) {
        TEMP_VECTOR
                .set(camera.direction).crs(camera.up).nor()
                .scl(-deltaTime * moveSpeed);

        camera.position.x += TEMP_VECTOR.x;
        camera.position.z += TEMP_VECTOR.z;

        return TEMP_VECTOR;
    }

    public void stopMoveBackward() {
        moveBackwardActive = false;
    }

    public void startMoveBackward(int pointer) {
        setMoveSpeed(pointer);
        moveBackwardActive = true;
    }

    /**
     * Same right vector as moveLeft, with a positive scale.
     */
    protected Vector3 strafeRight(float deltaTime) {
        TEMP_VECTOR
                .set(camera.direction).crs(camera.up).nor()
                .scl(deltaTime * moveSpeed);

        camera.position.x += TEMP_VECTOR.x;
        camera.position.z += TEMP_VECTOR.z;

        return TEMP_VECTOR;
    }

    public void stopStrafeRight() {
        strafeRightActive = false;
    }

    public void startStrafeRight(int pointer) {
        setMoveSpeed(pointer);
        strafeRightActive = true;
    }

    public void stopMoveLeft() {
        moveLeftActive = false;
    }

    /**
     * Adds amount straight to y, without the MIN_HEIGHT and MAX_HEIGHT bounds.
     */
    public void elevate(float amount) {
        camera.position.y += amount;
    }

    public void startMoveLeft(int pointer) {
        setMoveSpeed(pointer);
        moveLeftActive = true;
    }

    public void stopMoveForward() {
        moveForwardActive = false;
    }

    public void yawCamera(float deltaX) {
        rotateYaw(camera, deltaX);
    }

    public void startMoveForward(int pointer) {
        setMoveSpeed(pointer);
        moveForwardActive = true;
    }

    /**
     * Returning false from this and the other gesture callbacks below leaves the events to other
     * listeners; fling does not set the inertia velocities.
     */
    @Override
    public boolean fling(float velocityX, float velocityY, int button) {
        return false;
    }

    /**
     * Runs only while inertiaEnabled is set, and it starts false. Each call multiplies the
     * velocities by 0.98, so about 13% remains after 100 calls. The drift uses
     * Gdx.graphics.getDeltaTime rather than update's argument, and a velocity whose magnitude
     * drops below 0.01 is set to 0 so the drift ends.
     */
    protected void applyInertia() {
        if (inertiaEnabled) {
            //apply subtractive force to velocity in x and y axes
            final float dampingX = 0.98f;
            final float dampingY = 0.98f;
            velocityX *= dampingX;
            velocityY *= dampingY;

            final float secondsSinceLast = Gdx.graphics.getDeltaTime();

            //strafes along the right axis (direction crossed by up)
            TEMP_VECTOR
                    .set(camera.direction).crs(camera.up).nor()
                    .scl(-velocityX * secondsSinceLast);

            // Applied on all three axes, unlike the up-axis step below.
            camera.position.add(TEMP_VECTOR);

            //moves along the up axis, keeping the height
            TEMP_VECTOR.set(camera.up).nor().scl(velocityY * secondsSinceLast);

            camera.position.x += TEMP_VECTOR.x;
            camera.position.z += TEMP_VECTOR.z;

            if (Math.abs(velocityX) < 0.01f) velocityX = 0;
            if (Math.abs(velocityY) < 0.01f) velocityY = 0;
        }
    }

    public void pitchCamera(float ydelta) {
        rotatePitch(camera, ydelta);
    }

    /**
     * Returns false, so other input processors still see every key, including the back key.
     */
    @Override
    public boolean keyDown(int keycode) {
        if (backKeyListener != null) {
            if (keycode == Input.Keys.BACK) {
                backKeyListener.onBackKey();
            }
        }

        // Keyboard movement works only while WorldConstants.DEBUG is set.
        if (WorldConstants.DEBUG) {
            handleKey(keycode);
        }
        return false;
    }

    @Override
    public boolean longPress(float x, float y) {
        return false;
    }

    @Override
    public boolean pan(float x, float y, float deltaX, float deltaY) {
        return false;
    }

    @Override
    public boolean panStop(float x, float y, int pointer, int button) {
        return false;
    }

    @Override
    public boolean pinch(Vector2 initialPointer1, Vector2 initialPointer2, Vector2 pointer1, Vector2 pointer2) {
        return false;
    }

    @Override
    public void pinchStop() {

    }

    @Override
    public boolean tap(float x, float y, int count, int button) {
        return false;
    }

    /**
     * Clears the accumulated pinch total so the next handlePinch measures from the new gesture's
     * start.
     */
    @Override
    public boolean touchDown(float x, float y, int pointer, int button) {
        //reset pinch distance gesture
        lastPinchDistance = 0;

        return false;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        // Drag deltas are negated and scaled by 0.25: dragging 40 pixels right yaws by -10
        // degrees, and dragging 40 pixels down pitches by -10 degrees.
        float xChange = TOUCH_SCALE * -Gdx.input.getDeltaX(pointer);
        float yChange = TOUCH_SCALE * -Gdx.input.getDeltaY(pointer);
        yawCamera(xChange);
        pitchCamera(yChange);

        // InputAdapter returns false here, so the drag is not consumed.
        return super.touchDragged(screenX, screenY, pointer);
    }


    @Override
    public boolean zoom(float initialDistance, float distance) {
        return false;
    }

    /**
     * Order matters: inertia and the speed ramps come first, then each active move in turn, so
     * several flags add up within one frame; camera.update runs last so the matrices reflect every
     * change. The ramps run on every call even with no move active, but each start method resets
     * the speed first.
     */
    public void update(float deltaTime) {
        applyInertia();

        if (moveSpeed < MAX_SPEED) {
            moveSpeed += SPEED_STEP;
        }

        if (heightSpeed < MAX_HEIGHT_SPEED) {
            heightSpeed += HEIGHT_STEP;
        }

        if (strafeRightActive) {
            strafeRight(deltaTime);
        }

        if (moveLeftActive) {
            moveLeft(deltaTime);
        }

        if (moveForwardActive) {
            moveForward(deltaTime);
        }

        if (moveBackwardActive) {
            moveBackward(deltaTime);
        }

        if (moveUpActive) {
            elevate(heightSpeed);
        }

        if (moveDownActive) {
            elevate(-heightSpeed);
        }

        if (WorldConstants.DEBUG) {
            DebugLogger.getInstance().
                    appendLine("camera position X:").appendFloat(camera.position.x)
                    .appendString(" Y: ")
                    .appendFloat(camera.position.y)
                    .appendString(" Z: ")
                    .appendFloat(camera.position.z);
        }

        camera.update();
    }

    /**
     * Receives the back key from keyDown; only the two-argument constructor registers one.
     */
    public interface BackKeyListener {
        void onBackKey();
    }
}
