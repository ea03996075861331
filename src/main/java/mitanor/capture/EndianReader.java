/*
 * Reads fixed-size integers in either byte order from a bounded slice of a byte array and advances
 * a public cursor. Every read checks the bytes left against limit first, and throws IOException
 * rather than reading past limit.
 */
package mitanor.capture;

public final class EndianReader {
  public final byte[] data; public final int limit; public final boolean littleEndian; public int position;
  /**
   * Requires 0 <= position <= limit <= data.length, so each later check only needs to compare
   * against limit - position.
   */
  public EndianReader(byte[] data, int position, int limit, boolean littleEndian) throws java.io.IOException { if (position < 0 || limit < position || limit > data.length) throw new java.io.IOException("reader range"); this.data = data; this.position = position; this.limit = limit; this.littleEndian = littleEndian; }
  public final void skip(int bytes) throws java.io.IOException { if (bytes < 0 || bytes > limit - position) throw new java.io.IOException("unexpected EOF"); position += bytes; }
  /**
   * The product is computed as a long, so count 1,000,000,000 with elementSize 4 (4e9 bytes) is
   * rejected as overflow instead of wrapping to a negative int.
   */
  public final void skipArray(String label, int count, int elementSize) throws java.io.IOException { long bytes=(long)count*elementSize; if(bytes>Integer.MAX_VALUE)throw new java.io.IOException(label+" overflow"); skip((int)bytes); }
  /**
   * The terminating zero must lie within the first 257 bytes and before limit. The cursor ends
   * just past that zero.
   */
  public final void skipCString() throws java.io.IOException { int start=position, max=Math.min(limit, start + 256 + 1); while(position<max && data[position]!=0) position++; if(position>=max || position>=limit) throw new java.io.IOException("unterminated string"); new String(data,start,position-start,java.nio.charset.StandardCharsets.UTF_8); position++; }
  /**
   * Rounds up to a multiple of 4: position 5 gives 8 and skips 3, while position 8 skips 0.
   */
  public final void alignTo4() throws java.io.IOException { skip(((position+3)&~3)-position); }
  /**
   * Masking each byte with 0xff keeps sign bits out, so little-endian bytes 01 00 00 80 give
   * 0x80000001 rather than a negative value.
   */
  public final long readUInt32() throws java.io.IOException { if(4>limit-position)throw new java.io.IOException("unexpected EOF"); long value=littleEndian?((long)(data[position]&0xff)|((long)(data[position+1]&0xff)<<8)|((long)(data[position+2]&0xff)<<16)|((long)(data[position+3]&0xff)<<24)):(((long)(data[position]&0xff)<<24)|((long)(data[position+1]&0xff)<<16)|((long)(data[position+2]&0xff)<<8)|(data[position+3]&0xff)); position+=4; return value; }
  public final int readInt() throws java.io.IOException { return (int)readUInt32(); }
  public final int readByte() throws java.io.IOException { if(1>limit-position)throw new java.io.IOException("unexpected EOF"); return data[position++]&0xff; }
  /**
   * The short cast sign-extends the result, so bytes FF FF give -1, not 65535.
   */
  public final int readShort() throws java.io.IOException { if(2>limit-position)throw new java.io.IOException("unexpected EOF"); int value=littleEndian?((data[position]&0xff)|((data[position+1]&0xff)<<8)):(((data[position]&0xff)<<8)|(data[position+1]&0xff)); position+=2; return (short)value; }
  /**
   * In little-endian order the first word read becomes the low half; in big-endian order it
   * becomes the high half.
   */
  public final long readLong() throws java.io.IOException { long first=readUInt32(), second=readUInt32(); return littleEndian?(first|(second<<32)):((first<<32)|second); }
}
