/*
 * Checks each OrRaise route builder against a test application. A shared body either returns
 * "done" or raises a BadRequest Response. For each method, returnsOrRaises sends one plain request
 * and one "?raise" request, expecting Created with "done" and BadRequest with "raised". HEAD is
 * checked on its own, and a last test covers the default status, a Response without content, a
 * handler that answers by itself, and an exception.
 */
package arrow.raise.ktor.server.routing

import arrow.core.raise.Raise
import arrow.raise.ktor.server.response.Response
import io.ktor.client.request.request
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.testing.testApplication
import kotlin.test.Test
import kotlin.test.assertEquals

class RoutingTest {
  // Returns "done", or raises a Response when the request has a "raise" query parameter.
  private val body: suspend Raise<Response>.(RoutingContext) -> String = { context ->
    if (context.call.request.queryParameters["raise"] != null) raise(Response(HttpStatusCode.BadRequest, "raised"))
    "done"
  }

  // Registers a route with body and checks both the returned and the raised answer.
  private fun returnsOrRaises(method: HttpMethod, register: Route.() -> Unit) = testApplication {
    routing { register() }
    val returned = client.request("/") { this.method = method }
    assertEquals(HttpStatusCode.Created, returned.status)
    assertEquals("done", returned.bodyAsText())
    // A query key without a value still makes queryParameters["raise"] non-null, so this request
    // takes the raise path.
    val raised = client.request("/?raise") { this.method = method }
    assertEquals(HttpStatusCode.BadRequest, raised.status)
    assertEquals("raised", raised.bodyAsText())
  }

  @Test
  fun getOrRaise() = returnsOrRaises(HttpMethod.Get) { getOrRaise(HttpStatusCode.Created, body) }

  @Test
  fun postOrRaise() = returnsOrRaises(HttpMethod.Post) { postOrRaise(HttpStatusCode.Created, body) }

  @Test
  fun putOrRaise() = returnsOrRaises(HttpMethod.Put) { putOrRaise(HttpStatusCode.Created, body) }

  @Test
  fun patchOrRaise() = returnsOrRaises(HttpMethod.Patch) { patchOrRaise(HttpStatusCode.Created, body) }

  @Test
  fun deleteOrRaise() = returnsOrRaises(HttpMethod.Delete) { deleteOrRaise(HttpStatusCode.Created, body) }

  @Test
  fun optionsOrRaise() = returnsOrRaises(HttpMethod.Options) { optionsOrRaise(HttpStatusCode.Created, body) }

  @Test
  fun headOrRaise() = testApplication {
    routing { headOrRaise(HttpStatusCode.Created, body) }
    // Only the status is compared, since HEAD answers carry no body.
    assertEquals(HttpStatusCode.Created, client.request("/") { method = HttpMethod.Head }.status)
    assertEquals(HttpStatusCode.BadRequest, client.request("/?raise") { method = HttpMethod.Head }.status)
  }

  @Test
  fun defaultStatusEmptyResponseOwnAnswerAndException() = testApplication {
    routing {
      // No status is passed; the assertions below expect OK for the returned value.
      route("/default") { deleteOrRaise { "deleted" } }
      route("/empty") { getOrRaise(HttpStatusCode.OK) { raise(Response(HttpStatusCode.Conflict)) } }
      route("/own") {
        // The handler answers first, so respondSafely finds the response committed and drops
        // "again".
        getOrRaise(HttpStatusCode.OK) { context ->
          context.call.respondText("own", status = HttpStatusCode.Accepted)
          "again"
        }
      }
      // error throws IllegalStateException, which is not fatal, so it is rethrown out of the route
      // and Ktor answers 500.
      route("/throws") { deleteOrRaise<String> { error("failed") } }
    }
    val default = client.request("/default") { method = HttpMethod.Delete }
    assertEquals(HttpStatusCode.OK, default.status)
    assertEquals("deleted", default.bodyAsText())
    val empty = client.request("/empty")
    assertEquals(HttpStatusCode.Conflict, empty.status)
    // The raised Response has no content, so the status code itself is sent as the value and
    // arrives as an empty body.
    assertEquals("", empty.bodyAsText())
    val own = client.request("/own")
    assertEquals(HttpStatusCode.Accepted, own.status)
    assertEquals("own", own.bodyAsText())
    assertEquals(HttpStatusCode.InternalServerError, client.request("/throws") { method = HttpMethod.Delete }.status)
  }
}
