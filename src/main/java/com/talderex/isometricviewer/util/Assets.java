/*
 * Lazily built singleton that loads the block and GUI texture atlases, a screen-scaled font and a
 * skin, and hands out block regions, GUI regions, localized strings and shader sources. Block
 * regions are found by a key built from block id and data and cached per pair, so the atlas is
 * searched once per pair. dispose frees what was loaded and clears the singleton, after which
 * getInstance builds a fresh one.
 */
package com.talderex.isometricviewer.util;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.I18NBundle;
import com.badlogic.gdx.utils.StringBuilder;
import com.talderex.isometricviewer.WorldConstants;

import java.util.HashMap;
import java.util.Locale;

public final class Assets {

    /**
     * volatile, so the double-checked locking in getInstance sees a fully built object.
     */
    private volatile static Assets instance;
    private final static String SEPARATOR = "-";
    private String fragmentShader, vertexShader;
    private BitmapFont font;
    private I18NBundle bundle;
    /**
     * Reused on every cache miss and emptied after each key is read; together with the shared
     * Point.of key, this means getBlockRegion expects a single calling thread.
     */
    private StringBuilder keyBuilder = new StringBuilder();
    /**
     * Keyed by (blockId, data); it also caches the fallback region for pairs with no atlas entry,
     * so such a miss is logged only once.
     */
    private HashMap<Point, TextureRegion> regionCache = new HashMap<>();
    private TextureAtlas guiAtlas, blocksAtlas;
    private Texture blocksTexture;
    private Skin skin;

    private Assets() {
        blocksAtlas = new TextureAtlas(Gdx.files.internal("blocksAtlas.txt"));
        Array<TextureAtlas.AtlasRegion> regions = blocksAtlas.getRegions();
        // Flips every block region vertically once at load; the regions are shared, so the flip
        // must not be repeated.
        for (int i = 0; i < regions.size; i++) {
            TextureRegion region = regions.get(i);
            region.flip(false, true);
        }
        font = new BitmapFont();
        // Grows the font scale by screen height / 720, for example by 1.5 on a 1080-pixel-tall
        // screen.
        font.getData().scale(Gdx.graphics.getHeight() / 720f);//font scale
        guiAtlas = new TextureAtlas(Gdx.files.internal("guiAtlas.txt"));
        skin = new Skin(guiAtlas);
    }

    public static Assets getInstance() {
        if (instance == null) {
            synchronized (Assets.class) {
                if (instance == null) {
                    instance = new Assets();
                }
            }
        }
        return instance;
    }

    public TextureRegion getBlockRegion(int blockId) {
        return getBlockRegion(blockId, 0);
    }

    /**
     * The lookup uses the shared Point.of instance, so a cache hit allocates nothing; the key
     * stored at the end must be a new Point because the next call overwrites the shared one.
     */
    public TextureRegion getBlockRegion(int blockId, int data) {
        Point point = Point.of(blockId, data);
        TextureRegion region = regionCache.get(point);

        if (region != null) {
            return region;
        }
        String res;
        // Supported ids get keys like "35-4" for id 35 and data 4; other ids use the id alone, so
        // their data value does not pick a region.
        if (WorldConstants.isSupportedBlockId(blockId)) {
            try {
                keyBuilder.append(blockId)
                        .append(SEPARATOR)
                        .append(data);
            } catch (ArrayIndexOutOfBoundsException ignored) {
                keyBuilder = new StringBuilder();
                getBlockRegion(blockId, data);
            }
        } else {
            try {
                keyBuilder.append(blockId);
            } catch (ArrayIndexOutOfBoundsException ignored) {
                keyBuilder = new StringBuilder();
                getBlockRegion(blockId, data);
            }
        }
        try {
            res = keyBuilder.toString();
            keyBuilder.delete(0, keyBuilder.length());
        } catch (StringIndexOutOfBoundsException ignored) {
            res = "102";
        }

        TextureAtlas.AtlasRegion atlasRegion = blocksAtlas.findRegion(res);

        // A missing name falls back to the region named "102", and that fallback is what gets
        // cached.
        if (atlasRegion == null) {
            atlasRegion = blocksAtlas.findRegion("102");
            if (WorldConstants.DEBUG) {
                Gdx.app.log("tester", "no bitmap for id:" + blockId + " damage:" + data);
            }
        }
        regionCache.put(new Point(blockId, data), atlasRegion);
        return atlasRegion;
    }

    public Drawable getDrawable(String name) {
        return skin.getDrawable(name);
    }

    public void dispose() {
        // Runs only while a singleton exists and then sets it to null, so later getInstance calls
        // reload everything.
        if (instance != null) {
            if (blocksAtlas != null) {
                blocksAtlas.dispose();
            }
            if (guiAtlas != null) {
                guiAtlas.dispose();
            }
            if (font != null) {
                font.dispose();
            }
            if (blocksTexture != null) {
                blocksTexture.dispose();
            }
            regionCache.clear();
            skin.dispose();
            instance = null;
        }
    }

    public void setLocale(Locale locale) {
        bundle = I18NBundle.createBundle(Gdx.files.internal("locale/lang"), locale);
    }

    /**
     * Created on first call with mipmaps, which the MipMapLinearLinear minifying filter needs; it
     * is kept until dispose.
     */
    public Texture getBlocksTexture() {
        if (blocksTexture == null) {
            blocksTexture = new Texture(Gdx.files.internal("blocksAtlas.png"), true);
            blocksTexture.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
        }
        return blocksTexture;
    }

    /**
     * The atlas shares its regions, so the isFlipY check keeps a repeated call from flipping a
     * region back. The name must exist in the GUI atlas, since the result is used without a null
     * check.
     */
    public TextureRegion getGuiRegion(String name) {
        TextureRegion region = guiAtlas.findRegion(name);
        if (!region.isFlipY()) {
            region.flip(false, true);
        }
        return region;
    }

    public TextureAtlas getBlocksAtlas() {
        return blocksAtlas;
    }

    /**
     * Loads the bundle for the default locale on first use if setLocale was never called.
     */
    public String getLocalized(String name) {
        if (bundle == null) setLocale(Locale.getDefault());

        return bundle.get(name);
    }

    /**
     * Read from the internal file on every call, unlike getFragmentShader and getVertexShader,
     * which keep their first read.
     */
    public String getBuilding2dFragmentShader() {
        return Gdx.files.internal("shaders/fragment_building2d.glsl").readString();
    }

    public String getBuildingFragmentShader() {
        return  Gdx.files.internal("shaders/fragment_building.glsl").readString();
    }

    public String getBuilding2dVertexShader() {
        return  Gdx.files.internal("shaders/vertex_building2d.glsl").readString();
    }

    public String getBuildingVertexShader() {
        return  Gdx.files.internal("shaders/vertex_building.glsl").readString();
    }

    public BitmapFont getFont() {
        return font;
    }

    public String get2dFragmentShader() {
        return Gdx.files.internal("shaders/fragment2d.glsl").readString();
    }

    public String getFragmentShader() {
        if (fragmentShader == null) {
            fragmentShader = Gdx.files.internal("shaders/fragment.glsl").readString();
        }
        return fragmentShader;
    }

    public String get2dVertexShader() {
        return Gdx.files.internal("shaders/vertex2d.glsl").readString();
    }

    public String getVertexShader() {
        if (vertexShader == null) {
            vertexShader = Gdx.files.internal("shaders/vertex.glsl").readString();
        }
        return vertexShader;
    }
}
