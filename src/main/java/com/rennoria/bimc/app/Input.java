/*
 * Turns the GLFW key, mouse button and cursor callbacks installed by attach into held state,
 * one-frame press edges and accumulated mouse movement. The callbacks fire inside glfwPollEvents,
 * and endFrame clears the edges and deltas, so queries read one frame's input between polling and
 * endFrame.
 */
package com.rennoria.bimc.app;

import java.util.HashSet;
import java.util.Set;

import org.lwjgl.glfw.GLFW;

public final class Input {
    /**
     * down holds the keys currently held; pressed holds only the keys that went down during this
     * frame.
     */
    private final Set<Integer> down = new HashSet<>();
    private final Set<Integer> pressed = new HashSet<>();
    private final boolean[] mouseDown = new boolean[8];
    private final boolean[] mouseClicked = new boolean[8];
    private double mouseX;
    private double mouseY;
    private double dx;
    private double dy;
    private double lastX;
    private double lastY;
    private boolean firstMouse = true;

    public void attach(long window) {
        GLFW.glfwSetKeyCallback(window, (win, key, scancode, action, mods) -> {
            if (key == GLFW.GLFW_KEY_UNKNOWN) {
                return;
            }
            if (action == GLFW.GLFW_PRESS) {
                // A key joins pressed only on its first press, when add reports it was not already
                // held; repeat actions change neither set.
                if (down.add(key)) {
                    pressed.add(key);
                }
            } else if (action == GLFW.GLFW_RELEASE) {
                down.remove(key);
            }
        });

        GLFW.glfwSetMouseButtonCallback(window, (win, button, action, mods) -> {
            // Only buttons 0 to 7 are tracked, and others are dropped; the query methods do not
            // check range, so asking for a larger button throws.
            if (button < 0 || button >= mouseDown.length) {
                return;
            }
            if (action == GLFW.GLFW_PRESS) {
                mouseDown[button] = true;
                mouseClicked[button] = true;
            } else if (action == GLFW.GLFW_RELEASE) {
                mouseDown[button] = false;
            }
        });

        GLFW.glfwSetCursorPosCallback(window, (win, xpos, ypos) -> {
            // After attach or a reset, the first sample becomes the reference point, so its delta
            // is 0 rather than the distance from the last position seen.
            if (firstMouse) {
                lastX = xpos;
                lastY = ypos;
                firstMouse = false;
            }
            mouseX = xpos;
            mouseY = ypos;
            dx += xpos - lastX;
            // Y is reversed so that moving the mouse up gives a positive dy, although screen y
            // grows downward.
            dy += lastY - ypos;
            lastX = xpos;
            lastY = ypos;
        });
    }

    public void beginFrame() {
    }

    public void endFrame() {
        pressed.clear();
        for (int i = 0; i < mouseClicked.length; i++) {
            mouseClicked[i] = false;
        }
        dx = 0;
        dy = 0;
    }

    public void resetMouseDelta() {
        firstMouse = true;
        dx = 0;
        dy = 0;
    }

    public boolean down(int key) {
        return down.contains(key);
    }

    public boolean pressed(int key) {
        return pressed.contains(key);
    }

    public boolean mouseDown(int button) {
        return mouseDown[button];
    }

    public boolean mouseClicked(int button) {
        return mouseClicked[button];
    }

    public float mouseX() {
        return (float) mouseX;
    }

    public float mouseY() {
        return (float) mouseY;
    }

    public float deltaX() {
        return (float) dx;
    }

    public float deltaY() {
        return (float) dy;
    }
}
