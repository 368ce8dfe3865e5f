/*
 * Tests SoundInputStream's little-endian readers and its 16-bit sample reads over a byte array. It
 * also checks that the plain single-byte read and mark are refused.
 */
package com.alnoto.nemo.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoundInputStreamTest {
  static class Stream extends SoundInputStream {
    Stream(byte... data) { super(new ByteArrayInputStream(data)); }
  }

  @Test
  public void readsLittleEndianValuesAndSamples() throws IOException {
    Stream in = new Stream((byte) 0x78, (byte) 0x56, (byte) 0x34, (byte) 0x12, (byte) 0xFE, (byte) 0xFF,
        (byte) 1, (byte) 0, (byte) 0, (byte) 0x80, (byte) 9);
    // Read low byte first, the bytes 78 56 34 12 give 0x12345678. The next pair, FE FF, gives
    // 0xFFFE, which is -2 as a short.
    assertEquals(0x12345678, in.readInt());
    assertEquals(-2, in.readShort());
    short[] samples = new short[4];
    // Five bytes remain. The pairs 01 00 and 00 80 become the samples 1 and Short.MIN_VALUE at
    // offsets 1 and 2, and the count returned is in samples, not bytes. The lone last byte cannot
    // make a sample, so the next read returns -1 and readInt fails.
    assertEquals(2, in.read(samples, 1, 8));
    assertArrayEquals(new short[] {0, 1, Short.MIN_VALUE, 0}, samples);
    assertEquals(-1, in.read(new short[2]));
    try {
      in.readInt();
      fail();
    } catch (IOException expected) {
    }
  }

  @Test
  public void readsOneByteOnlyThroughReadByte() throws IOException {
    Stream in = new Stream((byte) 1, (byte) 2);
    assertEquals(1, in.readByte());
    try {
      in.read();
      fail();
    } catch (UnsupportedOperationException | IOException expected) {
    }
    try {
      in.mark(1);
      fail();
    } catch (UnsupportedOperationException expected) {
    }
  }
}
