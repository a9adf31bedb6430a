/*
 * Turns a generated functional acknowledgment map into indented lines of text. It starts from the
 * heading map and reads the first AK1. For each set loop it reads the AK2 and AK5, and under each
 * segment loop the AK3, any context entries and the AK4s. It ends with the first AK9. Codes are
 * translated through the acknowledgment code tables. Decode999 passes its arguments straight
 * through, so the acknowledgment schema decides which segments are read.
 */
package com.garletia.flatfile.schema.x12tools

import java.util

import com.garletia.flatfile.schema.SchemaJavaValues
import com.garletia.flatfile.schema.model.EdiForm
import com.garletia.flatfile.schema.x12.X12AckSchema
import com.garletia.flatfile.schema.x12.X12Acknowledgment._

/** Decodes a generated 997 (AK1, AK2/AK3/AK4/AK5, AK9) to text. */
object Decode997 {
  def decode(ack: util.Map[String, AnyRef], form: EdiForm, ackSchema: X12AckSchema): String = {
    val s = ackSchema
    val b = new StringBuilder
    def text(codes: Map[String, AckCodeBase], value: Object) =
      // The lookup key is String.valueOf(value), so a known code such as "A" prints the code's own
      // text, while an unknown "ZZ" prints "ZZ (unknown code)".
      codes.get(String.valueOf(value)).fold(s"$value (unknown code)")(_.toString)
    // Each line begins with a newline and then the given number of spaces, so the header line
    // written first has no leading newline.
    def line(indent: Int, txt: String) = b.append("\n").append(" " * indent).append(txt)
    val heading = ack.get(SchemaJavaValues.structureHeading).asInstanceOf[util.Map[String, Object]]
    // Only the first AK1 is used; when there is none, null is passed on as the segment map.
    val ak1 = s.maps(heading, s.ak1).headOption.orNull
    b.append(s"${s.structure.ident} for functional group ${s.value(s.ak1, ak1, 1)} number ${s.value(s.ak1, ak1, 2)}")
    Option(s.value(s.ak1, ak1, 3)).foreach(v => b.append(s" version $v"))
    for (loop <- s.maps(heading, s.setLoop)) {
      val ak2 = s.maps(loop, s.ak2).headOption.orNull
      val ak5 = s.maps(loop, s.ak5).headOption.orNull
      line(1, s"Transaction set ${s.value(s.ak2, ak2, 1)} number ${s.value(s.ak2, ak2, 2)}: " +
        text(acknowledgmentCodes, s.value(s.ak5, ak5, 1)))
      // AK5 elements 2 to 6 carry extra syntax error codes; only the present ones are printed, one
      // per line.
      for (i <- 2 to 6; v <- Option(s.value(s.ak5, ak5, i))) line(2, text(transactionSyntaxErrors, v))
      for (seg <- s.maps(loop, s.segLoop); ak3 <- s.maps(seg, s.ak3)) {
        line(2, s"Segment ${s.value(s.ak3, ak3, 1)} at position ${s.value(s.ak3, ak3, 2)}" +
          Option(s.value(s.ak3, ak3, 3)).fold("")(l => s" in loop $l") +
          Option(s.value(s.ak3, ak3, 4)).fold("")(c => ": " + text(segmentSyntaxErrors, c)))
        // Context lines are produced only when the acknowledgment schema defines a context
        // segment.
        if (s.ctx != null) for (ctx <- s.maps(seg, s.ctx))
          line(3, s"Context ${s.value(s.ctx, ctx, 1)}" + Option(s.value(s.ctx, ctx, 2)).fold("")(t => s" segment $t"))
        for (ak4 <- s.maps(seg, s.ak4)) {
          // The first AK4 element is read as a composite: part 1 is the element position, part 2
          // the component and part 3 the repetition.
          val comp = Option(s.value(s.ak4, ak4, 1, 2)).fold("")(c => s" component $c")
          val rep = Option(s.value(s.ak4, ak4, 1, 3)).fold("")(r => s" repetition $r")
          line(3, s"Element ${s.value(s.ak4, ak4, 1, 1)}$comp$rep" +
            Option(s.value(s.ak4, ak4, 2)).fold("")(r => s" (reference $r)") + ": " +
            text(elementSyntaxErrors, s.value(s.ak4, ak4, 3)) +
            Option(s.value(s.ak4, ak4, 4)).fold("")(v => s" '$v'"))
        }
      }
    }
    val ak9 = s.maps(heading, s.ak9).headOption.orNull
    line(1, s"Group: ${text(acknowledgmentCodes, s.value(s.ak9, ak9, 1))}, ${s.value(s.ak9, ak9, 2)} sets included, " +
      s"${s.value(s.ak9, ak9, 3)} received, ${s.value(s.ak9, ak9, 4)} accepted")
    // AK9 elements 5 to 9 carry group syntax error codes, printed the same way as the AK5 ones.
    for (i <- 5 to 9; v <- Option(s.value(s.ak9, ak9, i))) line(2, text(groupSyntaxErrors, v))
    b.toString
  }
}

/** Decodes a generated 999 (AK1, AK2/IK3/CTX/IK4/IK5, AK9) to text: the acknowledgment schema gives its segments. */
object Decode999 {
  def decode(ack: util.Map[String, AnyRef], form: EdiForm, ackSchema: X12AckSchema): String =
    Decode997.decode(ack, form, ackSchema)
}
