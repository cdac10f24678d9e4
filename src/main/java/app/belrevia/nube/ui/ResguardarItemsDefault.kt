package app.belrevia.nube.ui

// Default content type for list items: none
object ResguardarItemsDefault : (Any?) -> Nothing? {
    /**
     * Returning null gives every item the same content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
