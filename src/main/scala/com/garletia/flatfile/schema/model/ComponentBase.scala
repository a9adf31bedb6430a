package com.garletia.flatfile.schema.model

/**
 * Base of the element and composite definitions.
 */
abstract class ComponentBase(val ident: String, val name: String)
