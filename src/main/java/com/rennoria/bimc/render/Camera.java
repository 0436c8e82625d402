package com.rennoria.bimc.render;

import org.joml.Vector3f;

/**
 * Eye position and yaw/pitch view direction, in degrees. Holds no GL state, so the headless
 * server can use it through PlayerController.
 */
public final class Camera {
    /**
     * Kept short of ±90 so front never goes vertical and flatFront × up stays defined.
     */
    private static final float MAX_PITCH = 89f;

    private final Vector3f position = new Vector3f();
    private final Vector3f front = new Vector3f(0f, 0f, -1f);
    private float yaw = -90f;
    private float pitch;

    public Vector3f position() { return position; }

    public Vector3f front() { return front; }

    public float yaw() { return yaw; }

    public float pitch() { return pitch; }

    public void setPosition(float x, float y, float z) {
        position.set(x, y, z);
    }

    /**
     * Yaw -90 looks along -Z; a larger yaw turns right (towards +X from there) and a positive
     * pitch looks up.
     */
    public void setYawPitch(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = Math.max(-MAX_PITCH, Math.min(MAX_PITCH, pitch));
        updateFront();
    }

    public void addYawPitch(float dYaw, float dPitch) {
        setYawPitch(yaw + dYaw, pitch + dPitch);
    }

    private void updateFront() {
        double y = Math.toRadians(yaw);
        double p = Math.toRadians(pitch);
        front.set((float) (Math.cos(y) * Math.cos(p)), (float) Math.sin(p), (float) (Math.sin(y) * Math.cos(p)))
                .normalize();
    }
}
