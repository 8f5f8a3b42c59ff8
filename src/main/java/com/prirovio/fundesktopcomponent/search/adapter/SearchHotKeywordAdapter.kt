package com.prirovio.fundesktopcomponent.search.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.prirovio.fundesktopcomponent.R
import com.prirovio.fundesktopcomponent.databinding.ItemSearchKeywordHotBinding

/** 「大家都在搜」：带序号的热词，前三名序号用主题色；输入中的文字在热词里高亮。 */
class SearchHotKeywordAdapter(private val onClick: (String) -> Unit) :
    RecyclerView.Adapter<SearchHotKeywordAdapter.VH>() {

    private val items = ArrayList<String>()

    var highlightQuery: String = ""
        @SuppressLint("NotifyDataSetChanged")
        set(value) {
            if (field == value) return
            field = value
            notifyDataSetChanged()
        }

    @SuppressLint("NotifyDataSetChanged")
    fun submit(list: List<String>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VH(ItemSearchKeywordHotBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val word = items[position]
        val context = holder.itemView.context
        holder.binding.tvRank.text = (position + 1).toString()
        holder.binding.tvRank.setTextColor(
            ContextCompat.getColor(context, if (position < 3) R.color.main_color else R.color.black_6c),
        )
        holder.binding.tvKeyword.text = highlightKeyword(context, word, highlightQuery)
        holder.itemView.setOnClickListener { onClick(word) }
    }

    override fun getItemCount() = items.size

    class VH(val binding: ItemSearchKeywordHotBinding) : RecyclerView.ViewHolder(binding.root)
}
