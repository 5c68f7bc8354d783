package arrow.raise.ktor.server.routing

import arrow.core.raise.Raise
import arrow.core.raise.fold
import arrow.raise.ktor.server.response.Response
import arrow.raise.ktor.server.response.respondSafely
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.post
import io.ktor.util.reflect.TypeInfo
import io.ktor.util.reflect.typeInfo

/**
 * Registers a POST handler whose body either returns a TResponse or raises a Response to end
 * early.
 */
inline fun <reified TResponse> Route.postOrRaise(
    statusCode: HttpStatusCode,
    noinline body: suspend Raise<Response>.(RoutingContext) -> TResponse
): Route = post {
    // Taken from the reified TResponse so the result keeps its full generic type when sent.
    val responseTypeInfo: TypeInfo = typeInfo<TResponse>()
    // A raised Response is sent as-is; a normal result is sent with the given status code.
    fold(
        { body(this@post) },
        { response: Response -> respondSafely(call, response) },
        { respondSafely(call, statusCode, it, responseTypeInfo) },
    )
}
