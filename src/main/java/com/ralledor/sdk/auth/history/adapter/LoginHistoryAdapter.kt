/*
 * Shows one row for each LoginHistory entry plus one trailing footer row labelled with the "use
 * other account" string. getItemViewType marks the position equal to the list size as the footer,
 * and onCreateViewHolder inflates the matching layout. onBindViewHolder fills an entry row with
 * the platform icon, name, first game role, last login time, icons for the other platforms, and an
 * in-use marker. Row clicks go to listener and footer clicks go to footerListener, each with the
 * bound position. setData does not notify, so the caller must refresh the list.
 */
package com.ralledor.sdk.auth.history.adapter

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralledor.core.entities.LoginHistory
import com.ralledor.core.entities.RevealedPlatform
import com.ralledor.core.logging.mdebug
import com.ralledor.sdk.R
import com.ralledor.sdk.common.auth.PlatformManager
import com.ralledor.sdk.common.bridge.AdapterUtil
import com.ralledor.sdk.common.core.time.DateUtil
import android.view.View

class LoginHistoryAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The two view-type values must differ so the footer and entry rows get separate holders.
     */
    private var itemTypeNormal = 0
    private val itemTypeFooter = 1

    private var dataList: List<LoginHistory> = ArrayList()
    private var listener: OnItemClickListener? = null
    private var footerListener: OnItemClickListener? = null

    /**
     * With 3 entries, positions 0 to 2 return entries, while 3 (the footer) and anything beyond
     * return null.
     */
    fun getData(position: Int): LoginHistory? {
        if (position < dataList.size) {
            return dataList[position]
        }
        return null
    }

    override fun getItemCount(): Int {
        // The extra slot is the footer, so an empty list still shows one row.
        return dataList.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        // With 2 entries, positions 0 and 1 are normal rows and position 2 is the footer.
        if (position == dataList.size) {
            return itemTypeFooter
        }
        return itemTypeNormal
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ItemViewHolder) {
            // Indexing is in range because ItemViewHolder is only created for positions below
            // dataList.size.
            val item = dataList[position]
            val context = holder.itemView.context;
            holder.icon.background = PlatformManager.getDrawable(context, item.platform)
            // Device logins show the guest string instead of the stored nickname.
            holder.title.text = if (item.platform == RevealedPlatform.DEVICE) holder.itemView.context.getString(R.string.common_guest) else item.nickname
            val defaultRole = if (item.gameRoles.isEmpty()) null else item.gameRoles[0]
            // Only the first role is shown, for example "S1 Knight Lv12", and "-" is shown when
            // there are no roles.
            val subTitle = defaultRole?.run { "${serverName} ${roleName} Lv${level}"  } ?: "-"
            holder.subtitle.text = subTitle
            holder.date.text = DateUtil.formatTimestamp(item.lastLoginTime)

            // 清空容器并动态添加图标
            holder.logoContainer.removeAllViews()
            // toInt truncates, so at density 1.5, 16dp gives 24px and 2dp gives 3px.
            val iconSize = dpToPx(16f, holder.itemView.context)
            val margin = dpToPx(2f, holder.itemView.context)
            item.verifiablePlatforms.forEach {
                // 跳过主登录方式
                if (item.platform == it.platform) {
                    return@forEach
                }
                mdebug( "item: $it")
                val imageView = ImageView(holder.itemView.context).apply {
                    background = PlatformManager.getDrawable(holder.itemView.context, it.platform)
                    layoutParams = LinearLayout.LayoutParams(iconSize, iconSize).apply {
                        setMargins(margin, 0, margin, 0)
                    }
                }
                holder.logoContainer.addView(imageView)
            }
            // The marker is reset first because a recycled holder may still be VISIBLE from
            // another row.
            holder.isUsing.visibility = View.GONE
            // The marker appears only when the current player's playerId matches this entry; if
            // sdkCore or currentPlayer is null, it stays hidden.
            AdapterUtil.sdkCore?.currentPlayer?.let {
                if (it.playerId == item.playerId) {
                    holder.isUsing.visibility = View.VISIBLE
                }
            }

            holder.itemView.setOnClickListener {
                listener?.onItemClick(position)
            }
        }
        else if (holder is FooterViewHolder) {
            holder.title.text = holder.itemView.context.getString(R.string.use_other_account)
            holder.itemView.setOnClickListener {
                // The footer reports position dataList.size, for which getData returns null.
                footerListener?.onItemClick(position)
            }
        }
    }

    /**
     * Any viewType other than the footer value gets a normal entry row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == itemTypeFooter) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_login_history_footer, parent, false)
            return FooterViewHolder(view)
        }
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_login_history, parent, false)
        return ItemViewHolder(view)
    }

    /**
     * Only swaps the reference; a notify call must follow for the rows to change.
     */
    fun setData(data: List<LoginHistory>) {
        this.dataList = data
    }

    /**
     * footerListener defaults to null, and then footer taps do nothing.
     */
    fun setOnItemClickListener(listener: OnItemClickListener, footerListener: OnItemClickListener? = null) {
        this.listener = listener
        this.footerListener = footerListener
    }

    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var icon: ImageView = itemView.findViewById(R.id.icon)
        var title: TextView = itemView.findViewById(R.id.title)
        var subtitle: TextView = itemView.findViewById(R.id.subtitle)
        var date: TextView = itemView.findViewById(R.id.date)
        var logoContainer: LinearLayout = itemView.findViewById(R.id.logo_array_container)
        var isUsing: TextView = itemView.findViewById(R.id.isUsing)
    }

    class FooterViewHolder(footerView: View) : RecyclerView.ViewHolder(footerView) {
        var title: TextView = footerView.findViewById(R.id.title)
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    /**
     * For example, 16dp at density 2.0 gives 32px; fractional pixels are dropped by toInt.
     */
    private fun dpToPx(dp: Float, context: Context): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            context.resources.displayMetrics
        ).toInt()
    }
}
