package com.dorsafen.goalswizard.adapters

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.wizard.database.models.QuestionAnswer

/**
 * Questions with the user's answers, each row a question and its answer field (the answer's value). Typing changes
 * the answer in place; the screen's view model saves the changed answers. With a callback, tapping the question
 * hands the answer to it.
 */
class QuestionAnswersAdapter : RecyclerView.Adapter<QuestionAnswersAdapter.QuestionAnswerHolder>() {

    /** The row kinds the screens give their questions; every kind shows the question and one answer field. */
    enum class ViewType { Answer1, Answer2, Answer3 }

    interface Callback {
        fun onClick(questionAnswer: QuestionAnswer)
    }

    private var items: List<Pair<ViewType, QuestionAnswer>> = emptyList()
    private var callback: Callback? = null

    fun setValues(values: List<Pair<ViewType, QuestionAnswer>>) {
        items = values
    }

    fun setData(values: List<Pair<ViewType, QuestionAnswer>>) = setValues(values)

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    class QuestionAnswerHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val question: TextView = itemView.findViewById(R.id.tv_question)
        val answer: EditText = itemView.findViewById(R.id.et_answer_1)
        var watcher: TextWatcher? = null
    }

    override fun getItemViewType(position: Int): Int = items[position].first.ordinal

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuestionAnswerHolder =
        QuestionAnswerHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_question_answer, parent, false))

    override fun onBindViewHolder(holder: QuestionAnswerHolder, position: Int) {
        val questionAnswer = items[position].second
        holder.question.text = questionAnswer.question
        holder.watcher?.let { holder.answer.removeTextChangedListener(it) }
        holder.answer.setText(questionAnswer.value)
        holder.watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (s.toString() != (questionAnswer.value ?: "")) questionAnswer.value = s.toString()
            }
        }.also { holder.answer.addTextChangedListener(it) }
        holder.question.setOnClickListener(callback?.let { callback -> View.OnClickListener { callback.onClick(questionAnswer) } })
    }
}
