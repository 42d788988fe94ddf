/*
 * Builds 25 sample items once, when the object is first used, and keeps them both in order and
 * keyed by id.
 */
package com.zalnefen.pa.dummy

object DummyContent {
    val ITEMS: MutableList<DummyItem> = ArrayList()
    val ITEM_MAP: MutableMap<String, DummyItem> = HashMap()
    private val COUNT = 25
    init {
        for (i in 1..COUNT) {
            addItem(createDummyItem(i))
        }
    }

    private fun addItem(item: DummyItem) {
        ITEMS.add(item)
        // Ids are the positions written as strings, so no two items share a key.
        ITEM_MAP.put(item.id, item)
    }

    private fun createDummyItem(position: Int): DummyItem {
        return DummyItem(position.toString(), "Item " + position, makeDetails(position))
    }

    /**
     * Item n gets a header plus n repeated detail lines; item 3, for example, has three extra
     * lines.
     */
    private fun makeDetails(position: Int): String {
        val builder = StringBuilder()
        builder.append("Details about Item: ").append(position)
        for (i in 0..position - 1) {
            builder.append("\nMore details information here.")
        }
        return builder.toString()
    }

    class DummyItem(val id: String, val content: String, val details: String) {
        override fun toString(): String {
            return content
        }
    }
}
