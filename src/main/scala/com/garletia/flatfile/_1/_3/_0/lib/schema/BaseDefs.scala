/*
 * Declares the BaseDefs object in this package; it has no members.
 */
package com.garletia.flatfile._1._3._0.lib.schema

object BaseDefs {

}
