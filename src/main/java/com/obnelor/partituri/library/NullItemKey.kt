/*
 * Ignores its argument and returns null for every item.
 */
package com.obnelor.partituri.library

private val NullItemKey: (Any?) -> Any? = { null }
