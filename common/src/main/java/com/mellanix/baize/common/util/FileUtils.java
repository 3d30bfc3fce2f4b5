/*
 * Reads and writes whole text files as lists of lines, and reads a stream fully into one string.
 */
package com.mellanix.baize.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * UTF-8 text files, one line each.
 */
public class FileUtils {

  public static List<String> readFile(File file) throws IOException {
    return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
  }

  public static String readInputStreamContent(InputStream inputStream) throws IOException {
    // The try-with-resources on the parameter closes the caller's stream once it is read, even
    // when reading fails.
    try (inputStream) {
      return new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  public static void writeFile(File file, List<String> lines) throws IOException {
    // Files.write creates or truncates the file and ends each line with the platform line
    // separator.
    Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
  }
}
