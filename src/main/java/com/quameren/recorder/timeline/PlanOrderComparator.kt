/*
 * Sorts prepared frames by where their step id first appears in plans; ids not in plans get -1 and
 * sort first.
 */
package com.quameren.recorder.timeline

internal class PlanOrderComparator(private val plans: List<FramePreparer.PlanEntry>) : Comparator<PreparedFrame> {
  override fun compare(a: PreparedFrame, b: PreparedFrame): Int {
    val ao = plans.indexOfFirst { it.step.id == a.stepId }
    val bo = plans.indexOfFirst { it.step.id == b.stepId }
    return ao.compareTo(bo)
  }
}
