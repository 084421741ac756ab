/*
 * Maps a list index to the value that key computes for that item; an out-of-range index throws.
 */
package com.gallenia.tag.ui.screens

private class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
