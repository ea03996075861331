/*
 * Builds an APK-like asset zip and runs the Unity bulk term capture over it against a local
 * backend server. The assets are a zip-format .bkg, a UnityFS bundle saved under .bkg, a corrupt
 * bundle, a bundle with one stored and one LZ4 block, and plain text files. The helpers hand-write
 * big-endian SerializedFile and UnityFS bytes so every size and offset lines up. The test polls
 * the server's reported terms while idling the main looper and expects exactly seven deduplicated
 * sources, each in bulk capture mode.
 */
package mitanor.capture;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import com.gt.translate.engine.EngineType;

import mitanor.api.TranslationApiClient;
import mitanor.patch.PatchLoader;
import mitanor.report.TermCollector;
import mitanor.text.TranslationManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.backend.TranslationBackendServer;

@RunWith(RobolectricTestRunner.class)
public class UnityAssetBulkScannerTest {

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** A big-endian SerializedFile (version 21) holding one TextAsset with the given script. */
    private static byte[] serializedTextAsset(byte[] script) throws IOException {
        // Metadata is built first because the file header needs its size and the data offset
        // derived from it.
        ByteArrayOutputStream metadata = new ByteArrayOutputStream();
        DataOutputStream m = new DataOutputStream(metadata);
        m.write(0);                  // empty version string
        m.writeInt(0);               // platform
        m.write(0);                  // no type tree
        m.writeInt(1);               // one type: TextAsset
        m.writeInt(49);
        m.write(0);
        m.writeShort(-1);
        m.write(new byte[16]);
        m.writeInt(0);               // type dependencies
        m.writeInt(1);               // one object, 4-aligned at 64
        m.write(new byte[3]);
        m.writeLong(1);
        m.writeInt(0);               // offset in data
        // Object size is the name length int, the four name bytes, the script length int and the
        // script itself: 12 plus the script.
        m.writeInt(12 + script.length);
        m.writeInt(0);               // type index
        // The header is five ints, so data starts at 20 plus the metadata size; the metadata here
        // is 64 bytes, giving 84.
        int dataOffset = 20 + m.size();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream f = new DataOutputStream(file);
        f.writeInt(m.size());
        f.writeInt(dataOffset + 12 + script.length);
        f.writeInt(21);
        f.writeInt(dataOffset);
        f.writeInt(0x01000000);      // big-endian metadata
        f.write(metadata.toByteArray());
        // Object body: a length-prefixed name, then the length-prefixed script bytes.
        f.writeInt(4);
        f.write(utf8("text"));
        f.writeInt(script.length);
        f.write(script);
        return file.toByteArray();
    }

    /**
     * A UnityFS bundle whose first block is stored and whose second is LZ4: the tail, a repeated
     * piece, is a literal run followed by a back reference and a last literal.
     */
    private static byte[] unityFs(byte[] serialized, byte[] piece) throws IOException {
        // The LZ4 block holds the last two copies of the piece plus one final byte, so the
        // serialized file must end with the piece twice and then one more byte; a 13-byte piece
        // gives a 27-byte tail.
        int tail = 2 * piece.length + 1;
        byte[] stored = Arrays.copyOf(serialized, serialized.length - tail);
        ByteArrayOutputStream lz4 = new ByteArrayOutputStream();
        // Token: literal length in the high nibble and match length minus 4 in the low one, so the
        // piece must be 4 to 14 bytes long; with 13 bytes this is 13 literals, then a 13-byte
        // match.
        lz4.write(piece.length << 4 | (piece.length - 4));
        lz4.write(piece);
        // Match offset equal to the piece length, as a little-endian 16-bit value, pointing back
        // to the literal copy just written.
        lz4.write(piece.length);
        lz4.write(0);
        // Last sequence: one literal and no match, carrying the serialized file's final byte.
        lz4.write(0x10);
        lz4.write(serialized[serialized.length - 1]);
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        DataOutputStream i = new DataOutputStream(info);
        i.write(new byte[16]);
        // Block table: two blocks, each given as uncompressed size, compressed size and a 16-bit
        // flag; the stored block has equal sizes and flag 0.
        i.writeInt(2);
        i.writeInt(stored.length);
        i.writeInt(stored.length);
        i.writeShort(0);
        i.writeInt(tail);
        i.writeInt(lz4.size());
        i.writeShort(3);
        // One directory node covering the whole serialized file, from offset 0 of the decompressed
        // stream.
        i.writeInt(1);
        i.writeLong(0);
        i.writeLong(serialized.length);
        i.writeInt(4);
        i.write(utf8("CAB-text\0"));
        ByteArrayOutputStream bundle = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(bundle);
        b.write(utf8("UnityFS\0"));
        b.writeInt(6);
        b.write(new byte[2]);        // empty version and revision strings
        // Total size is the 34-byte header (signature 8, version 4, two empty strings 2, this long
        // 8, three ints 12) plus the info and both blocks.
        b.writeLong(34L + info.size() + stored.length + lz4.size());
        // The block info is written uncompressed, so both of its sizes are equal.
        b.writeInt(info.size());
        b.writeInt(info.size());
        b.writeInt(0);
        b.write(info.toByteArray());
        b.write(stored);
        b.write(lz4.toByteArray());
        return bundle.toByteArray();
    }

    /** An APK-like zip whose assets the returned context's AssetManager sees. */
    private static Context contextWithAssets(Context app, File apk, String[] names, byte[][] bodies) throws IOException {
        // Entries go under assets/ so the AssetManager lists them by their relative names.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (int n = 0; n < names.length; n++) {
                zip.putNextEntry(new ZipEntry("assets/" + names[n]));
                zip.write(bodies[n]);
                zip.closeEntry();
            }
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        // Both overrides return the zip-backed view, so code that goes through
        // getApplicationContext still sees these assets.
        return new ContextWrapper(app) {
            @Override public Context getApplicationContext() { return this; }
            @Override public AssetManager getAssets() { return assets; }
        };
    }

    @Test
    public void unityCaptureReportsChineseTermsOfBkgBundleAndTextAssets() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TreeSet<String> reported = new TreeSet<>();
        // A .bkg in zip form: a CSV with two Chinese cells, one wrapped in a colour tag, a PNG
        // entry holding Chinese bytes, and an empty entry.
        ByteArrayOutputStream bkg = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bkg)) {
            zip.putNextEntry(new ZipEntry("ui/strings.csv"));
            zip.write(utf8("id,text\n1,背包已满\n2,<color=#ff0000>金币不足</color>\n"));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("ui/icon.png"));
            zip.write(utf8("图片数据"));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("ui/empty.txt"));   // deflated, zero bytes
            zip.closeEntry();
        }
        // The piece is the repeated line at the end of this script, which unityFs turns into the
        // LZ4 back reference.
        byte[] piece = utf8("领取奖励\n");
        byte[] serialized = serializedTextAsset(utf8("每日签到\n领取奖励\n领取奖励\n\n"));
        // A UnityFS bundle under a .bkg name, built the same way from its own repeated line.
        byte[] inBkg = unityFs(serializedTextAsset(utf8("商城\n限时礼包\n限时礼包\n\n")), utf8("限时礼包\n"));
        // A broken bundle is skipped; the assets after it are still scanned.
        Context context = contextWithAssets(app, new File(app.getCacheDir(), "game.apk"),
                new String[]{"data/ui.bkg", "data/shop.bkg", "localization/broken.bundle",
                        "localization/texts.bundle", "config/language.txt", "sounds/bgm.txt"},
                new byte[][]{bkg.toByteArray(), inBkg, utf8("UnityFS\0损坏的数据"),
                        unityFs(serialized, piece), utf8("开始游戏\n第3关\n"), utf8("背景音乐")});

        TranslationBackendServer server = new TranslationBackendServer(new File("stubs/backend-data"));
        server.start();
        try {
            TranslationApiClient backend = new TranslationApiClient(server.baseUrl());
            TermCollector collector = new TermCollector(context, backend);
            TranslationManager translator = new TranslationManager(new PatchLoader(context, "game", "zh-CN"), collector, "en");
            translator.translate("开始游戏");    // already seen at runtime: skipped by the bulk scan
            AutoCaptureController capture = new AutoCaptureController(backend,
                    new EngineRegistry(context, collector, translator), context.getPackageName(), "game");
            // As engine detection hands a Unity engine to the term capture.
            capture.engineInfo.engineType = EngineType.UNITY;
            // Both the engine info and the controller's own engine type are set before
            // refresh(true) starts the capture.
            capture.engineType = EngineType.UNITY;
            capture.refresh(true);

            // Reports arrive asynchronously: poll for up to 10 seconds, idling the main looper on
            // each pass, until the seven expected sources are in.
            long deadline = System.currentTimeMillis() + 10_000;
            while (System.currentTimeMillis() < deadline && reported.size() < 7) {
                ShadowLooper.idleMainLooper();
                // Every item of every report must be marked bulk; the TreeSet absorbs terms
                // repeated across reports or passes.
                for (JSONObject report : server.reportedTerms()) {
                    JSONArray items = report.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        assertEquals("bulk", items.getJSONObject(i).getString("captureMode"));
                        reported.add(items.getJSONObject(i).getString("source"));
                    }
                }
                Thread.sleep(20);
            }
        } finally {
            server.stop();
        }
        // Expected: the two CSV cells with the tag removed, the unique lines of both bundle
        // scripts, and the numbered line with its digit turned into {num}; the runtime-seen line,
        // the PNG bytes, the broken bundle and sounds/bgm.txt add nothing.
        assertEquals(new TreeSet<>(Arrays.asList("背包已满", "金币不足", "商城", "限时礼包", "每日签到", "领取奖励", "第{num}关")), reported);
    }
}
