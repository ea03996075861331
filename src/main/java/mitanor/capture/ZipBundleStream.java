/*
 * Turns a .bkg file into one InputStream. The input is buffered up to 32 MiB, then sniffed. A ZIP
 * local-header signature leads to reading the central directory and extracting matching entries,
 * stored or deflated, into one buffer capped by maxOutputs. A UnityFS signature passes the bytes
 * through UnityFsStream and SerializedFileStream.readAll. Either result becomes source, and the
 * read and close methods simply delegate to it.
 */
package mitanor.capture;

public final class ZipBundleStream extends java.io.InputStream {
  /**
   * Every read and close call is forwarded to this stream.
   */
  public final java.io.InputStream source;
  public ZipBundleStream(java.io.InputStream source) { this.source = source; }
  public static ZipBundleStream open(java.io.InputStream input, long maxOutputs) throws java.io.IOException {
    if (input == null || maxOutputs <= 0) throw new java.io.IOException("invalid .bkg limits");
    final int maxInput = (int)Math.min((long)Integer.MAX_VALUE, 32L*1024L*1024L);
    java.io.ByteArrayOutputStream collected = new java.io.ByteArrayOutputStream(Math.min(maxInput, 64 << 10)); byte[] buffer = new byte[32768];
    int total = 0;
    while (true) {
      int read = input.read(buffer);
      if (read < 0) break;
      if (read == 0) continue;
      if (read > maxInput - total) throw new java.io.IOException(".bkg exceeds file limit");
      collected.write(buffer, 0, read); total += read;
    }
    byte[] raw = collected.toByteArray();
    // The first four bytes, read little-endian, are compared with the ZIP local-header signature.
    if (raw.length >= 4 && readU32(raw, 0) == 0x04034b50) {
      // Required because maxOutputs is cast to int below.
      if (maxOutputs > Integer.MAX_VALUE) throw new java.io.IOException(".bkg output limit too large");
      int centralSignatureOffset = -1, entryCount = 0;
      // The end record is 22 bytes plus up to 0xffff comment bytes, so only that tail is searched;
      // a shorter file starts at 0.
      int directoryEndOffset = Math.max(0, raw.length - (22 + 0xffff));
      // Search backwards for the end-of-central-directory record.
      for (int candidate = raw.length - 22; candidate >= directoryEndOffset; candidate--) {
        if (readU32(raw, candidate) != 0x06054b50) continue;
        // The entry count, directory size and directory offset sit at offsets 10, 12 and 16. The
        // match closest to the end is used.
        int entries = readU16(raw, candidate + 10), dirSize = readU32(raw, candidate + 12), dirOffset = readU32(raw, candidate + 16);
        if (entries > 4096 || dirOffset > raw.length - dirSize) throw new java.io.IOException("invalid .bkg ZIP directory");
        centralSignatureOffset = dirOffset; entryCount = entries; break;
      }
      if (centralSignatureOffset < 0) throw new java.io.IOException("missing .bkg ZIP end header");
    int cursor = centralSignatureOffset;
    java.io.ByteArrayOutputStream bundle = new java.io.ByteArrayOutputStream(Math.min((int)maxOutputs, 64 << 10));
    for (int entry = 0; entry < entryCount; entry++) {
        // Each central entry has 46 fixed bytes followed by name, extra and comment. The offsets
        // read below give method, sizes, field lengths and the local header offset.
        if (cursor > raw.length - 46 || readU32(raw, cursor) != 0x02014b50) throw new java.io.IOException("invalid .bkg ZIP central entry");
        int method = readU16(raw, cursor + 10), compressedSize = readU32(raw, cursor + 20), uncompressedSize = readU32(raw, cursor + 24), nameLen = readU16(raw, cursor + 28), extraLen = readU16(raw, cursor + 30), commentLen = readU16(raw, cursor + 32), localOffset = readU32(raw, cursor + 42);
      // Summed as a long, so large lengths are compared with raw.length rather than wrapping.
      long nextEntry = (long)cursor + 46L + nameLen + extraLen + commentLen;
      if (nextEntry > raw.length) throw new java.io.IOException("invalid .bkg ZIP entry size");
        // Using Locale.US keeps the extension match independent of the default locale.
        String name = new String(raw, cursor + 46, nameLen, java.nio.charset.StandardCharsets.UTF_8).toLowerCase(java.util.Locale.US);
        // Only text-like entries are extracted; they are joined with a zero byte.
        boolean needed = name.endsWith(".csv") || name.endsWith(".tsv") || name.endsWith(".json") || name.endsWith(".txt") || name.endsWith(".xml") || name.endsWith(".bytes") || name.endsWith(".config") || name.endsWith(".lua"); if (needed && uncompressedSize <= 16L*1024L*1024L && uncompressedSize <= maxOutputs - bundle.size()) { if (localOffset < 0 || localOffset > raw.length - 30 || readU32(raw, localOffset) != 0x04034b50) throw new java.io.IOException("invalid .bkg ZIP local entry"); long dataOffset = (long)localOffset + 30 + readU16(raw, localOffset + 26) + readU16(raw, localOffset + 28); if (dataOffset > raw.length || compressedSize > raw.length - dataOffset) throw new java.io.IOException("invalid .bkg ZIP data range"); byte[] body; if (method == 0) { if (compressedSize < uncompressedSize) throw new java.io.IOException("short stored ZIP entry"); body = new byte[uncompressedSize]; System.arraycopy(raw, (int)dataOffset, body, 0, body.length); } else if (method == 8) { java.util.zip.Inflater inflater = new java.util.zip.Inflater(true); try { inflater.setInput(raw, (int)dataOffset, compressedSize); body = new byte[uncompressedSize]; int filled = 0; while (!inflater.finished() && filled <= body.length) { int updated = inflater.inflate(body, filled, body.length - filled); if (updated <= 0) { if (inflater.needsDictionary() || inflater.needsInput()) break; throw new java.io.IOException("stalled .bkg ZIP inflater"); } filled += updated; } if (!inflater.finished() || filled != body.length) throw new java.io.IOException("invalid .bkg ZIP inflated size"); } catch (java.util.zip.DataFormatException error) { throw new java.io.IOException("invalid .bkg ZIP deflate stream", error); } finally { inflater.end(); } } else throw new java.io.IOException("unsupported .bkg ZIP method " + method); if (bundle.size() > 0) bundle.write(0); bundle.write(body, 0, body.length); } cursor = (int)nextEntry; }
      return new ZipBundleStream(new java.io.ByteArrayInputStream(bundle.toByteArray()));
    }
    // Any other input must begin with "UnityFS" and a zero byte, or it is rejected.
    if (raw.length < 8 || raw[0] != 'U' || raw[1] != 'n' || raw[2] != 'i' || raw[3] != 't' || raw[4] != 'y' || raw[5] != 'F' || raw[6] != 'S' || raw[7] != 0) throw new java.io.IOException("unsupported .bkg container");
    // The same maxOutputs bound is passed both to the UnityFS decoder and to readAll.
    return new ZipBundleStream(SerializedFileStream.readAll(UnityFsStream.loadFromStream(new java.io.ByteArrayInputStream(raw), maxOutputs), maxOutputs));
  }
  public static int readU16(byte[] d, int o) throws java.io.IOException { if (o < 0 || o > d.length - 2) throw new java.io.IOException(".bkg ZIP EOF"); return (d[o] & 0xff) | ((d[o + 1] & 0xff) << 8); }
  /**
   * Values above Integer.MAX_VALUE throw, so every size and offset parsed from the ZIP is a
   * non-negative int.
   */
  public static int readU32(byte[] d, int o) throws java.io.IOException { if (o < 0 || o > d.length - 4) throw new java.io.IOException(".bkg ZIP EOF"); long v = (d[o] & 0xffL) | ((d[o + 1] & 0xffL) << 8) | ((d[o + 2] & 0xffL) << 16) | ((d[o + 3] & 0xffL) << 24); if (v > Integer.MAX_VALUE) throw new java.io.IOException(".bkg ZIP uint32 overflow"); return (int)v; }
  @Override public final int read() throws java.io.IOException { return source.read(); }
  @Override public final int read(byte[] b, int o, int l) throws java.io.IOException { return source.read(b, o, l); }
  @Override public final void close() throws java.io.IOException { source.close(); }
}
