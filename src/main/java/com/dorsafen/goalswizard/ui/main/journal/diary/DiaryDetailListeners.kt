package com.dorsafen.goalswizard.ui.main.journal.diary

import android.view.View
import android.view.ViewTreeObserver
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.databinding.FragmentDiaryDetailBinding
import com.dorsafen.goalswizard.ui.main.sendprint.SendPrintManager

/** Keeps DiaryDetailFragment's first visible entry, and its date as the subtitle, while the list scrolls. */
internal class DiaryScrollListener(
    private val manager: LinearLayoutManager,
    private val fragment: DiaryDetailFragment
) : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val first = manager.findFirstVisibleItemPosition()
        if (first == fragment.firstVisibleInListView || first < 0) return
        fragment.firstVisibleInListView = first
        fragment.diaryDataSource.getOrNull(first)?.let { fragment.setSubtitle(it.messageDate) }
    }
}

/** Hands the whole diary to send/print once its off-screen copy is laid out at the size of the list shown. */
internal class ShareLayoutListener(
    private val callback: SendPrintManager.ViewCallback,
    private val fragment: DiaryDetailFragment
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        val binding = FragmentDiaryDetailBinding.bind(fragment.requireView())
        val tempRv = binding.shareRecyclerViewDiary.tempRv
        tempRv.viewTreeObserver.removeOnGlobalLayoutListener(this)
        tempRv.measure(
            View.MeasureSpec.makeMeasureSpec(binding.diaryDetailRv.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(binding.diaryDetailRv.height, View.MeasureSpec.EXACTLY)
        )
        tempRv.layout(0, 0, tempRv.measuredWidth, tempRv.measuredHeight)
        callback.onResult(tempRv)
    }
}
