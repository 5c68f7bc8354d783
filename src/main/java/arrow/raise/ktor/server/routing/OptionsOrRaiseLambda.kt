package arrow.raise.ktor.server.routing

import arrow.core.raise.Raise
import arrow.core.raise.fold
import arrow.raise.ktor.server.response.respondSafely
import arrow.raise.ktor.server.response.Response
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext
import io.ktor.util.reflect.TypeInfo

// Handler for `optionsOrRaise`: runs `body` in a Raise scope and responds
// with its result under `statusCode`, or with the raised `Response`.
// Non-fatal errors from `body` are rethrown.
internal fun optionsOrRaiseLambda(
  statusCode: HttpStatusCode,
  body: suspend Raise<Response>.(RoutingContext) -> Any?,
): suspend RoutingContext.() -> Unit = {
  val routingContext = this
  val call = routingContext.call
  val responseTypeInfo = TypeInfo(Any::class, null)
  fold(
    { body(routingContext) },
    { response: Response -> call.respondSafely(response) },
    { value -> call.respondSafely(statusCode, value, responseTypeInfo) },
  )
}
