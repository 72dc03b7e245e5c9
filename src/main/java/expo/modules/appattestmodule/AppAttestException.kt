/*
 * Failure raised by the module; its code defaults to APPATTEST_ERROR.
 */
package expo.modules.appattestmodule

import expo.modules.kotlin.exception.CodedException

class AppAttestException(message: String, code: String = "APPATTEST_ERROR") : 
    CodedException(code, message, null)
