/*
 * Stand-in for React Native: the map of its merged native libraries (there are none here).
 */
package com.facebook.react.soloader

object OpenSourceMergedSoMapping
