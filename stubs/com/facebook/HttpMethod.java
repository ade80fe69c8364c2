// Stand-in for the Facebook Android SDK, which can't be had here: a Graph request's method.
// Ignored by GraphRequest, which answers every request as a read.
package com.facebook;

public enum HttpMethod {
    GET,
    POST,
    DELETE
}
