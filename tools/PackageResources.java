import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Build step: packages src/main/AndroidManifest.xml and src/main/res into the resource APK with
 * Debian's aapt, giving every resource the number that R.java holds.
 *
 * <p>Usage: java tools/PackageResources.java TARGET_DIR (from the project's root).
 *
 * <p>R's numbers go to aapt as a public.xml written from R.java. R has array at type id 0x01, but
 * aapt stops with "First type is not attr!" when a type other than attr has 0x01; so aapt gets the
 * arrays at 0x02 (same entry numbers), and in the APK's resources.arsc types 1 and 2 are swapped
 * back: the first two names of the type string pool, and the id of every typeSpec and type chunk.
 */
public class PackageResources {

    private static final int ARRAY_TYPE = 1;
    private static final int SWAPPED_ARRAY_TYPE = 2;

    public static void main(String[] args) throws Exception {
        Path target = Path.of(args[0]);
        Path values = Files.createDirectories(target.resolve("public-res/values"));
        Files.writeString(values.resolve("public.xml"), publicXml(Files.readString(
                Path.of("src/main/java/org/brilevio/android/ca_saskatoon_transit_bus/R.java"))));
        Path apk = target.resolve("module-resources.apk");
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-S", values.getParent().toString(), "-S", "src/main/res",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.toString())
                .inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed with exit code " + aapt.exitValue());
        }
        try (FileSystem zip = FileSystems.newFileSystem(URI.create("jar:" + apk.toUri()), Map.of())) {
            Path arsc = zip.getPath("resources.arsc");
            Files.write(arsc, swapArrayType(Files.readAllBytes(arsc)));
        }
    }

    static String publicXml(String rJava) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        String type = null;
        Matcher m = Pattern.compile("class (\\w+) \\{|int (\\w+) = (\\d+);").matcher(rJava);
        while (m.find()) {
            if (m.group(1) != null) {
                type = m.group(1);
                continue;
            }
            int id = Integer.parseInt(m.group(3));
            if ((id >> 16 & 0xff) == ARRAY_TYPE) {
                id += (SWAPPED_ARRAY_TYPE - ARRAY_TYPE) << 16;
            }
            xml.append(String.format("    <public type=\"%s\" name=\"%s\" id=\"0x%08x\" />%n", type, m.group(2), id));
        }
        return xml.append("</resources>\n").toString();
    }

    /** Swaps type ids 1 and 2 in the package of a resource table. */
    static byte[] swapArrayType(byte[] table) {
        ByteBuffer b = ByteBuffer.wrap(table).order(ByteOrder.LITTLE_ENDIAN);
        int pkg = b.getShort(2); // the table header's size: the global string pool follows
        pkg += b.getInt(pkg + 4); // then the package chunk
        int typeStrings = pkg + b.getInt(pkg + 268);
        int offsets = typeStrings + b.getShort(typeStrings + 2);
        int first = b.getInt(offsets);
        b.putInt(offsets, b.getInt(offsets + 4));
        b.putInt(offsets + 4, first);
        int end = pkg + b.getInt(pkg + 4);
        for (int chunk = pkg + b.getShort(pkg + 2); chunk < end; chunk += b.getInt(chunk + 4)) {
            int kind = b.getShort(chunk);
            int id = table[chunk + 8];
            if ((kind == 0x0201 || kind == 0x0202) && (id == ARRAY_TYPE || id == SWAPPED_ARRAY_TYPE)) {
                table[chunk + 8] = (byte) (ARRAY_TYPE + SWAPPED_ARRAY_TYPE - id);
            }
        }
        return table;
    }
}
