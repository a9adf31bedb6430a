/*
 * Declares a case object layout: SchemaLayout with flags true, false, false.
 */
package com.garletia.flatfile._1._3._0.lib.schema.model

case object SingleTableStructure extends SchemaLayout(true, false, false)
