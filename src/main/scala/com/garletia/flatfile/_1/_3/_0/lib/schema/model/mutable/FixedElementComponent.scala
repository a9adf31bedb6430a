/*
 * Mutable schema entry that places an element within a parent structure, with an optional value
 * and settable tagPart and controlVal. build produces the immutable model counterpart for a form,
 * and copy duplicates it.
 */
package com.garletia.flatfile._1._3._0.lib.schema.model.mutable

import com.garletia.flatfile._1._3._0.lib.schema.model.{Element => FixedElement, EdiForm, FixedElementComponent => FixedElementComponentT, Usage}

/**
 * vl, tagPart and controlVal default to None, false and None, so callers may leave them out.
 */
case class FixedElementComponent(    private[flatfile] val elem:Element,
                                     private[flatfile] val nm:Option[String],
                                     private[flatfile] val ky:String,
                                     private[flatfile] val pos:Int,
                                     private[flatfile] val use:Usage,
                                     private[flatfile] val cnt:Int,
                                     private[flatfile] val vl:Option[String] = None,
                                     var  tagPart:Boolean = false,
                                     var controlVal:Option[String] = None) extends BaseElementComponent(elem,nm,ky,pos,use,cnt,vl) {

  /**
   * Fixes the element for the form and casts the result to the model Element, then passes value,
   * tagPart and controlVal by name.
   */
  def build(form:EdiForm):FixedElementComponentT = {
    FixedElementComponentT(element.fix(form).asInstanceOf[FixedElement],this.name,this.key,this.position,this.usage,this.count,value = this.value, tagPart = tagPart, controlVal = controlVal)
  }

  /**
   * Passes every constructor argument by position, so the copy keeps the current tagPart and
   * controlVal.
   */
  override def copy():FixedElementComponent = {
    new FixedElementComponent(element,name,key,position,usage,count,value,tagPart,controlVal)
  }
}
