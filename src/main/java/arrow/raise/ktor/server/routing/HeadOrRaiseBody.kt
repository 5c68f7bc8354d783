package arrow.raise.ktor.server.routing

import arrow.core.raise.Raise
import arrow.core.raise.fold
import arrow.raise.ktor.server.response.Response
import arrow.raise.ktor.server.response.respondSafely
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext
import io.ktor.util.reflect.TypeInfo

/**
 * Runs body once and responds with either its raised Response or its result.
 */
internal suspend fun RoutingContext.headOrRaiseBody(
  statusCode: HttpStatusCode,
  body: suspend Raise<Response>.(RoutingContext) -> Any,
) {
  // Every returned value is declared to the responder as Any, with no nullability, whatever its
  // runtime class.
  val responseTypeInfo: TypeInfo = TypeInfo(Any::class, null)
  // A raised Response is sent as it is; a returned value is sent with statusCode.
  fold(
    { body(this, this@headOrRaiseBody) },
    { response: Response -> respondSafely(call, response) },
    { res: Any -> respondSafely(call, statusCode, res, responseTypeInfo) },
  )
}
