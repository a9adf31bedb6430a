package com.garletia.flatfile.schema.log

import org.apache.log4j.Logger

/**
 * Gives a class a log4j logger named after it.
 */
trait Logging {
  @transient lazy val logger: Logger = Logger.getLogger(getClass.getName)
}
