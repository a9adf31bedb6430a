package com.garletia.flatfile.schema.model

case class EdiSchemaVersion(ediForm: EdiForm, version: String) {
  /**
   * The key is derived by ediForm, so the same version string can yield different keys per form.
   */
  def versionKey: String = ediForm.versionKey(version)
}

/**
 * A schema: its version (with the form) and its definitions, each by ident.
 */
case class EdiSchema(ediVersion: EdiSchemaVersion, elements: Map[String, Element], composites: Map[String, Composite],
  segments: Map[String, Segment], structures: Map[String, Structure]) {
  def this(version: EdiSchemaVersion) = this(version, Map(), Map(), Map(), Map())

  /** Adds a structure with the segments, composites and elements it uses. */
  def merge(struct: Structure): EdiSchema = EdiSchema(ediVersion,
    elements ++ struct.elementsUsed.map(e => e.ident -> e),
    composites ++ struct.compositesUsed.map(c => c.ident -> c),
    segments ++ struct.segmentsUsed.map(s => s.ident -> s),
    structures + (struct.ident -> struct))

  /** Adds all definitions of another schema; those of the other schema win on the same ident. */
  def merge(other: EdiSchema): EdiSchema = EdiSchema(ediVersion, elements ++ other.elements,
    composites ++ other.composites, segments ++ other.segments, structures ++ other.structures)

  /** Segments by tag. */
  lazy val tagLookup: Map[String, Segment] = segments.values.map(s => s.tag -> s).toMap
}
