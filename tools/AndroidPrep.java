/*
 * Fetches the artifacts listed in androidx.lock, unpacks their classes into target/classes or
 * target/test-classes, and builds Android resources with aapt. Artifacts missing from the local
 * repo are downloaded by running Maven on a generated throwaway POM. Every later step then reads
 * them from that same repo path through file(). Main-scope AARs also have their res and manifest
 * extracted under target/aars. Each extracted res directory is added as an overlay to a single
 * aapt run, with its package passed as an extra package.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

/** Android build step (args: local repo, mvn): fetches what androidx.lock lists, unpacks its classes into target/(test-)classes
 * and runs aapt over src/main/res and the AARs' res: target/app.ap_ and the libraries' R (the app keeps its own R). */
public class AndroidPrep {
  public static void main(String[] a) throws Exception {
    var lock = new ArrayList<String[]>();
    var deps = "";
    for (var l : Files.readAllLines(Path.of("androidx.lock"))) {
      if (l.isBlank() || l.startsWith("#")) continue;
      // Splits on space or colon, so "main g:a:1 aar" gives [main, g, a, 1, aar].
      var s = l.split("[ :]"); // scope group artifact version type
      lock.add(s);
      // The wildcard exclusion stops transitive downloads, so the lock must list every needed
      // artifact itself.
      if (!Files.exists(file(a[0], s))) deps += "<dependency><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version><type>%s</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>".formatted(s[1], s[2], s[3], s[4]);
    }
    if (!deps.isEmpty()) {
      Files.createDirectories(Path.of("target"));
      Files.writeString(Path.of("target/androidx.pom"), "<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>" + deps + "</dependencies></project>");
      // The resolve goal only downloads into the repo given by a[0]; nothing is copied elsewhere.
      var mvn = new ArrayList<>(List.of(a[1], "-B", "-q", "-f", "target/androidx.pom", "-Dmaven.repo.local=" + a[0], "org.apache.maven.plugins:maven-dependency-plugin:3.8.1:resolve"));
      run(mvn);
    }
    var gen = "target/generated-sources/aapt";
    var aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors", "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res",
        "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", "target/app.ap_", "-J", gen));
    var pkgs = new TreeSet<String>();
    for (var s : lock) {
      var main = s[0].equals("main");
      var out = Path.of("target", main ? "classes" : "test-classes");
      var dir = Path.of("target/aars", s[2] + "-" + s[3]);
      // Plain jars go whole into their scope's output; continue skips the AAR resource handling.
      if (s[4].equals("jar")) { unzip(Files.newInputStream(file(a[0], s)), out); continue; }
      try (var z = new ZipFile(file(a[0], s).toFile())) {
        for (var e : Collections.list(z.entries())) {
          var n = e.getName();
          if (n.equals("classes.jar") || n.startsWith("libs/") && n.endsWith(".jar")) unzip(z.getInputStream(e), out);
          else if (!main || e.isDirectory() || !n.startsWith("res/") && !n.equals("AndroidManifest.xml")) continue;
          else if (n.startsWith("res/values") && n.endsWith(".xml")) { // aapt 1 takes no <id name=".."/> nor the API 31 attr android:lStar
            Files.createDirectories(dir.resolve(n).getParent());
            Files.writeString(dir.resolve(n), new String(z.getInputStream(e).readAllBytes(), "UTF-8")
                .replaceAll("<id(\\s[^>]*?)/>", "<item type=\"id\"$1/>").replaceAll("<attr name=\"android:lStar\"\\s*/>", ""));
          } else copy(z.getInputStream(e), dir.resolve(n));
        }
      }
      // An AAR with no res directory adds neither an overlay nor an extra package.
      if (main && Files.isDirectory(dir.resolve("res"))) { pkgs.add(pkg(dir.resolve("AndroidManifest.xml"))); aapt.addAll(List.of("-S", dir.resolve("res").toString())); }
    }
    var app = pkg(Path.of("src/main/AndroidManifest.xml"));
    // Drops the app's own package from the extra packages; the TreeSet already merges libraries
    // that share a package.
    pkgs.remove(app);
    aapt.addAll(List.of("--extra-packages", String.join(":", pkgs)));
    Files.createDirectories(Path.of(gen));
    run(aapt);
    // For package a.b the file deleted is target/generated-sources/aapt/a/b/R.java.
    Files.delete(Path.of(gen, app.replace('.', '/'), "R.java"));
  }

  /**
   * Maven layout, for example repo/g/a/1/a-1.aar.
   */
  static Path file(String repo, String[] s) { return Path.of(repo, s[1].replace('.', '/'), s[2], s[3], s[2] + "-" + s[3] + "." + s[4]); }

  /**
   * If no package attribute is found, the regex does not match and the whole file text is
   * returned.
   */
  static String pkg(Path manifest) throws IOException { return Files.readString(manifest).replaceAll("(?s).*?package=\"([^\"]+)\".*", "$1"); }

  /**
   * A nonzero exit aborts the build, naming the command.
   */
  static void run(List<String> cmd) throws Exception { if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) throw new RuntimeException("failed: " + cmd); }

  static void unzip(InputStream in, Path out) throws IOException { // classes and META-INF/ but its MANIFEST.MF
    try (var z = new ZipInputStream(in)) {
      for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
        var n = e.getName();
        if (!e.isDirectory() && (n.endsWith(".class") || n.startsWith("META-INF/") && !n.endsWith("MANIFEST.MF"))) copy(z, out.resolve(n));
      }
    }
  }

  /**
   * REPLACE_EXISTING lets a later lock entry overwrite same-named files from earlier ones.
   */
  static void copy(InputStream in, Path to) throws IOException { Files.createDirectories(to.getParent()); Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING); }
}
