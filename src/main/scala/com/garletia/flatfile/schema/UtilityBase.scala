/*
 * Helpers shared by schema code that read and rewrite a Java map of values keyed by component key.
 * getStrings reads element values in component order, swapComps pairs the keys of two same-shaped
 * components and hands each pair to swap, and fillComposite writes positional values into a
 * composite's component keys. The map belongs to the caller and the trait keeps no state.
 */
package com.garletia.flatfile.schema

trait UtilityBase extends SchemaJavaDefs {
    import com.garletia.flatfile.schema.model._

    /**
     * Any index at or past the array's end yields null, so short value arrays pad missing trailing
     * positions.
     */
    def valueOrNull[T](index: Int, values: Array[T]): T =
      if (index < values.length) values(index) else null.asInstanceOf[T]
  
    /** Collects the data values of the element components, skipping any other components. */
    def getStrings(comps: List[SegmentComponent], data: JMap[String, Object]): Array[String] = {
      @annotation.tailrec
      def getr(rem: List[SegmentComponent], acc: List[String]): List[String] = rem match {
        case (eh: BaseElementComponent) :: t =>
          // A key absent from the map gives a null entry, keeping result positions aligned with
          // element components.
          getr(t, data.get(eh.key).asInstanceOf[String] :: acc)
        case _ :: t =>
          getr(t, acc)
        case _ =>
          acc.reverse
      }
      getr(comps, List()).toArray
    }
  
    def swapComps(
        c1: SegmentComponent, 
        c2: SegmentComponent, 
        map: JMap[String, Object]): Unit = (c1, c2) match {
      case (cc1: DelimitedCompositeComponent, cc2: DelimitedCompositeComponent) =>
        // zip stops at the shorter component list, so extra trailing components in either
        // composite are left unswapped.
        val pairs = cc1.composite.components.zip(cc2.composite.components)
        pairs.foreach(pair => swap(pair._1.key, pair._2.key, map))
      case (ec1: DelimitedElementComponent, ec2: DelimitedElementComponent) =>
        swap(ec1.key, ec2.key, map)
      case _ =>
        throw new IllegalArgumentException(s"Inconsistent types ${c1.getClass.getName} and ${c2.getClass.getName}")
    }
  
    def fillComposite(
      comp: BaseCompositeComponent, 
      map: JMap[String, Object], 
      values: Object*) = {
      @annotation.tailrec
      def fillr(comps: List[SegmentComponent], vals: List[Object]): Unit =
        (comps, vals) match {
          case (ch :: ct, vh :: vt) =>
            // A null value removes the key rather than storing null.
            if (vh == null) map.remove(ch.key)
            else map.put(ch.key, vh)
            fillr(ct, vt)
          case (_, vh :: vt) =>
            throw new IllegalArgumentException(s"Too many values for composite $comp.ident")
          // Fewer values than components is accepted; remaining component keys keep their existing
          // map entries.
          case _ =>
        }
      fillr(comp.composite.components, values.toList)
    }
  }
