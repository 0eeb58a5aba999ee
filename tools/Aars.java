// Puts the AndroidX AARs on Maven's class paths and links the app's resources for Robolectric.
// Run by exec-maven-plugin: java tools/Aars.java <target dir> <src/main dir> <framework-res.apk>
//  1. classes.jar and libs/*.jar of each AAR in target/aar/main go into target/classes, those only
//     in target/aar/all (test AARs) into target/test-classes;
//  2. aapt links src/main/res with every AAR's res into target/resources.ap_;
//  3. the R classes of the library packages are compiled into target/test-classes.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.tools.ToolProvider;

/**
 * Unpacks every AAR under target/aar/all in a single pass and gathers what the later steps need:
 * the unpacked classes, a copy of each AAR's res under target/aar-res, and the package names from
 * the manifests. The res directories and packages then feed one aapt run, and the in-process Java
 * compiler compiles the R sources that aapt writes. The order is fixed because aapt reads the res
 * trees written during extraction, and javac reads what aapt writes into generated-r. An aapt or
 * javac failure throws, so the whole run stops.
 */
public class Aars {
    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]).toAbsolutePath(), main = Paths.get(args[1]).toAbsolutePath();
        String framework = args[2];
        Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
        Path resRoot = target.resolve("aar-res");
        Set<String> mainAars = names(target.resolve("aar/main"));
        List<String> packages = new ArrayList<>();
        List<String> resDirs = new ArrayList<>();
        for (String name : names(target.resolve("aar/all"))) {
            Path aar = target.resolve("aar/all").resolve(name);
            // An AAR goes to main classes only if a file of the same name is also in aar/main; for
            // example, core-1.0.aar present in both lands in classes, while one found only in all
            // lands in test-classes.
            Path out = mainAars.contains(name) ? classes : testClasses;
            // Strips the four-character .aar suffix, so core-1.0.aar gets the directory
            // aar-res/core-1.0/res.
            String base = name.substring(0, name.length() - 4);
            Path res = resRoot.resolve(base).resolve("res");
            // Clears res left by an earlier run so that removed resources are not passed to aapt
            // again.
            deleteTree(res);
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unjar(zip.getInputStream(e), out);
                    } else if (n.equals("AndroidManifest.xml")) {
                        // Only the first package attribute is used; a manifest without one adds
                        // nothing to --extra-packages.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(e).readAllBytes(), "UTF-8"));
                        if (m.find()) packages.add(m.group(1));
                    } else if (n.startsWith("res/")) {
                        // res.getParent() is the per-AAR directory, and the entry name already
                        // begins with res/, so each file lands inside res.
                        Path f = res.getParent().resolve(n);
                        Files.createDirectories(f.getParent());
                        byte[] data = zip.getInputStream(e).readAllBytes();
                        if (n.startsWith("res/values") && n.endsWith(".xml")) {
                            // aapt takes neither the <id name=".."/> shorthand nor the android:lStar
                            // attribute that Debian's (API 29) framework lacks.
                            String xml = new String(data, "UTF-8")
                                .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                                .replaceAll("<attr name=\"android:lStar\"\\s*/>", "")
                                .replaceAll("(?s)<item name=\"android:lStar\">.*?</item>", "");
                            data = xml.getBytes("UTF-8");
                        }
                        Files.write(f, data);
                    }
                }
            }
            // An AAR with no res entries never creates this directory and gets no -S flag.
            if (Files.isDirectory(res)) resDirs.add(res.toString());
        }
        Path gen = target.resolve("generated-r");
        deleteTree(gen);
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "-M", main.resolve("AndroidManifest.xml").toString(), "-S", main.resolve("res").toString()));
        // Library res directories follow the app's own, in the sorted order that names returns;
        // --auto-add-overlay lets them bring in resources the app does not declare.
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        // The TreeSet sorts the packages and drops duplicates, so two AARs that share a package
        // produce one R class.
        cmd.addAll(List.of("-I", framework, "--extra-packages", String.join(":", new TreeSet<>(packages)),
            "-F", target.resolve("resources.ap_").toString(), "-J", gen.toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // aapt's output is inherited, so its errors show up in the build log.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        List<String> sources = new ArrayList<>();
        try (var walk = Files.walk(gen)) {
            walk.filter(f -> f.toString().endsWith("R.java"))
                .filter(f -> !gen.relativize(f).toString().equals("com/prinevio/mobile/R.java"))
                .forEach(f -> sources.add(f.toString()));
        }
        Files.createDirectories(testClasses);
        List<String> javac = new ArrayList<>(List.of("-nowarn", "-d", testClasses.toString()));
        javac.addAll(sources);
        // Null streams send compiler messages to System.err; a non-zero result means at least one
        // source failed to compile.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0)
            throw new IllegalStateException("javac of R classes failed");
    }

    /**
     * Returns the .aar file names in sorted order; a missing directory yields an empty set instead
     * of an error.
     */
    static Set<String> names(Path dir) throws IOException {
        Set<String> out = new TreeSet<>();
        if (Files.isDirectory(dir)) try (var s = Files.list(dir)) {
            s.map(f -> f.getFileName().toString()).filter(n -> n.endsWith(".aar")).forEach(out::add);
        }
        return out;
    }

    static void unjar(InputStream in, Path out) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            String n = e.getName();
            // && binds tighter than ||, so this skips directories plus .SF and .RSA signature
            // files under META-INF; the directories are created by createDirectories below
            // instead.
            if (e.isDirectory() || n.startsWith("META-INF/") && (n.endsWith(".SF") || n.endsWith(".RSA"))) continue;
            Path f = out.resolve(n);
            Files.createDirectories(f.getParent());
            // Entries of later jars overwrite same-named ones; the copy reads only the current
            // entry, because ZipInputStream stops at its end.
            Files.copy(jar, f, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (var walk = Files.walk(dir)) {
            // Reverse order visits children before their parents, so each directory is already
            // empty when it is deleted.
            walk.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }
}
