/*
 * Runs the isometric editor's MainGame through its selecting, placing and reviewing modes on
 * libGDX's headless backend, and checks the errors that DatabaseManager reports. start(...) builds
 * the game with a DbListener proxy that records each call, replaces Gdx.files, Gdx.graphics and
 * Gdx.gl with proxies, and waits until a first screen is set. A test changes screen state only
 * inside on(...), which posts the work to the render thread and blocks until it has run.
 * await(...) polls the state of background builds from the test thread. Results are read from the
 * recorded listener calls and from the files the game writes. exit() shuts the application down
 * after each test and waits for dispose.
 */
package com.talderex.isometricviewer.Screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.math.Vector3;
import com.talderex.isometricviewer.DbListener;
import com.talderex.isometricviewer.MainGame;
import com.talderex.isometricviewer.Screen.perspective.AreaSelectingScreen;
import com.talderex.isometricviewer.Screen.perspective.Placing2DScreen;
import com.talderex.isometricviewer.Screen.perspective.PerspectivePlacingScreen;
import com.talderex.isometricviewer.Screen.perspective.PresetPlacingScreen;
import com.talderex.isometricviewer.Screen.perspective.TapSelectingScreen;
import com.talderex.isometricviewer.Screen.topdown.TopDownPlacingScreen;
import com.talderex.isometricviewer.Screen.topdown.TopDownSelectingScreen;
import com.talderex.isometricviewer.Utils.LevelDB.DatabaseManager;
import com.talderex.isometricviewer.View.ChunksRenderer;
import com.talderex.isometricviewer.WorldConstants.Mode;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/** The editor's screens on libGDX's headless backend (a GL that compiles every shader) over the native stand-ins. */
public class EditorTest {

    /**
     * One temporary folder for all tests; it holds the copied libraries, world copies, buildings,
     * preferences and the selection output.
     */
    static final Path TMP;

    static {
        // The static block runs once per class loader, before any test, so both native libraries
        // are loaded before the game touches them.
        try {
            TMP = java.nio.file.Files.createTempDirectory("editor");
            // copies: a Robolectric sandbox may hold the originals (a library loads into one class loader)
            for (String lib : new String[]{"leveldb", "renderer"}) {
                // System.mapLibraryName gives the platform file name, for example libleveldb.so on
                // Linux.
                Path copy = TMP.resolve(System.mapLibraryName(lib));
                // Only the first entry of java.library.path is searched for each library.
                java.nio.file.Files.copy(Paths.get(System.getProperty("java.library.path").split(File.pathSeparator)[0], copy.getFileName().toString()), copy);
                System.load(copy.toString());
            }
        } catch (java.io.IOException e) {
            // A static initializer cannot throw a checked IOException, so it is wrapped.
            throw new RuntimeException(e);
        }
    }

    /** The activity's side: every call is recorded as "name args". */
    final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /**
     * A name unique to each test instance; the game receives it through getArrayFile and writes
     * the selected area beneath it.
     */
    final File arrayFile = TMP.resolve("selection" + System.nanoTime()).toFile();
    /**
     * getArrayFile is answered and not recorded, so the call lists hold only the activity
     * callbacks. Every other call is logged as its name plus Arrays.toString of its arguments.
     */
    final DbListener listener = (DbListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{DbListener.class}, (p, m, a) -> {
        if (m.getName().equals("getArrayFile")) return arrayFile;
        calls.add(m.getName() + (a == null ? "" : " " + java.util.Arrays.toString(a)));
        // A proxy that returns null for a primitive boolean or long would throw
        // NullPointerException, so those two get false and 0L.
        return m.getReturnType() == boolean.class ? false : m.getReturnType() == long.class ? 0L : null;
    });
    MainGame game;
    /**
     * Set on the render thread and polled from the test thread, so it must be volatile to become
     * visible.
     */
    volatile boolean disposed;
    HeadlessApplication app;

    MainGame start(Mode mode, String world, String... building) throws Exception {
        // When a building is passed, its first two elements are the folder and the file name, as
        // the placing and reviewing tests pass them.
        game = new MainGame(mode, world, listener, building.length > 0 ? building[0] : null, building.length > 0 ? building[1] : null, 0, 2, 1, 1, 256) {
            @Override
            public void create() {
                Files files = Gdx.files;
                // create() runs on the render thread, after the backend has set Gdx.files.
                // Internal paths are then resolved as absolute files under src/main/assets, and
                // every other method goes to the original object.
                Gdx.files = (Files) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{Files.class}, (p, m, a) ->
                        m.getName().equals("internal") ? files.absolute(new File("src/main/assets", (String) a[0]).getAbsolutePath()) : invoke(m, files, a));
                Graphics graphics = Gdx.graphics;
                // A fixed 1280x720 screen, the same size that tap() projects with.
                Gdx.graphics = (Graphics) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{Graphics.class}, (p, m, a) ->
                        m.getName().equals("getWidth") ? 1280 : m.getName().equals("getHeight") ? 720 : invoke(m, graphics, a));
                // super.create() comes after the swaps, so the game sees only the proxies.
                super.create();
            }

            @Override
            public void dispose() {
                super.dispose();
                // The flag is set after super.dispose() has returned, so exit() waits for the
                // whole teardown.
                disposed = true;
            }
        };
        // The GL proxy is installed before the application is built, so every GL call goes through
        // it.
        Gdx.gl = Gdx.gl20 = (GL20) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{GL20.class}, (p, m, a) -> {
            // Every glGetIntegerv query gets 16 written at index 0 of its buffer.
            if (m.getName().equals("glGetIntegerv")) ((java.nio.IntBuffer) a[1]).put(0, 16);
            if (a != null && a.length == 3 && a[2] instanceof java.nio.IntBuffer) // compile and link status: done
                ((java.nio.IntBuffer) a[2]).put(0, (int) a[1] == GL20.GL_COMPILE_STATUS || (int) a[1] == GL20.GL_LINK_STATUS ? 1 : 0);
            // Every int result, such as a generated handle, is 1; string results are empty.
            return m.getReturnType() == int.class ? 1 : m.getReturnType() == boolean.class ? false : m.getReturnType() == String.class ? "" : null;
        });
        HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
        // 60 updates per second sets how often the headless loop runs the game.
        config.updatesPerSecond = 60;
        String home = System.getProperty("user.home");
        System.setProperty("user.home", TMP.toString()); // preferences and the screenshot go to the temp folder
        config.preferencesDirectory = "prefs" + System.nanoTime() + "/";
        app = new HeadlessApplication(game, config);
        // user.home is restored once the application is built, so only its setup sees the
        // temporary home.
        System.setProperty("user.home", home);
        // Returns only after the game has set its first screen, so tests can cast game.getScreen()
        // at once.
        await(() -> game.getScreen() != null);
        return game;
    }

    static Object invoke(java.lang.reflect.Method m, Object target, Object[] a) throws Throwable {
        try {
            // Reflection wraps the target's exception, so the cause is rethrown and the caller of
            // the proxy sees the original exception.
            return m.invoke(target, a);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** Runs on the render thread and waits for it. */
    <T> T on(Callable<T> work) throws Exception {
        // Index 0 holds the result and index 1 anything thrown; the latch makes both visible to
        // the waiting thread.
        Object[] result = new Object[2];
        CountDownLatch done = new CountDownLatch(1);
        Gdx.app.postRunnable(() -> {
            try {
                result[0] = work.call();
            } catch (Throwable t) {
                result[1] = t;
            }
            done.countDown();
        });
        // The test fails if the render thread has not run the work within 10 seconds.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // A failure on the render thread is rethrown on the test thread, so the test fails there.
        if (result[1] != null) throw new AssertionError((Throwable) result[1]);
        return (T) result[0];
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // At most 400 polls 25 ms apart, about 10 seconds, before the last check fails with "timed
        // out".
        for (int i = 0; i < 400 && !condition.call(); i++) Thread.sleep(25);
        assertTrue("timed out", condition.call());
    }

    static File copyWorld() throws Exception {
        Path from = Paths.get(System.getProperty("sample.worlds.dir"), "Sample"), to = TMP.resolve("world" + System.nanoTime());
        try (Stream<Path> paths = java.nio.file.Files.walk(from)) {
            // Files.walk yields a directory before its contents, so each folder exists before its
            // files are copied into it; the first path copied is the sample folder itself, which
            // creates the target.
            for (Path path : (Iterable<Path>) paths::iterator) java.nio.file.Files.copy(path, to.resolve(from.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        return to.toFile();
    }

    /** A building in the renderer's single-file form: two gold blocks, levels 0 and 2. */
    static File building() throws Exception {
        File file = TMP.resolve("building" + System.nanoTime()).toFile();
        // Each line is "x y z block", so the second block lies at x 1, z 1 on level 2.
        java.nio.file.Files.write(file.toPath(), "0 0 0 minecraft:gold_block\n1 2 1 minecraft:gold_block\n".getBytes(StandardCharsets.UTF_8));
        return file;
    }

    void tap(SelectingScreen screen, float x, float z) {
        // Projects a point on level 0 into the 1280x720 viewport. libGDX counts screen y from the
        // bottom, so onTap receives 720 minus that y.
        Vector3 at = screen.camera.project(new Vector3(x, 0, z), 0, 0, 1280, 720);
        ((TopDownSelectingScreen) screen).onTap(at.x, 720 - at.y);
    }

    @After
    public void exit() throws Exception {
        // Tests that exit by themselves then set app to null, so this step does not exit the
        // application a second time.
        if (app != null) {
            app.exit();
            await(() -> disposed);
        }
    }

    @Test
    public void selectingSavesTheTrimmedAreaAndReturnsItsSize() throws Exception {
        File world = copyWorld();
        // Selecting mode opens on the top-down selecting screen.
        start(Mode.SELECTING, world.getPath());
        SelectingScreen top = (SelectingScreen) game.getScreen();
        assertTrue(top instanceof TopDownSelectingScreen);
        // the render thread late with the meshes: the build waits for them before it ends
        on(() -> top.maxRadius = top.radius);
        // The first build has to finish before a new one is started.
        await(() -> !top.building);
        assertTrue(on(() -> {
            top.startBuildAsync(0, 0, 0, 0);
            // While the render thread sleeps it cannot hand over meshes, so a build that is still
            // running after a second shows that it waits for them.
            Thread.sleep(1000);
            return top.building;
        }));
        // a rectangle over chunks 0:0 and 1:0 (the sample's house), tapped at cell centres; a stray tap undone
        String[] meshes = new String[2];
        on(() -> {
            // A tap at 16 is stored as 32 in pathPoints, and 1008 as 1024, as the assertion below
            // shows.
            tap(top, 16, 16);
            meshes[0] = Mesh.getManagedStatus(); // each tap's area model replaces the last one
            tap(top, 1008, 16);
            tap(top, 1008, 496);
            tap(top, 16, 496);
            // The stray tap at 600, 300 is removed by onUndo, which leaves four corners.
            tap(top, 600, 300);
            ((TopDownSelectingScreen) top).onUndo();
            meshes[1] = Mesh.getManagedStatus();
            return null;
        });
        // The managed-mesh status after the first tap equals the status after all taps, so each
        // area model replaces the one before it.
        assertEquals(meshes[0], meshes[1]);
        assertEquals("[(32.0,0.0,32.0), (1024.0,0.0,32.0), (1024.0,0.0,512.0), (32.0,0.0,512.0)]", top.pathPoints.toString());
        on(() -> {
            ((TopDownSelectingScreen) top).onSwitchMode();
            return null;
        });
        SelectingScreen tapView = (SelectingScreen) game.getScreen();
        assertTrue(tapView instanceof TapSelectingScreen);
        assertEquals(4, tapView.pathPoints.size);
        on(() -> {
            tapView.advance();
            return null;
        });
        AreaSelectingScreen area = (AreaSelectingScreen) game.getScreen();
        // The level range is known and the build has finished only once maxLevel is set, a build
        // task exists and building is false.
        await(() -> area.maxLevel != 0 && area.buildTask != null && !area.building);
        assertEquals(0, area.minLevel);
        assertEquals(7, area.maxLevel); // the house's top level
        on(() -> { // a level button held for one step, then released
            area.increaseMin();
            area.render(0);
            area.settleMinIncrease();
            return null;
        });
        await(() -> !area.building); // the rebuild ends before the next press
        on(() -> {
            area.decreaseMax();
            area.render(0);
            area.settleMaxDecrease();
            return null;
        });
        assertEquals(1, area.minLevel);
        // Each press moved one bound by one level: min from 0 to 1, max from 7 to 6.
        assertEquals(6, area.maxLevel);
        await(() -> !area.building);
        on(() -> {
            area.advance();
            return null;
        });
        await(() -> calls.stream().anyMatch(c -> c.startsWith("returnWorldResult")));
        // The result starts with the chosen levels 1 and 6.
        assertTrue(calls.toString(), calls.contains("returnWorldResult [1, 6, 1, 2, 256]"));
        List<String> lines = new ArrayList<>();
        // The area is written to a folder that shares arrayFile's name and lies inside it, with
        // one file per chunk.
        File saved = new File(arrayFile, arrayFile.getName());
        for (File chunk : saved.listFiles()) lines.addAll(java.nio.file.Files.readAllLines(chunk.toPath()));
        assertTrue(lines.contains("0 3 0 minecraft:grass"));
        // Every saved block lies on levels 1 to 6, so blocks outside the chosen range were
        // trimmed.
        assertTrue(lines.stream().allMatch(l -> l.matches("\\d+ [1-6] \\d+ \\S+")));
    }

    @Test
    public void placingMovesTurnsRaisesAndWritesTheBuildingIntoTheWorld() throws Exception {
        File world = copyWorld(), building = building();
        // The building's folder and file name are passed separately.
        start(Mode.PLACING, world.getPath(), building.getParent(), building.getName());
        PlacingScreen flat = (PlacingScreen) game.getScreen();
        assertTrue(flat instanceof Placing2DScreen);
        // The starting floor is kept so it can be restored after the test at the world's top.
        int floor = flat.currentFloor;
        // the building panned out of the window, then to its lower corner: that edge region loads again
        java.lang.reflect.Field renderer2 = PlacingScreen.class.getDeclaredField("chunksRenderer2");
        renderer2.setAccessible(true);
        ChunksRenderer parts = (ChunksRenderer) renderer2.get(flat);
        float panX = flat.panX, panZ = flat.panZ;
        on(() -> {
            // A radius of 2 keeps the loaded window small enough for the pan below to leave chunk
            // 0:0 out of it.
            flat.maxRadius = flat.radius = 2;
            // The pan puts the view at -8 * 512 = -4096 on both axes, far from chunk 0:0, which is
            // then unloaded.
            flat.panX = -8 * 512 - flat.camera.position.x;
            flat.panZ = -8 * 512 - flat.camera.position.z;
            return null;
        });
        await(() -> !parts.isChunkLoaded(0, 0));
        on(() -> { // region -2, so the window runs from -4 to 0
            flat.panX = -768 - flat.camera.position.x;
            flat.panZ = -768 - flat.camera.position.z;
            return null;
        });
        await(() -> parts.isChunkLoaded(0, 0));
        on(() -> {
            // The pan is restored so the move and save below start from the starting view.
            flat.panX = panX;
            flat.panZ = panZ;
            return null;
        });
        on(() -> {
            ((Placing2DScreen) flat).onMaxLevelChanged(1);
            return null;
        });
        // The floor rises after the level change, so the test waits for the new value.
        await(() -> flat.currentFloor > floor);
        on(() -> {
            ((Placing2DScreen) flat).onRebuild();
            flat.currentFloor = 256 - flat.heightLevels; // at the world's top: one more level is refused and reported
            // The refused raise is reported as showMaxHeightToast with 256.
            flat.raiseFloor();
            flat.currentFloor = floor;
            ((Placing2DScreen) flat).onSecondary();
            flat.panLeft(64);
            ((Placing2DScreen) flat).savePlacement();
            return null;
        });
        assertTrue(calls.toString(), calls.contains("showMaxHeightToast [256]"));
        PlacingScreen topDown = (PlacingScreen) game.getScreen();
        assertTrue(topDown instanceof TopDownPlacingScreen);
        // The top-down screen opens turned by 90 and with the same horizontal pan as the flat
        // screen.
        assertEquals(90, topDown.rotation, 0);
        assertEquals(flat.panX, topDown.panX, 0);
        on(() -> {
            ((TopDownPlacingScreen) topDown).onConfirm();
            topDown.advance();
            return null;
        });
        PlacingScreen preset = (PlacingScreen) game.getScreen();
        assertTrue(preset instanceof PresetPlacingScreen);
        // The preset screen shows 180, one more quarter turn after the top-down screen's 90.
        assertEquals(180, preset.rotation, 0);
        on(() -> {
            preset.advance();
            return null;
        });
        await(() -> calls.contains("finishWithSuccess"));
        // The game is shut down before the database files are read, and app is cleared so the
        // cleanup after the test does not exit it again.
        exit();
        app = null;
        String log = "";
        // ISO-8859-1 maps every byte to one character, so the binary log files can be searched as
        // text.
        for (File file : new File(world, "db").listFiles()) if (file.getName().endsWith(".log")) log += new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(log.contains("minecraft:gold_block"));
    }

    @Test
    public void reviewingGoesBackToTheWorldListOrExits() throws Exception {
        File building = building();
        // Reviewing mode gets no world, only the building.
        start(Mode.REVIEWING, null, building.getParent(), building.getName());
        PerspectivePlacingScreen review = (PerspectivePlacingScreen) game.getScreen();
        // No database is opened when reviewing.
        assertFalse(DatabaseManager.getInstance().isOpened());
        on(() -> {
            game.setModule(null); // the toolbar removed: disposed here, not again with the game
            review.onBack();
            review.cancel();
            return null;
        });
        // Going back and cancelling record exactly these two calls, in this order.
        assertEquals("[returnFromIntent, cancel]", calls.toString());
        exit();
        app = null;
    }

    @Test
    public void databaseErrorsReachTheListener() throws Exception {
        File missing = TMP.resolve("missing").toFile(), broken = copyWorld();
        // CURRENT is rewritten without a trailing newline, so this copy fails to open.
        java.nio.file.Files.write(new File(broken, "db/CURRENT").toPath(), "MANIFEST-000004".getBytes(StandardCharsets.UTF_8));
        DatabaseManager.getInstance().open(missing.getPath(), listener);
        // A missing folder and the broken copy each leave the database closed.
        DatabaseManager.getInstance().open(broken.getPath(), listener);
        assertFalse(DatabaseManager.getInstance().isOpened());
        DatabaseManager.getInstance().open(copyWorld().getPath(), listener);
        assertTrue(DatabaseManager.getInstance().isOpened());
        DatabaseManager.getInstance().close();
        // Only the two failures reach the listener, in order; the open that succeeds reports
        // nothing.
        assertEquals("[onDbOpenedByAnotherApp, onDbCorrupted]", calls.toString());
    }
}
