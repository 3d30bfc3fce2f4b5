/**
 * Declares the application module: the Spring, JSON, YAML and logging modules it reads, and which
 * of its packages are exported or opened for runtime reflection.
 */
module com.mellanix.baize.application {
  requires spring.context;
  requires spring.boot.autoconfigure;
  requires spring.boot;
  requires spring.core;
  requires spring.beans;
  requires spring.jdbc;
  requires fastjson;
  requires com.google.common;
  requires java.annotation;
  // Static makes Lombok required at compile time but optional at run time.
  requires static lombok;
  requires transitive com.mellanix.baize.common;
  requires transitive com.mellanix.baize.core;
  requires transitive com.mellanix.baize.service;
  requires org.slf4j;
  requires ch.qos.logback.classic;
  requires ch.qos.logback.core;
  requires org.yaml.snakeyaml;
  exports com.mellanix.baize.application.dto;
  opens com.mellanix.baize.application;
  opens com.mellanix.baize.application.dto;
  // Lets this module look up file system providers through ServiceLoader.
  uses java.nio.file.spi.FileSystemProvider;
}
