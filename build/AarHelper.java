// Build step run by the pom (exec-maven-plugin, phase generate-sources): unpacks the AARs that
// maven-dependency-plugin copied into target/aar-files, puts their classes on the class path
// (target/classes, or target/test-classes for the test AARs), and runs aapt to make R for the app,
// for com.lormetix.fileopenlib and for each library package, and the resources.ap_ Robolectric reads.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class AarHelper {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args.length > 0 ? args[0] : ".").toAbsolutePath().normalize();
        Path target = base.resolve("target");
        List<Path> resDirs = new ArrayList<>();
        Set<String> packages = new TreeSet<>();
        packages.add("com.lormetix.fileopenlib");
        long newest = 0;
        for (String kind : new String[] {"main", "test"}) {
            Path dir = target.resolve("aar-files").resolve(kind);
            if (!Files.isDirectory(dir)) continue;
            Path classesOut = target.resolve(kind.equals("main") ? "classes" : "test-classes");
            List<Path> aars = new ArrayList<>();
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "*.aar")) { ds.forEach(aars::add); }
            Collections.sort(aars);
            for (Path aar : aars) {
                newest = Math.max(newest, Files.getLastModifiedTime(aar).toMillis());
                String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
                Path out = target.resolve("aar").resolve(name);
                Path stamp = out.resolve(".stamp");
                if (!Files.exists(stamp) || Files.getLastModifiedTime(stamp).toMillis() < Files.getLastModifiedTime(aar).toMillis()
                        || !Files.exists(classesOut.resolve(".aar-" + name))) {
                    unzip(aar, out);
                    Path classesJar = out.resolve("classes.jar");
                    if (Files.exists(classesJar)) unzip(classesJar, classesOut);
                    Path libs = out.resolve("libs");
                    if (Files.isDirectory(libs)) {
                        try (DirectoryStream<Path> ds = Files.newDirectoryStream(libs, "*.jar")) {
                            for (Path jar : ds) unzip(jar, classesOut);
                        }
                    }
                    Files.createDirectories(classesOut);
                    Files.write(classesOut.resolve(".aar-" + name), new byte[0]);
                    Files.write(stamp, new byte[0]);
                }
                if (!kind.equals("main")) continue;
                Path res = out.resolve("res");
                boolean hasRes = Files.isDirectory(res) && Files.list(res).findAny().isPresent();
                if (hasRes) resDirs.add(res);
                Path manifest = out.resolve("AndroidManifest.xml");
                if (Files.exists(manifest) && (hasRes || Files.exists(out.resolve("R.txt")) && Files.size(out.resolve("R.txt")) > 0)) {
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(Files.readAllBytes(manifest), "UTF-8"));
                    if (m.find()) packages.add(m.group(1));
                }
            }
        }
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path appRes = base.resolve("src/main/res");
        Path assets = base.resolve("src/main/assets");
        Path apk = target.resolve("resources.ap_");
        newest = Math.max(newest, newestIn(manifest));
        newest = Math.max(newest, newestIn(appRes));
        newest = Math.max(newest, newestIn(assets));
        Path rDir = target.resolve("generated-sources/r");
        if (Files.exists(apk) && Files.isDirectory(rDir) && Files.getLastModifiedTime(apk).toMillis() >= newest) return;
        Files.createDirectories(rDir);
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", FRAMEWORK, "-J", rDir.toString(), "-F", apk.toString()));
        if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        cmd.add("--extra-packages");
        cmd.add(String.join(":", packages));
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        int rc = p.waitFor();
        if (rc != 0) {
            Files.deleteIfExists(apk);
            System.err.println("aapt failed with exit code " + rc);
            System.exit(rc);
        }
    }

    static long newestIn(Path p) throws IOException {
        if (!Files.exists(p)) return 0;
        final long[] t = {0};
        Files.walk(p).forEach(f -> {
            try { t[0] = Math.max(t[0], Files.getLastModifiedTime(f).toMillis()); } catch (IOException ignored) { }
        });
        return t[0];
    }

    static void unzip(Path zip, Path out) throws IOException {
        Files.createDirectories(out);
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            ZipEntry e;
            while ((e = in.getNextEntry()) != null) {
                Path f = out.resolve(e.getName()).normalize();
                if (!f.startsWith(out.normalize())) continue;
                if (e.isDirectory()) { Files.createDirectories(f); continue; }
                Files.createDirectories(f.getParent());
                Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING);
                if (e.getTime() > 0) Files.setLastModifiedTime(f, java.nio.file.attribute.FileTime.fromMillis(e.getTime()));
            }
        }
    }
}
