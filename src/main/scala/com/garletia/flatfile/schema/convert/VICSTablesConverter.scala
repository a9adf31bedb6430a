/*
 * Applies a CSV of usage modifiers to a mutable Structure, narrowing which segments, elements and
 * loops it uses. modifyStructure reads one modifier row at a time through getNextModifier and
 * walks the components of areas 1, 2 and 3 in order. A segment or loop row scans forward to its
 * matching component, sets that component's usage and marks its children unused. Element rows then
 * apply to the last matched segment. A loop row recurses into the group's components until a row
 * with an empty first column returns control, so rows must follow structure order.
 */
package com.garletia.flatfile.schema.convert

import com.garletia.flatfile.schema.model.Usage
import com.garletia.flatfile.schema.model.Usage.{MandatoryUsage, OptionalUsage, UnusedUsage}
import com.garletia.flatfile.schema.model.mutable.{DelimitedElementComponent, GroupComponent, ReferenceComponent, Segment, SegmentComponent, Structure, StructureComponent}
import java.io.BufferedReader

import scala.annotation.tailrec

object VICSTablesConverter {

  /**
   * Pairs the label used in the CSV area column with the key used in Structure.areas and in
   * position.area.
   */
  sealed abstract class Area(val value: String, val areaIndex: String)
  object Area {
    case object Heading extends Area("Heading", "1")
    case object Detail extends Area("Detail", "2")
    case object Summary extends Area("Summary", "3")

    /**
     * Matches exact text only, so values like "detail" or " Detail" throw
     * IllegalArgumentException.
     */
    def convertArea(value: String) = {
      value match {
        case Heading.value => Heading
        case Detail.value => Detail
        case Summary.value => Summary
        case _ => throw new IllegalArgumentException("'" + value + "' is not an allowed area value")
      }
    }
  }

  /**
   * Maps a CSV usage label onto a schema Usage; Used and Recommended both become OptionalUsage.
   */
  sealed abstract class UsageModifier(val value: String, val structUsage: Usage)
  object UsageModifier {
    case object MustUse extends UsageModifier("Must use", MandatoryUsage)
    case object Used extends UsageModifier("Used", OptionalUsage)
    case object Recommended extends UsageModifier("Recommended", OptionalUsage)

    def convertUsage(value: String) = {
      value match {
        case MustUse.value => MustUse
        case Used.value => Used
        case Recommended.value => Recommended
        case _ => throw new IllegalArgumentException("'" + value + "' is not an allowed usage modifier code")
      }
    }
  }

  sealed abstract class ComponentModifier(userOption: UsageModifier)
  case class SegmentModifier(area: Area, segmentPos: String, segmentId: String, use: UsageModifier) extends ComponentModifier(use)
  /**
   * codeList keys are code values with empty descriptions; toString leaves the map out.
   */
  case class ElementModifier(elementPos: String, elementId: String, codeList: Map[String, String], use: UsageModifier) extends ComponentModifier(use) {
    override def toString(): String = s"ElementModifier($elementPos,$elementId,$use)"
  }
  case class LoopExitModifier() extends ComponentModifier(UsageModifier.Used)
  case class LoopEntryModifier(area: Area, loopPos: String, loopId: String, use: UsageModifier) extends ComponentModifier(use) {
    /**
     * For example, loopId "N1" gives "N1_Loop", which is compared with GroupComponent.ident.
     */
    def loopIdent: String = {
      loopId + "_Loop"
    }
  }

  // Reads the next modifier from the CSV input, skipping lines that start with "#"
  @tailrec
  final def getNextModifier(csvReader: BufferedReader): Option[ComponentModifier] = {
    val line = csvReader.readLine()
    if (line == null) {
      None
    } else {
      // The regex splits only on commas outside double quotes, and the quotes are then stripped. A
      // quoted code list like "A,B" therefore stays one column. Limit -1 keeps trailing empty
      // columns so the positional patterns still line up.
      line.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)", -1).map(str => str.replace("\"", "")).toList match {
        case "#"::_ => getNextModifier(csvReader) // comment line
        case hash::_ if hash.isEmpty => Some(LoopExitModifier())
        // Cases are tried in order: a non-empty segment id (index 5) wins, then element position
        // (index 7), then loop id (index 3). Any other row throws.
        case _::area::_::_::segPos::segId::userOption::_ if segId.nonEmpty => Some(SegmentModifier(Area.convertArea(area), segPos, segId, UsageModifier.convertUsage(userOption)))
        // The code-list column is split again on commas. For example, "A,B," becomes Map("A" ->
        // "", "B" -> "").
        case _::_::_::_::_::_::userOption::elementPos::_::elementId::_::codeList::_ if elementPos.nonEmpty => Some(
          ElementModifier(elementPos, elementId, codeList.split(",").filter(_.nonEmpty).map(ele => ele -> "").toMap, UsageModifier.convertUsage(userOption))
        )
        case _::area::loopPos::loopId::_::_::userOption::_ if loopId.nonEmpty => Some(LoopEntryModifier(Area.convertArea(area), loopPos, loopId, UsageModifier.convertUsage(userOption)))
        case _ => throw new IllegalArgumentException("Unrecognized format for modifier line")
      }
    }
  }

  def modifySegment(sm: SegmentModifier, component: ReferenceComponent): Segment = {
    component.usage = sm.use.structUsage
    // Clearing every component lets later element rows re-enable only the elements they list.
    component.segment.components.foreach(segComp => segComp.usage = UnusedUsage) // set all segment components to unused
    component.segment
  }

  @tailrec
  final def modifyElement(em: ElementModifier, components: List[SegmentComponent]): Unit = {
    components match {
      case component::_ if component.isInstanceOf[DelimitedElementComponent] && component.asInstanceOf[DelimitedElementComponent].element.ident == em.elementId =>
        component.usage = em.use.structUsage
        val delComponent = component.asInstanceOf[DelimitedElementComponent]
        delComponent.element.codeSet = em.codeList
      case (_: SegmentComponent)::remaining => modifyElement(em, remaining)
      case Nil => throw new RuntimeException("Element " + em.elementId + " not found")
    }
  }

  def modifyLoop(csvReader: BufferedReader, lem: LoopEntryModifier, structComponent: GroupComponent): Unit = {
    structComponent.usage = lem.use.structUsage
    structComponent.components.foreach(segComp => segComp.usage = UnusedUsage) // set all loop components to unused
    // Following rows are matched against the loop's own components until an exit row or end of
    // input returns here.
    modifyStructureComponents(csvReader, getNextModifier(csvReader), structComponent.components, None, insideLoop = true)
  }

  /**
   * componentModifier is the row being applied, structComponents the components from the current
   * position onward, and currentSeg the segment element rows apply to. The walk returns at end of
   * input, or on an exit row inside a loop.
   */
  def modifyStructureComponents(csvReader: BufferedReader, componentModifier: Option[ComponentModifier], structComponents: List[StructureComponent],
                                currentSeg: Option[Segment], insideLoop: Boolean): Unit = {
    componentModifier match {
      case None => ()
      case Some(modifier) =>
        modifier match {
          case loopExitModifier: LoopExitModifier =>
            if (insideLoop) {
              () // return to previous
            } else {
              throw new RuntimeException("Not inside a loop")
            }
          case sm @ SegmentModifier(_, _, segId, _) => structComponents match {
            case component :: _ if component.isInstanceOf[ReferenceComponent] && component.position.area == sm.area.areaIndex && component.asInstanceOf[ReferenceComponent].segment.ident == segId =>
              // The list is not advanced on a match, so the next row can still match this
              // component; the matched segment becomes currentSeg.
              modifyStructureComponents(csvReader, getNextModifier(csvReader), structComponents, Some(modifySegment(sm, component.asInstanceOf[ReferenceComponent])), insideLoop)
            // Skipped components are never revisited, so a row out of structure order ends in "not
            // found".
            case _::remainingStructComponents => modifyStructureComponents(csvReader, componentModifier, remainingStructComponents, currentSeg, insideLoop)
            case Nil => throw new RuntimeException("Segment " + segId + " not found")
          }
          case em @ ElementModifier(_, _, _, _) =>
            if (structComponents.isEmpty || currentSeg.isEmpty) {
              throw new RuntimeException("Element " + modifier + " defined without associated segment")
            } else {
              modifyElement(em, currentSeg.get.components.toList)
              modifyStructureComponents(csvReader, getNextModifier(csvReader), structComponents, currentSeg, insideLoop)
            }
          case lem @ LoopEntryModifier(_, _, _, _) => structComponents match {
            case component :: remainingComponents if component.isInstanceOf[GroupComponent] && component.position.area == lem.area.areaIndex && component.asInstanceOf[GroupComponent].ident == lem.loopIdent =>
              modifyLoop(csvReader, lem, component.asInstanceOf[GroupComponent])
              // Processing resumes after the group, with currentSeg cleared so an element row must
              // first follow a new segment row.
              modifyStructureComponents(csvReader, getNextModifier(csvReader), remainingComponents, None, insideLoop)
            case _::remainingStructComponents => modifyStructureComponents(csvReader, componentModifier, remainingStructComponents, currentSeg, insideLoop)
            case Nil => throw new RuntimeException("Loop " + lem.loopIdent + " not found")
          }
        }
    }
  }

  def modifyStructure(csvReader: BufferedReader, mstruct: Structure): Structure = {
    // Areas are concatenated in order "1", "2", "3", so a missing key fails the lookup before any
    // row is applied.
    modifyStructureComponents(csvReader, getNextModifier(csvReader), mstruct.areas("1") ++ mstruct.areas("2") ++ mstruct.areas("3"), None, insideLoop = false)
    mstruct
  }

  def setSegmentToUnused(mstruct: Structure): Unit = {
    // Only top-level components are reset; the segments and loop contents they hold keep their
    // usage.
    mstruct.areas.foreach(area => area._2.foreach(structComponent => structComponent.usage = UnusedUsage)) // set all to unused
  }
}
