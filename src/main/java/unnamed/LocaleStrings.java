/*
 * Looks up display strings by key from a per-language text file. The file is loaded lazily on the
 * first get and tried only once. The language field chooses the file and must be set before that
 * first lookup. When no file could be loaded or a key is absent, get returns the key itself with
 * underscores turned into spaces, so "Go_To" reads "Go To".
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class LocaleStrings {

    private boolean attempted = false;
    private Hashtable table;
    private static final LocaleStrings INSTANCE = new LocaleStrings();
    public String language;

    public static LocaleStrings getInstance() {
        return INSTANCE;
    }

    public final String get(String key) {
        if (this.table == null) {
            if (this.attempted) {
                return key.replace('_', ' ');
            }

            if (!this.loadLanguage()) {
                return key.replace('_', ' ');
            }
        }

        String value = (String) this.table.get(key);
        return value == null ? key.replace('_', ' ') : value;
    }

    /**
     * The absolute path is resolved from the root of the application's resources through Runtime's
     * class; with no language set it is /TalraRio/English.txt. attempted is set first, so a
     * missing or broken file makes every later get fall back without another try. The method
     * returns true as soon as the file has been opened and read.
     */
    private boolean loadLanguage() {
        this.attempted = true;
        InputStream stream = null;
        String path = "/TalraRio/English.txt";
        if (this.language != null) {
            path = "/TalraRio/" + this.language + ".txt";
        }
        Class<? extends Runtime> runtimeClass = Runtime.getRuntime().getClass();

        try {
            if ((stream = runtimeClass.getResourceAsStream(path)) != null) {
                try {
                    this.loadTable(stream);
                } finally {
                    stream.close();
                }
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    // Reads "key=value" lines; values may contain escape sequences
    private synchronized void loadTable(InputStream stream) throws IOException {
        StringBuffer line = new StringBuffer(32);
        this.table = new Hashtable();
        // Keys run up to the first '=', so a value may itself contain '='. Lines that are empty or
        // have no '=' are skipped, and a later line with the same key replaces the earlier one. A
        // value with a bad escape drops the whole line.
        while ((line = readLine(stream, line)) != null) {
            if (line.length() <= 0) {
                continue;
            }

            int separator;
            for (separator = 0; separator < line.length() && line.charAt(separator) != '='; ++separator) {
            }
            if (separator == line.length()) {
                continue;
            }

            String text = line.toString();
            String value = unescape(text.substring(separator + 1));
            if (value != null) {
                this.table.put(text.substring(0, separator), value);
            }
        }

        // An empty table is set back to null, the same state as a file that was never read.
        if (this.table.isEmpty()) {
            this.table = null;
        }
    }

    /**
     * Each byte becomes one char from 0 to 255, so the file is read as single-byte text. A line
     * ends at '\r' or '\n', so "\r\n" yields an extra empty line, which loadTable ignores. The
     * buffer is reused on each call, and null means end of input with nothing pending.
     */
    private static StringBuffer readLine(InputStream inputStream, StringBuffer buf) throws IOException {
        int ch;
        buf.setLength(0);

        while((ch = inputStream.read()) != -1) {
            char c = (char) (ch & 255);
            if (c == '\r' || c == '\n') {
                return buf;
            }
            buf.append(c);
        }
        if (ch == -1 && buf.length() == 0) {
            return null;
        } else {
            return buf;
        }
    }

    /**
     * Handles a backslash followed by u and four hex digits in either case, plus the escapes for
     * r, n, f and t. Any other escaped char is kept as itself, so a doubled backslash gives one,
     * and a backslash at the very end stays as it is. A u escape that is too short or not hex
     * makes the result null. Example: a, then backslash-u with 0041, then b becomes "aAb".
     */
    private static String unescape(String s) {
        int l = s.length();
        StringBuffer sb = new StringBuffer(l);
        for (int i = 0; i < l; ) {
            char c = s.charAt(i++);
            if (c == '\\' && i < l) {
                c = s.charAt(i++);
                if (c == 'u') {
                    if (i + 4 > l) {
                        return null;
                    }
                    int v = 0;
                    for (int j = 0; j < 4; j++) {
                        c = s.charAt(i++);
                        switch (c) {
                            case '0':
                            case '1':
                            case '2':
                            case '3':
                            case '4':
                            case '5':
                            case '6':
                            case '7':
                            case '8':
                            case '9':
                                v = (v << 4) + c - '0';
                                break;
                            case 'A':
                            case 'B':
                            case 'C':
                            case 'D':
                            case 'E':
                            case 'F':
                                v = (v << 4) + 10 + c - 'A';
                                break;
                            case 'a':
                            case 'b':
                            case 'c':
                            case 'd':
                            case 'e':
                            case 'f':
                                v = (v << 4) + 10 + c - 'a';
                                break;
                            default:
                                return null;
                        }
                    }
                    sb.append((char) v);
                } else {
                    if (c == 'r') {
                        c = '\r';
                    } else if (c == 'n') {
                        c = '\n';
                    } else if (c == 'f') {
                        c = '\f';
                    } else if (c == 't') {
                        c = '\t';
                    }
                    sb.append(c);
                }
            } else {
                sb.append(c);
            }
        }

        return sb.toString();
    }
}
