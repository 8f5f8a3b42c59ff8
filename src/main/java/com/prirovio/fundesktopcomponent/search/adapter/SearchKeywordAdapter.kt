/*
 * Shows a list of keyword chips, and each bind runs the text through highlightKeyword with the
 * current highlightQuery. submit replaces the whole list, and changing the query rebinds every
 * row. A tap passes that row's word to onClick. SearchHotKeywordAdapter reuses the class
 * unchanged.
 */
package com.prirovio.fundesktopcomponent.search.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.prirovio.fundesktopcomponent.R
import com.prirovio.fundesktopcomponent.databinding.ItemSearchKeywordBinding

/** 关键词标签（最近搜索）；输入中的文字在标签里高亮。 */
open class SearchKeywordAdapter(private val onClick: (String) -> Unit) :
    RecyclerView.Adapter<SearchKeywordAdapter.VH>() {

    private val items = ArrayList<String>()

    /**
     * Setting the same value again is ignored, so edits that leave the query unchanged do not
     * trigger a full rebind.
     */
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
        VH(ItemSearchKeywordBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val word = items[position]
        holder.binding.tvKeyword.text = highlightKeyword(holder.itemView.context, word, highlightQuery)
        // The word is captured at bind time, so a click reports the text currently shown in that
        // row.
        holder.itemView.setOnClickListener { onClick(word) }
    }

    override fun getItemCount() = items.size

    class VH(val binding: ItemSearchKeywordBinding) : RecyclerView.ViewHolder(binding.root)
}

/** 把 [text] 中第一处（不区分大小写）与 [query] 相同的部分标成主题色。 */
internal fun highlightKeyword(context: Context, text: String, query: String): CharSequence {
    // An empty query or no match returns the plain text unchanged. Example: text "Cat Theme" with
    // query "the" colors indices 4 to 7, which is "The".
    val start = if (query.isEmpty()) -1 else text.indexOf(query, ignoreCase = true)
    if (start < 0) return text
    return SpannableString(text).apply {
        setSpan(
            ForegroundColorSpan(ContextCompat.getColor(context, R.color.main_color)),
            start, start + query.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
    }
}
