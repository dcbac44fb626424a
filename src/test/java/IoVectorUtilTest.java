/*
 * Round-trips each little-endian writer of IoVectorUtil through its reader over one byte array,
 * and checks that a stream shorter than a read throws IOException. A second test checks that a
 * string too long for its one-byte length prefix is cut to whole characters, so the field after it
 * still reads correctly.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import org.junit.Test;

/** The little-endian readers read what the writers wrote; a short stream fails. */
public class IoVectorUtilTest {
    @Test
    public void readersReadWhatWritersWrote() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 0xFE reads back once unsigned as 254 and once signed as -2; the shorts of -2 give 65534
        // and -2 in the same way.
        IoVectorUtil.writeByte(out, 0xFE);
        IoVectorUtil.writeByte(out, 0xFE);
        IoVectorUtil.writeShort(out, -2);
        IoVectorUtil.writeShort(out, -2);
        IoVectorUtil.writeInt(out, 0x04030201);
        IoVectorUtil.writeFloat(out, -1.5f);
        IoVectorUtil.writeString(out, "Планета");
        // A short length of 3 followed by raw UTF-8 bytes forms a string with a two-byte length,
        // read by readShortString.
        IoVectorUtil.writeShort(out, 3);
        out.write("abc".getBytes("UTF-8"));
        byte[] bytes = out.toByteArray();
        // Bytes 0 and 1 are the two bytes and 2 to 5 the two shorts, so byte 6 is the int's first
        // byte: 0x01 of 0x04030201, the low one.
        assertEquals("low byte first", 1, bytes[6]);
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        assertEquals(254, IoVectorUtil.readUnsignedByte(in));
        assertEquals(-2, IoVectorUtil.readByte(in));
        assertEquals(65534, IoVectorUtil.readUnsignedShort(in));
        assertEquals(-2, IoVectorUtil.readShort(in));
        assertEquals(0x04030201, IoVectorUtil.readInt(in));
        assertEquals(-1.5f, IoVectorUtil.readFloat(in), 0);
        assertEquals("Планета", IoVectorUtil.readByteString(in));
        assertEquals("abc", IoVectorUtil.readShortString(in));
        try {
            IoVectorUtil.readInt(new ByteArrayInputStream(new byte[3]));
            fail("a short stream must fail");
        } catch (IOException expected) {
        }
    }

    @Test
    public void aStringOverItsLengthByteIsCutToWholeCharactersAndTheRestStaysInStep() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String text = new String(new char[200]).replace('\0', 'ж');
        IoVectorUtil.writeString(out, text);
        IoVectorUtil.writeShort(out, 7);
        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        // Each ж takes two bytes in UTF-8, so 127 whole letters use 254 of the 255 bytes. The
        // short after the string still reads as 7, so the length byte matches what was written.
        assertEquals("127 two-byte letters fit in 255 bytes", text.substring(0, 127), IoVectorUtil.readByteString(in));
        assertEquals(7, IoVectorUtil.readShort(in));
    }
}
