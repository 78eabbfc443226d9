/*
 * Sends a char array to the wrapped stream as default-charset bytes and flushes at once after
 * every write.
 */
package de.galvotor.io;

import java.io.IOException;
import java.io.OutputStream;

public class StreamWriter {

    private final OutputStream out;

    public StreamWriter(OutputStream out) {
        this.out = out;
    }

    public void writeChars(char[] chars) throws IOException {
        out.write(new String(chars).getBytes());
        out.flush();
    }
}
