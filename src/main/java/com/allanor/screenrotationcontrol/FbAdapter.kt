package com.allanor.screenrotationcontrol

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.allanor.screenrotationcontrol.service.ServiceRotation

class FbAdapter(val arrFB: ArrayList<FB>) :
    RecyclerView.Adapter<FbAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the item view itself. The parent only
        // supplies the layout params.
        val view: View =
            LayoutInflater.from(parent.context).inflate(R.layout.recycle_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val fb = arrFB[position]
        holder.txt1.text = fb.title
        holder.txt2.text = fb.summary
        holder.img.setImageResource(fb.image)
        // Row n sends mode n, as notification button n does.
        holder.itemView.setOnClickListener { v ->
            v.context.sendBroadcast(Intent(ServiceRotation.ACTIONS[position]).putExtra("id", position + 1))
        }
    }

    override fun getItemCount(): Int {
        return arrFB.size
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
