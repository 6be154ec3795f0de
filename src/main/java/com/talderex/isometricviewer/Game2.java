package com.talderex.isometricviewer;

import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Screen;
import com.talderex.isometricviewer.View.toolbar.ToolbarBase;

import java.io.File;

/** What the screens ask of the game that hosts them (MainGame). */
public interface Game2 {
    void reportProgress(int totalProgress, int chunkX, int chunkY, int chunksX, int chunksY);

    void reportCode(int code);

    void reportError(Exception exception);

    void reportState(boolean stateFinished);

    void reportMessage(String message);

    void reportMessageWithCode(String message, int code);

    void onDone();

    void onComplete();

    void addInputProcessor(InputProcessor inputProcessor);

    void removeInputProcessor(InputProcessor inputProcessor);

    void replaceScreen(Screen screen);

    void setModule(ToolbarBase toolbarBase);

    File getStorageDir();

    void exit();
}
