/*
 * Hosts the libGDX side of the viewer. create opens the world database, loads shared assets and
 * picks a starting screen from the mode, while an InputMultiplexer lets the screen and an optional
 * toolbar module take input together. Screens call back through the Game2 methods, which forward
 * results, errors and messages to the DbListener supplied by the host. Each frame draws the
 * screen, then the toolbar on top, then the debug overlay. replaceScreen swaps screens and
 * setModule swaps toolbars, and each disposes what it replaces.
 */
package com.talderex.isometricviewer;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.profiling.GLProfiler;
import com.talderex.isometricviewer.Screen.WorldScreen;
import com.talderex.isometricviewer.Screen.perspective.PerspectivePlacingScreen;
import com.talderex.isometricviewer.Screen.perspective.Placing2DScreen;
import com.talderex.isometricviewer.Screen.topdown.TopDownPlacingScreen;
import com.talderex.isometricviewer.Screen.topdown.TopDownSelectingScreen;
import com.talderex.isometricviewer.Utils.LevelDB.DatabaseManager;
import com.talderex.isometricviewer.View.ChunksRenderer;
import com.talderex.isometricviewer.View.toolbar.ToolbarBase;
import com.talderex.isometricviewer.WorldConstants.Mode;
import com.talderex.isometricviewer.util.Assets;
import com.kotcrab.vis.ui.VisUI;

import java.io.File;
import java.util.Locale;

public class MainGame extends Game implements Game2 {

    private final String filePath;
    private final DbListener callbacks;
    /**
     * Set only by the longer constructor; the building and world-bounds values go straight to the
     * placing and reviewing screens.
     */
    private String buildingDir, buildingName;
    private int bottomY, topY, chunksOnX, chunksOnY, worldTop;
    private Mode mode;
    private InputMultiplexer inputMultiplexer;
    /**
     * Becomes true only at the end of a successful create; pause and resume check it.
     */
    private boolean initialized = false;
    private GLProfiler glProfiler;
    private SpriteBatch spriteBatch;
    private int textX, screenHeight;
    private Screen currentScreen;
    private ToolbarBase currentModule;

    public MainGame(Mode mode, String filePath, DbListener callbacks) {
        this.mode = mode;
        this.filePath = filePath;
        this.callbacks = callbacks;
    }

    /**
     * Used for modes that open a building; the shorter constructor leaves buildingDir and
     * buildingName null, which create rejects for PLACING and REVIEWING.
     */
    public MainGame(Mode mode, String filePath, DbListener callbacks, String buildingDir, String buildingName, int bottomY, int topY, int chunksOnX, int chunksOnY, int worldTop) {
        this(mode, filePath, callbacks);
        this.buildingDir = buildingDir;
        this.buildingName = buildingName;
        this.bottomY = bottomY;
        this.topY = topY;
        this.chunksOnX = chunksOnX;
        this.chunksOnY = chunksOnY;
        this.worldTop = worldTop;
    }

    /**
     * Each Game2 callback below forwards unchanged to the DbListener; this one keeps chunksOnY
     * ahead of chunksOnX in its argument order.
     */
    @Override
    public void returnWorldResult(int bottomY, int topY, int chunksOnY, int chunksOnX, int worldTop) {
        callbacks.returnWorldResult(bottomY, topY, chunksOnY, chunksOnX, worldTop);
    }

    @Override
    public void showMaxHeightToast(int maxHeight) {
        callbacks.showMaxHeightToast(maxHeight);
    }

    @Override
    public void reportError(Exception exception) {
        callbacks.handleException(exception);
    }

    @Override
    public void showInstallDialog(boolean pickWorld) {
        callbacks.showInstallDialog(pickWorld);
    }

    @Override
    public void reportMessage(String message) {
        callbacks.handleStatus(message);
    }

    @Override
    public void reportMessageWithCode(String message, int code) {
        callbacks.showToast(message, code);
    }

    @Override
    public void finishWithSuccess() {
        callbacks.finishWithSuccess();
    }

    @Override
    public void returnFromIntent() {
        callbacks.returnFromIntent();
    }

    @Override
    public void addInputProcessor(InputProcessor inputProcessor) {
        // contains with identity set to true compares references, so adding the same processor
        // twice leaves one entry.
        if (!inputMultiplexer.getProcessors().contains(inputProcessor, true)) inputMultiplexer.addProcessor(inputProcessor);
    }

    @Override
    public void removeInputProcessor(InputProcessor inputProcessor) {
        if (inputMultiplexer.getProcessors().contains(inputProcessor, true)) inputMultiplexer.removeProcessor(inputProcessor);
    }

    @Override
    public void replaceScreen(Screen screen) {
        // The old screen is disposed before the new one is set, so it must not be reused
        // afterwards; currentScreen must already be non-null.
        currentScreen.dispose();
        currentScreen = screen;
        setScreen(currentScreen);
    }

    @Override
    public void setModule(ToolbarBase toolbarBase) {
        // The old module is removed and disposed only if its stage is registered in the
        // multiplexer; passing null then leaves no module active.
        if (currentModule != null && inputMultiplexer.getProcessors().contains(currentModule.getStage(), true)) {
            removeInputProcessor(currentModule.getStage());
            currentModule.dispose();
            currentModule = null;
        }
        if (toolbarBase != null) {
            currentModule = toolbarBase;
            addInputProcessor(currentModule.getStage());
        }
    }

    public void refreshWorld() {
        // Posted so that advance runs on the render thread; if the active screen is some other
        // type, the cast fails and only an error is logged.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    ((WorldScreen) currentScreen).advance();
                } catch (ClassCastException e) {
                    Gdx.app.error("tester", "current screen is not WorldScreen");
                }
            }
        });
    }

    @Override
    public File getStorageDir() {
        return callbacks.getArrayFile();
    }

    @Override
    public void create() {
        // Placing and reviewing need both buildingDir and buildingName. The other modes start without
        // them.
        if (mode != Mode.PLACING && mode != Mode.REVIEWING || buildingDir != null && buildingName != null) {

            // REVIEWING works without the database, and dispose skips closing it for the same
            // mode, so open and close stay paired.
            if (mode != Mode.REVIEWING)
                DatabaseManager.getInstance().open(filePath, callbacks);
            Assets.getInstance().setLocale(Locale.getDefault());
            ChunksRenderer.initUVMap();
            inputMultiplexer = new InputMultiplexer();
            Gdx.input.setInputProcessor(inputMultiplexer);
            // Checked so that an already loaded skin is not loaded a second time.
            if (!VisUI.isLoaded())
                VisUI.load(VisUI.SkinScale.X2);

            // Modes other than these three leave currentScreen null, and setScreen then runs with
            // no screen.
            if (mode == Mode.SELECTING) currentScreen = new TopDownSelectingScreen(this);
            else if (mode == Mode.PLACING) {

                // A boolean in the dimension preferences chooses between the two placing screens;
                // it reads as false when it was never stored.
                currentScreen = Gdx.app.getPreferences(WorldConstants.DIMENSION_PREFS_NAME).getBoolean(WorldConstants.PLACING_2D_KEY, false) ? new TopDownPlacingScreen(this, buildingDir, buildingName, bottomY, topY, chunksOnX, chunksOnY, worldTop) : new Placing2DScreen(this, buildingDir, buildingName, bottomY, topY, chunksOnX, chunksOnY, worldTop);
            } else if (mode == Mode.REVIEWING)
                currentScreen = new PerspectivePlacingScreen(this, buildingDir, buildingName, bottomY, topY, chunksOnX, chunksOnY, worldTop);
            setScreen(currentScreen);

            // Debug only: the profiler counts GL calls for the overlay, and the screen height is
            // captured once so text is drawn from the top edge.
            if (WorldConstants.DEBUG) {
                glProfiler = new GLProfiler(Gdx.graphics);
                glProfiler.enable();
                spriteBatch = new SpriteBatch();
                screenHeight = Gdx.graphics.getHeight();
                textX = 0;
            }
            initialized = true;
        } else {
            // When a building path is missing, the host is told of the error, shown a message and
            // asked to cancel, and initialized stays false.
            callbacks.handleException(new Exception("file Path or Name is null"));
            callbacks.onError("Bad building, try again");
            callbacks.cancel();
        }
    }

    @Override
    public void dispose() {
        // The screen and module are null-checked because create may have failed before making
        // them.
        if (currentScreen != null) currentScreen.dispose();
        if (currentModule != null) currentModule.dispose();
        if (VisUI.isLoaded()) VisUI.dispose();
        if (mode != Mode.REVIEWING)
            DatabaseManager.getInstance().close();
        Assets.getInstance().dispose();

        if (WorldConstants.DEBUG) {
            if (spriteBatch != null)
                spriteBatch.dispose();
            if (glProfiler != null)
                glProfiler.disable();
        }
    }

    @Override
    public void exit() {
        // Only asks the host to cancel; nothing is disposed here.
        callbacks.cancel();
    }

    @Override
    public void pause() {
        if (initialized)
            super.pause();
    }

    @Override
    public void resume() {
        if (initialized)
            super.resume();
    }

    @Override
    public void render() {
        Gdx.gl.glClearColor(WorldConstants.skyRed, WorldConstants.skyGreen, WorldConstants.skyBlue, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
        super.render();//need screen to render first
        // Drawn after the screen so the toolbar appears on top of the world.
        if (currentModule != null) currentModule.render(Gdx.graphics.getDeltaTime());

        if (WorldConstants.DEBUG && spriteBatch != null && glProfiler != null) {
            spriteBatch.begin();
            // Memory is shown in kilobytes: 64 MB total with 16 MB free gives (67108864 -
            // 16777216) / 1024 = 49152 kb.
            long usedMem = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024;
            long maxMem = Runtime.getRuntime().maxMemory() / 1024;
            DebugLogger.getInstance()
                    .appendLine("Draw calls: ").appendInt(glProfiler.getDrawCalls())
                    .appendLine("JVM heap used: ").appendLong(usedMem).appendString(" kb, max: ").appendLong(maxMem)
                    .appendLine("Native heap used: ").appendLong(callbacks.getNativeHeapAllocatedKb()).appendString(" kb, max: ").appendLong(callbacks.getNativeHeapSizeKb())
                    .appendLine("Vertices total: ").appendFloat(glProfiler.getVertexCount().total)
                    .appendLine("Fps: ").appendInt(Gdx.graphics.getFramesPerSecond());
            Assets.getInstance().getFont().draw(spriteBatch, DebugLogger.getInstance().getBuffer(), textX, screenHeight);
            spriteBatch.end();
            // Resetting the profiler and clearing the logger after drawing makes each overlay show
            // one frame's counts rather than a running total.
            glProfiler.reset();
            DebugLogger.getInstance().clear();
        }
    }

    @Override
    public void resize(int width, int height) {
        if (currentModule != null) currentModule.resize(width, height);
        super.resize(width, height);
    }
}
