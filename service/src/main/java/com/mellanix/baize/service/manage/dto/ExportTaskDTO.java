/*
 * Lombok data holder for a datasource id, SQL query and output file path.
 */
package com.mellanix.baize.service.manage.dto;

import lombok.Data;

@Data
public class ExportTaskDTO {

  private Long datasourceId;

  private String sql;

  private String filePath;
}
