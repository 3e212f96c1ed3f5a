/*
 * Orders App page-change events by ascending seq.
 */
package com.quameren.recorder.timeline

import com.quameren.recorder.RecorderEvent

private class PageChangeSeqComparator : Comparator<RecorderEvent.App> {
  override fun compare(a: RecorderEvent.App, b: RecorderEvent.App) = a.seq.compareTo(b.seq)
}
