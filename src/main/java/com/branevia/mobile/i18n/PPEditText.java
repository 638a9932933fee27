/*
 * Extends EditText so that cut, copy and paste from the text context menu also run hook methods
 * after the framework has handled the action. Paste forwards the field's full editable text to an
 * optional callback. Setting an error message also announces it to accessibility services.
 */
package com.branevia.mobile.i18n;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.EditText;

public class PPEditText extends EditText {

    PPEditTextCallback pasteCallback;

    public abstract static class PPEditTextCallback {
        public abstract void onAction(CharSequence editable);
    }

    public PPEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public PPEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PPEditText(Context context) {
        super(context);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // The framework action runs first, so when onTextPaste fires the pasted text is already in
        // the field.
        boolean consumed = super.onTextContextMenuItem(id);
        switch (id) {
            case android.R.id.cut:
                onTextCut();
                break;
            case android.R.id.copy:
                onTextCopy();
                break;
            case android.R.id.paste:
                onTextPaste();
                break;
        }
        return consumed;
    }

    /**
     * Empty hooks here; subclasses can override them to react after a cut or copy.
     */
    public void onTextCut() {
    }

    public void onTextCopy() {
    }

    public void onTextPaste() {
        if (pasteCallback != null) {
            // Passes the whole field content, not just the pasted part.
            pasteCallback.onAction(getEditableText());
        }
    }

    public void setPasteCallback(PPEditTextCallback callback) {
        this.pasteCallback = callback;
    }

    @Override
    public void setError(CharSequence error) {
        super.setError(error);
        announceForAccessibility(error);
    }

    @Override
    public void setError(CharSequence error, Drawable icon) {
        super.setError(error, icon);
        announceForAccessibility(error);
    }
}
