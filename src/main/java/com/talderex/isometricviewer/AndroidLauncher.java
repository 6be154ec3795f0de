/*
 * Runs the libGDX MainGame inside an Android activity and answers the game's DbListener callbacks
 * with dialogs, toasts, heap figures and activity results. onCreate reads the mode, world path and
 * Y and chunk bounds from the launching intent. It then picks a fresh cache file path for
 * arrayFile, fills the native name-id map from palette.json, builds MainGame and lets
 * showHelpForMode create the game view and content. The activity ends through cancel,
 * finishWithSuccess, returnWorldResult or returnFromIntent; the last two both put the arrayFile
 * path into the result intent. Dialog and toast methods post their UI work with runOnUiThread, so
 * it runs on the main thread whichever thread calls them.
 */
package com.talderex.isometricviewer;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.facebook.drawee.view.SimpleDraweeView;

import com.facebook.drawee.backends.pipeline.Fresco;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidLauncher extends AndroidApplication implements DbListener {

    // 1 second in nanoseconds,
    // used to throttle the max-height toast
    private static final long ONE_SECOND = 1_000_000_000L;

    /**
     * Request codes WorldsListActivity passes to startActivityForResult: PICK_WORLD after
     * selectWorld, DONE_PASTING after placeWorld. Its onActivityResult handles the two results
     * differently.
     */
    public final static int REQUEST_CODE_PICK_WORLD = 1456;
    public final static int REQUEST_CODE_DONE_PASTING = 8842;

    public final static int REQUEST_CODE_REVIEW = 223;

    public final static String TEMP_READING_ZIP_NAME = "tempReading.zip";
    public final static String TEMP_READING_DIR_NAME = "tempReading";

    /**
     * Intent extra keys shared with WorldsListActivity, which copies its own extras into the
     * launch intent, so MODE_KEY and the file and bound values reach onCreate under these names.
     */
    public static final String MODE_KEY = "mode";
    public static final String FILE_PATH_KEY = "filePath";
    public static final String FILE_NAME_KEY = "fileName";
    public static final String BOTTOM_Y_KEY = "bottomY";
    public static final String TOP_Y_KEY = "topY";
    public static final String CHUNKS_ON_X_KEY = "chunksOnX";
    public static final String CHUNKS_ON_Y_KEY = "chunksOnY";
    public static final String WORLD_TOP_KEY = "worldTop";
    public static final String AUTHOR_KEY = "author";

    /**
     * SCREEN_PATH_KEY is set by returnWorldResult, and ARRAY_PATH_KEY by both returnWorldResult
     * and returnFromIntent.
     */
    public static final String SCREEN_PATH_KEY = "screenPath";
    public static final String DOWNLOADS_KEY = "downloads";
    public static final String ARRAY_PATH_KEY = "arrayPath";

    /** Time of the last max-height request, used to show the toast at most once per second. */
    private long lastToastNanos;

    /**
     * Built in onCreate before showHelpForMode needs it for initializeForView; the install dialog
     * later calls refreshWorld on it.
     */
    private MainGame game;

    /**
     * Sent back under AUTHOR_KEY by returnWorldResult only.
     */
    protected String authorName;

    /**
     * A path under the cache directory named by a random UUID and chosen anew in each onCreate;
     * only the path is built here. getArrayFile exposes it through DbListener, and both result
     * methods report its absolute path.
     */
    private File arrayFile;

    static {
        // Runs when the class is initialized, before any instance exists, so the native methods
        // used by loadBlockPalette in onCreate are bound by then.
        System.loadLibrary("leveldb");
        System.loadLibrary("renderer");
    }

    /**
     * Reads building.png from the external storage root as RGB_565 and scales it with scaleToFit
     * so its longer side is 512 pixels. It writes the result as building.jpeg beside it at quality
     * 50 and returns that path. Returns null on an IOException, such as when the output file
     * cannot be opened. A PNG that fails to decode still yields a JPEG of the 32 by 32
     * placeholder.
     */
    private static String saveBuildingPreview() {
        try {
            File buildingPng = new File(Environment.getExternalStorageDirectory(), WorldConstants.BUILDING_PNG_NAME);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bitmap = BitmapFactory.decodeFile(buildingPng.getAbsolutePath(), options);

            bitmap = scaleToFit(bitmap, 512);

            File buildingJpeg = new File(Environment.getExternalStorageDirectory(), WorldConstants.BUILDING_JPEG_NAME);
            FileOutputStream outputStream = new FileOutputStream(buildingJpeg);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);
            outputStream.close();

            return buildingJpeg.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Keeps the aspect ratio and makes the longer side sideMaxDimension, enlarging small images
     * too. With 512, 1024 by 768 gives ratio 1.333 and 512 by 384. 600 by 900 gives ratio 0.667
     * and 341 by 512, the width truncated from 341.33. A square takes the else branch and becomes
     * 512 by 512.
     */
    private static Bitmap scaleToFit(Bitmap original, int sideMaxDimension) {
        if (original == null) return Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888); // placeholder when decoding failed

        float ratio = (float) original.getWidth() / original.getHeight();
        int width;
        int height;

        if (ratio > 1) {
            width = sideMaxDimension;
            height = (int) (sideMaxDimension / ratio);
        } else {
            height = sideMaxDimension;
            width = (int) (sideMaxDimension * ratio);
        }

        return Bitmap.createScaledBitmap(original, width, height, true);
    }

    /**
     * Converts density-independent pixels to pixels.
     *
     * @param dp size in density-independent pixels
     * @return size in pixels
     */
    public int dpToPx(int dp) {
        // Example: at density 1.5, 255 dp is 382.5 and rounds to 383 px; at density 2.0 it is 510
        // px.
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        int px = Math.round(dp * displayMetrics.density);
        return px;
    }

    @Override
    public void onDbOpenedByAnotherApp() {
        handleStatus("dbIsOpenedByAnotherApp");
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.AlertDialogStyle)
                .setTitle("Error")
                .setCancelable(false)
                .setPositiveButton("Ok", (dialogInterface, i) -> {
                    Gdx.app.exit();
                })
                .setMessage(R.string.exit_from_your_world);

        runOnUiThread(() -> dialog.create().show());
    }

    @Override
    public void onDbCorrupted() {
        handleStatus("dbIsCorrupted");

        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.AlertDialogStyle)
                .setTitle("Error")
                .setCancelable(false)
                .setPositiveButton("Ok", (dialogInterface, i) -> {
                    Gdx.app.exit();
                    // The backup is keyed by the last segment of the world path, which is the
                    // folder name WorldsListActivity passed to backupWorld before launching. With
                    // no path extra, no restore is attempted. The restore gets a null callback, so
                    // nothing reports its outcome here.
                    String filePathStr = getIntent().getStringExtra("pathToMinecraftWorld");
                    if (filePathStr != null) {
                        File worldPath = new File(filePathStr);
                        String worldName = worldPath.getName();
                        WorldBackups.getInstance().restoreWorld(worldName, null);
                    }
                })
                .setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
                    Gdx.app.exit();
                })
                .setMessage(R.string.db_is_corrupted);

        runOnUiThread(() -> dialog.create().show());
    }

    @Override
    public File getArrayFile() {
        return arrayFile;
    }

    /**
     * Native name-id map filled from the palette. nameIdMapIsEmpty lets a later onCreate skip the
     * reload when the map is already filled.
     */
    private native void addBlockToMap(String name, int id);

    private native boolean nameIdMapIsEmpty();

    /**
     * Reads the whole asset with one read into a buffer sized by available() and decodes it as
     * UTF-8. Returns null after printing an IOException.
     */
    private String readAssetText(AssetManager assets, String fileName) {
        try {
            InputStream inputStream = assets.open(fileName);
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            return new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Expects a root object whose "palette" array holds objects with "name" and "id". A root with
     * no palette array adds nothing.
     */
    private void loadBlockPalette() {
        if (nameIdMapIsEmpty()) {
            try {
                String jsonString = readAssetText(getAssets(), "palette.json");
                JSONObject root = new JSONObject(jsonString);
                JSONArray array = root.optJSONArray("palette");
                if (array != null) {
                    // A malformed entry throws JSONException, which ends the loop and is logged;
                    // entries added before it stay in the map.
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        String name = obj.getString("name");
                        int id = obj.getInt("id");
                        addBlockToMap(name, id);
                    }
                }
            } catch (JSONException e) {
                Log.e("tester", "can't init palette: " + e.getMessage());
            }
        }
    }

    @Override
    public long getNativeHeapSizeKb() {
        // Debug reports bytes, and integer division truncates to whole kilobytes, so 1,500 bytes
        // gives 1.
        long nativeHeapSizeKb = Debug.getNativeHeapSize() / 1024;
        return nativeHeapSizeKb;
    }

    @Override
    public long getNativeHeapAllocatedKb() {
        long nativeHeapAllocatedKb = Debug.getNativeHeapAllocatedSize() / 1024;
        return nativeHeapAllocatedKb;
    }

    @Override
    public boolean isActivityFinishing() {
        return isFinishing();
    }

    @Override
    public void cancel() {
        // Sends an empty intent rather than null because WorldsListActivity.onActivityResult
        // ignores a null data intent. With it, a cancelled DONE_PASTING request is logged as
        // cancelled by the user.
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    public void finishWithSuccess() {
        // For a PICK_WORLD request, WorldsListActivity forwards this empty intent as its own
        // RESULT_OK result.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    /**
     * Despite its name, it also creates the game view with immersive mode on KitKat and later and
     * a 24-bit depth buffer. The view is wrapped in a RelativeLayout so a help tip can sit above
     * it. It must run after game is set. Preferences are read only after initializeForView, which
     * sets up Gdx.app.
     */
    private void showHelpForMode(WorldConstants.Mode mode) {
        AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            config.useImmersiveMode = true;
        }

        config.depth = 24;

        RelativeLayout layout = new RelativeLayout(this);

        View gameView = initializeForView(game, config);

        layout.addView(gameView);

        setContentView(layout);

        // SELECTING shows its tip until it is dismissed once. PLACING shows the 3D tip only when
        // that tip is still pending and 2D placing is off. Other modes show none. Both help flags
        // default to true.
        if (mode == WorldConstants.Mode.SELECTING) {
            Preferences helpPreferences = Gdx.app.getPreferences(WorldConstants.HELP_PREFS_NAME);
            boolean shouldHelp = helpPreferences.getBoolean(WorldConstants.SELECTING_2D_KEY, true);

            if (shouldHelp) {
                showHelpTip(layout, R.drawable.selecting_help, WorldConstants.SELECTING_2D_KEY);
            }
        } else if (mode == WorldConstants.Mode.PLACING) {
            Preferences helpPreferences = Gdx.app.getPreferences(WorldConstants.HELP_PREFS_NAME);
            boolean shouldHelpPlacing3d = helpPreferences.getBoolean(WorldConstants.PLACING_3D_KEY, true);

            Preferences dimensionPreferences = Gdx.app.getPreferences(WorldConstants.DIMENSION_PREFS_NAME);
            boolean placing2d = dimensionPreferences.getBoolean(WorldConstants.PLACING_2D_KEY, false);

            if (shouldHelpPlacing3d && !placing2d) {
                showHelpTip(layout, R.drawable.pasting_help, WorldConstants.PLACING_3D_KEY);
            }
        }
    }

    private void showHelpTip(RelativeLayout layout, int drawableResId, final String preferenceKey) {
        Uri uri = Uri.parse("res:///" + drawableResId);

        final SimpleDraweeView help = new SimpleDraweeView(this);
        help.setMinimumWidth(dpToPx(255));
        help.setMinimumHeight(dpToPx(144));
        layout.addView(help);

        help.setController(Fresco.newDraweeControllerBuilder().setUri(uri).setAutoPlayAnimations(true).build());

        final ImageButton close = new ImageButton(this);
        Drawable closeIcon = getResources().getDrawable(R.drawable.ic_action_cancel);
        close.setImageDrawable(closeIcon);
        // Hides both views and stores false under the key, so showHelpForMode skips this tip on
        // later launches; flush writes the change to storage.
        close.setOnClickListener(v -> {
                    if (help.getVisibility() == View.VISIBLE)
                        help.setVisibility(View.GONE);
                    if (close.getVisibility() == View.VISIBLE)
                        close.setVisibility(View.GONE);
                    Preferences helpPreferencesEdit = Gdx.app.getPreferences(WorldConstants.HELP_PREFS_NAME);
                    helpPreferencesEdit.putBoolean(preferenceKey, false);
                    helpPreferencesEdit.flush();
                }
        );
        layout.addView(close);
    }

    /**
     * Tries the vnd.youtube scheme first. When no activity handles it, ActivityNotFoundException
     * falls back to opening the watch page over http.
     */
    @Override
    public void openYoutube(String vId) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + vId));

            this.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://www.youtube.com/watch?v=" + vId));

            this.startActivity(intent);
        }
    }

    @Override
    public void showMaxHeightToast(final int maxHeight) {
        long now = System.nanoTime();

        if (now - lastToastNanos > ONE_SECOND) {
            runOnUiThread(
                    () -> Toasty.error(getApplicationContext(),
                            getApplicationContext().getResources().getString(R.string.minecraftMaxHeight) + maxHeight, Toast.LENGTH_SHORT, true
                    ).show()
            );
        }

        lastToastNanos = now;
    }

    @Override
    public void showToast(final String message, final int toastType) {
        runOnUiThread(() -> {
            Toast toast = null;

            if (toastType == WorldConstants.TOAST_CODE_EXIT_WORLD) {
                toast = Toasty.success(this, message, Toast.LENGTH_LONG, false);
            } else if (toastType == WorldConstants.TOAST_CODE_ERROR) {
                toast = Toasty.error(this, message, Toast.LENGTH_LONG, false);
            } else if (toastType == WorldConstants.TOAST_CODE_INFO) {
                toast = Toasty.info(this, message, Toast.LENGTH_LONG, false);
            } else if (toastType == WorldConstants.TOAST_CODE_WARNING) {
                toast = Toasty.warning(this, message, Toast.LENGTH_LONG, false);
            }

            if (toast != null) {
                toast.show();
            }
        });
    }

    @Override
    public void showExitWorldToast() {
        showToast(getString(R.string.exit_from_your_world), WorldConstants.TOAST_CODE_EXIT_WORLD);
    }

    @Override
    public void returnWorldResult(int bottomY, int topY, int chunksOnY, int chunksOnX, int worldTop) {
        // save the building preview jpeg into external storage
        String screenPath = saveBuildingPreview();

        Intent resultIntent = new Intent();

        resultIntent.putExtra(BOTTOM_Y_KEY, bottomY);
        resultIntent.putExtra(TOP_Y_KEY, topY);
        resultIntent.putExtra(CHUNKS_ON_X_KEY, chunksOnX);
        resultIntent.putExtra(CHUNKS_ON_Y_KEY, chunksOnY);
        resultIntent.putExtra(WORLD_TOP_KEY, worldTop);
        resultIntent.putExtra(AUTHOR_KEY, authorName);
        resultIntent.putExtra(SCREEN_PATH_KEY, screenPath);

        String arrayPath = arrayFile.getAbsolutePath();
        resultIntent.putExtra(ARRAY_PATH_KEY, arrayPath);

        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void onError(String message) {
        handleStatus("error");
        runOnUiThread(
                () -> Toasty.success(
                        getApplicationContext(),
                        message,
                        Toast.LENGTH_SHORT,
                        true
                ).show()
        );
    }

    @Override
    public void returnFromIntent() {
        if (isActivityFinishing() || isFinishing()) {
            return;
        }

        Intent resultIntent = new Intent();

        String filePath = getIntent().getStringExtra(FILE_PATH_KEY);
        String fileName = getIntent().getStringExtra(FILE_NAME_KEY);

        int bottomY = getIntent().getIntExtra(BOTTOM_Y_KEY, 0);
        int topY = getIntent().getIntExtra(TOP_Y_KEY, 0);
        int chunksOnY = getIntent().getIntExtra(CHUNKS_ON_Y_KEY, 0);
        int chunksOnX = getIntent().getIntExtra(CHUNKS_ON_X_KEY, 0);
        int worldTop = getIntent().getIntExtra(WORLD_TOP_KEY, 0);

        resultIntent.putExtra(FILE_PATH_KEY, filePath);
        resultIntent.putExtra(FILE_NAME_KEY, fileName);
        resultIntent.putExtra(BOTTOM_Y_KEY, bottomY);
        resultIntent.putExtra(TOP_Y_KEY, topY);
        resultIntent.putExtra(CHUNKS_ON_Y_KEY, chunksOnY);
        resultIntent.putExtra(CHUNKS_ON_X_KEY, chunksOnX);
        resultIntent.putExtra(WORLD_TOP_KEY, worldTop);

        String arrayPath = arrayFile.getAbsolutePath();
        resultIntent.putExtra(ARRAY_PATH_KEY, arrayPath);

        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void handleException(Exception e) {

    }

    @Override
    public void handleStatus(String event) {

    }

    @Override
    public void showInstallDialog(boolean pickWorld) {
        int positiveText = pickWorld ? R.string.select_your_world : R.string.install_here;

        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.AlertDialogStyle)
                .setMessage(R.string.building_was_not_installed)
                .setCancelable(false)
                .setPositiveButton(positiveText, (dialogInterface, i) -> {
                    if (pickWorld) {
                        returnFromIntent();
                    } else {
                        game.refreshWorld();
                    }
                })
                .setNegativeButton(R.string.exit_without_saving, (dialogInterface, i) -> {
                    cancel();
                });

        runOnUiThread(() -> dialog.create().show());
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        Intent intent = getIntent();

        WorldConstants.Mode mode = (WorldConstants.Mode) intent.getSerializableExtra(MODE_KEY);

        WorldConstants.allowDebugLogging = false;

        String filePathStr = getIntent().getStringExtra("pathToMinecraftWorld");

        String filePath = getIntent().getStringExtra(FILE_PATH_KEY);
        String fileName = getIntent().getStringExtra(FILE_NAME_KEY);

        int bottomY = getIntent().getIntExtra(BOTTOM_Y_KEY, 0);
        int topY = getIntent().getIntExtra(TOP_Y_KEY, 0);
        int chunksOnY = getIntent().getIntExtra(CHUNKS_ON_Y_KEY, 0);
        int chunksOnX = getIntent().getIntExtra(CHUNKS_ON_X_KEY, 0);
        int worldTop = getIntent().getIntExtra(WORLD_TOP_KEY, 0);

        // A new UUID per creation, so a recreated activity gets a new array file path rather than
        // the old one.
        String uuid = UUID.randomUUID().toString();

        File cacheDir = getCacheDir();
        arrayFile = new File(cacheDir, uuid);

        // Fill the native name-id map from the palette asset if it is still empty
        loadBlockPalette();

        game = new MainGame(
                mode,
                filePathStr,
                this,
                filePath,
                fileName,
                bottomY,
                topY,
                chunksOnX,
                chunksOnY,
                worldTop
        );

        // Comes last because it builds the view from game.
        showHelpForMode(mode);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
