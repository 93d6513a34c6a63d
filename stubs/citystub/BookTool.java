/*
 * The book tool (not part of the MIDlet): compiles the plain description stubs/citystub/book.txt
 * into the resource src/main/resources/data/book.dat. Run it from the project's root after
 * `mvn -q -DskipTests package`:
 *   java -Djava.awt.headless=true -cp target/classes citystub.BookTool [description] [book.dat]
 */
package citystub;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class BookTool {

    private BookTool() {
    }

    public static void main(String[] args) throws IOException {
        String in = args.length > 0 ? args[0] : "stubs/citystub/book.txt";
        String out = args.length > 1 ? args[1] : "src/main/resources/data/book.dat";
        String description = new String(Files.readAllBytes(Paths.get(in)), StandardCharsets.UTF_8);
        Files.createDirectories(Paths.get(out).toAbsolutePath().getParent());
        try (OutputStream o = new FileOutputStream(out)) {
            BookWriter.compile(description).writeBook(o);
        }
        System.out.println("wrote " + out);
    }
}
