/*
 * Shows one tutorial page, an image and a numbered caption, both read from the arguments Bundle
 * that newInstance fills. init runs once the view exists and dereferences those arguments with !!,
 * so the fragment has to be created through newInstance.
 */
package com.draratra.mytao.ui.ftu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import com.draratra.mytao.R
import com.draratra.mytao.utils.Constants
import com.draratra.mytao.utils.extension.fromHtml

class FTUFragment : Fragment() {

    companion object {

        /**
         * drawableRes is the tutorial image. tutorialStep chooses the caption.
         */
        fun newInstance(drawableRes: Int,tutorialStep: Int): FTUFragment {
            val args = Bundle()
            val fragment = FTUFragment()
            args.apply {
                putInt(Constants.EXTRA.DRAWABLE_FTU, drawableRes)
                putInt(Constants.EXTRA.TUTORIAL_STEP, tutorialStep)
            }
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.ftu_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init()
    }

    /**
     * The image is always set, and steps 1 to 4 each pick a caption string. Any other step leaves
     * the caption view as the layout inflated it.
     */
    private fun init(){
        requireView().findViewById<AppCompatImageView>(R.id.ftuFragmentImageView)
            .setImageResource(arguments!!.getInt(Constants.EXTRA.DRAWABLE_FTU))

        val tutorialStep = arguments!!.getInt(Constants.EXTRA.TUTORIAL_STEP)
          // The caption is set only while the fragment has a context.
          context?.let {

          val tutorialText = when(tutorialStep){
              1 -> R.string.tutorial_step_1
              2 -> R.string.tutorial_step_2
              3 -> R.string.tutorial_step_3
              4 -> R.string.tutorial_step_4
              else -> null
          }
              // The chosen string goes through the fromHtml extension before it is put into the
              // caption view.
              tutorialText?.let {
                  requireView().findViewById<TextView>(R.id.ftuTutorialText)
                      .text = context!!.getString(tutorialText).fromHtml()
              }
          }

    }
}
