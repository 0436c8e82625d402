/*
 * Wraps a java.nio ByteBuffer, which is big-endian by default, as a single read/write cursor. Each
 * put advances the position and returns this for chaining, and each get reads the next value back,
 * so reader and writer must call matching methods in matching order. Strings carry an unsigned
 * 16-bit byte-length prefix and byte arrays a signed 32-bit one. A buffer built with a capacity is
 * filled and then copied out by array(), while one built from a byte array wraps it for reading
 * from position 0.
 */
package com.rennoria.bimc.net;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** Big-endian byte buffer cursor for protocol packets. */
public final class NetBuffer {
    private final ByteBuffer buf;

    public NetBuffer(int capacity) {
        this.buf = ByteBuffer.allocate(capacity);
    }

    public NetBuffer(byte[] data) {
        this.buf = ByteBuffer.wrap(data);
    }

    public ByteBuffer raw() {
        return buf;
    }

    public int remaining() {
        return buf.remaining();
    }

    public NetBuffer putByte(byte v) {
        buf.put(v);
        return this;
    }

    public byte getByte() {
        return buf.get();
    }

    public NetBuffer putShort(short v) {
        buf.putShort(v);
        return this;
    }

    public short getShort() {
        return buf.getShort();
    }

    public NetBuffer putInt(int v) {
        buf.putInt(v);
        return this;
    }

    public NetBuffer putLong(long v) {
        buf.putLong(v);
        return this;
    }

    public int getInt() {
        return buf.getInt();
    }

    public long getLong() {
        return buf.getLong();
    }

    public NetBuffer putFloat(float v) {
        buf.putFloat(v);
        return this;
    }

    public float getFloat() {
        return buf.getFloat();
    }

    public NetBuffer putBoolean(boolean v) {
        buf.put((byte) (v ? 1 : 0));
        return this;
    }

    public boolean getBoolean() {
        return buf.get() != 0;
    }

    public NetBuffer putString(String s) {
        // A null string is written with a zero-length prefix, so it reads back as the empty
        // string, not null.
        byte[] bytes = s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
        // The limit counts encoded bytes, not chars, and matches the unsigned short prefix; e.g.
        // 30000 chars of three-byte UTF-8 is 90000 bytes and is rejected.
        if (bytes.length > 65535) {
            throw new IllegalArgumentException("String too long");
        }
        // Casting 65535 gives short -1, stored as 0xFFFF, which getString masks back to 65535.
        buf.putShort((short) bytes.length);
        buf.put(bytes);
        return this;
    }

    public String getString() {
        // Masking turns the signed short back into 0..65535, so lengths above 32767 don't go
        // negative.
        int len = buf.getShort() & 0xFFFF;
        byte[] bytes = new byte[len];
        buf.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public NetBuffer putBytes(byte[] data) {
        // getBytes allocates an array of whatever length this int says before reading the payload.
        buf.putInt(data.length);
        buf.put(data);
        return this;
    }

    public byte[] getBytes() {
        int len = buf.getInt();
        byte[] data = new byte[len];
        buf.get(data);
        return data;
    }

    /** Copy written bytes (flip/read from 0). */
    public byte[] array() {
        // flip sets the limit to the write position and the position to 0, so the copy holds
        // exactly the bytes written; afterwards the position sits at the limit, so writing again
        // needs clear().
        buf.flip();
        byte[] out = new byte[buf.remaining()];
        buf.get(out);
        return out;
    }

    public int position() {
        return buf.position();
    }

    public void flip() {
        buf.flip();
    }

    public void clear() {
        buf.clear();
    }
}
