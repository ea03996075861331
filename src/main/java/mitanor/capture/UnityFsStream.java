/*
 * Parses a UnityFS bundle held fully in memory and exposes the concatenated, decompressed contents
 * of its data blocks as an InputStream. The constructor validates the header, decompresses the
 * block-info table and checks every block and node range against the file and the maxOutput
 * budget. It then records each block's offset and sizes in blocks. read walks those blocks in
 * order, decoding the next one into currentBlock when the current one is used up, with blockIndex
 * and blockOffset tracking progress. The static helpers supply the range, alignment and
 * int-conversion checks, plus the block decoder used by both phases.
 */
package mitanor.capture;

public final class UnityFsStream extends java.io.InputStream {
  /**
   * currentBlock starts empty and blockIndex at zero, so the first read decodes block 0.
   */
  public final byte[] rawData; public final java.util.ArrayList<BlockEntry> blocks; public int blockIndex; public byte[] currentBlock=new byte[0]; public int blockOffset; public UnityFsStream(byte[] data,long maxOutput) throws java.io.IOException {
    // The header is read in this order: signature, version (6 to 9), two strings, file size,
    // compressed and uncompressed info sizes, flags. With flag 0x80 the block info sits at the
    // file end, so fileEnd 1000 with compressedInfo 100 puts it at 900 and data ends at 900.
    // Without that flag the info follows the header. From version 7 the header end is 16-aligned,
    // and flag 0x200 aligns the data start. The info table skips 16 bytes, then lists at most 4096
    // blocks and 65536 nodes. Totals are capped by maxOutput and by dataEnd - dataStart, and
    // blocks are laid end to end from dataStart.
    rawData=data; UnityFsReader reader=new UnityFsReader(data,data.length); if (!"UnityFS".equals(reader.readCString(32))) throw new java.io.IOException("not UnityFS"); long version=reader.readUInt(); if (version<6||version>9) throw new java.io.IOException("unsupported UnityFS format "+version); reader.readCString(256); reader.readCString(256); long fileSize=reader.readULong(); if (fileSize<=0||fileSize>data.length) throw new java.io.IOException("invalid UnityFS file size"); int compressedInfo=toIntChecked(reader.readUInt(),"compressed block info"); int uncompressedInfo=toIntChecked(reader.readUInt(),"block info"); long flags=reader.readUInt(); if (compressedInfo<=0||uncompressedInfo<=0||uncompressedInfo>8<<20) throw new java.io.IOException("invalid UnityFS block info size"); boolean trailing=(flags&0x80)!=0, alignData=(flags&0x200)!=0; int dataStart=align(reader.position(), version>=7); int fileEnd=toIntChecked(fileSize,"file size"); int infoOffset=trailing?fileEnd-compressedInfo:dataStart; checkRange(infoOffset,compressedInfo,fileEnd,"block info"); byte[] info=decompressBlock(data,infoOffset,compressedInfo,uncompressedInfo,(int)(flags&0x3f)); dataStart=align(trailing?dataStart:infoOffset+compressedInfo,alignData); int dataEnd=trailing?infoOffset:fileEnd; reader=new UnityFsReader(info,info.length); reader.skip16(); int blockCount=toIntChecked(reader.readUInt(),4096,"block count"); java.util.ArrayList<BlockSpec> specs=new java.util.ArrayList<BlockSpec>(blockCount); long totalOutput=0, totalInput=0; for(int i=0;i<blockCount;i++){int output=toIntChecked(reader.readUInt(),"block output"); int input=toIntChecked(reader.readUInt(),"block input"); int method=reader.readUShort()&0x3f; if(method!=0&&method!=2&&method!=3) throw new java.io.IOException("unsupported UnityFS compression "+method); if(output<=0||input<=0) throw new java.io.IOException("empty UnityFS block"); totalOutput=checkedAdd(totalOutput,output,maxOutput,"UnityFS output"); totalInput=checkedAdd(totalInput,input,(long)dataEnd-dataStart,"UnityFS input"); specs.add(new BlockSpec(output,input,method)); } int nodeCount=toIntChecked(reader.readUInt(),65536,"node count"); for(int i=0;i<nodeCount;i++){long offset=reader.readULong(), length=reader.readULong(); reader.readUInt(); reader.readCString(4096); if(offset<0||length<0||offset>totalOutput||length>totalOutput-offset) throw new java.io.IOException("invalid UnityFS node range");} checkRange(dataStart,toIntChecked(totalInput,"compressed blocks"),dataEnd,"compressed blocks"); blocks=new java.util.ArrayList<BlockEntry>(specs.size()); int cursor=dataStart; for(BlockSpec spec:specs){blocks.add(new BlockEntry(cursor,spec.compressedSize,spec.uncompressedSize,spec.compression)); cursor+=spec.compressedSize;}
  }
  /**
   * maxOutput must lie in 1..Integer.MAX_VALUE. Input is buffered up to a 32 MiB cap, reads
   * returning 0 are retried, and a chunk that would pass the cap throws before it is written.
   */
  public static UnityFsStream loadFromStream(java.io.InputStream input,long maxOutput) throws java.io.IOException { if(input==null||maxOutput<=0||maxOutput>Integer.MAX_VALUE) throw new java.io.IOException("invalid UnityFS limits"); final int maxRaw=(int)Math.min((long)Integer.MAX_VALUE,32L*1024L*1024L); java.io.ByteArrayOutputStream out=new java.io.ByteArrayOutputStream(Math.min(maxRaw,64<<10)); byte[] buffer=new byte[32768]; int total=0; while(true){int read=input.read(buffer); if(read<0)break; if(read==0)continue; if(read>maxRaw-total) throw new java.io.IOException("UnityFS input exceeds limit"); out.write(buffer,0,read); total+=read;} return new UnityFsStream(out.toByteArray(),maxOutput); }
  // Blocks are decompressed lazily, one at a time, as the stream is read.
  @Override public final int read(byte[] out,int offset,int length) throws java.io.IOException { if(out==null) throw new NullPointerException("buffer"); if(offset<0||length<0||offset>out.length-length) throw new IndexOutOfBoundsException(); if(length==0)return 0; int total=0; while(total<length){ if(blockOffset>=currentBlock.length){boolean unpacked=blockIndex<blocks.size(); if(unpacked){BlockEntry entry=blocks.get(blockIndex++); currentBlock=decompressBlock(rawData,entry.offset,entry.compressedSize,entry.uncompressedSize,entry.compression); blockOffset=0;} if(!unpacked)break;} int count=Math.min(length-total,currentBlock.length-blockOffset); System.arraycopy(currentBlock,blockOffset,out,offset+total,count); blockOffset+=count; total+=count;} return total==0?-1:total; }
  /**
   * Masking maps the byte to 0..255, so it never collides with the -1 end marker.
   */
  @Override public final int read() throws java.io.IOException { byte[] one=new byte[1]; return read(one,0,1)<0?-1:(one[0]&0xff); }
  /**
   * When enabled, rounds up to a multiple of 16: 33 becomes 48 and 48 stays 48. The guard keeps
   * value + 15 from wrapping.
   */
  public static int align(int value,boolean enabled) throws java.io.IOException { if(!enabled)return value; if(value>Integer.MAX_VALUE-15)throw new java.io.IOException("alignment overflow"); return (value+15)&~15; }
  /**
   * Comparing length against limit - offset avoids computing offset + length, which could wrap.
   */
  public static void checkRange(int offset,int length,int limit,String label) throws java.io.IOException { if(offset<0||length<0||limit<0||offset>limit||length>limit-offset) throw new java.io.IOException("invalid "+label+" range"); }
  /**
   * Uses the same subtraction form; add must be non-negative, and total + add may not pass limit.
   */
  public static long checkedAdd(long total,long add,long limit,String label) throws java.io.IOException { if(add<0||total>limit-add)throw new java.io.IOException(label+" exceeds limit"); return total+add; }
  public static int toIntChecked(long value,String label) throws java.io.IOException { if(value<0||value>Integer.MAX_VALUE)throw new java.io.IOException("invalid "+label); return (int)value; }
  /**
   * Applies an explicit cap, such as 4096 blocks, in addition to rejecting negatives.
   */
  public static int toIntChecked(long value,int max,String label) throws java.io.IOException { if(value<0||value>max)throw new java.io.IOException("invalid "+label); return (int)value; }
  /**
   * Accepts any size of zero or more.
   */
  public static void checkSize(int size) throws java.io.IOException { checkRange(0,0,size,"reader"); }
  // Method 0 is stored data; methods 2 and 3 are LZ4 blocks.
  public static byte[] decompressBlock(byte[] data,int offset,int compressed,int expected,int method) throws java.io.IOException { checkRange(offset,compressed,data.length,"compressed data"); if(method==0){if(compressed!=expected)throw new java.io.IOException("uncompressed UnityFS block size mismatch");return java.util.Arrays.copyOfRange(data,offset,offset+compressed);} if(method!=2&&method!=3)throw new java.io.IOException("unsupported UnityFS compression "+method); byte[] out=new byte[expected]; int input=offset, output=0, end=offset+compressed; while(input<end){int token=data[input++]&0xff; int literal=token>>>4; if(literal==15){while(true){if(input>=end)throw new java.io.IOException("truncated LZ4 length"); int next=data[input++]&0xff; if(literal>Integer.MAX_VALUE-next)throw new java.io.IOException("LZ4 length overflow"); literal+=next; if(next!=255)break;}} if(literal>end-input||literal>expected-output)throw new java.io.IOException("invalid LZ4 literal range"); System.arraycopy(data,input,out,output,literal); input+=literal; output+=literal; if(input==end)break; if(end-input<2)throw new java.io.IOException("truncated LZ4 match offset"); int matchOffset=(data[input]&0xff)|((data[input+1]&0xff)<<8); input+=2; if(matchOffset<=0||matchOffset>output)throw new java.io.IOException("invalid LZ4 match offset"); int match=token&15; if(match==15){while(true){if(input>=end)throw new java.io.IOException("truncated LZ4 length"); int next=data[input++]&0xff; if(match>Integer.MAX_VALUE-next)throw new java.io.IOException("LZ4 length overflow"); match+=next; if(next!=255)break;}} if(match>Integer.MAX_VALUE-4)throw new java.io.IOException("LZ4 match overflow"); match+=4; if(match>expected-output)throw new java.io.IOException("invalid LZ4 match range"); for(int i=0;i<match;i++){out[output]=out[output-matchOffset]; output++;}} if(output!=expected)throw new java.io.IOException("LZ4 output size mismatch "+output+"/"+expected); return out; }
}
