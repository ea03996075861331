/*
 * Reads big-endian integers and zero-terminated UTF-8 strings from a byte array, starting at
 * offset zero. Each read checks the bytes left before limit and throws IOException on a short
 * buffer.
 */
package mitanor.capture;

public final class UnityFsReader {
  public final byte[] data; public final int limit; public int position;
  /**
   * checkSize rejects a negative limit, and the second test keeps limit within the array.
   */
  public UnityFsReader(byte[] data, int limit) throws java.io.IOException { UnityFsStream.checkSize(limit); if (limit > data.length) throw new java.io.IOException("invalid reader end"); this.data = data; this.limit = limit; }
  public final int position() { return position; }
  public final void skip16() throws java.io.IOException { if (16 > limit - position) throw new java.io.IOException("unexpected UnityFS EOF"); position += 16; }
  public final int readUShort() throws java.io.IOException { if (2 > limit - position) throw new java.io.IOException("unexpected UnityFS EOF"); int value=((data[position]&0xff)<<8)|(data[position+1]&0xff); position+=2; return value; }
  public final long readUInt() throws java.io.IOException { if (4 > limit - position) throw new java.io.IOException("unexpected UnityFS EOF"); long value=((long)(data[position]&0xff)<<24)|((long)(data[position+1]&0xff)<<16)|((long)(data[position+2]&0xff)<<8)|(data[position+3]&0xff); position+=4; return value; }
  /**
   * A set top bit in the high word is rejected, so every result is a non-negative long; a high
   * word of 0x80000000 throws.
   */
  public final long readULong() throws java.io.IOException { long high=readUInt(), low=readUInt(); if ((high & 0x80000000L) != 0) throw new java.io.IOException("unsigned 64-bit overflow"); return (high << 32) | low; }
  /**
   * Returns the text before the zero byte. That zero must appear within maxUtf8 + 1 bytes and
   * before limit, and the cursor ends just past it.
   */
  public final String readCString(int maxUtf8) throws java.io.IOException { int start=position, max=Math.min(limit, start + maxUtf8 + 1); while (position<max && data[position] != 0) position++; if (position >= max || position >= limit) throw new java.io.IOException("unterminated UnityFS string"); String value=new String(data, start, position-start, java.nio.charset.StandardCharsets.UTF_8); position++; return value; }
}
