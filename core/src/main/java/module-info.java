/**
 * Declares the core module; its transitive requires pass java.sql, fastjson and the common module
 * on to every module reading core. Each of its nine exported packages is also opened for
 * reflection.
 */
module com.mellanix.baize.core {
  // Static, so Lombok is needed only at compile time, not at run time.
  requires static lombok;
  requires transitive java.sql;
  requires transitive fastjson;
  requires transitive com.mellanix.baize.common;
  // Spring is not passed on; readers needing it must require it themselves.
  requires spring.context;
  requires spring.core;
  requires spring.beans;
  requires java.annotation;
  requires org.slf4j;
  exports com.mellanix.baize.core.entity;
  exports com.mellanix.baize.core.entity.query;
  exports com.mellanix.baize.core.support;
  exports com.mellanix.baize.core.config4ui;
  exports com.mellanix.baize.core.interaction;
  exports com.mellanix.baize.core.sql;
  exports com.mellanix.baize.core.jdbc;
  exports com.mellanix.baize.core.plugin;
  exports com.mellanix.baize.core.plugin.h2;
  // read and written by fastjson and Spring's row mappers, and the beans made by Spring
  opens com.mellanix.baize.core.entity;
  opens com.mellanix.baize.core.entity.query;
  opens com.mellanix.baize.core.support;
  opens com.mellanix.baize.core.config4ui;
  opens com.mellanix.baize.core.interaction;
  opens com.mellanix.baize.core.sql;
  opens com.mellanix.baize.core.jdbc;
  opens com.mellanix.baize.core.plugin;
  opens com.mellanix.baize.core.plugin.h2;
}
