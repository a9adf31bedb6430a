package com.garletia.flatfile._1._3._0.lib.schema.generic

import java.util
import com.garletia.flatfile._1._3._0.lib.lexical.DelimiterWriter
import scala.collection.JavaConverters._
import com.garletia.flatfile._1._3._0.lib.schema.SchemaJavaDefs

/**
  * Generic write handler knows how to write a simple segment, component, or element
  */
object GenericWriteHandler {
  def apply (writer:DelimiterWriter) = new GenericWriteHandler(writer)
  
  /**
    * this represents an attempt to reference a location that is not valid for the input data
    */
  class InvalidKeyException(val key:String) extends RuntimeException
}

class GenericWriteHandler(writer:DelimiterWriter) extends SchemaJavaDefs {
  import GenericWriteHandler._
  
    // Splits the leading position number from the rest at the first dash, e.g. "5-2" gives (5,
    // "2") and "7" gives (7, ""). Text not starting with digits fails in toInt.
    private def splitPosition(text:String) = {
        val pos = text.takeWhile(_ != '-')      //positions are separated by a dash
        val number = pos.toInt
        if( pos == text ) Tuple2(number, "")
        else Tuple2(number, text.substring(pos.length + 1))
    }
    
    /**
      * output values from the map in proper order using the delimiters
      */
    private def writeValues( prefix:String, keys:Array[String], data:util.Map[String, AnyRef] ) = {
      /**
        * current indexes into the field, component, and data item where output is happening
        * this assumes sorted order.
        */
        var compIndex, subIndex = 1 //start at the first index

      //handle the special case of a simple element
      if (keys.length == 1 && keys(0) == prefix) {
        // A key equal to the prefix leaves nothing to parse, so it is written directly instead of
        // going through splitPosition.
        writer.writeToken(getRequiredString(keys(0), data))
      } else {

        for (key <- keys) {
          if (key.startsWith(prefix)) {
            // The prefix must end just before the position digits, e.g. prefix "X-" and key
            // "X-2-3" leave "2-3".
            val rem = key.substring(prefix.length)
            val (number, rest1) = splitPosition(rem)

            //move to the correct component index
            while (compIndex < number) {
                // Position N needs N-1 separators from position 1; indexes only ever advance, so a
                // lower number writes none.
                writer.writeComponentSeparator()
                compIndex += 1
                // Subcomponent counting restarts in each new component.
                subIndex = 1
            }

            if (!rest1.isEmpty) {
              val (number2, rest2) = splitPosition(rest1)
              if (!rest2.isEmpty) {
                // Elements allow only component and subcomponent; a third level is rejected.
                throw new InvalidKeyException(key) //make sure no trailing
              }

              //move to the correct subcomponent index
              while (subIndex < number2) {
                  writer.writeSubcomponentSeparator()
                  subIndex += 1
              }

            }

            writer.writeToken(getRequiredString(key, data))
          } else {
            throw new InvalidKeyException(key)
          }
        } //for
      }
    }

    /**
      * write an element, which is the field tag, pos, component p, and subcomponent s
      */
    def writeElement(prefix:String, data:util.Map[String, AnyRef]) = {
        //sort the keys, which gives the positions, but we need to split and converting the following number
        //to integers

        val keys = data.keySet().asScala.toArray.sorted
        // Keys are sorted as strings, so positions are visited in lexicographic order.
        writeValues(prefix, keys, data)
    }

  def writeElement(prefix:String, list:util.Collection[util.Map[String, AnyRef]]) = {
    val iter = list.iterator()
    while( iter.hasNext ) {
      writeElement(prefix, iter.next())
    }
  }

    /**
      * writes out the segment
      */
    def writeSegment( prefix:String, keys:List[String], data:util.Map[String, AnyRef] ) = {
      // Example: key prefix+"3-2" writes two data separators and one component separator before
      // its token.
      var itemIndex, compIndex, subIndex = 1 //start at the first index
        for( key <- keys.sorted ) {
            if( key.startsWith( prefix ) ) {
              val rem = key.substring( prefix.length )
              val( number1, rest1 ) = splitPosition( rem )

              //move to the correct field index
              while( itemIndex < number1 ) {
                  writer.writeDataSeparator()
                  itemIndex += 1
                  // A new field starts again at its first component and subcomponent.
                  compIndex = 1     //reset after incrementing field
                  subIndex = 1
              }

              if( !rest1.isEmpty ) {
                val( number2, rest2 ) = splitPosition( rest1 )

                //move to the correct component index
                while( compIndex < number2 ) {
                    writer.writeComponentSeparator()
                    compIndex += 1
                    subIndex = 1
                }

                if( !rest2.isEmpty ) {
                  val (number3, rest3 ) = splitPosition( rest2 )
                  // Segments allow field, component and subcomponent only; anything deeper is
                  // rejected.
                  if( !rest3.isEmpty ) {
                    throw new InvalidKeyException(  key )  //make sure no trailing digits
                  }

                  //move to the correct subcomponent index
                  while( subIndex < number3 ) {
                      writer.writeSubcomponentSeparator()
                      subIndex += 1
                  }

                }
              }

              writer.writeToken( getRequiredString( key, data ) )
            } else {
                throw new InvalidKeyException( key )
            }
        }
    }
}
