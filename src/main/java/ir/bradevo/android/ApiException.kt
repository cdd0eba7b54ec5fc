/*
 * Pairs an HTTP-style status with an error code; as an IOException, I/O handlers catch it too.
 */
package ir.bradevo.android

import java.io.IOException

class ApiException(val status: Int, val code: String) : IOException(code)
