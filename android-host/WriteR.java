import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes the R class of an AAR from its R.txt, as an Android build does for a library: each
 * resource gets a distinct id whose high byte is 0x7f, and styleable indices stay as given.
 * Arguments: the output folder, then pairs of an R.txt and the package of its R class.
 */
public class WriteR {
    public static void main(String[] args) throws Exception {
        int id = 0x7f000000;
        for (int a = 1; a < args.length; a += 2) {
            Map<String, StringBuilder> types = new LinkedHashMap<>();
            for (String line : Files.readAllLines(Path.of(args[a]))) {
                // "int <type> <name> <id>", "int[] styleable <name> { ... }" or "int styleable <name> <index>"
                String[] field = line.split(" ", 4);
                String value = field[0].equals("int") && !field[1].equals("styleable") ? "0x" + Integer.toHexString(++id) : field[3];
                types.computeIfAbsent(field[1], type -> new StringBuilder())
                        .append("    public static ").append(field[0]).append(' ').append(field[2])
                        .append(" = ").append(value).append(";\n");
            }
            StringBuilder r = new StringBuilder("package " + args[a + 1] + ";\n\npublic final class R {\n");
            types.forEach((type, fields) -> r.append("  public static final class ").append(type).append(" {\n").append(fields).append("  }\n"));
            Path file = Path.of(args[0], args[a + 1].replace('.', '/'), "R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, r.append("}\n"));
        }
    }
}
