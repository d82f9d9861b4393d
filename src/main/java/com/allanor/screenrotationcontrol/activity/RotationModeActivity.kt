/*
 * Shows a vertical list built by ModeAdapter from seven fixed Mode entries and keeps no state. It
 * never calls the service directly: each row tap goes out as a broadcast, which ServiceRotation
 * handles while its receiver is registered.
 */
package com.allanor.screenrotationcontrol.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.allanor.screenrotationcontrol.Mode
import com.allanor.screenrotationcontrol.ModeAdapter
import com.allanor.screenrotationcontrol.R

/** Lists the seven modes in id order; a tap sends that mode's broadcast. */
class RotationModeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rotation_mode)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // Entry i must match ACTIONS[i] and ORIENTATIONS[i] in ServiceRotation, so reordering or
        // inserting here changes which orientation a row sets.
        recyclerView.adapter = ModeAdapter(arrayListOf(
                Mode(R.drawable.mode_1, "Auto rotation", "Turns with the sensor"),
                Mode(R.drawable.mode_2, "Portrait", "Upright"),
                Mode(R.drawable.mode_3, "Reverse portrait", "Upside down"),
                Mode(R.drawable.mode_4, "Sensor portrait", "Either portrait"),
                Mode(R.drawable.mode_5, "Landscape", "Turned left"),
                Mode(R.drawable.mode_6, "Reverse landscape", "Turned right"),
                Mode(R.drawable.mode_7, "Sensor landscape", "Either landscape")))
    }
}
