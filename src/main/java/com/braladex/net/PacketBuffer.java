/*
 * Growable byte buffer with separate write and read cursors, used both to assemble outgoing frames
 * and to parse incoming ones. Integers are four bytes, little-endian. Writes grow the array
 * through ensureCapacity. Reads do no bounds checks, so reading past the end throws
 * ArrayIndexOutOfBoundsException.
 */
package com.braladex.net;

public class PacketBuffer {

    private byte[] data;
    private int writePos = 0;
    private int readPos = 0;

    public PacketBuffer() {
        data = new byte[32];
    }

    public PacketBuffer(int size) {
        data = new byte[size];
    }

    /**
     * Wraps the given array without copying, and writePos stays 0, so toByteArray on this form
     * returns an empty array.
     */
    public PacketBuffer(byte[] incomingData)
    {
        data = incomingData;
    }

    public byte[] toByteArray()
    {
        // Copies only the written prefix, so spare capacity left by growth is not returned.
        byte[] tmp = new byte[writePos];
        System.arraycopy(data, 0, tmp, 0, writePos);
        return tmp;
    }

    public void writeByte(int x)
    {
        ensureCapacity(1);
        // Values 128 to 255 map to their signed byte form, e.g. 200 becomes -56.
        int a = (x > 127) ? (x - 256) : x;
        data[writePos++] = (byte)a;
    }

    public void writeInt(int x) {
        ensureCapacity(4);
        // Least significant byte first: 0x01020304 is written as 04 03 02 01.
        data[writePos++] = (byte)x;
        data[writePos++] = (byte)(x >>> 8);
        data[writePos++] = (byte)(x >>> 16);
        data[writePos++] = (byte)(x >>> 24);
    }

    public void writeBytes(byte[] bytes)
    {
        ensureCapacity(bytes.length);
        for(byte a: bytes)
        {
            data[writePos++] = a;
        }
    }

    public int readUnsignedByte()
    {
        int b = (int)((data[readPos++]) & 0xFF);
        return (b >= 0)?b:(b + 256);
    }

    public int readInt()
    {
        int b1 = ((int)(data[readPos++]) & 0xFF);
        int b2 = ((int)(data[readPos++]) & 0xFF);
        int b3 = ((int)(data[readPos++]) & 0xFF);
        int b4 = ((int)(data[readPos++]) & 0xFF);
        // Reassembles little-endian order, so bytes 04 03 02 01 give 0x01020304. A set high bit in
        // b4 makes the result negative.
        int a = b1 + (b2 << 8)  + (b3 << 16) + (b4 << 24);
        return a;
    }

    public byte[] readBytes(int count)
    {
        byte[] buf = new byte[count];
        System.arraycopy(data, readPos, buf, 0, count);
        readPos += count;
        return buf;
    }

    private void ensureCapacity(int count)
    {
        // Doubles the length, or jumps straight to the exact need when doubling is not enough:
        // length 32, writePos 30 and count 100 give 130.
        if(writePos+count > data.length)
        {
            // Не хватает места в буфере. Удлиняем его в 2 раза
            int n = writePos+count > data.length*2 ? writePos+count : data.length * 2;
            byte[] t = new byte[n];
            System.arraycopy(data, 0, t, 0, data.length);
            data = t;
        }
    }

}
