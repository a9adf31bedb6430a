/*
 * Builds HL7 application and facility identity pairs from parsed segment values. Composite
 * components give three-part designators read from each component's nested value map, while
 * element components give only a namespace; mixed kinds throw IllegalArgumentException.
 */
package com.garletia.flatfile.schema.hl7

import com.garletia.flatfile.schema.UtilityBase
import com.garletia.flatfile.schema.model._

object HL7Identity extends UtilityBase {

  /** Representation of a hierarchic designator. */
  case class HierarchicDesignator(namespace: String, ident: String, idType: String)

  /** Representation of a pair of hierarchic designators. */
  case class HL7IdentityInformation(application: HierarchicDesignator, facility: HierarchicDesignator)

  /**
   * Fills namespace, ident and idType from array positions 0, 1 and 2 in that order, each through
   * valueOrNull.
   */
  def buildHierarchicDesignator(strings: Array[String]): HierarchicDesignator = HierarchicDesignator(valueOrNull(0, strings), valueOrNull(1, strings), valueOrNull(2, strings))

  /** Values of a composite field: its own map under the field key (empty when absent). */
  private def compositeMap(key: String, map: ValueMap): ValueMap = map.get(key) match {
    case m: java.util.Map[_, _] => m.asInstanceOf[ValueMap]
    // Any non-map value, including an absent key, gives a fresh empty map, so the lookups see no
    // values instead of failing.
    case _ => new java.util.HashMap[String, Object]
  }

  def buildIdentityInformation(app: SegmentComponent, facility: SegmentComponent, map: ValueMap): HL7IdentityInformation =
    (app, facility) match {
      case (appc: DelimitedCompositeComponent, facilityc: DelimitedCompositeComponent) =>
        val apphd = buildHierarchicDesignator(getStrings(appc.composite.components, compositeMap(appc.key, map)))
        val fachd = buildHierarchicDesignator(getStrings(facilityc.composite.components, compositeMap(facilityc.key, map)))
        HL7IdentityInformation(apphd, fachd)
      case (appe: DelimitedElementComponent, facilitye: DelimitedElementComponent) =>
        // The element form carries only the namespace; a missing key gives an empty string, and
        // ident and idType stay null.
        val apphd = HierarchicDesignator(map.getOrDefault(appe.key, "").toString, null, null)
        val fachd = HierarchicDesignator(map.getOrDefault(facilitye.key, "").toString, null, null)
        HL7IdentityInformation(apphd, fachd)
      case _ => throw new IllegalArgumentException(s"Inconsistent types ${app.getClass.getName} and ${facility.getClass.getName}")
    }
}
