// Stand-in for the app's Android build tools (aapt and the Android Gradle plugin's test config):
// packs the example app's assets (example/assets) with a minimal binary manifest into the resource
// APK Robolectric loads, and writes com/android/tools/test_config.properties, which points
// Robolectric at it. The build runs it (java AppApk.java ASSETS_DIR OUT_DIR); OUT_DIR goes on the
// class path of the tests and the example.
package com.zaltavik.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AppApk {

    static final String PACKAGE = "com.zaltavik.example";
    static final String ANDROID = "http://schemas.android.com/apk/res/android";
    // The string pool: the android attribute names first, in the order of their resource ids.
    static final List<String> STRINGS = Arrays.asList("name", "minSdkVersion", "targetSdkVersion", "android", ANDROID,
            "manifest", "package", PACKAGE, "uses-sdk", "uses-permission",
            "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
    static final int[] ATTR_IDS = {0x01010003, 0x0101020c, 0x01010270};

    public static void main(String[] args) throws Exception {
        File assets = new File(args[0]);
        File out = new File(args[1]);
        new File(out, "com/android/tools").mkdirs();
        File apk = new File(out, "app.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(manifest());
            File[] files = assets.listFiles();
            for (File file : files == null ? new File[0] : files) {
                zip.putNextEntry(new ZipEntry("assets/" + file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
            }
        }
        Path text = new File(out, "AndroidManifest.xml").toPath();
        Files.write(text, ("<manifest xmlns:android=\"" + ANDROID + "\" package=\"" + PACKAGE + "\">\n"
                + "    <uses-sdk android:minSdkVersion=\"21\" android:targetSdkVersion=\"35\"/>\n"
                + "    <uses-permission android:name=\"android.permission.INTERNET\"/>\n"
                + "    <uses-permission android:name=\"android.permission.ACCESS_NETWORK_STATE\"/>\n"
                + "</manifest>\n").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(out, "com/android/tools/test_config.properties").toPath(),
                ("android_merged_manifest=" + text.toAbsolutePath() + "\n"
                        + "android_resource_apk=" + apk.getAbsolutePath() + "\n"
                        + "android_custom_package=" + PACKAGE + "\n").getBytes(StandardCharsets.UTF_8));
    }

    // The manifest above as Android binary XML.
    static byte[] manifest() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes(stringPool());
        ByteArrayOutputStream map = new ByteArrayOutputStream();
        for (int id : ATTR_IDS) {
            int32(map, id);
        }
        body.writeBytes(chunk(0x0180, 8, map.toByteArray()));
        body.writeBytes(node(0x0100, s("android"), s(ANDROID)));
        body.writeBytes(start("manifest", attr(-1, s("package"), 0x03, s(PACKAGE))));
        body.writeBytes(start("uses-sdk", attr(s(ANDROID), 1, 0x10, 21), attr(s(ANDROID), 2, 0x10, 35)));
        body.writeBytes(node(0x0103, -1, s("uses-sdk")));
        for (String permission : Arrays.asList("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE")) {
            body.writeBytes(start("uses-permission", attr(s(ANDROID), 0, 0x03, s(permission))));
            body.writeBytes(node(0x0103, -1, s("uses-permission")));
        }
        body.writeBytes(node(0x0103, -1, s("manifest")));
        body.writeBytes(node(0x0101, s("android"), s(ANDROID)));
        return chunk(0x0003, 8, body.toByteArray());
    }

    static int s(String string) {
        return STRINGS.indexOf(string);
    }

    static byte[] stringPool() {
        ByteArrayOutputStream offsets = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (String string : STRINGS) {
            int32(offsets, data.size());
            byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
            data.write(string.length());
            data.write(bytes.length);
            data.writeBytes(bytes);
            data.write(0);
        }
        while (data.size() % 4 != 0) {
            data.write(0);
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        int32(header, STRINGS.size());
        int32(header, 0);
        int32(header, 1 << 8);
        int32(header, 28 + offsets.size());
        int32(header, 0);
        header.writeBytes(offsets.toByteArray());
        header.writeBytes(data.toByteArray());
        return chunk(0x0001, 28, header.toByteArray());
    }

    // A start, end or namespace node: line, no comment, then two string references.
    static byte[] node(int type, int first, int second) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int32(b, 1);
        int32(b, -1);
        int32(b, first);
        int32(b, second);
        return chunk(type, 16, b.toByteArray());
    }

    static byte[] start(String name, byte[]... attributes) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int32(b, 1);
        int32(b, -1);
        int32(b, -1);
        int32(b, s(name));
        int16(b, 20);
        int16(b, 20);
        int16(b, attributes.length);
        int16(b, 0);
        int16(b, 0);
        int16(b, 0);
        for (byte[] attribute : attributes) {
            b.writeBytes(attribute);
        }
        return chunk(0x0102, 16, b.toByteArray());
    }

    // An attribute: a string (type 0x03) keeps its raw value, an int (0x10) has none.
    static byte[] attr(int ns, int name, int type, int data) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int32(b, ns);
        int32(b, name);
        int32(b, type == 0x03 ? data : -1);
        int16(b, 8);
        b.write(0);
        b.write(type);
        int32(b, data);
        return b.toByteArray();
    }

    // The chunk header (type, header size, whole size) before the rest of the header and the data.
    static byte[] chunk(int type, int headerSize, byte[] rest) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int16(b, type);
        int16(b, headerSize);
        int32(b, 8 + rest.length);
        b.writeBytes(rest);
        return b.toByteArray();
    }

    static void int16(ByteArrayOutputStream b, int value) {
        b.write(value);
        b.write(value >> 8);
    }

    static void int32(ByteArrayOutputStream b, int value) {
        int16(b, value);
        int16(b, value >> 16);
    }
}
