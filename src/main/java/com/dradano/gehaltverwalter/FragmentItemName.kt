/*
 * Shows the sixteen pay rows of one side (income when isPlus is true, deductions otherwise) in a
 * list the user can drag to reorder. onViewCreated builds ItemRow entries from the stored Item
 * records, falling back to the string-array titles, and hands them to ItemAdapter; every later
 * method edits that adapter's dataSet in place. rowUpdate, resetRow, flipRow and all only change
 * the list and redraw it. onTapSave alone writes it to Realm and moves each Report's payment or
 * deduction fields to follow any dragged rows. All of these need onViewCreated to have run first,
 * because itemAdapter is lateinit.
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

// 〈項目名[＋－]〉字下げ配下部品 〈Plus Mainus Fragment〉
class FragmentItemName : Fragment() {

    /**
     * Chooses the side for every load and save: true for items with ids below 16, false for ids
     * above 15. onCreate sets it from the "param1" argument.
     */
    private var isPlus = true
    /**
     * Opened in onCreateView and closed in onDestroyView, so it is usable only while the view
     * exists.
     */
    private lateinit var realm: Realm
    /**
     * Holds the sixteen ItemRow entries; each editing method changes its dataSet and then notifies
     * it.
     */
    private lateinit var itemAdapter: ItemAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The key matches the one newInstance writes; without arguments the fragment stays on
            // the income side.
            isPlus = it.getBoolean("param1")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        realm = Realm.getDefaultInstance()// レイアウト割り当て
        return inflater.inflate(R.layout.fragment_item_setting, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        realm.close()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 1.加算項目のデータベースを読み込み
        val pItems = realm.where(Item::class.java).lessThan("id", 16).sort("id").findAll()
        // 2.減算項目のデータベースを読み込み
        val mItems = realm.where(Item::class.java).greaterThan("id", 15).sort("id").findAll()

        // 3.ハードコートされた収入と控除の項目名
        val pTitles = resources.getStringArray(R.array.income_arr)
        // Both arrays are read whatever the side; the array in use needs at least 16 entries
        // wherever a record is missing.
        val mTitles = resources.getStringArray(R.array.deduction_arr)

        // 4.リストへ順々に値を格納
        val itemRows = ArrayList<ItemRow>()
        // Always builds exactly sixteen rows; position i pairs with the i-th record of the sorted
        // query.
        for (i in 0 until 16) {
            val row: ItemRow
            // Each missing field falls back to unchecked, the default title at the same index, and
            // amount 0. i gives the row its starting position.
            if (isPlus) row = ItemRow(i, pItems[i]?.isOn ?: false, pItems[i]?.name ?: pTitles[i], pItems[i]?.wert ?: 0)
            else row = ItemRow(i, mItems[i]?.isOn ?: false, mItems[i]?.name ?: mTitles[i], mItems[i]?.wert ?: 0)
            itemRows.add(row)
        }
        itemAdapter = ItemAdapter(itemRows, requireContext(), isPlus)
        // 5.RecyclerViewにデータをセット
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.adapter = itemAdapter
        // 6.行間隔・高速化設定
        recyclerView.apply { // layout推奨設定
            layoutManager = LinearLayoutManager(context)
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
            // Fixed size lets the RecyclerView skip measuring itself again when only row contents
            // change.
            setHasFixedSize(true)
        }// 7.行間ドラッグ検知を加える

        // 複数行の項目名と金額を並び替えできるようにする
        val helper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
            // 上下ドラッグ並び替え
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                // Removes the row at the source and reinserts it at the target, so source 0 and
                // target 2 turn [A,B,C] into [B,C,A]. notifyItemMoved animates the same move. The
                // row keeps its line value, which lets onTapSave detect the move.
                val sourcePos = viewHolder.adapterPosition
                val destPos = target.adapterPosition
                itemAdapter.dataSet.add(destPos, itemAdapter.dataSet.removeAt(sourcePos))
                itemAdapter.notifyItemMoved(sourcePos, destPos)
                return true
            } // スワイプは未使用
            // The swipe directions passed to the callback are 0, so this is never reached.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            }
        })
        // 8.行間ドラッグ検知をセット
        helper.attachToRecyclerView(recyclerView)
        recyclerView.addItemDecoration(helper)
    }

    // ----- 外部呼出し

    companion object {
        const val TAG = "F_ItemSetting"
        /**
         * Stores sign under "param1" so that onCreate can restore the side when the fragment is
         * recreated.
         */
        @JvmStatic fun newInstance(sign: Boolean) = FragmentItemName().apply {
            arguments = Bundle().apply { putBoolean("param1", sign) }
        }
    }

    //▼編集ダイアログ内容の反映
    fun rowUpdate(position: Int, name: String, value: Int) {
        // position indexes dataSet directly, so it must lie in 0–15; only that row is redrawn.
        itemAdapter.dataSet[position].name = name
        itemAdapter.dataSet[position].value = value
        itemAdapter.notifyItemChanged(position)
    }

    //▼「保存」ボタンタップ時
    fun onTapSave() {
        // A separate instance, opened and closed within this call, so saving does not rely on the
        // field opened in onCreateView.
        val realm = Realm.getDefaultInstance()
        // 1.項目のデータベースを読み込み
        val pItems = realm.where(Item::class.java).lessThan("id", 16).sort("id").findAll()
        val mItems = realm.where(Item::class.java).greaterThan("id", 15).sort("id").findAll()
        // The item updates and the report field moves commit together in one transaction.
        realm.executeTransaction {
            val numbers = ArrayList<Int>()
            // 2.項目設定のデータベースを更新
            for (i in 0 until 16) {
                val itemRow = itemAdapter.dataSet[i]
                if (isPlus) {
                    // Record i receives whatever row is now shown at position i, so names, checks
                    // and amounts follow the drag order. A null record is skipped.
                    pItems[i]?.let {
                        it.isOn = itemRow.check
                        it.name = itemRow.name
                        it.wert = itemRow.value
                    }
                } else {
                    mItems[i]?.let {
                        it.isOn = itemRow.check
                        it.name = itemRow.name
                        it.wert = itemRow.value
                    }
                }
                // 3.行数の新しい並び順を保存する
                numbers.add(itemRow.line)
                // Renumbering each line to its current position means a second save without
                // further drags gives numbers 0–15, so the reports are not moved twice.
                if (itemRow.line != i) itemAdapter.dataSet[i].line = i
            }// 4.ドラッグした行をデータベースへ反映させる
            // The transaction is an example: dragging row 0 below row 1 gives numbers = [1, 0, 2,
            // …], so payment0 receives record 1 and payment1 receives record 0. Each slot takes the
            // record that was at its sourceLine, and it is read from pRecords or mRecords rather
            // than from the report fields.
            var noswap = true
            // （レポート毎に）
            for (report in realm.where(Report::class.java).findAll()) {
                // Both lists are fetched for this report before any of its fields is reassigned.
                val pRecords = pRecordFetch(report)
                val mRecords = mRecordFetch(report)
                var slot = 0
                // （項目ごとに）
                for (sourceLine in numbers) {
                    // 5.移動があれば再反映する
                    if (slot != sourceLine) {
                        if (isPlus) {
                            // The hex labels 0x0–0xF equal slots 0–15 and match the suffix of each
                            // field.
                            when (slot) {
                                0x0 -> report.payment0 = pRecords[sourceLine]
                                0x1 -> report.payment1 = pRecords[sourceLine]
                                0x2 -> report.payment2 = pRecords[sourceLine]
                                0x3 -> report.payment3 = pRecords[sourceLine]
                                0x4 -> report.payment4 = pRecords[sourceLine]
                                0x5 -> report.payment5 = pRecords[sourceLine]
                                0x6 -> report.payment6 = pRecords[sourceLine]
                                0x7 -> report.payment7 = pRecords[sourceLine]
                                0x8 -> report.payment8 = pRecords[sourceLine]
                                0x9 -> report.payment9 = pRecords[sourceLine]
                                0xA -> report.paymentA = pRecords[sourceLine]
                                0xB -> report.paymentB = pRecords[sourceLine]
                                0xC -> report.paymentC = pRecords[sourceLine]
                                0xD -> report.paymentD = pRecords[sourceLine]
                                0xE -> report.paymentE = pRecords[sourceLine]
                                0xF -> report.paymentF = pRecords[sourceLine]
                            }
                        } else {
                            when (slot) {
                                0x0 -> report.deduction0 = mRecords[sourceLine]
                                0x1 -> report.deduction1 = mRecords[sourceLine]
                                0x2 -> report.deduction2 = mRecords[sourceLine]
                                0x3 -> report.deduction3 = mRecords[sourceLine]
                                0x4 -> report.deduction4 = mRecords[sourceLine]
                                0x5 -> report.deduction5 = mRecords[sourceLine]
                                0x6 -> report.deduction6 = mRecords[sourceLine]
                                0x7 -> report.deduction7 = mRecords[sourceLine]
                                0x8 -> report.deduction8 = mRecords[sourceLine]
                                0x9 -> report.deduction9 = mRecords[sourceLine]
                                0xA -> report.deductionA = mRecords[sourceLine]
                                0xB -> report.deductionB = mRecords[sourceLine]
                                0xC -> report.deductionC = mRecords[sourceLine]
                                0xD -> report.deductionD = mRecords[sourceLine]
                                0xE -> report.deductionE = mRecords[sourceLine]
                                0xF -> report.deductionF = mRecords[sourceLine]
                            }
                        }
                        // A reassignment in any report clears the flag.
                        noswap = false
                    }
                    slot++
                }
            }
            // Logs only when no slot moved in any report; this also happens when there are no
            // reports.
            if (noswap) Log.d(TAG, "${if (isPlus) "プラス" else "マイナス"}値の交換はありません")
        }
        realm.close()
    }

    //▼リセットボタンタップ時
    fun resetRow() {
        val pTitles = resources.getStringArray(R.array.income_arr)
        val mTitles = resources.getStringArray(R.array.deduction_arr)
        for (i in 0 until 16) {
            itemAdapter.dataSet[i].check = false
            itemAdapter.dataSet[i].name = if (isPlus) pTitles[i] else mTitles[i]
            itemAdapter.dataSet[i].value = 0
        }
        // The loop first clears every check. Then rows 0–5 are checked on both sides, and row 6
        // only for deductions, giving seven checked deduction rows against six income rows.
        itemAdapter.dataSet[0].check = true
        itemAdapter.dataSet[1].check = true
        itemAdapter.dataSet[2].check = true
        itemAdapter.dataSet[3].check = true
        itemAdapter.dataSet[4].check = true
        itemAdapter.dataSet[5].check = true
        itemAdapter.dataSet[6].check = !isPlus
        // Only the displayed list changes; Realm stays untouched until onTapSave. Line values are
        // kept, so an earlier drag still applies on save.
        itemAdapter.notifyDataSetChanged()
    }

    //▼反転ボタンタップ時
    fun flipRow() {
        // Matches any character that is neither whitespace nor the ideographic space U+3000. A
        // name counts as present when it has at least one such character, so empty or all-space
        // names keep their check.
        val regex = Regex("[^\\s\u3000]")
        for (i in 0 until 16) {
            if (itemAdapter.dataSet[i].name.contains(regex)) itemAdapter.dataSet[i].check = !itemAdapter.dataSet[i].check
        }
        itemAdapter.notifyDataSetChanged()
    }

    //▼全選択/全解除ボタンタップ時
    fun all(isOn: Boolean) {
        val regex = Regex("[^\\s\u3000]")
        for (i in 0 until 16) {
            // Rows with blank names keep their current check, so selecting all never checks a row
            // that has no name.
            if (itemAdapter.dataSet[i].name.contains(regex)) itemAdapter.dataSet[i].check = isOn
        }
        itemAdapter.notifyDataSetChanged()
    }
}
