/*
 * Mutable schema entry that places a composite within a parent structure and holds a settable
 * controlVal. build freezes it into the immutable model component for a given form, and copy
 * duplicates it.
 */
package com.garletia.flatfile._1._3._0.lib.schema.model.mutable

import com.garletia.flatfile._1._3._0.lib.schema.model.{Composite => FixedComposite, EdiForm, FixedCompositeComponent => FixedCompositeComponentT, Usage}

//
//  component types
//

case class FixedCompositeComponent(private[flatfile] val comp:Composite,
                                   private[flatfile] val nm:Option[String],
                                   private[flatfile] val ky:String,
                                   private[flatfile] val pos:Int,
                                   private[flatfile] val use:Usage,
                                   private[flatfile] val cnt:Int,
                                   var controlVal:Option[String]) extends BaseCompositeComponent(comp,nm,ky,pos,use,cnt) {
  /**
   * Fixes the wrapped composite for the given form and casts the result to the model Composite, so
   * a result of another type throws ClassCastException here.
   */
  def build(form:EdiForm):FixedCompositeComponentT = {
    FixedCompositeComponentT(composite.fix(form).asInstanceOf[FixedComposite],this.name,this.key,this.position,this.usage,this.count,controlVal)
  }

  /**
   * Reads back through the base accessors, so the copy carries whatever controlVal holds at call
   * time.
   */
  override def copy():FixedCompositeComponent = {
    new FixedCompositeComponent(composite,name,key,position,usage,count,controlVal)
  }
}
