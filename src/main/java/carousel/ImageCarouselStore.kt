/*
 * Holds one process-wide URL list; setImageUrls keeps the caller's list object rather than a copy.
 */
package carousel

/**
 * The ordered image URLs of the carousel being shown; SELECTED_INDEX points into them.
 */
object ImageCarouselStore {
    var imageUrls: ArrayList<String> = ArrayList()
        private set

    fun setImageUrls(urls: ArrayList<String>) {
        imageUrls = urls
    }
}
