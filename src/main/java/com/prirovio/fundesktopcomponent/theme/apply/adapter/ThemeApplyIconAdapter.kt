/*
 * Shows theme icons in a RecyclerView where the user can tick icons to apply, while icons already
 * on the desktop get an "added" badge and cannot be ticked. Two id sets hold all the state: the
 * ticked ids and the added ids. Taps, select-all, clear and setAddedIds change these sets first.
 * They then ask for a refresh with a payload, so only the status views are re-bound. Each change
 * ends by calling onSelectionChanged, so callers can read the counts and getSelectedIcons
 * afterwards.
 */
package com.prirovio.fundesktopcomponent.theme.apply.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.prirovio.fundesktopcomponent.R
import com.prirovio.fundesktopcomponent.databinding.ItemThemeApplyIconBinding
import com.prirovio.fundesktopcomponent.theme.bean.ThemeIconBean

/**
 * 应用到桌面 - 图标列表 Adapter。
 *
 * - 使用 [ItemThemeApplyIconBinding]
 * - status_slot 永远 VISIBLE：未添加时显示方形 ivCheck，已添加时显示 tvAdded 徽章，二者互斥
 * - 支持多选 / 全选 / 取消 / 已添加（显示已添加角标）
 * - 已添加项不可被点击切换选中状态
 */
class ThemeApplyIconAdapter(
    private val dataList: List<ThemeIconBean>,
    private val onSelectionChanged: () -> Unit = {},
) : RecyclerView.Adapter<ThemeApplyIconAdapter.VH>() {

    // Ticked ids. They never include an added id: selectAll skips added ids, taps on added items
    // are ignored, and setAddedIds removes any overlap.
    private val selectedIds = linkedSetOf<String>()
    // Ids shown with the "added" badge. They are replaced as a whole by setAddedIds and never hold
    // an empty string.
    private val addedIds = hashSetOf<String>()

    class VH(val binding: ItemThemeApplyIconBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val binding = ItemThemeApplyIconBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return VH(binding)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val data = dataList[position]

        val url = data.displayUrl()
        // The url is stored as a tag on the view, so a re-bind with the same url skips Glide and
        // the shown image does not flicker. A recycled view with a different url fails this check
        // and loads again.
        if (holder.binding.ivIcon.getTag(R.id.iv_icon) != url) {
            holder.binding.ivIcon.setTag(R.id.iv_icon, url)
            if (url.isNotEmpty()) {
                Glide.with(holder.binding.ivIcon)
                    .load(url)
                    .dontAnimate()
                    .placeholder(R.color.gray_f3)
                    .error(R.color.gray_f3)
                    .into(holder.binding.ivIcon)
            } else {
                // With no url, the icon shows the same gray fill as the placeholder, and the tag
                // is still updated.
                holder.binding.ivIcon.setImageResource(R.color.gray_f3)
            }
        }

        holder.binding.tvName.text = data.displayName()

        // 角标与勾选按钮会在 bindAddedAndCheck 中互斥切换
        bindAddedAndCheck(holder, data.id)

        holder.itemView.setOnClickListener {
            // The position is read at click time rather than taken from the bind, because items
            // may have moved since then. NO_POSITION means the holder is no longer tied to an
            // item, so the tap is dropped.
            val pos = holder.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) {
                val id = dataList[pos].id
                if (addedIds.contains(id)) return@setOnClickListener
                toggleSelect(id)
                // Only the tick state changed, so the payload re-binds just the check view and not
                // the icon and name.
                notifyItemChanged(pos, PAYLOAD_CHECK_SELECTED)
                onSelectionChanged.invoke()
            }
        }
    }

    override fun onBindViewHolder(holder: VH, position: Int, payloads: MutableList<Any>) {
        // With no payload, this falls back to the full two-argument bind. Several payloads can
        // arrive together, and each one is applied in turn.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
            return
        }
        val id = dataList[position].id
        payloads.forEach { p ->
            when (p) {
                PAYLOAD_ADDED -> bindAddedAndCheck(holder, id)
                PAYLOAD_CHECK_SELECTED -> bindCheckSelected(holder, id)
            }
        }
    }

    /**
     * 设置是否已添加 + 同步勾选按钮状态。
     * 已添加时：显示"已添加"角标，隐藏勾选按钮。
     * 未添加时：隐藏角标，显示方形 ivCheck。
     */
    private fun bindAddedAndCheck(holder: VH, id: String) {
        // Decides which of the badge and the check is shown; the slot that holds them stays
        // visible in both cases.
        val isAdded = addedIds.contains(id)
        holder.binding.statusSlot.visibility = View.VISIBLE
        holder.binding.tvAdded.visibility = if (isAdded) View.VISIBLE else View.GONE
        holder.binding.ivCheck.visibility = if (isAdded) View.GONE else View.VISIBLE
        bindCheckSelected(holder, id)
    }

    private fun bindCheckSelected(holder: VH, id: String) {
        // An added item always shows as unticked, even if its id were still in selectedIds.
        if (addedIds.contains(id)) {
            holder.binding.ivCheck.isSelected = false
            return
        }
        holder.binding.ivCheck.isSelected = selectedIds.contains(id)
    }

    override fun getItemCount(): Int = dataList.size

    // ---------- 已添加状态 ----------

    /**
     * 完整替换已添加集合。
     * 已添加元素会从已选集合中移除（不可同时选中又显示已添加）。
     */
    fun setAddedIds(ids: Set<String>) {
        // Empty ids are dropped before comparing. For example, passing {"a", ""} while addedIds is
        // {"a"} returns early with no refresh and no callback.
        val newIds = ids.filter { it.isNotEmpty() }.toHashSet()
        if (newIds == addedIds) return
        addedIds.clear()
        addedIds.addAll(newIds)
        // Keeps the rule that an id is never both ticked and added.
        selectedIds.removeAll(addedIds)
        // 全量刷新
        notifyItemRangeChanged(0, itemCount, PAYLOAD_ADDED)
        onSelectionChanged.invoke()
    }

    // ---------- 全选 / 取消 ----------

    fun selectAll() {
        selectedIds.clear()
        // Ticks every item that is not added. If dataList holds duplicate ids, the set keeps only
        // one of each.
        dataList.forEach { if (!addedIds.contains(it.id)) selectedIds.add(it.id) }
        notifyItemRangeChanged(0, itemCount, PAYLOAD_CHECK_SELECTED)
        onSelectionChanged.invoke()
    }

    fun clearSelect() {
        selectedIds.clear()
        notifyItemRangeChanged(0, itemCount, PAYLOAD_CHECK_SELECTED)
        onSelectionChanged.invoke()
    }

    fun selectedCount(): Int = selectedIds.size

    /** 已添加项数量 */
    fun addedCount(): Int = dataList.count { addedIds.contains(it.id) }

    /** 待提交数量 = 总数 - 已添加数（即可被选中的项数量） */
    fun pendingCount(): Int = (totalCount() - addedCount()).coerceAtLeast(0)

    fun totalCount(): Int = dataList.size

    // Example: 5 items with 2 added gives pendingCount 3, so 3 ticked is true. When every item is
    // added, pendingCount is 0 and the result is false.
    fun isAllSelected(): Boolean = pendingCount() > 0 && selectedIds.size == pendingCount()

    /** 当前已选中的图标列表（保留列表顺序），不会包含已添加项 */
    fun getSelectedIcons(): List<ThemeIconBean> =
        if (selectedIds.isEmpty()) emptyList()
        else dataList.filter { selectedIds.contains(it.id) && !addedIds.contains(it.id) }

    private fun toggleSelect(id: String) {
        // add returns false when the id is already present, so a second tap removes it.
        if (!selectedIds.add(id)) selectedIds.remove(id)
    }

    companion object {
        /**
         * Payload tokens passed to notifyItem*Changed and matched in the payload bind.
         */
        private const val PAYLOAD_CHECK_SELECTED = "payload_check_selected"
        private const val PAYLOAD_ADDED = "payload_added"
    }
}
