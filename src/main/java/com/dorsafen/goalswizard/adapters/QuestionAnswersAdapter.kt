package com.dorsafen.goalswizard.adapters

import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.ListItemQuestionAnswersBinding
import com.dorsafen.goalswizard.ui.main.controls.RecyclerViewSwipeMenu
import com.dorsafen.goalswizard.wizard.database.models.QuestionAnswer

/**
 * Questions with their answers, one row each; a row shows as many answers as its ViewType says
 * (value, value2, value3), typed in place. A tap on a row is told to the callback, which opens the question to answer it.
 */
class QuestionAnswersAdapter : RecyclerView.Adapter<QuestionAnswersAdapter.ViewHolder>(), RecyclerViewSwipeMenu.Callback {

    enum class ViewType { Answer1, Answer2, Answer3 }

    interface Callback {
        fun onClick(questionAnswer: QuestionAnswer)
    }

    private var data: List<Pair<ViewType, QuestionAnswer>> = emptyList()
    private var callback: Callback? = null

    class ViewHolder(val binding: ListItemQuestionAnswersBinding) : RecyclerView.ViewHolder(binding.root)

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    /** The rows to show; the caller tells the adapter to redraw. */
    fun setData(data: List<Pair<ViewType, QuestionAnswer>>) {
        this.data = data
    }

    override fun getItemViewType(position: Int) = data[position].first.ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ListItemQuestionAnswersBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val (viewType, questionAnswer) = data[position]
        holder.binding.tvQuestion.text = questionAnswer.question
        // The answers are typed in the row; each change is kept on the answer (its modified properties tell what to save).
        listOf(holder.binding.tvAnswer1, holder.binding.tvAnswer2, holder.binding.tvAnswer3).forEachIndexed { index, field ->
            (field.tag as? TextWatcher)?.let { field.removeTextChangedListener(it) }
            field.setText(listOf(questionAnswer.value, questionAnswer.value2, questionAnswer.value3)[index])
            field.tag = field.doAfterTextChanged { text ->
                when (index) {
                    0 -> questionAnswer.value = text.toString()
                    1 -> questionAnswer.value2 = text.toString()
                    else -> questionAnswer.value3 = text.toString()
                }
            }
        }
        holder.binding.tvAnswer2.visibility = if (viewType != ViewType.Answer1) View.VISIBLE else View.GONE
        holder.binding.tvAnswer3.visibility = if (viewType == ViewType.Answer3) View.VISIBLE else View.GONE
        holder.itemView.setOnClickListener { callback?.onClick(questionAnswer) }
    }

    override fun getItemCount() = data.size

    /** Questions the app asks can be swiped to hide them; the user's own ("_manual") questions have no swipe menu. */
    override fun getMenuForPosition(position: Int): Int {
        val type = data.getOrNull(position)?.second?.type ?: return 0
        return if (type.endsWith("_manual")) 0 else R.menu.swipe_menu_questions
    }
}
