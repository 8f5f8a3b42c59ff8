package com.prirovio.fundesktopcomponent.search.adapter

/** 「大家都在搜」的热词标签，与最近搜索同样高亮输入中的文字。 */
class SearchHotKeywordAdapter(onClick: (String) -> Unit) : SearchKeywordAdapter(onClick)
