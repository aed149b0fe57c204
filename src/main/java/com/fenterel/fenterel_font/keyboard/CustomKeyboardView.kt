package com.fenterel.fenterel_font.keyboard

import android.content.Context
import android.inputmethodservice.KeyboardView
import android.util.AttributeSet

// The keyboard view that res/layout/keyboard_view.xml inflates.
class CustomKeyboardView(context: Context, attrs: AttributeSet?) : KeyboardView(context, attrs)
