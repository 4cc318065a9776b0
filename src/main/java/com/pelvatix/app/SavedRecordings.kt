package com.pelvatix.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * Recursively turns an org.json tree into plain maps and lists, with JSONObject.NULL becoming
 * null.
 */
fun jsonValue(value: Any?): Any? = when (value) {
  null, JSONObject.NULL -> null
  is JSONObject -> value.keys().asSequence().associateWith { jsonValue(value.get(it)) }
  is JSONArray -> (0 until value.length()).map { jsonValue(value.get(it)) }
  else -> value
}
