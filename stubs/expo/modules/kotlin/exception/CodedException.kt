// Stand-in for Expo's module runtime: the error a module's function rejects its call with.
package expo.modules.kotlin.exception

open class CodedException(message: String) : Exception(message)
