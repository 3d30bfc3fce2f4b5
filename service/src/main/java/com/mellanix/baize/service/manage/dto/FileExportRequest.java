/*
 * Lombok data holder for a file path, column names and row values.
 */
package com.mellanix.baize.service.manage.dto;

import java.util.List;

import lombok.Data;

@Data
public class FileExportRequest {

  private String filePath;

  private List<String> columns;

  private List<List<Object>> rows;
}
