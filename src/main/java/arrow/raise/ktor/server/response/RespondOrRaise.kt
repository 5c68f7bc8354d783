/*
 * Bridges a suspending route body and the HTTP response. One DefaultRaise per call is the shared
 * state: it is passed to the body as its receiver and completed on every path before anything is
 * sent or rethrown. All sending goes through respondSafely, which leaves alone a call that is
 * already answered.
 */
package arrow.raise.ktor.server.response

import arrow.core.nonFatalOrThrow
import arrow.core.raise.DefaultRaise
import arrow.core.raise.Raise
import arrow.core.raise.RaiseCancellationException
import arrow.core.raise.raisedOrRethrow
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext
import io.ktor.util.reflect.typeInfo

// Runs the body in a Raise scope: a result is sent with the given status code,
// a raised Response is sent as it is, fatal errors are rethrown.
@PublishedApi
internal suspend inline fun <reified TResponse> RoutingContext.respondOrRaise(
  statusCode: HttpStatusCode,
  crossinline body: suspend Raise<Response>.(RoutingContext) -> TResponse,
) {
  // Captured while reified, so generic results still serialize by their full type.
  val responseTypeInfo = typeInfo<TResponse>()
  // Untraced, so raising does not capture a stack trace.
  val raise = DefaultRaise(false)
  try {
    val res: TResponse = body(raise, this)
    // Closing the scope first makes a raise on a leaked Raise fail rather than be caught here.
    raise.complete()
    call.respondSafely(statusCode, res, responseTypeInfo)
  } catch (e: RaiseCancellationException) {
    raise.complete()
    // Rethrows unless the exception was raised through this scope, so errors from another Raise
    // pass through.
    val response: Response = e.raisedOrRethrow(raise)
    call.respondSafely(response)
  } catch (e: Throwable) {
    // Any other throwable still closes the scope. nonFatalOrThrow throws fatal ones itself and
    // returns the rest, which are rethrown unchanged.
    raise.complete()
    throw e.nonFatalOrThrow()
  }
}
