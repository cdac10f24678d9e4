/*
 * Turns an item-based key function into an index-based one by applying it to items[i].
 */
package app.belrevia.nube.ui

import app.belrevia.nube.core.ItemSubida

class ResguardarItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<ItemSubida>
) : (Int) -> Any {

    override fun invoke(i: Int): Any =
        key(items[i])

}
