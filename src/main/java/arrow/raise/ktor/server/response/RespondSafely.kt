/*
 * Sends answers for the raise-aware routes without ever writing twice, because every path ends in
 * the three-argument form, which does nothing once the response is committed. A handler that
 * answered on its own therefore keeps its answer. The top-level functions only forward to the
 * extensions under one JVM name.
 */
package arrow.raise.ktor.server.response

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.util.reflect.TypeInfo
import io.ktor.util.reflect.typeInfo

/**
 * Sends [value] with [statusCode] and [typeInfo], unless the call has already been answered.
 */
@PublishedApi
internal suspend fun ApplicationCall.respondSafely(statusCode: HttpStatusCode, value: Any?, typeInfo: TypeInfo) {
  if (response.isCommitted) return
  response.status(statusCode)
  respond(value, typeInfo)
}

/**
 * Sends a raised [response] as it is: its status code, with its content or else an empty body.
 */
@PublishedApi
internal suspend fun ApplicationCall.respondSafely(response: Response) {
  val content = response.content
  // With no content, the status code itself becomes the value, typed as HttpStatusCode; the tests
  // expect such an answer to arrive with an empty body.
  if (content == null) respondSafely(response.statusCode, response.statusCode, typeInfo<HttpStatusCode>())
  else respondSafely(response.statusCode, content, response.typeInfo)
}

@PublishedApi
@JvmName("respondSafelyTo")
internal suspend fun respondSafely(call: ApplicationCall, response: Response): Unit = call.respondSafely(response)

@PublishedApi
@JvmName("respondSafelyTo")
internal suspend fun respondSafely(call: ApplicationCall, statusCode: HttpStatusCode, value: Any?, typeInfo: TypeInfo): Unit =
  call.respondSafely(statusCode, value, typeInfo)
