/*
 * Copies the whole source stream into a byte array up front and closes the source, then serves
 * big-endian values from that array through a DataInputStream. Each read swallows its IOException
 * and returns a fixed value instead: -1 for byte, short and int (so the unsigned forms give 0xff
 * and 0xffff), false for a boolean and "" for a string. Callers never see an error, so they cannot
 * tell such a value from real data except by checking isEnd.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

// Reads a whole resource or connection into memory, then serves its values; a value past the end reads as -1
// (an unsigned byte as 0xff).
public final class DataReader {
    private ByteArrayInputStream bytes;
    private DataInputStream in;

    public DataReader(DataInputStream source) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            int count;
            // The loop ends when read reports -1 at the end of the stream; an IOException part way
            // keeps the bytes copied so far.
            while ((count = source.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
        }
        try {
            source.close();
        } catch (IOException e) {
        }
        bytes = new ByteArrayInputStream(out.toByteArray());
        in = new DataInputStream(bytes);
    }

    public byte readByte() {
        try {
            return in.readByte();
        } catch (IOException e) {
            return -1;
        }
    }

    public int readUnsignedByte() {
        return readByte() & 0xff;
    }

    public short readShort() {
        try {
            return in.readShort();
        } catch (IOException e) {
            return -1;
        }
    }

    public int readUnsignedShort() {
        return readShort() & 0xffff;
    }

    public int readInt() {
        try {
            return in.readInt();
        } catch (IOException e) {
            return -1;
        }
    }

    public boolean readBoolean() {
        // Only 1 to 127 read as true: a byte of 0x80 or more is negative and reads false, as does
        // the end of the data.
        return readByte() > 0;
    }

    public String readString() {
        try {
            return in.readUTF();
        } catch (IOException e) {
            return "";
        }
    }

    public void readFully(byte[] data) {
        try {
            // At the end of the data, readFully throws after copying what was left, so the tail of
            // data keeps its earlier contents.
            in.readFully(data);
        } catch (IOException e) {
        }
    }

    public boolean isEnd() {
        return bytes.available() <= 0;
    }

    public void close() {
        try {
            in.close();
        } catch (IOException e) {
        }
    }
}
