package com.allanor.screenrotationcontrol

class FB{
    /**
     * Anh must be a drawable resource ID, since the adapter passes it to setImageResource.
     */
    var Anh: Int
    var s1: String
    var s2: String

    constructor(Anh: Int, s1: String, s2: String) {
        this.Anh = Anh
        this.s1 = s1
        this.s2 = s2
    }
}
