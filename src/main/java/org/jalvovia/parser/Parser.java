package org.jalvovia.parser;

/**
 * Named by Connection.Request; nothing calls it.
 */
public class Parser {
}
