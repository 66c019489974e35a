/*
 * Two build steps share this program, chosen by the first argument, and aapt depends on unpack
 * having run first. unpack reads the AAR lists in TARGET/aars/main and TARGET/aars/all and copies
 * each AAR's jar entries into a classes folder. For main AARs only, it also extracts res/ into
 * aar-res/<name>, rewriting values XML, and records their manifest packages in
 * aar-res/packages.txt. aapt reads that same aar-res folder and its packages.txt, runs the aapt
 * tool over the app and library resources, then deletes the app's generated R.java. Last, it
 * writes the Robolectric config that points tests at those outputs.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * The two Android build steps that Maven has no plugin for, run as a JDK single-file program.
 *
 *   unpack TARGET          (aar-deps) merges each AAR's classes.jar and libs/*.jar into
 *                          TARGET/classes (test-only AARs into TARGET/test-aar-classes) and
 *                          unpacks its res/ and manifest package into TARGET/aar-res.
 *   aapt APP_DIR AAR_RES   (app) packages the app's manifest, res and assets with every AAR's
 *                          res through Debian's aapt into APP_DIR/target/resources.ap_, writes the
 *                          library R classes, and Robolectric's test_config.properties.
 */
public class AndroidTool {
    public static void main(String[] args) throws Exception {
        // Any first argument other than "unpack" selects aapt, which then reads two more
        // arguments; too few arguments throw ArrayIndexOutOfBoundsException.
        if (args[0].equals("unpack")) unpack(Paths.get(args[1]));
        else aapt(Paths.get(args[1]).toAbsolutePath(), Paths.get(args[2]).toAbsolutePath());
    }

    static void unpack(Path target) throws IOException {
        // An AAR counts as main when a file of the same name sits in aars/main; AARs found only in
        // aars/all contribute their jars to test-aar-classes and nothing else.
        Set<String> main = names(target.resolve("aars/main"));
        Path resRoot = target.resolve("aar-res");
        Files.createDirectories(resRoot);
        List<String> packages = new ArrayList<>();
        // names returns a sorted set, so AARs are processed in name order and a later one's class
        // file overwrites an earlier one's at the same path.
        for (String name : names(target.resolve("aars/all"))) {
            boolean isMain = main.contains(name);
            Path classes = target.resolve(isMain ? "classes" : "test-aar-classes");
            Files.createDirectories(classes);
            try (ZipFile aar = new ZipFile(target.resolve("aars/all/" + name).toFile())) {
                for (ZipEntry e : Collections.list(aar.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        mergeJar(aar.getInputStream(e), classes);
                    } else if (isMain && n.startsWith("res/")) {
                        // The folder is the AAR file name with ".aar" removed, e.g. lib.aar's
                        // res/values/values.xml lands at aar-res/lib/res/values/values.xml.
                        Path out = resRoot.resolve(name.replace(".aar", "")).resolve(n);
                        Files.createDirectories(out.getParent());
                        byte[] bytes = aar.getInputStream(e).readAllBytes();
                        if (n.startsWith("res/values") && n.endsWith(".xml")) bytes = fixValues(bytes);
                        Files.write(out, bytes);
                    } else if (isMain && n.equals("AndroidManifest.xml")) {
                        String xml = new String(aar.getInputStream(e).readAllBytes(), "UTF-8");
                        // Only the first package="..." attribute in the manifest text is taken; a
                        // manifest without one adds no package.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(xml);
                        if (m.find()) packages.add(m.group(1));
                    }
                }
            }
        }
        // The TreeSet sorts and drops duplicate packages before they are joined with ':' for
        // aapt's --extra-packages; with no packages the file is empty.
        Files.write(resRoot.resolve("packages.txt"), String.join(":", new TreeSet<>(packages)).getBytes());
    }

    static Set<String> names(Path dir) throws IOException {
        try (Stream<Path> s = Files.list(dir)) {
            return s.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".aar"))
                    .collect(Collectors.toCollection(TreeSet::new));
        }
    }

    static void mergeJar(InputStream in, Path classes) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            // Directory entries are skipped because createDirectories builds each file's parent
            // folders; each jar's own manifest is not copied.
            if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
            Path out = classes.resolve(e.getName());
            Files.createDirectories(out.getParent());
            // Files.copy reads only the current entry's bytes, leaving the stream ready for the
            // next getNextEntry.
            Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** aapt 1 reads neither AGP's {@code <id name/>} nor the API 31 attribute android:lStar. */
    static byte[] fixValues(byte[] bytes) throws IOException {
        // Both id forms, self-closing and empty element, become <item type="id"/>, e.g. <id
        // name="x"/> gives <item type="id" name="x"/>; a self-closing lStar attr is removed along
        // with its leading whitespace.
        String xml = new String(bytes, "UTF-8")
                .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                .replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>")
                .replaceAll("\\s*<attr name=\"android:lStar\"\\s*/>", "");
        return xml.getBytes("UTF-8");
    }

    static void aapt(Path app, Path aarRes) throws Exception {
        Path target = app.resolve("target");
        Path gen = target.resolve("generated-sources/aapt");
        Files.createDirectories(gen);
        Path main = app.resolve("src/main");
        // -m puts R.java under package folders in the -J directory, and --auto-add-overlay lets
        // later -S folders add resources absent from earlier ones; aapt gives the leftmost -S
        // folder precedence, so the app's res wins over libraries.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m",
                "--auto-add-overlay", "--no-version-vectors",
                "-M", main.resolve("AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-S", main.resolve("res").toString()));
        try (Stream<Path> s = Files.list(aarRes)) {
            // Sorting fixes the -S order, and with it the precedence among libraries; library
            // folders without res are skipped.
            for (Path lib : s.filter(Files::isDirectory).sorted().collect(Collectors.toList())) {
                if (Files.isDirectory(lib.resolve("res"))) { cmd.add("-S"); cmd.add(lib.resolve("res").toString()); }
            }
        }
        // --extra-packages has aapt write an R class for each library package as well, using the
        // same resource ids as the app.
        cmd.addAll(List.of("-A", main.resolve("assets").toString(),
                "-F", target.resolve("resources.ap_").toString(), "-J", gen.toString(),
                "--extra-packages", Files.readString(aarRes.resolve("packages.txt")).trim()));
        // inheritIO sends aapt's output to the build log; a nonzero exit stops the step before
        // R.java is deleted or the config is written.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // The app keeps its committed R.java with its fixed ids.
        Files.deleteIfExists(gen.resolve("dev/pelnevio/player/R.java"));
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // Robolectric looks for com/android/tools/test_config.properties on the test classpath;
        // this file points it at the packaged resources, the source manifest and assets, and the
        // app's package.
        Files.writeString(config, "android_resource_apk=" + target.resolve("resources.ap_")
                + "\nandroid_merged_manifest=" + main.resolve("AndroidManifest.xml")
                + "\nandroid_merged_assets=" + main.resolve("assets")
                + "\nandroid_custom_package=dev.pelnevio.player\n");
    }
}
