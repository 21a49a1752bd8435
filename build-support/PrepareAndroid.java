// Build step run by Maven in generate-sources (JDK only, plus Debian's aapt):
// unpacks the support library AARs, merges their classes into target/classes (test-only ones into
// target/test-classes), runs aapt once over the app's and the AARs' resources to make R and the
// resource APK, and writes Robolectric's test_config.properties.
//
// Arguments: basedir aapt framework-res.apk compileAars testAars (AAR lists separated by the path separator)

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class PrepareAndroid {
    /**
     * Package names handed to aapt's --extra-packages, separated by colons, so that aapt writes an
     * R class for each of them as well as for the manifest's package.
     */
    static final String EXTRA_PACKAGES = "android.support.v7.appcompat:android.support.compat:"
            + "android.support.v7.recyclerview:android.support.coordinatorlayout:android.support.mediacompat";

    /**
     * args[0] to args[2] must be given. args[3] and args[4] may be missing, and split then gets ""
     * and returns no AARs.
     */
    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]);
        String aapt = args[1];
        String frameworkRes = args[2];
        Path target = base.resolve("target");
        Path aarDir = target.resolve("aars");
        List<String> resDirs = new ArrayList<>();
        resDirs.add(base.resolve("src/main/res").toString());
        // The counter runs on across both passes, so every AAR unpacks into its own numbered
        // folder. For example, the first compile AAR a.aar goes to aars/0-a.aar, and a test AAR
        // after two compile AARs goes to aars/2-x.aar, so two AARs with the same file name never
        // share a folder.
        int n = 0;
        // Pass 3 merges the compile AARs of args[3] into target/classes, and pass 4 merges the
        // test AARs of args[4] into target/test-classes.
        for (int pass = 3; pass <= 4; pass++) {
            Path classesOut = target.resolve(pass == 3 ? "classes" : "test-classes");
            for (String aar : split(args.length > pass ? args[pass] : "")) {
                Path dir = aarDir.resolve((n++) + "-" + new File(aar).getName());
                unzip(new File(aar), dir);
                mergeJar(dir.resolve("classes.jar"), classesOut);
                // listFiles returns null when the AAR has no libs folder, hence the check. Each
                // entry found there goes through mergeJar, which skips anything that is not a
                // regular file.
                File[] libs = dir.resolve("libs").toFile().listFiles();
                if (libs != null) {
                    for (File lib : libs) {
                        mergeJar(lib.toPath(), classesOut);
                    }
                }
                File res = dir.resolve("res").toFile();
                String[] children = res.list();
                // Only compile AARs add their res folders to aapt. A missing res folder (list
                // gives null) or an empty one is skipped.
                if (pass == 3 && children != null && children.length > 0) {
                    resDirs.add(res.getPath());
                }
            }
        }

        Path rOut = target.resolve("generated-sources/r");
        Files.createDirectories(rOut);
        Path apk = target.resolve("resources.ap_");
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        // The app's src/main/res is always the first -S folder, followed by the AAR folders in
        // argument order.
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", manifest.toString(), "-I", frameworkRes,
                "-J", rOut.toString(), "-F", apk.toString()));
        for (String res : resDirs) {
            cmd.add("-S");
            cmd.add(res);
        }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) {
            cmd.add("-A");
            cmd.add(assets.toString());
        }
        cmd.add("--extra-packages");
        cmd.add(EXTRA_PACKAGES);
        // inheritIO sends aapt's output to the build log, and a nonzero exit code ends the step
        // with an exception.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }

        // The properties point at the manifest and the resource APK by absolute path and name the
        // app's package.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest.toAbsolutePath() + "\n"
                + "android_resource_apk=" + apk.toAbsolutePath() + "\n"
                + "android_custom_package=com.velmetro.jahana\n");
    }

    /**
     * Only entries ending in ".aar" are kept, so blanks and any other files drop out, and ""
     * yields an empty list.
     */
    static List<String> split(String list) {
        List<String> result = new ArrayList<>();
        for (String s : list.split(File.pathSeparator)) {
            if (s.endsWith(".aar")) {
                result.add(s);
            }
        }
        return result;
    }

    static void unzip(File zip, Path dir) throws IOException {
        // An existing folder counts as already unpacked, so a rerun reuses its contents instead of
        // extracting again.
        if (Files.isDirectory(dir)) {
            return;
        }
        try (ZipFile z = new ZipFile(zip)) {
            for (ZipEntry e : java.util.Collections.list(z.entries())) {
                // Entries whose normalized path would leave dir, such as "../x", are skipped.
                // Directory entries are skipped too, because each file creates its own parent
                // folders.
                Path out = dir.resolve(e.getName()).normalize();
                if (!out.startsWith(dir) || e.isDirectory()) {
                    continue;
                }
                Files.createDirectories(out.getParent());
                try (InputStream in = z.getInputStream(e)) {
                    Files.copy(in, out);
                }
            }
        }
    }

    static void mergeJar(Path jar, Path classesOut) throws IOException {
        // A jar that is not a regular file, such as an AAR without classes.jar or a folder under
        // libs, is skipped.
        if (!Files.isRegularFile(jar)) {
            return;
        }
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // META-INF entries are not copied. Files with the same name as an earlier jar's
                // are overwritten, because newOutputStream truncates.
                if (e.isDirectory() || e.getName().startsWith("META-INF")) {
                    continue;
                }
                Path out = classesOut.resolve(e.getName()).normalize();
                // The same rule as in unzip: an entry that resolves outside classesOut is skipped.
                if (!out.startsWith(classesOut)) {
                    continue;
                }
                Files.createDirectories(out.getParent());
                try (OutputStream o = Files.newOutputStream(out)) {
                    // transferTo copies only the current entry, since the stream ends at the next
                    // getNextEntry.
                    in.transferTo(o);
                }
            }
        }
    }
}
