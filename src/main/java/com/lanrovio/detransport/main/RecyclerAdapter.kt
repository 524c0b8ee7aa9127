/*
 * Shows TransportName routes as clickable numbers, highlighting the selected ones, and forwards
 * each click to MainViewModel.clickTransport. Count and lookup come straight from the list passed
 * in, not from ListAdapter's submitted list, so views change only when a notify call runs.
 * Selection is read from the shared items that the view model mutates.
 */
package com.lanrovio.detransport.main

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.lanrovio.detransport.R
import com.lanrovio.detransport.databinding.ItemRecyclerBinding
import com.lanrovio.detransport.models.TransportName

class RecyclerAdapter(
    private val items: List<TransportName>,
    private val viewModel: MainViewModel
) : ListAdapter<TransportName, RecyclerView.ViewHolder>(
    ITEM_COMPARATOR
) {
    /**
     * The count is the size of items, whatever has been given to submitList.
     */
    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): TransportName {
        return items[position]
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val binding: ItemRecyclerBinding =
            DataBindingUtil.inflate(
                LayoutInflater.from(parent.context), R.layout.item_recycler,
                parent, false
            )
        return RecyclerViewHolder(
            binding
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is RecyclerViewHolder) {
            holder.bind(getItem(position))
        }
    }

    inner class RecyclerViewHolder(
        private val binding: ItemRecyclerBinding
    ) : RecyclerView.ViewHolder(binding.root) {
        /**
         * The background is set in both branches because a recycled holder still carries the
         * previous item's color; the listener is set again on each bind so it captures the current
         * item.
         */
        fun bind(item: TransportName) {
            binding.item = item
            binding.executePendingBindings()
            binding.number.text = item.name
            if (item.selected) {
                binding.number.setBackgroundColor(binding.root.context.getColor(R.color.colorPrimary))
            } else binding.number.setBackgroundColor(Color.TRANSPARENT)
            binding.root.setOnClickListener {
                viewModel.clickTransport(item)
            }
        }
    }

    companion object {
        /**
         * Both checks use ==, so whether two items match depends on TransportName's equals.
         */
        private val ITEM_COMPARATOR = object : DiffUtil.ItemCallback<TransportName>() {
            override fun areItemsTheSame(oldItem: TransportName, newItem: TransportName): Boolean {
                return oldItem == newItem
            }

            override fun areContentsTheSame(
                oldItem: TransportName,
                newItem: TransportName
            ): Boolean {
                return oldItem == newItem
            }
        }
    }

    /**
     * The id is the position, so it changes whenever an item moves.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
