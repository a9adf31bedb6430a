/*
 * Holds one transaction-level error: an acknowledgment syntax error code with its text.
 */
package com.garletia.flatfile.schema.x12

case class X12HandlerTransactionError(error: X12Acknowledgment.TransactionSyntaxError,
                                      text: String)
