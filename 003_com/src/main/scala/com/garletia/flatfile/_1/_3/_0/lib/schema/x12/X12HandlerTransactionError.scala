package com.garletia.flatfile._1._3._0.lib.schema.x12

/**
 * Pairs a transaction syntax error code with free text describing it.
 */
case class X12HandlerTransactionError(error: X12Acknowledgment.TransactionSyntaxError,
                                      text: String)
