/*
 * Orders images by sectionPriority alone, ascending, so CANVAS (0) precedes INBOX (1), which
 * precedes every other section (2).
 */
package com.mellerix.mellerixApp.capacitorPlugins.image

import java.util.Comparator

class SectionPriorityComparator : Comparator<ImagePresenterPlugin.ImageWithSortInfo> {
    override fun compare(o1: ImagePresenterPlugin.ImageWithSortInfo, o2: ImagePresenterPlugin.ImageWithSortInfo): Int {
        return compareValues(
            o1.sectionPriority,
            o2.sectionPriority
        )
    }
}
