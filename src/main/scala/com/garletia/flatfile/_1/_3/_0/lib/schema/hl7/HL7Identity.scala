/*
 * Builds the identity of an HL7 message endpoint, an application and a facility designator, from
 * two segment components and a map of parsed values. Composite components give three-part
 * designators from their subcomponent strings, while plain element components give only a
 * namespace read from the map.
 */
package com.garletia.flatfile._1._3._0.lib.schema.hl7

import com.garletia.flatfile._1._3._0.lib.schema.UtilityBase
import com.garletia.flatfile._1._3._0.lib.schema.model.{DelimitedCompositeComponent, DelimitedElementComponent, SegmentComponent}

object HL7Identity extends UtilityBase {

  case class HierarchicDesignator(namespace:String, ident:String, idType:String)

  case class HL7IdentityInformation(application:HierarchicDesignator, facility:HierarchicDesignator)

  /**
   * Array positions 0, 1 and 2 fill namespace, ident and idType in that order.
   */
  def buildHierarchicDesignator(strings: Array[String]): HierarchicDesignator = {
    HierarchicDesignator(valueOrNull(0, strings), valueOrNull(1, strings), valueOrNull(2, strings))
  }

  def buildIdentityInformation(app: SegmentComponent, facility: SegmentComponent, map: java.util.Map[String, Object]): HL7IdentityInformation = {
    (app, facility) match {
      case (cc1:DelimitedCompositeComponent, cc2:DelimitedCompositeComponent) =>
        val apphd = buildHierarchicDesignator(getStrings(cc1.composite.components, map))
        val fachd = buildHierarchicDesignator(getStrings(cc2.composite.components, map))
        HL7IdentityInformation(apphd, fachd)
      case (ec1:DelimitedElementComponent, ec2:DelimitedElementComponent) =>
        // The map value's string form becomes the namespace; a key absent from the map gives null,
        // so toString throws.
        val apphd = HierarchicDesignator(map.get(ec1.key).toString, null, null)
        val fachd = HierarchicDesignator(map.get(ec2.key).toString, null, null)
        HL7IdentityInformation(apphd, fachd)
      case _ =>
        throw new IllegalArgumentException(s"Inconsistent types ${app.getClass.getName} and ${facility.getClass.getName}")
    }
  }


}
