package com.rennoria.bimc.ui;

import com.rennoria.bimc.app.Input;

/** A full-screen UI / gameplay state in the state machine. */
public interface Screen {
    /**
     * Called when a screen becomes current and when it is replaced; both are optional.
     */
    default void enter() {}
    default void exit() {}
    void update(float dt, Input input);
    void render(int width, int height);
}
