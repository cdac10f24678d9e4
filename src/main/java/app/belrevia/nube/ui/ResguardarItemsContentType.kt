/*
 * Turns an item-based content-type function into an index-based one by applying it to items[i].
 */
package app.belrevia.nube.ui

import app.belrevia.nube.core.ItemSubida

class ResguardarItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<ItemSubida>
) : (Int) -> Any? {

    override fun invoke(i: Int): Any? =
        contentType(items[i])

}
