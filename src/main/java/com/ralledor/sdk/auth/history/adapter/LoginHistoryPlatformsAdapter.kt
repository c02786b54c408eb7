/*
 * Shows each verifiable platform from the login history as a RecyclerView row with an icon and a
 * title, and adds one trailing row that is always hidden. setData swaps in the list without
 * notifying the adapter, so the caller must trigger a refresh. A tapped row reports its position
 * to the registered listener, and getData maps that position back to a platform.
 */
package com.ralledor.sdk.auth.history.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ralledor.core.entities.RevealedPlatform
import com.ralledor.core.entities.VerifiablePlatform
import com.ralledor.sdk.R
import com.ralledor.sdk.common.auth.PlatformManager

/**
 * 登录历史记录内平台适配器
 */
class LoginHistoryPlatformsAdapter: RecyclerView.Adapter<LoginHistoryPlatformsAdapter.ItemViewHolder>() {

    private var dataList: List<VerifiablePlatform> = ArrayList()
    private var listener: OnItemClickListener? = null

    /**
     * Returns null for the hidden trailing position and beyond. For example, with 3 items,
     * position 3 yields null.
     */
    fun getData(position: Int): VerifiablePlatform? = if (position < dataList.size) dataList[position] else null

    /**
     * This is one more than the data size, so an empty list still produces a single hidden row.
     */
    override fun getItemCount(): Int = dataList.size + 1

    /**
     * Keeps the given reference as is and does not call any notify method.
     */
    fun setData(data: List<VerifiablePlatform>) {
        dataList = data
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        // Hidden and visible rows share view holders, so visibility is set on both branches to
        // undo a recycled GONE state.
        if (position == dataList.size) {
            // 列表末尾多出的一项不显示
            holder.itemView.visibility = View.GONE
            return
        }
        holder.itemView.visibility = View.VISIBLE
        val item = dataList[position]
        holder.icon.background = PlatformManager.getDrawable(holder.itemView.context, item.platform)
        // Device logins show the localized guest label. Other platforms show the nickname, or the
        // enum constant's name when the nickname is empty.
        holder.title.text = if (item.platform == RevealedPlatform.DEVICE) {
            holder.itemView.context.getString(R.string.common_guest)
        } else {
            if (item.nickname.isEmpty()) {
                item.platform.name
            } else {
                item.nickname
            }
        }
        // The lambda captures the position at bind time, and the listener is read only when the
        // click happens.
        holder.itemView.setOnClickListener {
            listener?.onItemClick(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_login_history_platform, parent, false)
        return ItemViewHolder(view)
    }

    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // 图标
        var icon: ImageView = itemView.findViewById(R.id.icon)
        var title: TextView = itemView.findViewById(R.id.title)
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

}
