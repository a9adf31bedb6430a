/*
 * Shared terminations with count zero and an empty identifier set.
 */
package com.garletia.flatfile._1._2._6.lib.schema.structseq

object EmptyTerminations extends Terminations(0, Set())
