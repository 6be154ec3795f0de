/*
 * Services a screen may call on its game: passing results, messages and errors outward, adding and
 * removing input processors, replacing the screen, setting the toolbar module and giving the
 * storage directory. Several methods, such as returnWorldResult and showMaxHeightToast, have the
 * same signatures as in DbListener.
 */
package com.talderex.isometricviewer;

import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Screen;
import com.talderex.isometricviewer.View.toolbar.ToolbarBase;

import java.io.File;

/** What the screens ask of the game that hosts them (MainGame). */
public interface Game2 {
    void returnWorldResult(int bottomY, int topY, int chunksOnY, int chunksOnX, int worldTop);

    void showMaxHeightToast(int maxHeight);

    void reportError(Exception exception);

    void showInstallDialog(boolean pickWorld);

    void reportMessage(String message);

    void reportMessageWithCode(String message, int code);

    void finishWithSuccess();

    void returnFromIntent();

    void addInputProcessor(InputProcessor inputProcessor);

    void removeInputProcessor(InputProcessor inputProcessor);

    void replaceScreen(Screen screen);

    void setModule(ToolbarBase toolbarBase);

    File getStorageDir();

    void exit();
}
