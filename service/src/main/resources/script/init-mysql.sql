/* The store of the program: MySQL DDL, converted to H2 on the first start */
SET NAMES utf8mb4;

CREATE TABLE IF NOT EXISTS `data_source` (
  `id` bigint NOT NULL AUTO_INCREMENT COMMENT 'id',
  `user_id` bigint NOT NULL COMMENT 'owner',
  `name` varchar(255) NOT NULL COMMENT 'name',
  `source_type` varchar(64) NOT NULL COMMENT 'plugin type, e.g. H2',
  `dir_id` varchar(64) DEFAULT NULL COMMENT 'dir of the datasource tree',
  `sort_no` int DEFAULT NULL,
  `connection` text COMMENT 'connection JSON',
  PRIMARY KEY (`id`),
  KEY `idx_data_source_user` (`user_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='datasources';

CREATE TABLE IF NOT EXISTS `dir` (
  `id` varchar(64) NOT NULL,
  `user_id` bigint NOT NULL,
  `dir_type` varchar(32) NOT NULL COMMENT 'datasourceTree or queryDir',
  `name` varchar(255) DEFAULT NULL,
  `parent_id` varchar(64) DEFAULT NULL,
  `sort_no` int DEFAULT NULL,
  PRIMARY KEY (`id`),
  KEY `idx_dir_user` (`user_id`, `dir_type`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='dirs of the trees';

CREATE TABLE IF NOT EXISTS `query` (
  `id` bigint NOT NULL AUTO_INCREMENT,
  `user_id` bigint NOT NULL,
  `name` varchar(255) DEFAULT NULL,
  `content` longtext,
  `datasource_id` bigint DEFAULT NULL,
  `dir_id` varchar(64) DEFAULT NULL,
  `sort_no` int DEFAULT NULL,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='saved queries';

CREATE TABLE IF NOT EXISTS `query_history` (
  `id` bigint NOT NULL AUTO_INCREMENT,
  `query_id` bigint NOT NULL,
  `content` longtext,
  `create_time` datetime(6) NOT NULL,
  PRIMARY KEY (`id`),
  KEY `idx_query_history_query` (`query_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='content of each save';

CREATE TABLE IF NOT EXISTS `query_log` (
  `id` bigint NOT NULL AUTO_INCREMENT,
  `user_id` bigint NOT NULL,
  `query_id` bigint NOT NULL,
  `content` longtext COMMENT 'sql run',
  `success` tinyint(1) DEFAULT NULL,
  `message` text,
  `cost` bigint DEFAULT NULL COMMENT 'ms',
  `create_time` datetime(6) NOT NULL,
  PRIMARY KEY (`id`),
  KEY `idx_query_log_query` (`query_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='runs of saved queries';

CREATE TABLE IF NOT EXISTS `setting` (
  `user_id` bigint NOT NULL,
  `content` text COMMENT 'settings JSON',
  PRIMARY KEY (`user_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `cache` (
  `cache_key` varchar(255) NOT NULL,
  `cache_value` longtext,
  PRIMARY KEY (`cache_key`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `user_access_record` (
  `id` bigint NOT NULL AUTO_INCREMENT,
  `user_id` bigint NOT NULL,
  `access_type` varchar(64) NOT NULL COMMENT 'datasource or query',
  `access_id` bigint NOT NULL,
  `access_time` datetime(6) NOT NULL,
  PRIMARY KEY (`id`),
  UNIQUE KEY `uk_user_access` (`user_id`, `access_type`, `access_id`)
) ENGINE=InnoDB AUTO_INCREMENT=1 DEFAULT CHARSET=utf8mb4 COMMENT='latest access of each item';
