/*
 * Maps a list index to the content type of the item at that index.
 */
package com.gallenia.tag.ui.screens

private class ItemContentTypeLookup(
    private val contentType: (Any) -> Any,
    private val items: List<Any>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        // An index outside items throws, just as List.get does.
        return contentType(items[index])
    }
}
