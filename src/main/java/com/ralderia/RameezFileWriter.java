package com.ralderia;

import java.io.FileOutputStream;
import java.io.IOException;

public class RameezFileWriter {

    // Writes the data to the file at the path, replacing what the file held
    public static void writeFile(String path, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
        }
    }
}
