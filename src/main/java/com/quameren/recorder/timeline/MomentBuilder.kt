package com.quameren.recorder.timeline

/**
 * Orders narration refs by start time, earliest first; equal starts compare as equal.
 */
private class NarrationStartComparator : Comparator<NarrationRef> {
  override fun compare(a: NarrationRef, b: NarrationRef) = a.startMs.compareTo(b.startMs)
}
