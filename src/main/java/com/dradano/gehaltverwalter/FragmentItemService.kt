/*
 * Lets the user edit, reorder and switch on or off the Dienst entries, then writes the result back
 * to Realm. onCreateView loads the entries in id order, and onViewCreated copies them into
 * ServiceRow objects for a ServiceAdapter; each row keeps its original position in line. Dragging,
 * rowUpdate, resetRow, flipRow and all only change the adapter's rows. onTapSave then overwrites
 * the Dienst entries by position and moves or zeroes the matching serviceN values of each Report.
 * The Realm opened in onCreateView is closed in onDestroyView, so sItems and rowUpdate need the
 * view to be alive.
 */
package com.dradano.gehaltverwalter

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.realm.Realm
import io.realm.RealmResults

class FragmentItemService : Fragment() {
    private var type = 0
    private lateinit var realm: Realm
    /**
     * Live results of the fragment's Realm in id order; rowUpdate reads the stored unit of a row's
     * original entry through the row's line.
     */
    private lateinit var sItems: RealmResults<Dienst>
    private lateinit var serviceAdapter: ServiceAdapter


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            type = it.getInt("param1")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        realm = Realm.getDefaultInstance()
        sItems = realm.where(Dienst::class.java).sort("id").findAll()

        return inflater.inflate(R.layout.fragment_item_setting, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        realm.close()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        var index = 0
        val rowData: ArrayList<ServiceRow> = arrayListOf()

        for (item in sItems) {
            rowData.add(ServiceRow(
                index,
                item.isOn,
                item.name,
                item.unit,
                false)
            )
            // index is the row's position in id order; it becomes ServiceRow.line.
            index ++
        }

        serviceAdapter = ServiceAdapter(rowData, requireContext())
        val recyclerView: RecyclerView = requireView().findViewById(R.id.recyclerView)
        recyclerView.adapter = serviceAdapter
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.addItemDecoration(DividerItemDecoration(recyclerView.context, DividerItemDecoration.VERTICAL))
        recyclerView.setHasFixedSize(true)

        // RecyclerViewの各行をドラッグで移動可能にするItemTouchHelper
        val itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN,
            0
        ) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                val sourcePos = viewHolder.adapterPosition
                val destPos = target.adapterPosition

                val models = serviceAdapter.dataSet
                // Removing and then inserting shifts the rows in between by one, e.g. moving 0 to
                // 2 turns [A,B,C] into [B,C,A]. The moved row keeps its line, which onTapSave uses
                // to find where its values came from.
                models.add(destPos, models.removeAt(sourcePos))
                serviceAdapter.notifyItemMoved(sourcePos, destPos)

                return true
            }

            // The swipe directions passed above are 0, so nothing needs to happen here.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            }
        })
        itemTouchHelper.attachToRecyclerView(recyclerView)
        recyclerView.addItemDecoration(itemTouchHelper)
    }

    fun rowUpdate(position: Int, name: String, unit:Int) {
        // The flag compares against the unit stored in Realm, not the row's previous unit. With a
        // stored unit of 1, changing it to 0 sets reset, and changing it back to 1 clears it
        // again.
        serviceAdapter.dataSet[position].reset = sItems[serviceAdapter.dataSet[position].line]?.unit != unit
        serviceAdapter.dataSet[position].name = name
        serviceAdapter.dataSet[position].unit = unit
        serviceAdapter.notifyItemChanged(position)
    }

    fun onTapSave() {
        // Opens its own Realm instance and closes it after the transaction, so saving does not use
        // the fragment's instance.
        val realm: Realm = Realm.getDefaultInstance()
        val sItems = realm.where(Dienst::class.java).sort("id").findAll()

        realm.executeTransaction(object : Realm.Transaction {
            override fun execute(realm: Realm) {
                // 交換記録
                val changeLine = mutableListOf<Int>()
                val changeReset = mutableListOf<Boolean>()
                var position = 0
                var noChange = true

                // The i-th entry in id order takes the i-th row's values, so the number of rows
                // must match the number of stored entries.
                sItems.forEach {
                    it.isOn = serviceAdapter.dataSet[position].check
                    it.name = serviceAdapter.dataSet[position].name
                    it.unit = serviceAdapter.dataSet[position].unit

                    // changeLine[new position] holds the row's old position, and changeReset holds
                    // whether its unit changed.
                    changeLine.add(serviceAdapter.dataSet[position].line)
                    changeReset.add(serviceAdapter.dataSet[position].reset)

                    // After saving, the current order becomes the new baseline, so a second save
                    // with no edits changes no Report.
                    serviceAdapter.dataSet[position].line = position
                    serviceAdapter.dataSet[position].reset = false
                    position ++
                }

                // Recordの交換
                val rItems = realm.where(Report::class.java).findAll()
                rItems.forEach {
                    // Fetched once per report, before any of its slots are written in the loop
                    // below.
                    val services = sRecordFetch(it)

                    // Only slots whose row moved or whose unit changed are written. For example,
                    // after swapping the first two rows, changeLine starts [1,0]. Then service0
                    // takes services[1] and service1 takes services[0].
                    changeLine.forEachIndexed { newPos, oldPos ->
                        val changed = changeReset[newPos] || (newPos != oldPos)
                        if (changed) {
                            // Only new positions 0 to 9 have a matching field, and any other
                            // position is skipped.
                            when (newPos) {
                                0 -> {
                                    // A changed unit zeroes the slot instead of carrying the old
                                    // value over, because the old value was counted in the other
                                    // unit.
                                    it.service0 = if(changeReset[newPos]) { 0 } else { services[oldPos] }
                                }
                                1 -> {
                                    it.service1 = if(changeReset[newPos]) { 0 } else { services[oldPos] }
                                }
                                2 -> {
                                    it.service2 = if(changeReset[newPos]) { 0 } else { services[oldPos] }
                                }
                                3 -> {
                                    it.service3 = if(changeReset[newPos]) { 0 } else { services[oldPos] }
                                }
                                4 -> {
                                    it.service4 = if(changeReset[newPos]) { 0 } else { services[oldPos] }
                                }
                                5 -> {
                                    it.service5 = if(changeReset[newPos]) { 0 } else { services[oldPos] }
                                }
                                6 -> {
                                    it.service6 = if(changeReset[newPos]) { 0 } else { services[oldPos] }
                                }
                                7 -> {
                                    it.service7 = if(changeReset[newPos]) { 0 } else { services[oldPos] }
                                }
                                8 -> {
                                    it.service8 = if(changeReset[newPos]) { 0 } else { services[oldPos] }
                                }
                                9 -> {
                                    it.service9 = if(changeReset[newPos]) { 0 } else { services[oldPos] }
                                }
                            }
                            noChange = false
                        }
                    }
                }

                // Set only when no slot of any report was written. With no reports at all, it also
                // stays set.
                if (noChange) {
                    Log.d(TAG, "勤務値の交換や単位変化はありません")
                }
            }
        })
        realm.close()
    }

    fun resetRow() {
        val serviceArr = resources.getStringArray(R.array.service_arr)
        // Default units are 0 for the first two rows and 1 for the rest, and the first five rows
        // are switched on. Both arrays and service_arr are indexed by row, so there can be at most
        // 10 rows.
        val units = Array(10) { i -> if (i < 2) 0 else 1 }
        val checks = Array(10) { it < 5 }

        for(i in 0 until serviceAdapter.dataSet.size) {
            // Here reset is compared with the row's current unit in the adapter, not with the
            // stored one.
            serviceAdapter.dataSet[i].reset = serviceAdapter.dataSet[i].unit != units[i]
            serviceAdapter.dataSet[i].check = checks[i]
            serviceAdapter.dataSet[i].name = serviceArr[i]
            serviceAdapter.dataSet[i].unit = units[i]
        }

        serviceAdapter.notifyDataSetChanged()
    }

    fun flipRow() {
        // Matches any character other than whitespace or the full-width space, so rows whose name
        // is empty or blank are left unchanged. The loop expects at least 10 rows.
        val reg: Regex = Regex("[^\\s　]")

        for(i in 0..9) {
            if (reg.containsMatchIn(serviceAdapter.dataSet[i].name)) {
                serviceAdapter.dataSet[i].check = !serviceAdapter.dataSet[i].check
            }
        }

        serviceAdapter.notifyDataSetChanged()
    }

    /**
     * Switches every row that has a non-blank name on or off, using the same name test as flipRow.
     */
    fun all(isOn:Boolean) {
        val reg: Regex = Regex("[^\\s　]")

        for(i in 0..9) {
            if (reg.containsMatchIn(serviceAdapter.dataSet[i].name)) {
                serviceAdapter.dataSet[i].check = isOn
            }
        }

        serviceAdapter.notifyDataSetChanged()
    }

    companion object {
        const val TAG: String = "F_ItemService"
        @JvmStatic
        fun newInstance(type: Int): FragmentItemService =
            FragmentItemService().apply {
                // The value is stored under "param1", which onCreate reads back into type.
                arguments = Bundle().apply {
                    putInt("param1", type)
                }
            }
    }
}
