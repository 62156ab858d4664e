import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step for Maven, in place of the Android Gradle plugin: unpacks the AARs on the class path
 * (classes.jar and libs/*.jar into the class folder) and, for the main scope, has Debian's aapt
 * build the resource table and the libraries' R classes from the app's res and the AARs' res.
 *
 * java buildsrc/AndroidBuild.java main|test <aar-list-file> <classes-dir> <target-dir>
 */
public class AndroidBuild {
    public static void main(String[] args) throws Exception {
        String mode = args[0];
        Path target = Paths.get(args[3]);
        Path classes = Paths.get(args[2]);
        Set<String> skip = new HashSet<>();
        Path mainList = target.resolve("aar-main.txt");
        if (mode.equals("test") && Files.exists(mainList)) skip.addAll(paths(mainList));
        // The AARs change only with pom.xml: their classes are unpacked once per class folder.
        Path stamp = classes.resolve(".aars-" + mode);
        boolean unpacked = Files.exists(stamp) && Files.readString(stamp).equals(Files.readString(Paths.get(args[1])));
        List<String> pkgs = new ArrayList<>();
        StringBuilder testActivities = new StringBuilder();
        List<Path> resDirs = new ArrayList<>();
        for (String aar : paths(Paths.get(args[1]))) {
            if (!aar.endsWith(".aar") || skip.contains(aar)) continue;
            String name = Paths.get(aar).getFileName().toString().replace(".aar", "");
            Path res = target.resolve("aar-res").resolve(name);
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (unpacked) {
                        if (!mode.equals("main") || !n.startsWith("res/")) continue;
                    }
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unjar(zip.getInputStream(e), classes);
                    } else if (mode.equals("main") && n.startsWith("res/") && !e.isDirectory()) {
                        Path out = res.resolve(n);
                        Files.createDirectories(out.getParent());
                        if (n.startsWith("res/values")) {
                            String xml = new String(zip.getInputStream(e).readAllBytes(), "UTF-8");
                            // aapt (Android 10) rejects the <id name="x"/> shorthand and has no lStar.
                            xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                                    .replaceAll("(?m)^.*android:lStar.*$", "");
                            Files.writeString(out, xml);
                        } else {
                            Files.copy(zip.getInputStream(e), out, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
                ZipEntry manifest = zip.getEntry("AndroidManifest.xml");
                ZipEntry rtxt = zip.getEntry("R.txt");
                if (mode.equals("test") && manifest != null) {
                    // What the Android Gradle plugin would merge into the test manifest
                    // (ui-test-manifest's ComponentActivity): activities that need no theme.
                    String xml = new String(zip.getInputStream(manifest).readAllBytes(), "UTF-8");
                    Matcher m = Pattern.compile("<activity[^>]*/>").matcher(xml);
                    while (m.find()) if (!m.group().contains("android:theme")) testActivities.append(m.group()).append('\n');
                }
                if (mode.equals("main") && manifest != null && rtxt != null && rtxt.getSize() != 0) {
                    String xml = new String(zip.getInputStream(manifest).readAllBytes(), "UTF-8");
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(xml);
                    if (m.find() && !pkgs.contains(m.group(1))) pkgs.add(m.group(1));
                }
            }
            if (Files.isDirectory(res.resolve("res"))) resDirs.add(res.resolve("res"));
        }
        Files.createDirectories(classes);
        Files.writeString(stamp, Files.readString(Paths.get(args[1])));
        if (mode.equals("main")) {
            Files.write(mainList, paths(Paths.get(args[1])));
            Files.write(target.resolve("aar-res-dirs.txt"), List.of(resDirs.toString(), String.join(":", pkgs)));
            aapt(target, resDirs, pkgs, Paths.get("src/main/AndroidManifest.xml"), "resources.ap_");
        } else {
            String manifest = Files.readString(Paths.get("src/main/AndroidManifest.xml"));
            Path out = target.resolve("test-manifest/AndroidManifest.xml");
            Files.createDirectories(out.getParent());
            Files.writeString(out, manifest.replace("</application>", testActivities + "</application>"));
            // Robolectric reads the package's activities from the table's own manifest.
            List<String> saved = Files.readAllLines(target.resolve("aar-res-dirs.txt"));
            List<Path> dirs = new ArrayList<>();
            String list = saved.get(0).substring(1, saved.get(0).length() - 1);
            for (String d : list.split(", ")) if (!d.isBlank()) dirs.add(Paths.get(d));
            aapt(target, dirs, List.of(saved.get(1).split(":")), out, "test-resources.ap_");
        }
    }

    static List<String> paths(Path file) throws IOException {
        List<String> out = new ArrayList<>();
        for (String p : Files.readString(file).trim().split(File.pathSeparator)) if (!p.isBlank()) out.add(p.trim());
        return out;
    }

    static void unjar(InputStream in, Path dir) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith(".SF") || n.endsWith(".RSA")) continue;
            Path out = dir.resolve(n);
            Files.createDirectories(out.getParent());
            Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void aapt(Path target, List<Path> resDirs, List<String> pkgs, Path manifest, String table) throws Exception {
        Path base = Paths.get("").toAbsolutePath();
        Path gen = target.resolve("src-build");
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--non-constant-id", "-M", base.resolve(manifest).toString(),
                "-S", base.resolve("src/main/res").toString()));
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        cmd.addAll(List.of("-A", base.resolve("src/main/assets").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "--extra-packages", String.join(":", pkgs), "-J", gen.toString(),
                "-F", target.resolve(table).toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // The app's own R stays src/main/java/com/synedex/R.java, with the numbers public.xml pins.
        Files.deleteIfExists(gen.resolve("com/synedex/app/R.java"));
    }
}
