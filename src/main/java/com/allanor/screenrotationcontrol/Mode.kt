/*
 * Holds one rotation mode's icon, title and summary for a list row; all three can be reassigned.
 */
package com.allanor.screenrotationcontrol

class Mode {
    /**
     * image must be a drawable resource ID, since the adapter passes it to setImageResource.
     */
    var image: Int
    var title: String
    var summary: String

    constructor(image: Int, title: String, summary: String) {
        this.image = image
        this.title = title
        this.summary = summary
    }
}
