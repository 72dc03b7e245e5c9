/*
 * An exception that carries an InvestigatorFailure and uses its name as the message.
 */
package me.didit.sdk.features.investigator

class InvestigatorApiException(val failure: InvestigatorFailure) : Exception(failure.name)
