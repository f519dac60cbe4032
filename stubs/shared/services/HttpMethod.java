/*
 * Replacement for the app's HTTP client library (not available here): the request methods.
 */
package shared.services;

public enum HttpMethod {
    GET, POST
}
