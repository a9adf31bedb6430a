/*
 * Terminations with zero count, no idents and the empty variant matcher.
 */
package com.garletia.flatfile.schema.model.structseq

object EmptyTerminations extends Terminations(0, Set[String](), VariantMatcher.EmptyVariantMatcher)
