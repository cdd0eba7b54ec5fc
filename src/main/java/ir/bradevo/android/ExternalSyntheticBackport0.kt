/*
 * Declares an internal class with no members, whose private constructor allows no instances to be
 * created elsewhere.
 */
package ir.bradevo.android

internal /* synthetic */ class ExternalSyntheticBackport0 private constructor()
