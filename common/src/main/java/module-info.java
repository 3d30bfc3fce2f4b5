/**
 * Exports the exception, paging, util and concurrency packages; opens only paging to reflection.
 */
module com.mellanix.baize.common {
  requires static lombok;
  exports com.mellanix.baize.common.exception;
  exports com.mellanix.baize.common.page;
  exports com.mellanix.baize.common.util;
  exports com.mellanix.baize.common.concurrent;
  opens com.mellanix.baize.common.page;
}
