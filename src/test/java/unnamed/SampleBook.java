/*
 * Loads the sample book text once, when the class is first used. The static block reads Tides.txt
 * as ISO-8859-1 and fills the title, the labels and the divisions. Tests read records through
 * record(), and main passes each labelled division to a BookWriter and writes the result. Both
 * paths are relative, so this must run from the project root; a failed read is rethrown unchecked
 * and stops the class from loading.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The sample book's text, src/test/resources/Tides.txt, and the maker of the shipped sample
 * under src/main/resources/TalraRio/: java -cp target/classes:target/test-classes unnamed.SampleBook
 */
public final class SampleBook {

    static final String ROOT = "Tides";
    static String title;
    static final List<String> LABELS = new ArrayList<>();
    /**
     * Parallel to LABELS: the division at index i holds the records under label i, in file order.
     */
    static final List<List<String>> DIVISIONS = new ArrayList<>();

    static {
        try {
            read(Files.readAllLines(new File("src/test/resources/Tides.txt").toPath(),
                    StandardCharsets.ISO_8859_1));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        BookWriter writer = new BookWriter(title, true, 400, 2);
        for (int i = 0; i < LABELS.size(); i++) {
            writer.division(LABELS.get(i), DIVISIONS.get(i).toArray(new String[0]));
        }
        writer.writeTo(new File("src/main/resources/TalraRio"), ROOT);
    }

    /** The text of a record: division from 0, record number within it from 1. */
    static String record(int division, int number) {
        // number counts from 1, so number 0 asks for index -1 and throws.
        return DIVISIONS.get(division).get(number - 1);
    }

    /** "== LABEL" starts a division, blank lines end records, '#' lines are comments. */
    private static void read(List<String> lines) {
        StringBuilder record = new StringBuilder();
        // The added blank line flushes a final record that has no blank line after it.
        lines.add("");
        for (String line : lines) {
            if (line.startsWith("Title: ")) {
                title = line.substring(7);
            } else if (line.startsWith("== ")) {
                LABELS.add(line.substring(3));
                DIVISIONS.add(new ArrayList<>());
            } else if (line.isEmpty()) {
                if (record.length() > 0) {
                    // A record met before any "== " line would ask for index -1 of an empty list
                    // and throw.
                    DIVISIONS.get(DIVISIONS.size() - 1).add(record.toString());
                    record.setLength(0);
                }
            } else if (!line.startsWith("#")) {
                // The lines of one record are joined with single spaces.
                record.append(record.length() > 0 ? " " : "").append(line);
            }
        }
    }
}
