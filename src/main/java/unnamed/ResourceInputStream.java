/*
 * InputStream over a class-path resource found through the owning class; openResource must succeed
 * before any read, and the read methods pass straight to the opened stream.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class ResourceInputStream extends InputStream {
    private Class ownerClass;
    private InputStream resourceStream;

    public ResourceInputStream(Class callerClass) throws ResourceException {
        this.ownerClass = callerClass;

        if (this.ownerClass == null) {
            throw new ResourceException(" CelStream - Class is null");
        }
    }

    /**
     * Tries the name as given, then again with backslashes turned into forward slashes, and
     * reports whether either lookup found the resource.
     */
    public final boolean openResource(String resourceName) {
        this.resourceStream = this.ownerClass.getResourceAsStream(resourceName);

        if (this.resourceStream == null) {
            String normalized = normalizePath(resourceName);

            this.resourceStream = this.ownerClass.getResourceAsStream(normalized);
        }

        if (this.resourceStream == null) {
            return false;
        }
        return true;
    }

    private static String normalizePath(String path) {
        int backslashCount = 0;
        char[] chars = new char[path.length()];

        path.getChars(0, path.length(), chars, 0);
        StringBuffer result = new StringBuffer(path.length());

        // A run of backslashes collapses into one '/', so a\\b becomes a/b; the count resets on
        // any other character.
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '\\') {
                if (backslashCount == 0) {
                    result.append('/');
                }

                backslashCount++;
            } else {
                result.append(chars[i]);
                backslashCount = 0;
            }
        }

        return result.toString();
    }

    @Override
    public final int read() throws IOException {
        return this.resourceStream.read();
    }

    @Override
    public final int read(byte[] buffer) throws IOException {
        return this.resourceStream.read(buffer);
    }

    @Override
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        return this.resourceStream.read(buffer, offset, length);
    }

    @Override
    public final void close() throws IOException {
        // Clearing the field makes a second close do nothing.
        if (this.resourceStream != null) {
            this.resourceStream.close();
            this.resourceStream = null;
        }
    }
}
