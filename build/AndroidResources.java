/*
 * Prepares an Android app's classes and linked resources from its library archives before Java
 * compilation. main walks the sorted main AARs: unpackAar writes each one's classes into the class
 * folder, copies its res entries except API 31+ qualifier folders, and reads its manifest package.
 * adaptResources then rewrites the copied XML in place, calling dropRepeatedFormats on values
 * files. Test AARs add classes only. Finally aapt runs once with the app's res folder followed by
 * each library res folder, and a nonzero exit ends the JVM with status 1.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven (exec-maven-plugin) before compiling:
 * unpacks each AAR's classes onto the class paths (main AARs into target/classes, test AARs into
 * target/test-classes), adapts the libraries' res folders to what Debian's aapt (v1) reads, and
 * links the app's and the libraries' resources against framework-res.apk into
 * target/resources.ap_, writing each library's R class into target/generated-sources/r.
 *
 * Arguments: project folder, build folder, framework-res.apk.
 */
public class AndroidResources {

    /**
     * Regex over the raw manifest text rather than an XML parse, so the first package="..."
     * anywhere in the file wins.
     */
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");
    /**
     * The body is captured only up to the first '<', so only macros whose value is plain text
     * match.
     */
    private static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
    private static final Pattern STYLEABLE = Pattern.compile("(?s)<declare-styleable[^>]*>.*?</declare-styleable>");
    /**
     * Two alternatives: name before format fills groups 1 to 3, and format before name fills
     * groups 4 to 6. This is why dropRepeatedFormats reads the name from group 2 or group 6.
     */
    private static final Pattern ATTR_WITH_FORMAT = Pattern.compile("<attr ([^>]*?)name=\"([^\"]+)\"([^>]*?) format=\"[^\"]*\"|<attr ([^>]*?)format=\"[^\"]*\" ([^>]*?)name=\"([^\"]+)\"");
    /**
     * Matches any attr start tag that carries a format. It is applied to text with the styleables
     * removed, so it sees top-level declarations only.
     */
    private static final Pattern TOP_ATTR = Pattern.compile("<attr [^>]*format=\"[^>]*>");
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]+)\"");
    /**
     * Matches a dimen whose value ends in '%', for example a value of 50%.
     */
    private static final Pattern PERCENT_DIMEN = Pattern.compile("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>");
    /**
     * Matches a folder ending in -vN, such as values-v31 or values-night-v31, and captures N.
     */
    private static final Pattern NEW_API_FOLDER = Pattern.compile(".*-v(\\d+)$");

    public static void main(String[] args) throws Exception {
        Path project = Path.of(args[0]);
        Path target = Path.of(args[1]);
        Path frameworkRes = Path.of(args[2]);
        // The AARs are found under aars/main and aars/test. aar-res is wiped on each run, so a
        // library that was removed leaves no stale res folder behind.
        Path aarDir = target.resolve("aars");
        Path libRes = target.resolve("aar-res");
        deleteTree(libRes);

        // Packages keep the order they were first seen and skip duplicates, so two AARs that share
        // a package yield one R class.
        List<String> packages = new ArrayList<>();
        List<Path> resDirs = new ArrayList<>();
        // The app's own res is always the first -S folder.
        resDirs.add(project.resolve("src/main/res"));
        for (Path aar : list(aarDir.resolve("main"))) {
            // The folder is named after the archive without ".aar", so lib-1.0.aar unpacks to
            // aar-res/lib-1.0/res.
            Path res = libRes.resolve(aar.getFileName().toString().replace(".aar", "")).resolve("res");
            String pkg = unpackAar(aar, target.resolve("classes"), res);
            // An AAR with no copied res entries has no folder, so it adds neither a res dir nor a
            // package. Its classes were still unpacked.
            if (Files.isDirectory(res)) {
                adaptResources(res);
                resDirs.add(res);
                if (!packages.contains(pkg)) packages.add(pkg);
            }
        }
        for (Path aar : list(aarDir.resolve("test"))) {
            // A null resDir makes unpackAar skip every res entry, so test AARs add classes only.
            unpackAar(aar, target.resolve("test-classes"), null);
        }

        Path generated = target.resolve("generated-sources/r");
        // Wiped and recreated so that R files for removed libraries don't linger.
        deleteTree(generated);
        Files.createDirectories(generated);
        // The first collected package becomes --custom-package, so at least one main AAR must
        // contribute resources. The others are joined with ':', which gives an empty value when
        // there is only one.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "-M", project.resolve("src/main/AndroidManifest.xml").toString(),
            "-I", frameworkRes.toString(),
            "-F", target.resolve("resources.ap_").toString(),
            "-J", generated.toString(),
            "--custom-package", packages.get(0),
            "--extra-packages", String.join(":", packages.subList(1, packages.size()))));
        // Each res folder gets its own -S, in list order: the app first, then the libraries in
        // sorted archive order.
        for (Path dir : resDirs) {
            cmd.add("-S");
            cmd.add(dir.toString());
        }
        // inheritIO sends aapt's messages to the build output, and waitFor blocks until aapt
        // exits.
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) {
            System.err.println("aapt failed");
            System.exit(1);
        }
    }

    /** Extracts classes.jar and libs/*.jar into classesDir, res/ into resDir; returns the package. */
    private static String unpackAar(Path aar, Path classesDir, Path resDir) throws IOException {
        // Stays empty when the archive has no manifest or the manifest has no package attribute.
        String pkg = "";
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                String name = entry.getName();
                if (entry.isDirectory()) continue;
                // Jars are expanded rather than copied, so their classes land directly in
                // classesDir. A class that appears in several archives is overwritten by the last
                // one in sorted order.
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(entry)) {
                        unpackJar(in, classesDir);
                    }
                } else if (name.equals("AndroidManifest.xml")) {
                    Matcher m = PACKAGE.matcher(new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
                    if (m.find()) pkg = m.group(1);
                } else if (resDir != null && name.startsWith("res/")) {
                    // This is the qualifier folder: res/values-v31/values.xml gives values-v31.
                    String folder = name.split("/")[1];
                    Matcher api = NEW_API_FOLDER.matcher(folder);
                    // aapt1 links against API 29 resources: newer qualifier folders name what it lacks.
                    if (api.matches() && Integer.parseInt(api.group(1)) >= 31) continue;
                    // Drops the 4-character "res/" prefix, so the entry keeps its folder and file
                    // under resDir.
                    Path out = resDir.resolve(name.substring(4));
                    Files.createDirectories(out.getParent());
                    try (InputStream in = zip.getInputStream(entry)) {
                        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        return pkg;
    }

    /**
     * ZipInputStream is read in sequence. Files.copy stops at the end of the current entry, so
     * each entry is written on its own file.
     */
    private static void unpackJar(InputStream jar, Path dir) throws IOException {
        ZipInputStream in = new ZipInputStream(jar);
        for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
            // Each jar's MANIFEST.MF is skipped, so none is written to the class folder.
            if (entry.isDirectory() || entry.getName().equals("META-INF/MANIFEST.MF")) continue;
            Path out = dir.resolve(entry.getName());
            Files.createDirectories(out.getParent());
            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Rewrites library resources into the forms that aapt1 accepts. */
    private static void adaptResources(Path res) throws IOException {
        // Macros from all files are collected in a first pass, so a reference can be replaced with
        // a macro defined in another file. A later definition of the same name replaces an earlier
        // one.
        Map<String, String> macros = new LinkedHashMap<>();
        List<Path> xmlFiles;
        try (Stream<Path> files = Files.walk(res)) {
            xmlFiles = files.filter(p -> p.toString().endsWith(".xml")).toList();
        }
        for (Path file : xmlFiles) {
            Matcher m = MACRO.matcher(Files.readString(file));
            while (m.find()) macros.put(m.group(1), m.group(2));
        }
        for (Path file : xmlFiles) {
            String text = Files.readString(file);
            String folder = file.getParent().getFileName().toString();
            // Only values folders get these rewrites: macro definitions are removed, id elements
            // become item type="id", percent dimens become fraction items, and repeated attr
            // formats are dropped.
            if (folder.startsWith("values")) {
                text = MACRO.matcher(text).replaceAll("");
                // Handles the self-closing form; the next line handles the form with an empty
                // body.
                text = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                text = text.replaceAll("<id name=\"([^\"]+)\">\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
                // Example: a dimen named w with value 50% becomes an item of type dimen, named w,
                // with format fraction and value 50%.
                text = PERCENT_DIMEN.matcher(text).replaceAll("<item type=\"dimen\" name=\"$1\" format=\"fraction\">$2</item>");
                // The framework attribute reference is replaced with a local attr named
                // android_lStar that has format float.
                text = text.replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
                text = dropRepeatedFormats(text);
            }
            if (folder.startsWith("layout")) {
                // Each "@id/ reference in a layout becomes "@+id/, so the id is declared wherever
                // it is used.
                text = text.replace("\"@id/", "\"@+id/");
            }
            // Macro references are replaced in every folder, in two shapes: element text that ends
            // at '<', and a whole quoted attribute value.
            for (Map.Entry<String, String> macro : macros.entrySet()) {
                text = text.replace("@macro/" + macro.getKey() + "<", macro.getValue() + "<")
                    .replace("\"@macro/" + macro.getKey() + "\"", "\"" + macro.getValue() + "\"");
            }
            // The file is written back in place even when nothing changed.
            Files.writeString(file, text);
        }
    }

    /**
     * Inside styleables, an attr that the framework or another definition already declares keeps
     * only its name: aapt1 refuses a second format for it.
     */
    private static String dropRepeatedFormats(String text) {
        // Holds names declared with a format at top level in this same text, and then, as the
        // styleables are scanned, names already seen there.
        Set<String> defined = new HashSet<>();
        // The styleables are removed first, so TOP_ATTR finds only top-level declarations.
        String outside = STYLEABLE.matcher(text).replaceAll("");
        Matcher top = TOP_ATTR.matcher(outside);
        while (top.find()) {
            Matcher name = NAME.matcher(top.group());
            if (name.find()) defined.add(name.group(1));
        }
        Matcher styleable = STYLEABLE.matcher(text);
        StringBuilder out = new StringBuilder();
        // Each styleable block is rebuilt. appendReplacement and appendTail copy the text between
        // and after the blocks unchanged.
        while (styleable.find()) {
            Matcher attr = ATTR_WITH_FORMAT.matcher(styleable.group());
            StringBuilder block = new StringBuilder();
            while (attr.find()) {
                String name = attr.group(2) != null ? attr.group(2) : attr.group(6);
                String replacement = attr.group();
                // add returns false for a name already present. Example: if two styleables each
                // declare a color attr with a format and no top-level one exists, the first keeps
                // its format and the second loses it. Names prefixed with android: always lose it.
                if (name.startsWith("android:") || !defined.add(name)) {
                    // Removes only the first format attribute, together with its leading space.
                    replacement = replacement.replaceFirst(" format=\"[^\"]*\"", "");
                }
                // quoteReplacement keeps any '$' or '\' in the XML literal.
                attr.appendReplacement(block, Matcher.quoteReplacement(replacement));
            }
            attr.appendTail(block);
            styleable.appendReplacement(out, Matcher.quoteReplacement(block.toString()));
        }
        styleable.appendTail(out);
        return out.toString();
    }

    private static List<Path> list(Path dir) throws IOException {
        // A missing folder yields no archives. Sorting makes the processing order, and so the
        // order of overwrites and -S folders, repeatable.
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> files = Files.list(dir)) {
            return files.sorted().toList();
        }
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> files = Files.walk(dir)) {
            // Reverse order puts children before their parents, so every folder is empty by the
            // time it is deleted.
            for (Path p : files.sorted(java.util.Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }
}
