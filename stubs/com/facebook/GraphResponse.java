/**
 * Stand-in for the Facebook SDK's GraphResponse (not served by any registry here): the project
 * only receives it, so it carries nothing.
 */
package com.facebook;

public class GraphResponse {

    GraphResponse() {
    }
}
