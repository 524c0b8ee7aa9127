/*
 * Shows a dialog with a header and two lines of text that the caller assigns to the three public
 * properties. The same three keys are written in onSaveInstanceState and read back in onCreate, so
 * the names in both methods must match. A missing key falls back through the elvis operator to the
 * value the property already holds.
 */
package com.lanrovio.detransport.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.DialogFragment
import com.lanrovio.detransport.R
import com.lanrovio.detransport.databinding.DialogGoodbyeBinding

class GoodbyeDialog : DialogFragment() {
    private lateinit var binding: DialogGoodbyeBinding
    var header = ""
    var text1 = ""
    var text2 = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On first creation the bundle is null, so each property keeps the value assigned before
        // the dialog was added.
        header = savedInstanceState?.getString("header") ?: header
        text1 = savedInstanceState?.getString("text1") ?: text1
        text2 = savedInstanceState?.getString("text2") ?: text2
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.dialog_goodbye, container, false)
        binding.lifecycleOwner = this
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The texts are read here, so header, text1 and text2 must be set before the dialog is
        // shown. A dialog recreated by the system gets them back from its saved state.
        binding.bigText.text = header
        binding.text1.text = text1
        binding.text2.text = text2
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("header", header)
        outState.putString("text1", text1)
        outState.putString("text2", text2)
    }

    override fun onStart() {
        super.onStart()
    }

}
