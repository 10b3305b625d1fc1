// A byte buffer that the saved record is written into and read back from.
public final class RecordStream {
    private byte[] data;
    private int start;
    private int position;
    private int end;

    /**
     * Covers data from offset to offset+length; reads and writes share one position, so wrap again
     * before reading back.
     */
    public void wrap(byte[] data, int offset, int length) {
        this.data = data;
        start = offset;
        position = offset;
        end = offset + length;
    }

    public int size() {
        return position - start;
    }

    public void writeByte(int value) {
        // Writes past end are dropped.
        if (position < end) {
            data[position++] = (byte) value;
        }
    }

    public void writeInt(int value) {
        // High byte first: 0x01020304 writes 1, 2, 3, 4.
        for (int shift = 24; shift >= 0; shift -= 8) {
            writeByte(value >> shift);
        }
    }

    public byte readByte() {
        // Reading past end yields 0.
        return position < end ? data[position++] : 0;
    }

    public int readInt() {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            // Masking stops a negative byte's sign bits from spreading.
            value = value << 8 | readByte() & 0xff;
        }
        return value;
    }
}
