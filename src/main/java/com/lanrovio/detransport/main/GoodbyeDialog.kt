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
        // shown. They are plain fields, so a dialog recreated by the system shows empty strings.
        binding.bigText.text = header
        binding.text1.text = text1
        binding.text2.text = text2
    }

    override fun onStart() {
        super.onStart()
    }

}
