/*
 * Revalidates the new-profile form after each text edit; only afterTextChanged acts, so validation
 * sees the field's final text for that edit.
 */
package com.solnofen.facion.gui;

import android.text.Editable;
import android.text.TextWatcher;

class ValidationTextWatcher implements TextWatcher
{
    final NewProfileFragmentActivity activity;

    ValidationTextWatcher(NewProfileFragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * No work before or during the change, since the text is not final until afterTextChanged.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        // Any edit of the name or age revalidates the form.
        activity.validateInput();
    }
}
