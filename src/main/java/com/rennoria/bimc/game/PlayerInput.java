/*
 * Carries one player's intent for a tick. It holds movement keys as bit flags, a one-shot jump,
 * and look given either as mouse deltas or as an absolute yaw/pitch, plus the hotbar slot. It also
 * holds at most one block action with its target cell, face normal and tile ordinal. fromLocal
 * fills it from keyboard, mouse, inventory and a raycast hit, PlayerController reads it to move,
 * and mergeNewer combines a later input into this one.
 */
package com.rennoria.bimc.game;

import com.rennoria.bimc.app.Input;
import com.rennoria.bimc.world.TileType;

import org.lwjgl.glfw.GLFW;

/**
 * Client intent for one player: held keys, look, selected slot and an optional
 * block action.
 */
public final class PlayerInput {
    /**
     * One bit per key, combined into keys(); fromLocal records Space through jump rather than the
     * KEY_SPACE bit.
     */
    public static final int KEY_W = 1;
    public static final int KEY_S = 1 << 1;
    public static final int KEY_A = 1 << 2;
    public static final int KEY_D = 1 << 3;
    public static final int KEY_SHIFT = 1 << 4;
    public static final int KEY_SPACE = 1 << 5;

    /**
     * ACTION_NONE is the default field value, meaning no block change.
     */
    public static final byte ACTION_NONE = 0;
    public static final byte ACTION_BREAK = 1;
    public static final byte ACTION_PLACE = 2;

    private int keys;
    private boolean jump;
    /** Mouse look deltas; used when no absolute look is set. */
    private float yawDelta;
    private float pitchDelta;
    /** Absolute look; takes precedence over the deltas when set. */
    private boolean hasLook;
    private float yaw;
    private float pitch;
    private int selectedSlot;
    private byte action;
    /**
     * Target cell: the hit block itself for a break, or the neighbouring cell across the hit face
     * for a place.
     */
    private int ax;
    private int ay;
    private int az;
    /** Place-face normal. */
    private int nx;
    private int ny;
    private int nz;
    /**
     * The TileType ordinal to place, narrowed to a byte.
     */
    private byte tileOrdinal;

    /** Builds an input from the local keyboard, mouse and block target. */
    public static PlayerInput fromLocal(
            Input input,
            Inventory inventory,
            BlockRaycast.Hit hit,
            boolean breakClick,
            boolean placeClick) {
        PlayerInput out = new PlayerInput();
        if (input.down(GLFW.GLFW_KEY_W)) out.keys |= KEY_W;
        if (input.down(GLFW.GLFW_KEY_S)) out.keys |= KEY_S;
        if (input.down(GLFW.GLFW_KEY_A)) out.keys |= KEY_A;
        if (input.down(GLFW.GLFW_KEY_D)) out.keys |= KEY_D;
        if (input.down(GLFW.GLFW_KEY_LEFT_SHIFT)) out.keys |= KEY_SHIFT;
        // Jump uses pressed rather than down, so holding Space gives a single jump request.
        if (input.pressed(GLFW.GLFW_KEY_SPACE)) out.jump = true;
        out.yawDelta = input.deltaX() * 0.12f;
        out.pitchDelta = input.deltaY() * 0.12f;

        out.selectedSlot = inventory.selectedIndex();
        // A break takes priority over a place. A break click on an unbreakable tile falls through
        // to a place if placeClick is also set; with breakClick alone it leaves ACTION_NONE.
        if (hit != null) {
            if (breakClick && hit.tile().breakable()) {
                out.action = ACTION_BREAK;
                out.ax = hit.x();
                out.ay = hit.y();
                out.az = hit.z();
            } else if (placeClick) {
                out.action = ACTION_PLACE;
                // Target = hit cell + face normal: a hit at (4,2,7) with normal (0,1,0) places at
                // (4,3,7).
                out.ax = hit.x() + hit.nx();
                out.ay = hit.y() + hit.ny();
                out.az = hit.z() + hit.nz();
                out.nx = hit.nx();
                out.ny = hit.ny();
                out.nz = hit.nz();
                out.setPlaceTile(inventory.selected());
            }
        }
        return out;
    }

    /**
     * Setting hasLook makes PlayerController apply yaw and pitch absolutely and ignore the deltas.
     */
    public void setLook(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
        hasLook = true;
    }

    public boolean hasLook() { return hasLook; }
    public float yaw() { return yaw; }
    public float pitch() { return pitch; }

    /**
     * Merges a newer input: held keys and slot are replaced, jump is kept if either
     * had it, and a newer absolute look wins.
     */
    public void mergeNewer(PlayerInput next) {
        // Mouse deltas, action, target and tile fields are not taken from next; this object keeps
        // its own values.
        keys = next.keys;
        selectedSlot = next.selectedSlot;
        // Jump is a one-shot press, so it accumulates.
        jump |= next.jump;
        // The absolute look changes only when the newer input carries one.
        if (next.hasLook) setLook(next.yaw, next.pitch);
    }

    public void setPlaceTile(TileType tile) {
        this.tileOrdinal = (byte) tile.ordinal();
    }

    public void setTileOrdinal(byte tileOrdinal) { this.tileOrdinal = tileOrdinal; }

    public int keys() { return keys; }
    public boolean jump() { return jump; }
    public float yawDelta() { return yawDelta; }
    public float pitchDelta() { return pitchDelta; }
    public int selectedSlot() { return selectedSlot; }
    public byte action() { return action; }
    public int ax() { return ax; }
    public int ay() { return ay; }
    public int az() { return az; }
    public int nx() { return nx; }
    public int ny() { return ny; }
    public int nz() { return nz; }
    public byte tileOrdinal() { return tileOrdinal; }

    public void setJump(boolean jump) { this.jump = jump; }
    public void setKeys(int keys) { this.keys = keys; }
    public void setYawDelta(float yawDelta) { this.yawDelta = yawDelta; }
    public void setPitchDelta(float pitchDelta) { this.pitchDelta = pitchDelta; }
    public void setSelectedSlot(int selectedSlot) { this.selectedSlot = selectedSlot; }
    public void setAction(byte action) { this.action = action; }
    public void setBlock(int x, int y, int z) { this.ax = x; this.ay = y; this.az = z; }
}
