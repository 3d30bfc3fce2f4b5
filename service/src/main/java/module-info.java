/**
 * Declares the service module; requiring core transitively also gives its readers the common
 * module, java.sql and fastjson. All four exported packages are opened too.
 */
module com.mellanix.baize.service {
  requires static lombok;
  requires transitive com.mellanix.baize.core;
  requires spring.context;
  requires spring.core;
  requires spring.beans;
  requires spring.jdbc;
  requires java.annotation;
  requires org.slf4j;
  // Plain requires: the SQL formatter and H2 are not passed on to this module's readers.
  requires sql.formatter;
  requires com.h2database;
  exports com.mellanix.baize.service.dao.po;
  exports com.mellanix.baize.service.dao.query;
  exports com.mellanix.baize.service.manage;
  exports com.mellanix.baize.service.manage.dto;
  // beans made and injected by Spring, DTOs read and written by fastjson
  opens com.mellanix.baize.service.dao.po;
  opens com.mellanix.baize.service.dao.query;
  opens com.mellanix.baize.service.manage;
  opens com.mellanix.baize.service.manage.dto;
}
