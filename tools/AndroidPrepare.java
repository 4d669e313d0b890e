// Prepares the Android side of a Maven build, run by exec-maven-plugin with the JDK's
// single-file source launcher:  java tools/AndroidPrepare.java <basedir> <builddir> <appPackage> [pkg=resDir,assetsDir ...]
//
// Input : <builddir>/aars/<artifactId>.aar  (copied by maven-dependency-plugin:copy-dependencies)
// -Dapp.r.packages=a,b: further packages that get an R class holding the app's own resources (src/main/res)
// Output: <builddir>/classes/                 every AAR's classes.jar + libs/*.jar (merged, see mergeJar)
//         <builddir>/android/res/<aar>/       each AAR's res/, filtered so that aapt v1 + API 29 framework can link it
//         <builddir>/android/assets/          app assets + library assets
//         <builddir>/android/AndroidManifest.xml  the app's manifest with the libraries' manifests merged in
//         <builddir>/android/resources.ap_    resource APK (aapt package)
//         <builddir>/generated-sources/r/     R.java for the app package and for every library package with resources
//         <builddir>/generated-test-resources/robolectric/com/android/tools/test_config.properties
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Turns the AARs copied into the build directory, the app's res, assets and manifest, and any
 * extra pkg=resDir,assetsDir libraries into merged class files, an aapt-linked resource APK,
 * R.java sources and Robolectric's test_config.properties. main runs one pass: it returns early
 * when the input fingerprint matches, extracts AARs with processAars, filters each library's res
 * through filterRes, merges manifests, runs aapt package and writes per-library R classes from the
 * merged R.txt. Static state carries results between the steps: fw must be loaded before any
 * filtering, services and libSymbols are complete only after every library is added, and dropped
 * feeds the closing report.
 */
public class AndroidPrepare {
    static final String FRAMEWORK = System.getProperty("framework.res", "/usr/share/android-framework-res/framework-res.apk");
    /**
     * Highest -vNN folder level kept when DROP_NEWER_DIRS is set: layout-v31 has 31 > 29 and would
     * be dropped.
     */
    static final int FRAMEWORK_API = 29; // Debian's android-framework-res 10.0.0
    // Dropping res/*-v30+ folders is NOT needed (aapt v1 compiles them once unknown attributes are filtered)
    // and breaks e.g. Glance, whose layout-v31/-v33 hold layouts that exist nowhere else.
    static final boolean DROP_NEWER_DIRS = Boolean.getBoolean("drop.newer.dirs");
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    static final String TOOLS_NS = "http://schemas.android.com/tools";
    static final Pattern ANDROID_REF = Pattern.compile("[@?]\\*?android:(?:([a-zA-Z\\-]+)/)?([A-Za-z0-9_.]+)");
    /**
     * Finds an API level in a res folder name that ends at a dash or at the end:
     * drawable-night-v31 gives 31.
     */
    static final Pattern VERSION_QUALIFIER = Pattern.compile("-v(\\d+)(?:-|$)");

    /**
     * Set by main before any res is filtered; knownAttr and refsKnown read it, so they cannot run
     * earlier.
     */
    static Set<String> fw;                 // public framework resources, "attr/theme", "style/Theme.Material"...
    /**
     * Count of each kind of removed or rewritten item, keyed by its description; TreeMap keeps the
     * dropped-resources.txt report sorted.
     */
    static final Map<String, Integer> dropped = new TreeMap<>();
    /**
     * Service file text gathered from every jar, keyed by prefix:serviceName, the prefix being
     * empty for main AARs and test- for test AARs; each value is every jar's text joined.
     */
    static final Map<String, String> services = new TreeMap<>();
    static final Map<String, Path> libSymbols = new TreeMap<>();  // library package -> its R.txt (null: all symbols)
    // aapt's own --extra-packages writes the FULL R class for every library package (75 x 1.9 MB here,
    // +16 s in aapt and +15 s in javac); by default we write each library's R from its R.txt instead.
    static final boolean AAPT_EXTRA_PACKAGES = Boolean.getBoolean("aapt.extra.packages");

    public static void main(String[] args) throws Exception {
        // Arguments: base directory, build directory, app package, then optional
        // pkg=resDir[,assetsDir] entries.
        Path base = Paths.get(args[0]).toAbsolutePath(), build = Paths.get(args[1]).toAbsolutePath();
        String appPackage = args[2];
        Path aars = build.resolve("aars"), classes = build.resolve("classes"), work = build.resolve("android");
        Path gen = build.resolve("generated-sources/r"), assets = work.resolve("assets");
        // skip the work when nothing it reads has changed since the last run (outputs still in place)
        String stamp = fingerprint(base, build, args);
        // The same stamp is kept under work and inside classes, so the pass is skipped only when
        // both still hold outputs of a run with these exact inputs.
        Path stampFile = work.resolve("inputs.sha256"), classesStamp = classes.resolve("META-INF/android-prepare.sha256");
        if (Files.exists(stampFile) && Files.exists(classesStamp) && Files.readString(stampFile).equals(stamp)
                && Files.readString(classesStamp).equals(stamp)) {
            System.out.println("AndroidPrepare: inputs unchanged, outputs up to date");
            return;
        }
        // Checked after the stamp test, so an up-to-date build returns even where aapt is not
        // installed.
        if (!Files.exists(Paths.get(FRAMEWORK)) || !onPath("aapt"))
            throw new IllegalStateException("needs Debian's aapt and android-framework-res: apt-get install aapt android-framework-res");
        // work and the generated R sources are rebuilt from nothing, so files of a library no
        // longer present do not linger; classes is not cleared, and its files from earlier runs
        // are overwritten or kept.
        deleteTree(work); deleteTree(gen);
        Files.createDirectories(classes); Files.createDirectories(gen); Files.createDirectories(assets);
        // Runs aapt dump once; it must come before addLibrary and processAars, whose filtering
        // reads fw.
        fw = loadFrameworkPublic();

        List<Path> resDirs = new ArrayList<>();
        Set<String> packages = new TreeSet<>();
        Path appRes = base.resolve("src/main/res");
        // App res goes first and app assets are copied before any library's, because aapt's -S
        // order and copyTree's first-one-wins rule both let the earliest source win a duplicate.
        if (Files.isDirectory(appRes)) resDirs.add(appRes);
        copyTree(base.resolve("src/main/assets"), assets);

        // extra libraries that are not AARs (e.g. Capacitor from npm): pkg=resDir,assetsDir
        for (int i = 3; i < args.length; i++) {
            // kv[0] serves as both the work folder name and the package; an entry without = throws
            // here, and with no comma no assets are copied for it.
            String[] kv = args[i].split("=", 2), dirs = kv[1].split(",");
            addLibrary(kv[0], kv[0], Paths.get(dirs[0]), dirs.length > 1 ? Paths.get(dirs[1]) : null, work, resDirs, packages, assets);
        }
        // counts[0] counts AARs, counts[1] merged jars; counts[1] is also the suffix that keeps
        // each jar's kotlin_module name unique across main and test AARs.
        int[] counts = new int[2];
        processAars(aars, "", classes, work, resDirs, packages, assets, counts);
        // Test AARs get a test- prefix, which keeps their work folders apart and their manifests
        // out of mergeManifests, and their classes go to test-classes; their res still joins
        // resDirs and their assets the shared assets folder.
        processAars(build.resolve("aars-test"), "test-", build.resolve("test-classes"), work, resDirs, packages, assets, counts);
        for (Map.Entry<String, String> e : services.entrySet()) {
            // A key ':name' goes under classes, 'test-:name' under test-classes; the text after
            // the colon is the service file name.
            Path f = (e.getKey().startsWith("test-") ? build.resolve("test-classes") : classes)
                    .resolve("META-INF/services/" + e.getKey().substring(e.getKey().indexOf(':') + 1));
            Files.createDirectories(f.getParent());
            Files.writeString(f, e.getValue());
        }
        // The app package can also arrive from a library or extra entry; removing it keeps it out
        // of --extra-packages and the count, since aapt writes the app's R itself through -J.
        packages.remove(appPackage);
        Path manifest = mergeManifests(base.resolve("src/main/AndroidManifest.xml"), work.resolve("aar"), work.resolve("AndroidManifest.xml"), appPackage);

        // aapt v1: first -S wins on duplicates, so the app's own res goes first
        Path apk = work.resolve("resources.ap_");
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", manifest.toString(), "-I", FRAMEWORK,
                "-A", assets.toString(), "-J", gen.toString(), "-F", apk.toString(),
                "--output-text-symbols", work.toString()));
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        if (AAPT_EXTRA_PACKAGES && !packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        Files.writeString(work.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // The output is read to the end before waitFor, so a full pipe cannot stall aapt; on
        // failure the combined output is printed.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) { System.err.println(out); throw new IllegalStateException("aapt failed, see above"); }

        // With --extra-packages aapt has already written every library R, so none are written here
        // and missing stays 0; otherwise missing counts library R.txt lines absent from the merged
        // table.
        int missing = AAPT_EXTRA_PACKAGES ? 0 : writeLibraryRClasses(work.resolve("R.txt"), gen, appPackage);
        String appRPackages = System.getProperty("app.r.packages", "");
        // Each package in app.r.packages gets an R holding only the app's own symbols; libSymbols
        // is replaced so the second writeLibraryRClasses call writes only these packages, over any
        // library R of the same package.
        if (!appRPackages.isEmpty()) {
            Path appRTxt = work.resolve("app-R.txt");
            Set<String> own = appSymbols(appRes);
            // R.txt lines read 'int type name value' or 'int[] styleable name { ... }', so fields
            // 1 and 2 form the key: 'int string app_name 0x7f100001' is kept when res/values
            // declares string app_name.
            Files.write(appRTxt, Files.readAllLines(work.resolve("R.txt")).stream()
                    .filter(l -> own.contains(l.split(" ", 4)[1] + " " + l.split(" ", 4)[2])).collect(Collectors.toList()));
            libSymbols.clear();
            for (String pkg : appRPackages.split(",")) libSymbols.put(pkg.trim(), appRTxt);
            writeLibraryRClasses(work.resolve("R.txt"), gen, appPackage);
        }

        // Robolectric looks up com/android/tools/test_config.properties on the test class path to
        // find the merged manifest, the resource APK and the R package.
        Path cfg = build.resolve("generated-test-resources/robolectric/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=" + appPackage + "\n");

        // Stamps are written only after every output exists, so a run that fails part way is
        // redone in full next time.
        Files.writeString(stampFile, stamp);
        Files.createDirectories(classesStamp.getParent());
        Files.writeString(classesStamp, stamp);

        StringBuilder report = new StringBuilder();
        dropped.forEach((k, v) -> report.append(String.format("%5d  %s%n", v, k)));
        // The missing count comes from the first writeLibraryRClasses call only.
        report.append(String.format("%5d  library R.txt symbols not in the linked table (their R fields are absent)%n", missing));
        Files.writeString(work.resolve("dropped-resources.txt"), report.toString());
        // R packages counts the library packages plus the app's own.
        System.out.printf("AndroidPrepare: %d AARs (%d jars merged), %d res dirs, %d R packages, %d kinds of dropped items (see %s)%n",
                counts[0], counts[1], resDirs.size(), packages.size() + 1, dropped.size(), work.resolve("dropped-resources.txt"));
    }

    /** every <dir>/*.aar: classes.jar + libs/*.jar merged into classesOut; res, assets, manifest, R.txt under work/aar/ */
    static void processAars(Path dir, String prefix, Path classesOut, Path work, List<Path> resDirs, Set<String> packages,
                            Path assets, int[] counts) throws Exception {
        // A missing directory, such as aars-test when there are no test AARs, adds nothing.
        if (!Files.isDirectory(dir)) return;
        Files.createDirectories(classesOut);
        List<Path> aarFiles;
        // Sorted so merging, counters and overwrites follow file name order on every run; when two
        // jars hold the same class file, the later file name's copy stays.
        try (Stream<Path> s = Files.list(dir)) { aarFiles = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
        for (Path aarFile : aarFiles) {
            // core.aar in aars-test becomes test-core, extracted under work/aar/test-core.
            String name = prefix + aarFile.getFileName().toString().replaceFirst("\\.aar$", "");
            Path aar = work.resolve("aar").resolve(name);
            try (ZipFile zip = new ZipFile(aarFile.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    // counts[1]++ gives each jar a distinct suffix across all AARs, e.g.
                    // appcompat4 for the fifth jar merged.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(e)) { mergeJar(in, classesOut, name + (counts[1]++), prefix); }
                    } else if (n.startsWith("res/") || n.startsWith("assets/") || n.equals("AndroidManifest.xml") || n.equals("R.txt")) {
                        Path t = aar.resolve(n);
                        Files.createDirectories(t.getParent());
                        try (InputStream in = zip.getInputStream(e)) { Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING); }
                    }
                }
            }
            counts[0]++;
            // A library without a manifest or package attribute gets null, so its res is linked
            // but no R class is written for it.
            String pkg = manifestPackage(aar.resolve("AndroidManifest.xml"));
            addLibrary(name, pkg, aar.resolve("res"), aar.resolve("assets"), work, resDirs, packages, assets);
        }
    }

    static void addLibrary(String name, String pkg, Path res, Path libAssets, Path work, List<Path> resDirs,
                           Set<String> packages, Path assets) throws Exception {
        // Registers pkg for an R class only when some res file survives filtering; assets are
        // copied either way.
        if (res != null && Files.isDirectory(res) && hasFiles(res)) {
            Path out = work.resolve("res").resolve(name);
            filterRes(res, out);
            if (hasFiles(out)) {
                resDirs.add(out);
                if (pkg != null) {
                    packages.add(pkg);
                    // When no R.txt sits beside res, or a library of the same package was added
                    // before, the value is null and that package's R receives every symbol of the
                    // merged table.
                    Path rtxt = res.getParent().resolve("R.txt");
                    libSymbols.put(pkg, Files.exists(rtxt) && !libSymbols.containsKey(pkg) ? rtxt : null);
                }
            }
        }
        if (libAssets != null && Files.isDirectory(libAssets)) copyTree(libAssets, assets);
    }

    /** The app's manifest with the application components and meta-data of every (non-test) library merged in, as
     *  the platform's build merges them: a component that several libraries declare (androidx.startup's
     *  InitializationProvider, Firebase's ComponentDiscoveryService) gets all their meta-data; tools:node="remove"
     *  is honoured, tools: attributes, android: attributes unknown to API 29 and <property> are dropped. */
    static Path mergeManifests(Path appManifest, Path aarWork, Path out, String appPackage) throws Exception {
        Document doc = parse(appManifest);
        // The app manifest must hold an <application>, otherwise get() throws
        // NoSuchElementException.
        Element app = children(doc.getDocumentElement()).stream().filter(e -> e.getTagName().equals("application")).findFirst().get();
        Map<String, Element> components = new HashMap<>();
        // Keyed by 'tag name', e.g. 'provider androidx.startup.InitializationProvider', so a
        // library element with the same tag and name merges into the existing one.
        for (Element c : children(app)) components.put(c.getTagName() + " " + c.getAttributeNS(ANDROID_NS, "name"), c);
        List<Path> libs;
        // Sorted, so the first library in name order to declare a component supplies its
        // attributes.
        try (Stream<Path> s = Files.list(aarWork)) { libs = s.filter(d -> !d.getFileName().toString().startsWith("test-")).sorted().collect(Collectors.toList()); }
        for (Path lib : libs) {
            Path m = lib.resolve("AndroidManifest.xml");
            if (!Files.exists(m)) continue;
            Element root = parse(m).getDocumentElement();
            for (Element libApp : children(root)) {
                if (!libApp.getTagName().equals("application")) continue;
                for (Element c : children(libApp)) {
                    // Values starting with remove, such as remove and removeAll, skip the
                    // library's element; only library elements are checked here.
                    if (c.getAttributeNS(TOOLS_NS, "node").startsWith("remove")) continue;
                    String name = c.getAttributeNS(ANDROID_NS, "name");
                    // A relative name gets the library's package rather than the app's: .Foo in
                    // package com.example.lib becomes com.example.lib.Foo.
                    if (name.startsWith(".")) c.setAttributeNS(ANDROID_NS, "android:name", name = root.getAttribute("package") + name);
                    Element mine = components.get(c.getTagName() + " " + name);
                    if (mine == null) {
                        // A first declaration is imported whole, attributes and children included,
                        // and later libraries merge into it.
                        components.put(c.getTagName() + " " + name, (Element) app.appendChild(doc.importNode(c, true)));
                        continue;
                    }
                    // Otherwise only meta-data with a new name is appended; the existing element's
                    // attributes and other children stay as they are, and meta.add returning false
                    // also skips a repeated name within one library.
                    Set<String> meta = new HashSet<>();
                    for (Element e : children(mine)) if (e.getTagName().equals("meta-data")) meta.add(e.getAttributeNS(ANDROID_NS, "name"));
                    for (Element e : children(c))
                        if (e.getTagName().equals("meta-data") && meta.add(e.getAttributeNS(ANDROID_NS, "name"))) mine.appendChild(doc.importNode(e, true));
                }
            }
        }
        // Only <application> and its contents are cleaned and filtered; elements outside it are
        // written as parsed.
        cleanManifest(app, appPackage);
        filterXml(app);
        write(doc, out);
        return out;
    }

    static void cleanManifest(Element e, String appPackage) {
        NamedNodeMap attrs = e.getAttributes();
        // Walks backwards because removing an attribute shifts the indexes of those after it.
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Attr a = (Attr) attrs.item(i);
            // Removes tools: attributes and the xmlns declaration binding the tools namespace;
            // other values get ${applicationId} replaced, so ${applicationId}.provider becomes the
            // app package followed by .provider.
            if (TOOLS_NS.equals(a.getNamespaceURI()) || (a.getName().startsWith("xmlns:") && TOOLS_NS.equals(a.getValue()))) e.removeAttributeNode(a);
            else a.setValue(a.getValue().replace("${applicationId}", appPackage));
        }
        for (Element c : children(e)) {
            if (c.getTagName().equals("property")) e.removeChild(c);
            else cleanManifest(c, appPackage);
        }
    }

    /** "type name" of every resource the app's own res/ declares (values entries, files, @+id/ ids) */
    static Set<String> appSymbols(Path res) throws Exception {
        Set<String> s = new HashSet<>();
        if (!Files.isDirectory(res)) return s;
        List<Path> files;
        try (Stream<Path> w = Files.walk(res)) { files = w.filter(Files::isRegularFile).collect(Collectors.toList()); }
        Pattern id = Pattern.compile("@\\+id/([A-Za-z0-9_]+)");
        for (Path f : files) {
            // The type is the folder name before its first dash: layout-land gives layout,
            // values-v21 gives values.
            String dir = f.getParent().getFileName().toString(), type = dir.split("-")[0], file = f.getFileName().toString();
            if (type.equals("values")) {
                for (Element e : children(parse(f).getDocumentElement())) {
                    // <item> takes its type from its type attribute, other tags from their name
                    // with string-array mapped to array; dots become underscores as in R fields,
                    // so style Theme.App gives 'style Theme_App'.
                    String t = e.getTagName().equals("item") ? e.getAttribute("type") : e.getTagName().replace("string-array", "array");
                    s.add(t + " " + e.getAttribute("name").replace('.', '_'));
                }
                continue;
            }
            // File resources are keyed by name up to the first dot: drawable-hdpi/ic_logo.9.png
            // gives 'drawable ic_logo'.
            s.add(type + " " + file.substring(0, file.indexOf('.') < 0 ? file.length() : file.indexOf('.')));
            // Every @+id/ in any XML file adds an id symbol, e.g. @+id/title gives 'id title'.
            if (file.endsWith(".xml")) { Matcher m = id.matcher(Files.readString(f)); while (m.find()) s.add("id " + m.group(1)); }
        }
        return s;
    }

    /** R.java for each library package: the symbols its R.txt names, with the ids aapt gave them. */
    static int writeLibraryRClasses(Path mergedRTxt, Path gen, String appPackage) throws IOException {
        Map<String, String> merged = new HashMap<>();
        List<String> all = Files.readAllLines(mergedRTxt);
        // Maps 'type name' to the whole merged line; a key appearing twice keeps the last line.
        for (String l : all) { String[] t = l.split(" ", 4); merged.put(t[1] + " " + t[2], l); }
        int missing = 0, aliased = 0;
        for (Map.Entry<String, Path> lib : libSymbols.entrySet()) {
            // The app's R is written by aapt through -J.
            if (lib.getKey().equals(appPackage)) continue;
            List<String> lines = new ArrayList<>();
            if (lib.getValue() == null) lines.addAll(all);
            else for (String l : Files.readAllLines(lib.getValue())) {
                String[] t = l.trim().split(" ", 4);
                // Lines are trimmed and those with fewer than three fields, such as blank ones,
                // are skipped.
                if (t.length < 3) continue;
                String m = merged.get(t[1] + " " + t[2]);
                if (m == null && t[1].equals("styleable") && t[2].contains("_android_")) {
                    // framework attr dropped from the styleable (e.g. ColorStateListItem_android_lStar): alias the
                    // field to the library's own attr of the same name if the styleable has one (androidx.core does)
                    String local = merged.get("styleable " + t[2].replace("_android_", "_"));
                    // The alias takes the local entry's value: if 'int styleable
                    // ColorStateListItem_lStar 3' exists, ColorStateListItem_android_lStar becomes
                    // 3 too.
                    if (local != null) { m = "int styleable " + t[2] + " " + local.split(" ", 4)[3]; aliased++; }
                }
                if (m != null) lines.add(m); else missing++;
            }
            // TreeMap orders the nested classes by type name, attr before id before string, so the
            // source is the same on every run.
            Map<String, StringBuilder> types = new TreeMap<>();
            for (String l : lines) {
                String[] t = l.split(" ", 4);
                StringBuilder b = types.computeIfAbsent(t[1], k -> new StringBuilder());
                // An int[] line's last field is already a braced list such as { 0x7f040001,
                // 0x7f040002 }, valid as a Java array initializer, so it is copied unchanged.
                if (t[0].equals("int[]")) b.append("    public static final int[] ").append(t[2]).append(" = ").append(t[3]).append(";\n");
                else b.append("    public static final int ").append(t[2]).append(" = ").append(t[3]).append(";\n");
            }
            StringBuilder src = new StringBuilder("/* generated by AndroidPrepare from R.txt */\npackage " + lib.getKey() + ";\n\npublic final class R {\n");
            types.forEach((type, body) -> src.append("  public static final class ").append(type).append(" {\n").append(body).append("  }\n"));
            src.append("}\n");
            // Placed by package path under gen: androidx.core becomes androidx/core/R.java.
            Path f = gen.resolve(lib.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(f.getParent());
            Files.writeString(f, src);
        }
        // Aliased fields are listed in the dropped report with their count.
        if (aliased > 0) dropped.put("R fields S_android_X aliased to S_X (android:X unknown to aapt)", aliased);
        return missing;
    }

    // ---- classes -------------------------------------------------------------------------------------
    /** Unzips a jar into the output dir. META-INF is mostly skipped; *.kotlin_module files get a unique
     *  name (the Kotlin compiler reads every META-INF/*.kotlin_module of a classpath root, and different
     *  libraries often use the same file name), META-INF/services files are concatenated. */
    static void mergeJar(InputStream jar, Path out, String uniq, String servicesKeyPrefix) throws IOException {
        try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(jar))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                // Inside META-INF only top-level kotlin_module and service files are kept; every
                // other file there, signatures and MANIFEST.MF included, is skipped.
                if (n.startsWith("META-INF/")) {
                    // 9 is the length of META-INF/ and the indexOf check keeps this to files
                    // directly inside it: META-INF/core.kotlin_module from jar appcompat3 becomes
                    // META-INF/appcompat3-core.kotlin_module.
                    if (n.endsWith(".kotlin_module") && n.indexOf('/', 9) < 0) n = "META-INF/" + uniq + "-" + n.substring(9);
                    else if (n.startsWith("META-INF/services/") && n.indexOf('/', 18) < 0) {
                        // 18 is the length of META-INF/services/; the text plus a newline is
                        // appended to earlier jars' text for the same key, so every provider of
                        // one service stays listed.
                        services.merge(servicesKeyPrefix + ":" + n.substring(18), new String(z.readAllBytes(), StandardCharsets.UTF_8) + "\n", String::concat);
                        continue;
                    } else continue;
                }
                if (n.equals("module-info.class")) continue;
                Path t = out.resolve(n);
                Files.createDirectories(t.getParent());
                // Copies only the current entry from the stream, replacing a file an earlier jar
                // wrote at the same path.
                Files.copy(z, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    // ---- resources ---------------------------------------------------------------------------------
    static Set<String> loadFrameworkPublic() throws Exception {
        Process p = new ProcessBuilder("aapt", "dump", "resources", FRAMEWORK).redirectErrorStream(true).start();
        Set<String> s = new HashSet<>();
        // SPEC_PUBLIC (0x40000000), whatever configuration bits are set beside it (Theme.DeviceDefault: 0x40001000)
        Pattern spec = Pattern.compile("spec resource 0x[0-9a-f]+ android:([a-z\\-]+/[A-Za-z0-9_.]+): flags=0x([0-9a-f]+)");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            for (String l; (l = r.readLine()) != null; ) {
                Matcher m = spec.matcher(l);
                // Only the 0x40000000 bit is tested, so flags=0x40001000 counts as public and
                // flags=0x00000000 does not; group 1 has the form attr/textColor.
                if (m.find() && (Long.parseLong(m.group(2), 16) & 0x40000000L) != 0) s.add(m.group(1));
            }
        }
        // An empty set counts as failure, since an empty fw would make every android: attribute
        // and reference unknown.
        if (p.waitFor() != 0 || s.isEmpty()) throw new IllegalStateException("cannot read " + FRAMEWORK);
        return s;
    }

    /**
     * A private framework attr is not listed in fw, so it counts as unknown.
     */
    static boolean knownAttr(String name) { return fw.contains("attr/" + name); }

    /** true if every @android:/?android: reference in the string exists (and is public) in the framework */
    static boolean refsKnown(String v) {
        // Null and text with no android: pass at once.
        if (v == null || !v.contains("android:")) return true;
        Matcher m = ANDROID_REF.matcher(v);
        while (m.find()) {
            // m.start() is the @ or ?, so a * right after it marks @*android:... and such a
            // reference always fails.
            if (v.charAt(m.start() + 1) == '*') return false; // private framework resource
            // With no type/ the name is taken as an attr: ?android:colorAccent looks up
            // attr/colorAccent, @android:drawable/foo looks up drawable/foo.
            String type = m.group(1) == null ? "attr" : m.group(1), name = m.group(2);
            if (!fw.contains(type + "/" + name)) return false;
        }
        return true;
    }

    static void drop(String what) { dropped.merge(what, 1, Integer::sum); }

    static void filterRes(Path in, Path out) throws Exception {
        List<Path> dirs;
        // Only first-level folders of res are read; files lying directly in res are not copied.
        try (Stream<Path> s = Files.list(in)) { dirs = s.filter(Files::isDirectory).sorted().collect(Collectors.toList()); }
        for (Path dir : dirs) {
            String d = dir.getFileName().toString();
            Matcher v = VERSION_QUALIFIER.matcher(d);
            // The count key replaces the leading type with *, so drawable-night-v31 counts as
            // *-night-v31 and every type shares one entry per folder form.
            if (DROP_NEWER_DIRS && v.find() && Integer.parseInt(v.group(1)) > FRAMEWORK_API) { drop("dir " + d.replaceAll("^[a-z]+-", "*-")); continue; }
            List<Path> files;
            try (Stream<Path> s = Files.list(dir)) { files = s.filter(Files::isRegularFile).collect(Collectors.toList()); }
            for (Path f : files) {
                Path t = out.resolve(d).resolve(f.getFileName().toString());
                Files.createDirectories(t.getParent());
                if (f.toString().endsWith(".xml")) {
                    Document doc = parse(f);
                    // Every XML file is parsed and written back; values folders go through
                    // filterValues, all others through filterXml, and other files such as PNGs are
                    // copied as they are.
                    boolean keep = d.startsWith("values") ? filterValues(doc) : filterXml(doc.getDocumentElement());
                    if (!keep) { drop("file " + d + "/" + f.getFileName()); continue; }
                    write(doc, t);
                } else Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** values/*.xml: drops aapt2-only tags and items that use attributes or resources unknown to API 29 */
    static boolean filterValues(Document doc) {
        Element root = doc.getDocumentElement();
        for (Element e : children(root)) {
            String tag = e.getTagName();
            // Tags unknown to aapt v1 are removed with all their contents.
            if (tag.equals("macro") || tag.equals("staging-public-group") || tag.equals("staging-public-group-final")
                    || tag.equals("overlayable") || tag.equals("public") || tag.equals("public-group")) {
                drop("<" + tag + ">"); root.removeChild(e); continue;
            }
            // <id name="x"/> becomes <item type="id" name="x"/>; attributes other than name are
            // not carried over.
            if (tag.equals("id")) { // aapt v1 knows only <item type="id">
                Element item = doc.createElement("item");
                item.setAttribute("type", "id"); item.setAttribute("name", e.getAttribute("name"));
                root.replaceChild(item, e); drop("<id> rewritten as <item type=\"id\"> (aapt v1 knows only the latter)"); continue;
            }
            if (tag.equals("declare-styleable")) {
                Set<String> seen = new HashSet<>();
                // Removing an android: attr shifts the styleable's indexes, which is why
                // writeLibraryRClasses can find library R.txt entries such as Foo_android_bar
                // missing.
                for (Element a : children(e)) {
                    String n = a.getAttribute("name");
                    if (n.startsWith("android:") && !knownAttr(n.substring(8))) { drop("styleable attr " + n); e.removeChild(a); }
                    else if (!seen.add(n)) { drop("duplicate styleable attr (aapt v1 rejects)"); e.removeChild(a); }
                    else if (n.startsWith("android:") && a.hasAttribute("format")) { drop("format= on a framework attr (aapt v1 rejects)"); a.removeAttribute("format"); }
                }
            } else if (tag.equals("style")) {
                // A style whose parent is an unknown or private framework style is removed whole,
                // items and all.
                if (!refsKnown(e.getAttribute("parent"))) { drop("style with parent " + e.getAttribute("parent")); root.removeChild(e); continue; }
                for (Element item : children(e)) {
                    String n = item.getAttribute("name");
                    // An item goes when its name is an unknown android: attr or its text refers to
                    // an unknown framework resource; the drop key shows the name in the first
                    // case, the text in the second.
                    if ((n.startsWith("android:") && !knownAttr(n.substring(8))) || !refsKnown(item.getTextContent())) {
                        drop("style item " + (n.startsWith("android:") && !knownAttr(n.substring(8)) ? n : "=" + item.getTextContent().trim()));
                        e.removeChild(item);
                    }
                }
            } else if (tag.equals("attr") && e.getAttribute("name").startsWith("android:") && !knownAttr(e.getAttribute("name").substring(8))) {
                drop("attr " + e.getAttribute("name")); root.removeChild(e);
            } else if (!refsKnown(e.getTextContent())) {
                drop(tag + " =" + e.getTextContent().trim()); root.removeChild(e);
            }
        }
        return true;
    }

    /** layout/drawable/color/xml: drops android: attributes (and values) unknown to API 29 */
    static boolean filterXml(Element e) {
        // Checks this element's attributes and then, recursively, every child element's.
        NamedNodeMap attrs = e.getAttributes();
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Attr a = (Attr) attrs.item(i);
            if (ANDROID_NS.equals(a.getNamespaceURI()) && !knownAttr(a.getLocalName())) { drop("xml attribute android:" + a.getLocalName()); e.removeAttributeNode(a); }
            else if (!refsKnown(a.getValue())) { drop("xml value " + a.getValue()); e.removeAttributeNode(a); }
        }
        for (Element c : children(e)) filterXml(c);
        return true;
    }

    /**
     * Element children only, copied into a new list, so callers can remove or replace children of
     * e while looping.
     */
    static List<Element> children(Element e) {
        List<Element> l = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) l.add((Element) n);
        return l;
    }

    static Document parse(Path f) throws Exception {
        DocumentBuilderFactory f2 = DocumentBuilderFactory.newInstance();
        // Needed for getAttributeNS and getNamespaceURI, which give nothing useful for android:
        // and tools: attributes otherwise.
        f2.setNamespaceAware(true);
        return f2.newDocumentBuilder().parse(f.toFile());
    }

    static void write(Document doc, Path t) throws Exception {
        Transformer tr = TransformerFactory.newInstance().newTransformer();
        tr.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        // Serialises the whole DOM in UTF-8, replacing any file at t.
        tr.transform(new DOMSource(doc), new StreamResult(t.toFile()));
    }

    static String manifestPackage(Path manifest) throws Exception {
        if (!Files.exists(manifest)) return null;
        // getAttribute gives an empty string for an absent attribute, which is turned into null.
        String p = parse(manifest).getDocumentElement().getAttribute("package");
        return p.isEmpty() ? null : p;
    }

    /**
     * Hashes the arguments plus each regular file's path, size and modification time, not its
     * content, across the input trees and this tool's own source; sorting makes the hash
     * independent of walk order.
     */
    static String fingerprint(Path base, Path build, String[] args) throws Exception {
        java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
        List<Path> roots = new ArrayList<>(List.of(build.resolve("aars"), build.resolve("aars-test"), base.resolve("src/main/res"),
                base.resolve("src/main/assets"), base.resolve("src/main/AndroidManifest.xml"), base.resolve("tools/AndroidPrepare.java")));
        // Extra library res and assets folders count as inputs too; roots that do not exist are
        // skipped.
        for (int i = 3; i < args.length; i++) for (String d : args[i].split("=", 2)[1].split(",")) roots.add(Paths.get(d));
        md.update(String.join(" ", args).getBytes(StandardCharsets.UTF_8));
        for (Path r : roots) {
            if (!Files.exists(r)) continue;
            try (Stream<Path> s = Files.walk(r)) {
                for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile).sorted()::iterator)
                    md.update((p + ":" + Files.size(p) + ":" + Files.getLastModifiedTime(p).toMillis() + "\n").getBytes(StandardCharsets.UTF_8));
            }
        }
        return java.util.HexFormat.of().formatHex(md.digest());
    }

    static boolean onPath(String exe) {
        // An unset PATH gives one empty entry, which resolves exe against the current directory.
        for (String d : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator))
            if (Files.isExecutable(Paths.get(d, exe))) return true;
        return false;
    }

    // ---- files -------------------------------------------------------------------------------------
    static boolean hasFiles(Path d) throws IOException {
        if (!Files.isDirectory(d)) return false;
        // True only when a regular file exists at some depth; a tree of empty folders counts as
        // empty.
        try (Stream<Path> s = Files.walk(d)) { return s.anyMatch(Files::isRegularFile); }
    }

    static void copyTree(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) return;
        try (Stream<Path> s = Files.walk(from)) {
            // Walk order lists each folder before its contents, so a folder exists before any file
            // is copied into it.
            for (Path p : (Iterable<Path>) s::iterator) {
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(t);
                else if (!Files.exists(t)) Files.copy(p, t); // first one wins: app assets before library assets
            }
        }
    }

    static void deleteTree(Path d) throws IOException {
        if (!Files.exists(d)) return;
        // Reverse order puts children before parents, so each folder is empty when deleted; a
        // false result from delete is ignored.
        try (Stream<Path> s = Files.walk(d)) { s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete()); }
    }
}
