/*
 * Runs a Ktor route body that may raise a Response, then answers the call either with that
 * Response or with the body's value under the configured status code.
 */
package arrow.raise.ktor.server.routing

import arrow.core.raise.Raise
import arrow.core.raise.fold
import arrow.raise.ktor.server.response.Response
import arrow.raise.ktor.server.response.respondSafely
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.RoutingContext
import io.ktor.util.reflect.TypeInfo

internal class DeleteOrRaiseBody(
  private val statusCode: HttpStatusCode,
  private val body: suspend context(Raise<*>) RoutingContext.() -> Any
) {
  suspend operator fun invoke(context: RoutingContext) {
    val call: ApplicationCall = context.call
    // The body returns Any, so the type info describes only Any rather than the value's runtime
    // class.
    val responseTypeInfo = TypeInfo(Any::class, null)
    // Respond with the body's result, or with the raised Response; other non-fatal errors are rethrown.
    fold<Response, Any, Unit>(
      { body(context) },
      { throw it },
      { call.respondSafely(it) },
      { call.respondSafely(statusCode, it, responseTypeInfo) },
    )
  }
}
