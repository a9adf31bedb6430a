package com.garletia.flatfile.schema.fftypes

import java.math.{BigDecimal, BigInteger}

import com.garletia.flatfile.lexical._
import com.garletia.flatfile.lexical.TypeFormatConstants.{FillMode, GenericType}
import com.garletia.flatfile.lexical.formats.{GeneralStringFormat, TypeFormatBase}
import org.mule.weave.v2.model.values.math.{Number => WeaveNumber}

/** Text of a fixed width. */
object StringFormat extends FormatFactory {
  def code = "String"

  class StringFormatImpl(width: Int, fill: FillMode) extends GeneralStringFormat(code, width, width, fill) with FlatFileFormat {
    override def writeOptions(writer: pairWriter): Unit = writeFill(fill, writer)
  }

  def apply(width: Int, fill: FillMode): TypeFormat = new StringFormatImpl(width, fill)

  def readFormat(width: Int, map: ValueMap): TypeFormat = apply(width, getFill(map))
}

/**
 * Binary numbers of a copybook (COMP): two's complement (or unsigned) big-endian integers of the
 * width in bytes, with implied decimal places.
 */
object BinaryFormat extends BinaryFactory {
  def code = "Binary"

  case class BinaryFormatImpl(width: Int, signed: Boolean, impl: Int) extends BinaryBase(BinaryFormat, width, signed, impl) {
    def fromBytes(bytes: Array[Byte]): BigInteger = if (signed) new BigInteger(bytes) else new BigInteger(1, bytes)

    def toBytes(value: BigInteger): Array[Byte] = {
      val raw = value.toByteArray
      val fits = if (signed) raw.length <= width else value.signum >= 0 && value.bitLength <= width * 8
      if (!fits) throw new WriteException(s"Value $value too large for binary field of $width bytes")
      val pad: Byte = if (value.signum < 0) -1 else 0
      Array.fill(width)(pad) ++ raw takeRight width
    }
  }

  def make(width: Int, signed: Boolean, impl: Int): TypeFormat = BinaryFormatImpl(width, signed, impl)
}

/**
 * Packed decimals of a copybook (COMP-3): two digits a byte, the last half byte the sign (C or F
 * positive, D negative), with implied decimal places.
 */
object PackedFormat extends BinaryFactory {
  def code = "Packed"

  case class PackedFormatImpl(width: Int, signed: Boolean, impl: Int) extends BinaryBase(PackedFormat, width, signed, impl) {
    def fromBytes(bytes: Array[Byte]): BigInteger = {
      val digits = new StringBuilder
      bytes.foreach(b => digits.append(f"${b & 0xFF}%02X"))
      val sign = digits.last
      val number = digits.init.toString
      if (!number.forall(_.isDigit) || !"ABCDEF".contains(sign))
        throw new LexicalException(s"Invalid packed decimal ${digits}")
      val value = new BigInteger(number)
      if (sign == 'D' || sign == 'B') value.negate else value
    }

    def toBytes(value: BigInteger): Array[Byte] = {
      val digits = value.abs.toString
      if (digits.length > width * 2 - 1) throw new WriteException(s"Value $value too large for packed field of $width bytes")
      val sign = if (value.signum < 0) 'D' else if (signed) 'C' else 'F'
      val hex = "0" * (width * 2 - 1 - digits.length) + digits + sign
      Array.tabulate(width)(i => Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16).toByte)
    }
  }

  def make(width: Int, signed: Boolean, impl: Int): TypeFormat = PackedFormatImpl(width, signed, impl)
}

/** Factory of a binary number format: signed unless the sign says unsigned, with the implied decimal places given. */
trait BinaryFactory extends FormatFactory {
  def make(width: Int, signed: Boolean, impl: Int): TypeFormat

  def readFormat(width: Int, map: ValueMap): TypeFormat = make(width,
    getSign(map) != TypeFormatConstants.NumberSign.UNSIGNED, if (map != null && map.containsKey(implicitKey)) getRequiredInt(implicitKey, map) else 0)
}

/**
 * Number kept as raw bytes: the integer (with impl implied decimal places) goes through
 * fromBytes/toBytes. Needs the flat file lexer in binary mode and the flat file writer.
 */
abstract class BinaryBase(factory: BinaryFactory, width: Int, signed: Boolean, impl: Int)
  extends TypeFormatBase(factory.code, width, width) with FlatFileFormat with ImplicitDecimal {

  def fromBytes(bytes: Array[Byte]): BigInteger
  def toBytes(value: BigInteger): Array[Byte]

  def writeOptions(writer: pairWriter): Unit = {
    if (signed) writer(factory.signKey, TypeFormatConstants.NumberSign.OPTIONAL.name)
    if (impl != 0) factory.writeImplicit(impl, writer)
  }

  override def isBinary: Boolean = true

  def genericType(): GenericType = if (impl == 0) GenericType.INTEGER else GenericType.REAL

  def parse(lexer: LexerBase): AnyRef = lexer match {
    case ff: FlatFileLexer if ff.isBinary =>
      val value = fromBytes(ff.tokenBytes)
      if (impl != 0) new BigDecimal(value, impl)
      else if (value.bitLength < 32) Integer.valueOf(value.intValue)
      else if (value.bitLength < 64) java.lang.Long.valueOf(value.longValue)
      else value
    case _ => throw new IllegalStateException(s"$code format requires a binary FlatFileLexer")
  }

  def write(value: AnyRef, writer: WriterBase): Unit = writer match {
    case ff: FlatFileWriter =>
      val dec: BigDecimal = value match {
        case n: WeaveNumber => n.toBigDecimal.bigDecimal
        case n: BigDecimal => n
        case n: BigInteger => new BigDecimal(n)
        case n: java.lang.Number => new BigDecimal(n.toString)
        case _ =>
          wrongType(value, writer)
          BigDecimal.ZERO
      }
      ff.writeBytes(toBytes(dec.movePointRight(impl).setScale(0, java.math.RoundingMode.HALF_UP).toBigIntegerExact))
    case _ => throw new IllegalStateException(s"$code format requires FlatFileWriter")
  }
}

/** Formats of fixed width schemas by type code. */
object FixedWidthFormats {
  val fixedFactories: Map[String, FormatFactory] =
    List(StringFormat, IntegerFormat, DecimalFormat, ZonedFormat).map(f => f.code -> f).toMap

  /** Type codes whose missing values are written as zeroes. */
  val zeroFillMissings: Set[String] = Set(IntegerFormat.code, DecimalFormat.code, ZonedFormat.code)
}

/** Formats of copybook schemas by type code. */
object CopybookFormats {
  val copybookFactories: Map[String, FormatFactory] =
    List(StringFormat, ZonedFormat, PackedFormat, BinaryFormat).map(f => f.code -> f).toMap
}
