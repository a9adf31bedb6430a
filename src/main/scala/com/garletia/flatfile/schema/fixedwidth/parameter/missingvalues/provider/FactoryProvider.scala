package com.garletia.flatfile.schema.fixedwidth.parameter.missingvalues.provider

import com.garletia.flatfile.schema.fixedwidth.parameter.missingvalues.factory._

/** The factory of missing-value strategies: the expected behaviour, or the earlier writer's. */
object FactoryProvider {

  def getFactory(expectedBehavior: Boolean): MissingValueStrategyFactory =
    if (expectedBehavior) new MissingValueStrategyExpectedBehaviorFactory
    else new MissingValueStrategyPreviousBehaviorFactory
}
