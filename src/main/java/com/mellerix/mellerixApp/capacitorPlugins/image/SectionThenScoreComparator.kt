/*
 * Orders images by the supplied section comparator and uses ascending score only to break ties, so
 * lower scores come first within one section.
 */
package com.mellerix.mellerixApp.capacitorPlugins.image

import java.util.Comparator

class SectionThenScoreComparator(private val sectionComparator: Comparator<ImagePresenterPlugin.ImageWithSortInfo>) :
    Comparator<ImagePresenterPlugin.ImageWithSortInfo> {
    override fun compare(o1: ImagePresenterPlugin.ImageWithSortInfo, o2: ImagePresenterPlugin.ImageWithSortInfo): Int {
        val sectionComparison = sectionComparator.compare(o1, o2)
        if (sectionComparison != 0) {
            return sectionComparison
        }

        // compareValues does not subtract, so Int.MIN_VALUE default scores compare without
        // overflow; for example, scores 5 and 3 sort as 3, 5.
        return compareValues(
            o1.score,
            o2.score
        )
    }
}
