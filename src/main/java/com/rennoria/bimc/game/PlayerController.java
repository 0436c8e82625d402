/*
 * Simulates one player body in a voxel world each frame and keeps a camera at its eye. Keyboard
 * and mouse input is packed into a PlayerInput, which drives look, horizontal walking velocity,
 * gravity and jumping. Movement is then resolved one axis at a time against solid blocks, and tile
 * checks afterwards can end play by death or win. Network code can instead snap the pose outright
 * or ease the local body toward a server pose. Every path that moves the position finishes by
 * placing the camera at eye height again.
 */
package com.rennoria.bimc.game;

import com.rennoria.bimc.app.Input;
import com.rennoria.bimc.character.CharacterAppearance;
import com.rennoria.bimc.render.Camera;
import com.rennoria.bimc.world.SpawnFinder;
import com.rennoria.bimc.world.TileType;
import com.rennoria.bimc.world.VoxelWorld;

import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * First-person controller: walking, jump, gravity, and per-axis AABB collision
 * against the voxel world. Exposes position, orientation, and a {@link Camera}
 * built from them.
 */
public final class PlayerController {
    /**
     * Position is the bottom centre of the body, so the camera sits 1.62 blocks above the feet.
     */
    public static final float EYE_HEIGHT = 1.62f;
    /**
     * The collision box spans position.x ±0.3 and position.z ±0.3, and runs from position.y up to
     * position.y + 1.8.
     */
    public static final float WIDTH = 0.6f;
    public static final float HEIGHT = 1.8f;
    private final Camera camera = new Camera();
    private final Vector3f position = new Vector3f();
    private final Vector3f velocity = new Vector3f();
    /**
     * Written only by moveAxis; a jump in update needs it to be true from the previous frame's
     * collision.
     */
    private boolean onGround;
    /**
     * Once dead or won is set, update only re-syncs the camera, and only spawn clears these flags.
     */
    private boolean dead;
    private boolean won;
    private boolean thirdPerson;
    private float walkPhase;
    private float walkAmt;
    private float digPulse;

    /** Last horizontal speed integrated in update (blocks/sec). */
    private float moveSpeed;

    /**
     * Places the body at the spot SpawnFinder resolves from the world's spawn coordinates and
     * clears motion and animation state; a null appearance means first person.
     */
    public void spawn(VoxelWorld world, CharacterAppearance look) {
        position.set(SpawnFinder.resolve(world, world.spawnX(), world.spawnY(), world.spawnZ()));
        velocity.zero();
        dead = false;
        won = false;
        walkPhase = 0f;
        walkAmt = 0f;
        digPulse = 0f;
        moveSpeed = 0f;
        thirdPerson = look != null && look.thirdPerson();
        camera.setYawPitch(-90f, 0f);
        syncCamera();
    }

    public void spawn(VoxelWorld world) {
        spawn(world, null);
    }

    public Camera camera() { return camera; }

    public Vector3f position() { return position; }

    public boolean dead() { return dead; }

    public boolean won() { return won; }

    public boolean thirdPerson() { return thirdPerson; }

    public void setThirdPerson(boolean thirdPerson) { this.thirdPerson = thirdPerson; }

    public void toggleCamera() { thirdPerson = !thirdPerson; }

    /** Walk cycle phase; advances while walking. */
    public float walkPhase() { return walkPhase; }

    /** 0..1 — how "walking" the character is right now. */
    public float walkAmt() { return walkAmt; }

    /** 0..1 — dig pulse set by {@link #triggerDig}; decays in update. */
    public float digPulse() { return digPulse; }

    /**
     * Update lowers the pulse by 5 per second, so a trigger fades from 1 to 0 over 0.2 s of
     * updates.
     */
    public void triggerDig() { digPulse = 1f; }

    /** True when standing on a surface (not airborne). */
    public boolean onGround() { return onGround; }

    /**
     * Zeroing velocity together with the dead flag means nothing moves until the next spawn.
     */
    public void kill() {
        dead = true;
        velocity.zero();
    }

    public void win() {
        won = true;
        velocity.zero();
    }

    public void update(float dt, Input input, VoxelWorld world, boolean lookEnabled) {
        update(dt, input, world, lookEnabled, true);
    }

    /**
     * Held W/S/A/D/Shift become key bits, while Space counts only on the frame it is pressed.
     * Mouse deltas are scaled by 0.12, and applyLook is passed as true, so lookEnabled alone gates
     * mouse look.
     */
    public void update(float dt, Input input, VoxelWorld world, boolean lookEnabled, boolean hazards) {
        PlayerInput intent = new PlayerInput();
        if (input.down(GLFW.GLFW_KEY_W)) intent.setKeys(intent.keys() | PlayerInput.KEY_W);
        if (input.down(GLFW.GLFW_KEY_S)) intent.setKeys(intent.keys() | PlayerInput.KEY_S);
        if (input.down(GLFW.GLFW_KEY_A)) intent.setKeys(intent.keys() | PlayerInput.KEY_A);
        if (input.down(GLFW.GLFW_KEY_D)) intent.setKeys(intent.keys() | PlayerInput.KEY_D);
        if (input.down(GLFW.GLFW_KEY_LEFT_SHIFT)) intent.setKeys(intent.keys() | PlayerInput.KEY_SHIFT);
        if (input.pressed(GLFW.GLFW_KEY_SPACE)) intent.setJump(true);
        intent.setYawDelta(input.deltaX() * 0.12f);
        intent.setPitchDelta(input.deltaY() * 0.12f);
        update(dt, intent, world, lookEnabled, hazards, true);
    }

    /**
     * For a prebuilt input, applyLook follows lookEnabled, so mouse deltas apply only when look is
     * enabled.
     */
    public void update(float dt, PlayerInput input, VoxelWorld world, boolean lookEnabled, boolean hazards) {
        update(dt, input, world, lookEnabled, hazards, lookEnabled);
    }

    /**
     * @param applyLook when false, mouse look deltas from {@code input} are ignored; an
     *                  absolute look set on {@code input} still applies.
     */
    private void update(
            float dt,
            PlayerInput input,
            VoxelWorld world,
            boolean lookEnabled,
            boolean hazards,
            boolean applyLook) {
        if (dead || won) {
            syncCamera();
            return;
        }
        // An absolute look is applied even when lookEnabled is false.
        if (input.hasLook()) {
            camera.setYawPitch(input.yaw(), input.pitch());
        } else if (applyLook && lookEnabled) {
            camera.addYawPitch(input.yawDelta(), input.pitchDelta());
        }

        Vector3f wish = new Vector3f();
        // Dropping the vertical part keeps pitch from slowing walking; when looking straight up or
        // down the flat vector is near zero and is not normalized.
        Vector3f flatFront = new Vector3f(camera.front().x, 0f, camera.front().z);
        if (flatFront.lengthSquared() > 1e-6f) flatFront.normalize();
        // front × up points right: front (0,0,-1) × (0,1,0) gives (1,0,0).
        Vector3f flatRight = new Vector3f(flatFront)
                .cross(new Vector3f(0f, 1f, 0f))
                .normalize();
        // W and S cancel each other, as do A and D.
        if ((input.keys() & PlayerInput.KEY_W) != 0) wish.add(flatFront);
        if ((input.keys() & PlayerInput.KEY_S) != 0) wish.sub(flatFront);
        if ((input.keys() & PlayerInput.KEY_D) != 0) wish.add(flatRight);
        if ((input.keys() & PlayerInput.KEY_A) != 0) wish.sub(flatRight);

        // Normalizing stops diagonals from being faster: W+D with front (0,0,-1) gives (1,0,-1),
        // which becomes (0.707,0,-0.707)·4.8, a speed of 4.8 rather than 6.79.
        if (wish.lengthSquared() > 1e-6f) {
            // Holding shift halves the walking speed.
            float speed = (input.keys() & PlayerInput.KEY_SHIFT) != 0
                ? 2.4f
                : 4.8f;
            wish.normalize().mul(speed);
        }
        // Horizontal velocity is replaced each frame with no acceleration, so releasing the keys
        // stops the body at once; vertical velocity carries over.
        velocity.x = wish.x;
        velocity.z = wish.z;
        moveSpeed = (float) Math.hypot(wish.x, wish.z);

        // walkAmt rises at 7 per second (0 to 1 in about 0.14 s) only when moving on the ground.
        // At speed 4.8 the phase advances at 7 + 8.64 = 15.64 per second. Otherwise walkAmt falls
        // at 6 per second, and the phase keeps advancing at 3 per second until walkAmt reaches
        // 0.02.
        if (moveSpeed > 0.2f && onGround) {
            walkAmt = Math.min(1f, walkAmt + dt * 7f);
            walkPhase += dt * (7f + moveSpeed * 1.8f);
        } else {
            walkAmt = Math.max(0f, walkAmt - dt * 6f);
            if (walkAmt > 0.02f) walkPhase += dt * 3f;
        }
        if (digPulse > 0f) digPulse = Math.max(0f, digPulse - dt * 5f);

        // Gravity is 22 blocks/s² and fall speed is capped at 40; a jump of 8.2 rises about
        // 8.2²/(2·22) ≈ 1.53 blocks.
        velocity.y -= 22f * dt;
        if (velocity.y < -40f) velocity.y = -40f;
        if (onGround && input.jump()) {
            velocity.y = 8.2f;
            onGround = false;
        }

        // X, then Y, then Z, each resolved separately, so hitting a wall on one axis still lets
        // motion slide along the others.
        moveAxis(world, velocity.x * dt, 0f, 0f);
        moveAxis(world, 0f, velocity.y * dt, 0f);
        moveAxis(world, 0f, 0f, velocity.z * dt);

        // Tile checks use the post-move position; falling below y = -4 also kills, but only when
        // hazards are on.
        checkTiles(world, hazards);
        if (hazards && position.y < -4f) kill();

        syncCamera();
    }

    /** Snap player state to the given pose — no local physics. */
    public void applyNetworkState(
            float x, float y, float z,
            float yaw, float pitch,
            float walkPhase, float walkAmt, float digPulse) {
        // Velocity and onGround are left as they were; only pose and animation values are
        // overwritten.
        position.set(x, y, z);
        camera.setYawPitch(yaw, pitch);
        this.walkPhase = walkPhase;
        this.walkAmt = walkAmt;
        this.digPulse = digPulse;
        syncCamera();
    }

    /**
     * Horizontal error up to LAG_TOLERANCE is left alone; any 3D error beyond DESYNC_SNAP replaces
     * the position outright.
     */
    private static final float LAG_TOLERANCE = 0.75f; // blocks horizontal
    private static final float DESYNC_SNAP = 3f;      // hard teleport

    /**
     * Soft-correct the local player toward the server pose.
     * Large deltas hard-snap; small lag is eased in.
     */
    public void reconcileNetworkPosition(float x, float y, float z, float walkPhase, float walkAmt, float digPulse) {
        float dx = x - position.x;
        float dy = y - position.y;
        float dz = z - position.z;
        // Compares squared distances, so the snap happens beyond 3 blocks (9 squared).
        if (dx * dx + dy * dy + dz * dz > DESYNC_SNAP * DESYNC_SNAP) {
            position.set(x, y, z);
            velocity.zero();
        } else {
            // The correction pulls at most to the tolerance edge and at most 35% per call.
            // Horizontal error 1.0 gives t = 0.25, leaving 0.75; error 2.0 gives 0.625, capped to
            // 0.35, moving 0.7 blocks.
            float horiz = (float) Math.sqrt(dx * dx + dz * dz);
            if (horiz > LAG_TOLERANCE) {
                float t = Math.min(0.35f, (horiz - LAG_TOLERANCE) / horiz);
                position.x += dx * t;
                position.z += dz * t;
            }
            // Vertical error over 0.45 closes by 30% per call; smaller vertical error is ignored.
            if (Math.abs(dy) > 0.45f) {
                position.y += dy * 0.3f;
            }
        }
        // Keep the larger of the local and server dig pulse.
        this.digPulse = Math.max(this.digPulse, digPulse);
        syncCamera();
    }

    /** Last integrated horizontal speed (blocks/sec). */
    public float moveSpeed() { return moveSpeed; }

    /** Camera yaw. */
    public float yaw() { return camera.yaw(); }

    /** Camera pitch. */
    public float pitch() { return camera.pitch(); }

    private void syncCamera() {
        camera.setPosition(position.x, position.y + EYE_HEIGHT, position.z);
    }

    /**
     * Expects one nonzero delta per call, and pushes the box out against the sign of that delta.
     * Moving +x into the block at x = 5 sets position.x = 5 − 0.3 = 4.7. The strict comparisons
     * mean that a face that is only touching does not count as a hit.
     */
    private void moveAxis(VoxelWorld world, float dx, float dy, float dz) {
        position.add(dx, dy, dz);
        float half = WIDTH / 2f;
        float minX = position.x - half, maxX = position.x + half;
        float minY = position.y, maxY = position.y + HEIGHT;
        float minZ = position.z - half, maxZ = position.z + half;
        int x0 = (int) Math.floor(minX), x1 = (int) Math.floor(maxX);
        int y0 = (int) Math.floor(minY), y1 = (int) Math.floor(maxY);
        int z0 = (int) Math.floor(minZ), z1 = (int) Math.floor(maxZ);
        // Only upward movement clears onGround; the vertical pass sets it via collision
        // resolution and the ground probe below.
        onGround = dy <= 0f && onGround;
        boolean landed = false;
        for (int y = y0; y <= y1; y++) {
            for (int z = z0; z <= z1; z++) {
                for (int x = x0; x <= x1; x++) {
                    if (!world.solid(x, y, z)) continue;
                    float bx0 = x, bx1 = x + 1, by0 = y, by1 = y + 1, bz0 = z, bz1 = z + 1;
                    if (maxX <= bx0 || minX >= bx1 || maxY <= by0 || minY >= by1
                            || maxZ <= bz0 || minZ >= bz1) continue;
                    // After each push the bounds are recomputed, so later cells in the same loop
                    // are tested against the corrected box.
                    if (dx > 0f) { position.x = bx0 - half; velocity.x = 0f; }
                    else if (dx < 0f) { position.x = bx1 + half; velocity.x = 0f; }
                    if (dy > 0f) { position.y = by0 - HEIGHT; velocity.y = 0f; }
                    else if (dy < 0f) { position.y = by1; velocity.y = 0f; landed = true; }
                    if (dz > 0f) { position.z = bz0 - half; velocity.z = 0f; }
                    else if (dz < 0f) { position.z = bz1 + half; velocity.z = 0f; }
                    minX = position.x - half; maxX = position.x + half;
                    minY = position.y; maxY = position.y + HEIGHT;
                    minZ = position.z - half; maxZ = position.z + half;
                }
            }
        }

        // Ground probe just below the feet at the center and two opposite corners. A block the fall
        // landed on counts too, since it may lie under one of the two corners not probed.
        if (dy < 0f) {
            // Probes 0.05 below the feet. Gravity makes dy negative on every grounded frame, so
            // this refreshes onGround each frame; the corners are inset by 0.01 so that box edges
            // lying on cell borders do not probe the neighbouring cells.
            int fx = (int) Math.floor(position.x);
            int fy = (int) Math.floor(position.y - 0.05f);
            int fz = (int) Math.floor(position.z);
            onGround = landed || world.solid(fx, fy, fz)
                    || world.solid((int) Math.floor(minX + 0.01f), fy, (int) Math.floor(minZ + 0.01f))
                    || world.solid((int) Math.floor(maxX - 0.01f), fy, (int) Math.floor(maxZ - 0.01f));
        }
    }

    /**
     * Samples the cell 0.2 above the feet and the cell 1.0 above, both in the centre column. Both
     * checks run, so touching a spike and a goal at once sets both dead and won.
     */
    private void checkTiles(VoxelWorld world, boolean hazards) {
        if (!hazards) return;
        int x = (int) Math.floor(position.x), y = (int) Math.floor(position.y + 0.2f), z = (int) Math.floor(position.z);
        TileType feet = world.get(x, y, z);
        TileType body = world.get(x, (int) Math.floor(position.y + 1f), z);
        if (feet == TileType.SPIKE || body == TileType.SPIKE) kill();
        if (feet == TileType.GOAL || body == TileType.GOAL) win();
    }
}
