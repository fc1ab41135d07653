/*
 * Runs the baselib list adapter inside a real RecyclerView under Robolectric: a minimal adapter
 * turns each string into a TextView, an item-click helper records clicks, and the test lays the
 * list out on the main looper before it checks the shown text and a click's position and item.
 */
package com.ss.baselib.adapter

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ss.baselib.click.ItemClickSupport
import com.ss.baselib.viewholder.BaseViewHolder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The baselib list adapter on a real RecyclerView: items bound in order, a click reaches the listener. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BaseListAdapterTest {
    /**
     * Each holder is a bare TextView built in the parent's context, and bindData writes the item
     * string into it, so the text on screen is the bound item.
     */
    class NameAdapter : BaseListAdapter<String>() {
        override fun createItemViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<*> =
            object : BaseViewHolder<String>(TextView(parent.context)) {
                override fun initViews() {}
                override fun bindData(data: String, pos: Int) { (itemView as TextView).text = data }
            }
    }

    @Test
    fun itemsShowInOrderAndAClickReachesTheListenerWithItsPositionAndItem() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
        val adapter = NameAdapter()
        val clicked = mutableListOf<Pair<Int, String>>()
        // The listener reads the item back from adapter.items by position, so the recorded pair
        // checks both the position and that it indexes the adapter's list.
        ItemClickSupport(list, adapter).setOnItemClickListener { _, _, position, _ -> clicked += position to adapter.items[position] }
        adapter.setItems(listOf("apple", "pear", "plum"))
        list.adapter = adapter
        activity.setContentView(list)
        // Layout runs as main-looper work, and idling it runs the pass that creates and binds the
        // children counted next.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("apple", "pear", "plum"), (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() })
        // Child 1 holds the second item, pear, so this single click must record exactly (1, pear).
        list.getChildAt(1).performClick()
        assertEquals(listOf(1 to "pear"), clicked)
    }
}
