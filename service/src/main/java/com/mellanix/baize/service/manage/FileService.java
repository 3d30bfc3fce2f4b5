/*
 * Writes a request's header and rows to a UTF-8 CSV file with CRLF line endings, quoting fields in
 * the RFC 4180 style.
 */
package com.mellanix.baize.service.manage;

import com.mellanix.baize.common.exception.ServiceException;
import com.mellanix.baize.common.util.StringUtils;
import com.mellanix.baize.service.manage.dto.FileExportRequest;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class FileService {

  /**
   * a value holding one of these is quoted
   */
  private static final Pattern NEEDS_QUOTES = Pattern.compile("[\",\r\n]");

  /**
   * Writes the columns and rows as CSV; returns the path.
   */
  public String exportToFile(FileExportRequest request) {
    // A blank path is rejected with 400 before any file is created.
    if (StringUtils.isBlank(request.getFilePath())) {
      throw new ServiceException(400, "filePath is null");
    }
    // newBufferedWriter creates or truncates the file, and try-with-resources closes it even on
    // failure; an IOException from writing or closing becomes a 500.
    try (Writer writer = newCsvWriter(request.getFilePath())) {
      writeCsvRow(writer, request.getColumns());
      // The header is always written; with null rows the file holds only the header.
      if (request.getRows() != null) {
        for (List<Object> row : request.getRows()) {
          writeCsvRow(writer, row);
        }
      }
    } catch (IOException e) {
      throw new ServiceException(500, e.getMessage());
    }
    return request.getFilePath();
  }

  public Writer newCsvWriter(String filePath) throws IOException {
    return Files.newBufferedWriter(Path.of(filePath), StandardCharsets.UTF_8);
  }

  /**
   * One CSV line; a value holding a comma, quote or line break is quoted, null is empty.
   */
  public void writeCsvRow(Writer writer, List<?> values) throws IOException {
    writer.write(values.stream().map(value -> {
      // A null value and an empty string both produce an empty field.
      String text = value == null ? "" : String.valueOf(value);
      // Inner quotes are doubled: a"b,c becomes "a""b,c".
      return NEEDS_QUOTES.matcher(text).find() ? "\"" + text.replace("\"", "\"\"") + "\"" : text;
    }).collect(Collectors.joining(",")));
    // Every line, the last included, ends with CRLF.
    writer.write("\r\n");
  }
}
