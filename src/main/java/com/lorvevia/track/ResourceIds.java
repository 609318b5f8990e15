/*
 * Holds no members, and the private constructor stops anyone from creating an instance of this
 * final class.
 */
package com.lorvevia.track;

public final class ResourceIds {

  private ResourceIds() {
  }
}
