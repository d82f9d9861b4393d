/*
 * Binds a list of Mode entries to recycle_item rows and makes each row send the broadcast for its
 * mode. A row's position picks both the action from ServiceRotation.ACTIONS and the extra "id",
 * which is position plus one. The list must therefore hold modes in the same order as ACTIONS, and
 * no more than seven of them.
 */
package com.allanor.screenrotationcontrol

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.allanor.screenrotationcontrol.service.ServiceRotation

class ModeAdapter(val modes: ArrayList<Mode>) :
    RecyclerView.Adapter<ModeAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the item view itself. The parent only
        // supplies the layout params.
        val view: View =
            LayoutInflater.from(parent.context).inflate(R.layout.recycle_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val mode = modes[position]
        holder.txt1.text = mode.title
        holder.txt2.text = mode.summary
        holder.img.setImageResource(mode.image)
        // Row n sends mode n, as notification button n does.
        holder.itemView.setOnClickListener { v ->
            v.context.sendBroadcast(Intent(ServiceRotation.ACTIONS[position]).putExtra("id", position + 1))
        }
    }

    override fun getItemCount(): Int {
        return modes.size
    }

    class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        /**
         * Views are looked up once per holder. A lookup fails if recycle_item lacks these IDs.
         */
        val img: ImageView = itemView.findViewById(R.id.img)
        val txt1: TextView = itemView.findViewById(R.id.txt1)
        val txt2: TextView = itemView.findViewById(R.id.txt2)

    }
}
