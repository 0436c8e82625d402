/*
 * Owns the GLFW window and OpenGL context, a stack of screens, the shared Input, the progress and
 * world stores, and at most one running GameServer. run creates the window, pushes a TitleScreen
 * and loops each frame: poll events, update the top screen, clear, render the top screen, swap
 * buffers, then end the input frame. Screens steer navigation through push, pop, replace and quit,
 * and may start or stop the shared server. A RuntimeException from a screen unwinds the whole
 * stack back to a fresh title screen. shutdown stops the server and exits the screens before it
 * releases GLFW.
 */
package com.rennoria.bimc.app;

import com.rennoria.bimc.data.ProgressStore;
import com.rennoria.bimc.data.WorldStore;
import com.rennoria.bimc.net.GameServer;
import com.rennoria.bimc.theme.Theme;
import com.rennoria.bimc.ui.Screen;
import com.rennoria.bimc.ui.TitleScreen;
import com.rennoria.bimc.world.VoxelWorld;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

import org.lwjgl.glfw.Callbacks;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.system.MemoryStack;

public final class Engine {
    /**
     * Native GLFW window handle; it stays 0 until initWindow runs, and every later GLFW call
     * depends on it.
     */
    private long window;
    private final Input input = new Input();
    private final ProgressStore progress = new ProgressStore();
    private final WorldStore worlds = new WorldStore();
    private GameServer activeServer;
    /**
     * Only the top screen (peek) is updated and rendered; push and pop call its enter and exit
     * hooks.
     */
    private final Deque<Screen> screens = new ArrayDeque<>();
    /**
     * Starts at the theme size for window creation, then holds the framebuffer size in pixels,
     * never below 1.
     */
    private int width = Theme.WIDTH;
    private int height = Theme.HEIGHT;
    /**
     * Cleared by quit; the loop also ends when GLFW flags the window for closing.
     */
    private boolean running;

    public void run() {
        initWindow();
        push(new TitleScreen(this));
        running = true;
        loop();
        shutdown();
    }

    private void initWindow() {
        GLFWErrorCallback.createPrint(System.err).set();
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("Unable to initialize GLFW");
        }

        GLFW.glfwDefaultWindowHints();
        // Created hidden so it can be centred on the monitor before it is first shown.
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_RESIZABLE, GLFW.GLFW_TRUE);
        // Requests an OpenGL 3.3 core, forward-compatible context; the 4 samples feed the
        // multisampling enabled after the context exists.
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        GLFW.glfwWindowHint(GLFW.GLFW_SAMPLES, 4);

        window = GLFW.glfwCreateWindow(width, height, "BI-Cubes — Harbor Forge", 0L, 0L);
        if (window == 0L) {
            throw new IllegalStateException("Failed to create GLFW window");
        }

        try (MemoryStack stack = MemoryStack.stackPush()) {
            var pWidth = stack.mallocInt(1);
            var pHeight = stack.mallocInt(1);
            GLFW.glfwGetWindowSize(window, pWidth, pHeight);
            var vid = GLFW.glfwGetVideoMode(GLFW.glfwGetPrimaryMonitor());
            if (vid != null) {
                // Centres the window; for a 1920x1080 mode and a 1280x720 window this gives
                // position (320, 180).
                GLFW.glfwSetWindowPos(window, (vid.width() - pWidth.get(0)) / 2, (vid.height() - pHeight.get(0)) / 2);
            }
        }

        GLFW.glfwMakeContextCurrent(window);
        // A swap interval of 1 ties buffer swaps to the display refresh.
        GLFW.glfwSwapInterval(1);
        GLFW.glfwShowWindow(window);
        // Must come after glfwMakeContextCurrent; GL calls made before capabilities are created
        // would fail.
        GL.createCapabilities();

        GL11.glEnable(GL13.GL_MULTISAMPLE);
        System.out.println("[BI-Cubes] OpenGL " + GL11.glGetString(GL11.GL_VERSION));
        System.out.println("[BI-Cubes] GPU: " + GL11.glGetString(GL11.GL_RENDERER));

        try (MemoryStack stack = MemoryStack.stackPush()) {
            var fbW = stack.mallocInt(1);
            var fbH = stack.mallocInt(1);
            GLFW.glfwGetFramebufferSize(window, fbW, fbH);
            // The framebuffer can differ from the window size on high-DPI displays, and the floor
            // of 1 keeps a minimized window from giving a zero-sized viewport.
            width = Math.max(1, fbW.get(0));
            height = Math.max(1, fbH.get(0));
            GL11.glViewport(0, 0, width, height);
        }
        // Back faces are culled with counter-clockwise winding as front, so meshes wound clockwise
        // will not be drawn.
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glEnable(GL11.GL_CULL_FACE);
        GL11.glCullFace(GL11.GL_BACK);
        GL11.glFrontFace(GL11.GL_CCW);

        input.attach(window);
        // Keeps width, height and the viewport in step with resizes, using the same floor of 1.
        GLFW.glfwSetFramebufferSizeCallback(window, (win, w, h) -> {
            width = Math.max(1, w);
            height = Math.max(1, h);
            GL11.glViewport(0, 0, width, height);
        });
    }

    private void loop() {
        double last = GLFW.glfwGetTime();
        while (running && !GLFW.glfwWindowShouldClose(window)) {
            double now = GLFW.glfwGetTime();
            // Caps the step at 0.05 s, so a 0.3 s stall advances the screens by only 0.05 s
            // instead of jumping.
            float dt = (float) Math.min(0.05, now - last);
            last = now;

            // Polling runs the input callbacks, so this frame's key and mouse state is filled
            // before update reads it.
            GLFW.glfwPollEvents();
            input.beginFrame();

            Screen top = screens.peek();
            try {
                if (top != null) {
                    top.update(dt, input);
                }

                float[] sky = Theme.COBALT_DEEP;
                GL11.glClearColor(sky[0], sky[1], sky[2], 1f);
                GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);

                // Read again because update may have pushed, popped or replaced screens; the new
                // top is the one rendered.
                top = screens.peek();
                if (top != null) {
                    top.render(width, height);
                }
            } catch (RuntimeException e) {
                System.err.println("[BI-Cubes] Screen error: " + e);
                e.printStackTrace();
                recoverToTitle();
            }

            GLFW.glfwSwapBuffers(window);
            // Runs after rendering so this frame's presses, clicks and mouse deltas stay visible
            // to both update and render.
            input.endFrame();
        }
    }

    /**
     * Exits every screen and swallows their exceptions so one failing exit cannot stop the unwind,
     * then stops any server, frees the cursor and pushes a fresh title screen.
     */
    private void recoverToTitle() {
        while (!screens.isEmpty()) {
            Screen screen = screens.pop();
            try {
                screen.exit();
            } catch (RuntimeException ignored) {
            }
        }
        stopServer();
        setCursorCaptured(false);
        push(new TitleScreen(this));
    }

    /**
     * Stops the server before exiting screens, then frees callbacks and destroys the window before
     * terminating GLFW.
     */
    private void shutdown() {
        stopServer();
        while (!screens.isEmpty()) {
            screens.pop().exit();
        }
        Callbacks.glfwFreeCallbacks(window);
        GLFW.glfwDestroyWindow(window);
        GLFW.glfwTerminate();
        // Clearing the error callback returns the one installed in initWindow, so its native
        // memory can be freed.
        GLFWErrorCallback cb = GLFW.glfwSetErrorCallback(null);
        if (cb != null) {
            cb.free();
        }
    }

    public ProgressStore progress() {
        return progress;
    }

    public WorldStore worlds() {
        return worlds;
    }

    /**
     * Closes any earlier server first, so at most one GameServer is active at a time.
     */
    public GameServer startServer(VoxelWorld world, int port) throws IOException {
        stopServer();
        activeServer = new GameServer(world, port);
        activeServer.start();
        return activeServer;
    }

    public void stopServer() {
        if (activeServer != null) {
            activeServer.close();
            activeServer = null;
        }
    }

    public GameServer activeServer() {
        return activeServer;
    }

    public Input input() {
        return input;
    }

    public long window() {
        return window;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /**
     * The screen is pushed before enter runs, so during enter it is already the top of the stack.
     */
    public void push(Screen screen) {
        screens.push(screen);
        screen.enter();
    }

    /**
     * Does nothing on an empty stack.
     */
    public void pop() {
        if (!screens.isEmpty()) {
            screens.pop().exit();
        }
    }

    /**
     * Exits every screen from the top down before pushing, leaving the new screen alone on the
     * stack.
     */
    public void replace(Screen screen) {
        while (!screens.isEmpty()) {
            screens.pop().exit();
        }
        push(screen);
    }

    /**
     * Both flags are set so the loop ends whether it checks running or the window close flag.
     */
    public void quit() {
        running = false;
        GLFW.glfwSetWindowShouldClose(window, true);
    }

    /**
     * The disabled mode hides and locks the pointer for mouse-look; resetting the delta keeps the
     * mode switch from registering as a sudden turn.
     */
    public void setCursorCaptured(boolean captured) {
        GLFW.glfwSetInputMode(window, GLFW.GLFW_CURSOR,
                captured ? GLFW.GLFW_CURSOR_DISABLED : GLFW.GLFW_CURSOR_NORMAL);
        input.resetMouseDelta();
    }
}
