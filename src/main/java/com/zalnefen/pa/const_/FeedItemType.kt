/*
 * Numeric codes for the kinds of feed item, with -1 marking ads.
 */
package com.zalnefen.pa.const_

enum class FeedItemType(val value: Int) {
    AD(-1),
    NO_IMAGE(0),
    SINGLE_IMAGE(1),
    THREE_IMAGE(2),
    PR(3)
}
