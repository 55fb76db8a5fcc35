/*
 * Shows a list of QuestionAnswer records as editable rows and writes every edit straight back into
 * those same objects. After setDataSet, getItemViewType picks a one-answer or two-answer layout
 * per item, onCreateViewHolder inflates the matching holder, and onBindViewHolder fills it through
 * the holder's bind. Each bind attaches TextWatchers from getTextWatcher that copy typed text into
 * value or value2 of the bound item. The adapter also sends a swipe hint for the first row to
 * CoachMarkController and, as a RecyclerViewSwipeMenu.Callback, picks a swipe menu from each
 * item's type.
 */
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
import com.dorsafen.goalswizard.ui.showKeyboard
import com.dorsafen.goalswizard.ui.main.coachmarks.CoachMarkController
import com.dorsafen.goalswizard.ui.main.coachmarks.CoachMarkModel
import com.dorsafen.goalswizard.ui.main.coachmarks.Page
import com.dorsafen.goalswizard.ui.main.coachmarks.getViewPosition
import com.dorsafen.goalswizard.ui.main.controls.RecyclerViewSwipeMenu
import com.dorsafen.goalswizard.ui.main.keyboardbulletnumber.KeyboardBulletNumber
import com.dorsafen.goalswizard.wizard.database.models.QuestionAnswer

class QuestionAnswerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), RecyclerViewSwipeMenu.Callback {

    /**
     * Stays null until setDataSet is called, and getItemCount then reports 0. The list is held by
     * reference, so the watchers change its elements in place.
     */
    private var dataSet: List<QuestionAnswer>? = null
    private var viewTypeDefault: Int = 0
    private val viewTypeReflection: Int = 1

    /**
     * Replaces the whole list and redraws every row, with no diffing of old and new items.
     */
    fun setDataSet(dataSet: List<QuestionAnswer>) {
        this.dataSet = dataSet
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val inflater = LayoutInflater.from(parent.context)

        // Any view type other than viewTypeDefault gets the two-answer reflection layout.
        return if (viewType == viewTypeDefault) {
            QuestionAnswerViewHolder(
                inflater.inflate(
                    R.layout.list_item_question_answer,
                    parent,
                    false
                )
            )
        } else {
            QuestionAnswerReflectionViewHolder(
                inflater.inflate(
                    R.layout.list_item_question_answer_reflection,
                    parent,
                    false
                )
            )
        }
    }

    override fun getItemCount(): Int = dataSet?.size ?: 0

    override fun getItemViewType(position: Int): Int {
        dataSet?.getOrNull(position)?.let {
            // Joins type and key with a space and compares the result with one fixed string. Only
            // an item whose type is "reflections_1" and whose key prints as 10 gets the reflection
            // layout. For example, key 10 gives "reflections_1 10" and the reflection layout,
            // while key 9 gives the default one.
            return if ("reflections_1 10" == "${it.type} ${it.key}") {
                viewTypeReflection
            } else {
                viewTypeDefault
            }
        }
        // Reached when the list is null or the position is out of range.
        return viewTypeDefault
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        dataSet?.getOrNull(position)?.let {

            // Runs on every bind of position 0, passing that row's view and the swipe-left hint to
            // the coach mark controller.
            if (position == 0) {
                CoachMarkController.coachMarkViewList(
                    CoachMarkModel(
                        holder.itemView,
                        holder.itemView.context.getString(R.string.swipe_left_to_hide_question),
                        getViewPosition("DRF_RV_ITEM"),
                        Page.PageNames.DailyReflectionsFragment
                    )
                )
            }

            // The casts hold only because onCreateViewHolder pairs each view type with this holder
            // class.
            if (holder.itemViewType == viewTypeReflection) {
                (holder as QuestionAnswerReflectionViewHolder).bind(it)
            } else {
                (holder as QuestionAnswerViewHolder).bind(it)
            }
        }
    }

    // Writes the edited text back into the first or second answer value
    private fun getTextWatcher(questionAnswer: QuestionAnswer, valueNum: Int): TextWatcher {
        return object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            /**
             * Only this callback acts. A null Editable is stored as an empty string, and any
             * valueNum other than 1 writes value2.
             */
            override fun afterTextChanged(s: Editable?) {
                if (valueNum == 1) {
                    questionAnswer.value = s?.toString() ?: ""
                } else {
                    questionAnswer.value2 = s?.toString() ?: ""
                }
            }
        }
    }

    inner class QuestionAnswerReflectionViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        private val tvQuestion: TextView = itemView.findViewById(R.id.tv_question)
        private val etAnswer1: EditText = itemView.findViewById(R.id.et_answer_1)
        private val etAnswer2: EditText = itemView.findViewById(R.id.et_answer_2)
        private val tvQuestion1: TextView = itemView.findViewById(R.id.tv_question_1)
        private val tvQuestion2: TextView = itemView.findViewById(R.id.tv_question_2)

        private var textWatcher1: TextWatcher? = null
        private var textWatcher2: TextWatcher? = null

        fun bind(questionAnswer: QuestionAnswer) {

            // The old watchers must be removed before setText, or setting the new item's text
            // would overwrite the answers of the item this recycled view showed before.
            textWatcher1?.run {
                etAnswer1.removeTextChangedListener(this)
            }
            textWatcher2?.run {
                etAnswer2.removeTextChangedListener(this)
            }

            tvQuestion.text = questionAnswer.question

            etAnswer1.setText(questionAnswer.value)
            // The new watcher captures this questionAnswer and is added only after setText, so
            // filling the field does not itself trigger a write.
            val textWatcher1 = getTextWatcher(questionAnswer, 1)
            this.textWatcher1 = textWatcher1
            etAnswer1.addTextChangedListener(textWatcher1)

            etAnswer2.setText(questionAnswer.value2)
            val textWatcher2 = getTextWatcher(questionAnswer, 2)
            this.textWatcher2 = textWatcher2
            etAnswer2.addTextChangedListener(textWatcher2)

            // Show soft keyboard on clicking on a simple text view
            tvQuestion1.setOnClickListener {
                etAnswer1.requestFocus()
                showKeyboard(itemView.context)
            }
            // Show soft keyboard on clicking on a simple text view
            tvQuestion2.setOnClickListener {
                etAnswer2.requestFocus()
                showKeyboard(itemView.context)
            }
        }
    }

    inner class QuestionAnswerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val tvQuestion: TextView = itemView.findViewById(R.id.tv_question)
        private val etAnswer1: EditText = itemView.findViewById(R.id.et_answer_1)
        private var textWatcher: TextWatcher? = null

        fun bind(questionAnswer: QuestionAnswer) {

            textWatcher?.run {
                etAnswer1.removeTextChangedListener(this)
            }

            tvQuestion.text = questionAnswer.question

            etAnswer1.setText(questionAnswer.value)
            val textWatcher = getTextWatcher(questionAnswer, 1)
            this.textWatcher = textWatcher
            etAnswer1.addTextChangedListener(textWatcher)

            // Replaced on each bind; every focus change passes the field and its focus state to
            // KeyboardBulletNumber.
            etAnswer1.setOnFocusChangeListener { _, hasFocus ->
                KeyboardBulletNumber.initBulletNumberPost(etAnswer1, hasFocus)
            }
        }
    }

    /**
     * Gives the swipe menu resource for a row. It returns 0 for unknown types, a null list or an
     * out-of-range position. For example, "reflections_manual" maps to the custom-questions menu.
     */
    override fun getMenuForPosition(position: Int): Int {
        dataSet?.getOrNull(position)?.let {
            return when (it.type) {
                "morning_thoughts", "reflections_1", "reflections_2", "reflections_3", "reflections_4", "reflections_5" -> {
                    R.menu.swipe_menu_questions
                }
                "morning_thoughts_manual", "reflections_manual" -> {
                    R.menu.swipe_menu_custom_questions
                }
                else -> {
                    0
                }
            }
        }
        return 0
    }
}
