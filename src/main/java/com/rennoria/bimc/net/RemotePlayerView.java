/*
 * Keeps what the client draws for one other player. setTarget copies the latest server state as a
 * position to move toward, plus the pose values. update(dt) eases the shown position toward that
 * target and rebuilds the avatar mesh only when the pose has drifted far enough from the last
 * build. snapToTarget jumps straight to the target and forces a rebuild on the next update, and
 * destroy releases the mesh's GPU buffers.
 */
package com.rennoria.bimc.net;

import com.rennoria.bimc.character.CharacterAppearance;
import com.rennoria.bimc.render.Mesh;
import com.rennoria.bimc.render.VoxelAvatar;

import org.joml.Vector3f;

/** Client-side render state for a remote player (interpolated server snapshot). */
public final class RemotePlayerView {
    private final int id;
    private final CharacterAppearance appearance;
    private final Mesh mesh = new Mesh();
    private final Vector3f display = new Vector3f();
    private final Vector3f target = new Vector3f();
    private float yaw;
    private float pitch;
    private float walkPhase;
    private float walkAmt;
    private float digPulse;
    /**
     * Starts true so the first update always builds the mesh, even though the last* fields start
     * at zero.
     */
    private boolean meshDirty = true;
    private float lastPhase;
    private float lastAmt;
    private float lastDig;

    public RemotePlayerView(int id, CharacterAppearance appearance) {
        this.id = id;
        this.appearance = appearance;
    }

    public int id() {
        return id;
    }

    public CharacterAppearance appearance() {
        return appearance;
    }

    public Mesh mesh() {
        return mesh;
    }

    public Vector3f displayPosition() {
        return display;
    }

    public float yaw() {
        return yaw;
    }

    public float walkPhase() {
        return walkPhase;
    }

    public float walkAmt() {
        return walkAmt;
    }

    public void setTarget(GameClient.PlayerState state) {
        target.set(state.x(), state.y(), state.z());
        yaw = state.yaw();
        pitch = state.pitch();
        walkPhase = state.walkPhase();
        walkAmt = state.walkAmt();
        digPulse = state.digPulse();
    }

    public void update(float dt) {
        // Exponential smoothing: each call closes fraction t of the gap, capped at 1 so a large dt
        // lands exactly on the target; at dt = 1/60, t is about 0.233.
        float t = Math.min(1f, dt * 14f);
        display.x += (target.x - display.x) * t;
        display.y += (target.y - display.y) * t;
        display.z += (target.z - display.z) * t;
        // The thresholds skip rebuilds for small pose changes; e.g. walkPhase moving from 0.50 to
        // 0.55 keeps the old mesh, while moving to 0.60 rebuilds it.
        if (meshDirty
                || Math.abs(walkPhase - lastPhase) > 0.08f
                || Math.abs(walkAmt - lastAmt) > 0.04f
                || Math.abs(digPulse - lastDig) > 0.05f) {
            VoxelAvatar.rebuild(mesh, appearance, walkPhase, walkAmt, digPulse, false);
            lastPhase = walkPhase;
            lastAmt = walkAmt;
            lastDig = digPulse;
            meshDirty = false;
        }
    }

    public void snapToTarget() {
        display.set(target);
        meshDirty = true;
    }

    public void destroy() {
        mesh.destroy();
    }
}
