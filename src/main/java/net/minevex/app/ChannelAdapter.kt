/*
 * Shows channels as a clickable, filterable list and marks the selected channel with an arrow
 * prefix. The full list stays fixed while a mutable copy holds the rows shown. Filtering rebuilds
 * that copy, and selection is kept by id, so it survives filtering and reappears when the row
 * returns.
 */
package net.minevex.app

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class ChannelAdapter(
    private val allItems: List<Channel>,
    private val onClick: (Channel) -> Unit
) : RecyclerView.Adapter<ChannelAdapter.VH>() {
    /**
     * Null until something is selected; kept by id rather than position so it stays valid after
     * filtering.
     */
    private var selectedId: Int? = null
    private val items = allItems.toMutableList()

    class VH(val text: TextView) : RecyclerView.ViewHolder(text)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH = VH(LayoutInflater.from(parent.context).inflate(R.layout.item_channel, parent, false) as TextView)

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        val selected = item.id == selectedId
        holder.text.text = if (selected) "▶  ${item.name}" else item.name
        holder.text.isSelected = selected
        holder.text.setOnClickListener {
            selectById(item.id)
            onClick(item)
        }
    }

    override fun getItemCount() = items.size

    /**
     * Reads the full list, so the first channel is selected even when the filter hides it.
     */
    fun selectFirst() { allItems.firstOrNull()?.let { selectById(it.id) } }

    fun selectById(id: Int) {
        // Read the old positions before selectedId changes. Every row with either id is refreshed;
        // rows filtered out have no position and are skipped.
        val oldPositions = items.indices.filter { items[it].id == selectedId }
        selectedId = id
        val newPositions = items.indices.filter { items[it].id == selectedId }
        oldPositions.forEach { notifyItemChanged(it) }
        newPositions.forEach { notifyItemChanged(it) }
    }

    fun filter(query: String) {
        items.clear()
        // A blank query restores every channel; otherwise the trimmed query matches names
        // case-insensitively.
        if (query.isBlank()) items.addAll(allItems)
        else items.addAll(allItems.filter { it.name.contains(query.trim(), ignoreCase = true) })
        notifyDataSetChanged()
    }

    /**
     * Returns -1 when no shown row has this id.
     */
    fun positionOf(id: Int): Int = items.indexOfFirst { it.id == id }
}
