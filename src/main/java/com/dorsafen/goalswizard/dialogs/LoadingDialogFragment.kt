package com.dorsafen.goalswizard.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.dorsafen.goalswizard.databinding.FragmentLoadingDialogBinding

/**
 * The wait dialog shown while the goal assistant works: a spinner, a title and, when set, a subtitle. The user
 * cannot dismiss it; the screen dismisses it when the answer comes. Title and subtitle are set before show().
 */
class LoadingDialogFragment : DialogFragment() {
    private var title: CharSequence = ""
    private var subTitle: CharSequence = ""

    fun setTitle(title: CharSequence) {
        this.title = title
    }

    fun setSubTitle(subTitle: CharSequence) {
        this.subTitle = subTitle
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isCancelable = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentLoadingDialogBinding.inflate(inflater, container, false)
        binding.tvTitle.text = title
        if (subTitle.isNotEmpty()) {
            binding.tvSubtitle.text = subTitle
            binding.tvSubtitle.visibility = View.VISIBLE
        }
        return binding.root
    }

    companion object {
        @JvmStatic
        fun newInstance() = LoadingDialogFragment()
    }
}
