/*
 * Supplies a fixed greeting string that names the shared module.
 */
package com.prinevio.shared

class Greeting {
  fun hello(): String = "Del Info Mobile (KMP skeleton)"
}
