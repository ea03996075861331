package mitanor.image;

/** One replacement image of a patch manifest. */
public final class PatchImageEntry {
    public final int width;
    public final int height;
    /** 32 lowercase hex digits of the texture it replaces. */
    public final String fingerprint;
    /** Path relative to the version directory. */
    public final String file;
    public final String sha256;
    /** Cocos asset path it replaces; "" for native textures. */
    public final String sourcePath;
    /** "cocos_asset" for Cocos assets; "" otherwise. */
    public final String uploadKind;

    public PatchImageEntry(int width, int height, String fingerprint, String file, String sha256,
                           String sourcePath, String uploadKind) {
        this.width = width;
        this.height = height;
        this.fingerprint = fingerprint;
        this.file = file;
        this.sha256 = sha256;
        this.sourcePath = sourcePath;
        this.uploadKind = uploadKind;
    }
}
