/*
 * Shows a modal box over the current activity's content view that holds a stack of pages, each
 * with a title, a content layout and a type deciding which of the back and close icons appear.
 * newDialogue pushes a page (or overwrites one after back navigation) and shows the box, back
 * navigation pops one page, and dismiss clears the stack, hides the box and notifies the Callback.
 * The three record lists are parallel and indexed together, while itemsInStack marks how many of
 * their entries are live. show and hide switch sibling views in and out of the accessibility tree,
 * and an accessibility delegate builds the box's spoken text from its visible children.
 */
package com.branevia.mobile.activities;

import android.app.Activity;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.widget.TextViewCompat;

import com.branevia.mobile.R;
import com.branevia.mobile.i18n.PPTextView;
import com.branevia.mobile.transit.utils.BackgroundShape;
import com.branevia.mobile.utils.PLog;
import com.branevia.mobile.utils.ui.ViewUtils;
import com.branevia.mobile.views.SpinnerButton;

import java.util.ArrayList;
import java.util.List;

public class IFDialogue {

    /**
     * Page types read by updateDialogueType: DEFAULT shows close plus back on pages above the
     * first, BACK_ONLY shows only back above the first page, CLOSE_ONLY shows only close,
     * NON_CANCELABLE shows neither and also keeps navigateBack from dismissing a single page.
     */
    public static final int DIALOGUE_DEFAULT = 0;
    public static final int DIALOGUE_BACK_ONLY = 1;
    public static final int DIALOGUE_CLOSE_ONLY = 2;
    public static final int DIALOGUE_NON_CANCELABLE = 3;

    private static final String TAG = "IFDialogue";

    private RelativeLayout dialogueHolder;
    private LinearLayout boxContainer;
    /**
     * dialogue is the boxWrapper view that carries the accessibility delegate and receives
     * accessibility focus.
     */
    private ViewGroup root, dialogue;
    private TextView boxTitle;
    private Button boxBackIcon;
    private Button boxCloseIcon;

    private Activity callingActivity;
    /**
     * Parallel lists: index i in each holds the type, title and content of page i. Entries at or
     * above itemsInStack are stale pages left by back navigation and are overwritten by the next
     * newDialogue.
     */
    ArrayList<Integer> dialogueTypeRecordKeeper;
    ArrayList<String> dialogueTitleRecordKeeper;
    ArrayList<RelativeLayout> dialogueContentRecordKeeper;
    /**
     * Count of live pages; the top page is at itemsInStack - 1 and the value never exceeds the
     * list sizes through newDialogue.
     */
    private int itemsInStack;

    boolean firstRun;

    /**
     * Set by show and hide, read by navigateBack and requestAccessibilityFocus.
     */
    private boolean isVisible;

    public IFDialogue(Activity callingActivity) {
        this.callingActivity = callingActivity;
        root = callingActivity.findViewById(android.R.id.content);
        if (root == null) {
            PLog.e("root null! it's an activity or not?");
            return;
        }
        // An existing dialogHolder in the content view is reused, so several instances on one
        // activity drive the same views; only when none exists is the layout inflated, attached
        // full-screen and hidden.
        dialogueHolder = root.findViewById(R.id.dialogHolder);
        if (dialogueHolder == null) {
            dialogueHolder = (RelativeLayout) View.inflate(getCallingActivity(), R.layout.info_first_dialogue_box, null);
            callingActivity.addContentView(dialogueHolder, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            hide();
        }
        dialogueTypeRecordKeeper = new ArrayList<>();
        dialogueTitleRecordKeeper = new ArrayList<>();
        dialogueContentRecordKeeper = new ArrayList<>();

        // Must run after the holder is found or inflated, because every view lookup goes through
        // dialogueHolder.
        initComponents();

        firstRun = true;
        // initComponents has already assigned boxContainer, so reset also empties the container.
        reset();
    }

    private void initComponents() {
        boxContainer = dialogueHolder.findViewById(R.id.boxContainer);
        boxTitle = dialogueHolder.findViewById(R.id.boxTitle);
        boxBackIcon = dialogueHolder.findViewById(R.id.boxBackIcon);
        boxCloseIcon = dialogueHolder.findViewById(R.id.boxCloseIcon);
        setUpNavigation();

        boxTitle.setTypeface(ViewUtils.getDefaultBoldTypeFace(callingActivity));
        // Header border: only the fourth RectF value is set, to 1.5 dp converted to pixels, with
        // the separator color.
        boxTitle.setTextColor(IFToolBox.getColor(callingActivity, R.color.info_first_fragment_header_text));

        // creating edges
        View border = dialogueHolder.findViewById(R.id.boxHeader);

        // dialog border
        BackgroundShape backgroundShape = new BackgroundShape(
                IFToolBox.getColor(callingActivity, R.color.if_separator_color), null, -1,
                new RectF(0f, 0f, 0f, IFToolBox.getPX(callingActivity, 1.5f)),
                0);
        IFToolBox.setBackground(border, backgroundShape);

        dialogue = dialogueHolder.findViewById(R.id.boxWrapper);
        // contentDelegate is a field initializer, so it is already built when the constructor
        // reaches this call.
        ViewCompat.setAccessibilityDelegate(dialogue, contentDelegate);
    }

    /**
     * Replaces the node text of the wrapper with the texts of its visible descendants joined by ".
     * ", e.g. a title "Alert" and a button "OK" give " Alert.  OK Button", because each part keeps
     * its leading space.
     */
    private AccessibilityDelegateCompat contentDelegate = new AccessibilityDelegateCompat() {
        @Override
        public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
            super.onInitializeAccessibilityNodeInfo(host, info);
            ArrayList<String> children = new ArrayList<>();
            parseVisibleChild(dialogue, children);
            info.setText(TextUtils.join(". ", children));
        }
    };

    /**
     * Depth-first, in child order, collects a label per visible view; children of a hidden group
     * are skipped because recursion only happens inside the visible check.
     */
    private void parseVisibleChild(ViewGroup dialogue, List<String> children) {
        if (dialogue == null) return;
        for (int i = 0; i < dialogue.getChildCount(); i++) {
            View view = dialogue.getChildAt(i);
            if (view.getVisibility() == View.VISIBLE) {
                // Starting with a space means child is trimmed before each emptiness check, so a
                // visible Button with no text or hint gets no " Button" label and is left out.
                String child = " ";
                if (view instanceof TextView) {
                    TextView textview = (TextView) view;
                    CharSequence text = textview.getText();
                    CharSequence hint = textview.getHint();
                    // Text wins over hint; a TextView with empty text and hint "Email" contributes
                    // " Email".
                    child += TextUtils.isEmpty(text) ? (TextUtils.isEmpty(hint) ? "" : hint.toString()) : text.toString();
                    // only verify if its a button
                    if (view instanceof Button && !TextUtils.isEmpty(child.trim())) {
                        child += " Button";
                    }
                } else if (view instanceof SpinnerButton) {
                    child += ((SpinnerButton) view).getBaseText() + " Button";
                }
                if (!TextUtils.isEmpty(child.trim())) {
                    children.add(child);
                }
                if (view instanceof ViewGroup) {
                    parseVisibleChild((ViewGroup) view, children);
                }
            }
        }
    }

    /**
     * @param tool    instance
     * @param message Alert text
     * @param proText Button text; if null, no button is added and {@code listener} is not used
     */
    public static RelativeLayout getAlertBox(final IFDialogue tool, String message, String proText, View.OnClickListener listener) {
        // The same params object, with 16 dp top and bottom margins, is used for both the message
        // and the button.
        RelativeLayout layout = new RelativeLayout(tool.getCallingActivity());
        LinearLayout child;
        PPTextView titleView;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        int gap = IFToolBox.getPX(tool.getCallingActivity(), 16f);
        params.setMargins(0, gap, 0, gap);

        child = new LinearLayout(tool.getCallingActivity());
        child.setOrientation(LinearLayout.VERTICAL);

        titleView = new PPTextView(tool.getCallingActivity());
        TextViewCompat.setTextAppearance(titleView, R.style.info_first_dialogue_labels);
        titleView.setText(message);
        titleView.setGravity(Gravity.CENTER);
        child.addView(titleView, params);

        if (proText != null) {
            Button continueButton = IFActivity.buildButton(tool.getCallingActivity(), IFActivity.BUTTON_THEMED);
            continueButton.setText(proText);
            // With no listener the button just dismisses the whole dialogue.
            if (listener == null) {
                continueButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tool.dismiss();
                    }
                });
            } else {
                continueButton.setOnClickListener(listener);
            }
            // adding button view
            child.addView(continueButton, params);
        }
        // adding child to the layout view
        layout.addView(child, new RelativeLayout.LayoutParams(-1, -2));
        return layout;
    }

    /**
     * Builds a message with an optional themed positive button and an optional plain negative
     * button; either text null leaves that button out, and a null listener makes that button
     * dismiss the dialogue.
     */
    static RelativeLayout getConfirmBox(final IFDialogue tool, String message, String proText, String conText, View.OnClickListener positiveListener, View.OnClickListener negativeListener) {
        RelativeLayout layout = new RelativeLayout(tool.getCallingActivity());
        LinearLayout child;
        PPTextView titleView;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        int gap = IFToolBox.getPX(tool.getCallingActivity(), 16f);
        params.setMargins(0, gap, 0, gap);

        child = new LinearLayout(tool.getCallingActivity());
        child.setOrientation(LinearLayout.VERTICAL);

        titleView = new PPTextView(tool.getCallingActivity());
        TextViewCompat.setTextAppearance(titleView, R.style.info_first_dialogue_labels);
        titleView.setText(message);
        titleView.setGravity(Gravity.CENTER);
        child.addView(titleView, params);

        // Fresh params so the buttons get only a 5 dp bottom margin while the message keeps its 16
        // dp margins.
        params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, 0, 0, IFToolBox.getPX(tool.getCallingActivity(), 5f));

        if (proText != null) {
            Button continueButton = IFActivity.buildButton(tool.getCallingActivity(), IFActivity.BUTTON_THEMED);
            continueButton.setText(proText);
            if (positiveListener == null) {
                continueButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tool.dismiss();
                    }
                });
            } else {
                continueButton.setOnClickListener(positiveListener);
            }
            // adding button view
            child.addView(continueButton, params);
        }
        if (conText != null) {
            Button continueButton = IFActivity.buildButton(tool.getCallingActivity(), IFActivity.BUTTON_PLAIN);
            continueButton.setText(conText);
            if (negativeListener == null) {
                continueButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tool.dismiss();
                    }
                });
            } else {
                continueButton.setOnClickListener(negativeListener);
            }
            // adding button view
            child.addView(continueButton, params);
        }
        // adding child to the layout view
        layout.addView(child, new RelativeLayout.LayoutParams(-1, -2));
        return layout;
    }

    /**
     * Pushes a page and shows it. Example: with three pages, two backs leave itemsInStack at 1 and
     * lists of size 3, so this call overwrites index 1, raises the count to 2, and the old page at
     * index 2 stays stale.
     */
    public void newDialogue(String title, RelativeLayout content, int type) {
        // Made focusable so the page itself can be reached by focus navigation.
        content.setFocusable(true);

        if (itemsInStack == dialogueTitleRecordKeeper.size()) { // normal add
            dialogueTypeRecordKeeper.add(type);
            dialogueTitleRecordKeeper.add(title);
            dialogueContentRecordKeeper.add(content);
        } else if (itemsInStack < dialogueTitleRecordKeeper.size()) { // stack was navigated back, overwrite the slot
            dialogueTypeRecordKeeper.set(itemsInStack, type);
            dialogueTitleRecordKeeper.set(itemsInStack, title);
            dialogueContentRecordKeeper.set(itemsInStack, content);
        } else { // inconsistent stack state
            PLog.e("May day.. May day! Irregular navigation!!");
            // Returns without showing, leaving the stack as it was.
            return;
        }
        itemsInStack++;

        updateDialogueType();
        updateDialogueTitle();
        updateDialogueContent();

        // Also moves accessibility focus into the box.
        show();
    }

    private void updateDialogueType() {
        int lastItem = itemsInStack - 1;
        if (lastItem < 0) return;
        // Local flag for the bottom page, where the back icon is never shown because there is
        // nothing to return to.
        boolean firstRun = lastItem == 0;
        // Both icons start hidden so each case only has to turn on what it needs; an unknown type
        // falls to the default case.
        boxBackIcon.setVisibility(View.GONE);
        boxCloseIcon.setVisibility(View.GONE);
        switch (dialogueTypeRecordKeeper.get(lastItem)) {
            case DIALOGUE_BACK_ONLY:
                boxCloseIcon.setVisibility(View.GONE);
                if (!firstRun)
                    boxBackIcon.setVisibility(View.VISIBLE);
                PLog.i("IFDialogue type updated to :: BACK_ONLY");
                break;
            case DIALOGUE_CLOSE_ONLY:
                boxBackIcon.setVisibility(View.GONE);
                boxCloseIcon.setVisibility(View.VISIBLE);
                PLog.i("IFDialogue type updated to :: CLOSE_ONLY");
                break;
            case DIALOGUE_NON_CANCELABLE:
                boxBackIcon.setVisibility(View.GONE);
                boxCloseIcon.setVisibility(View.GONE);
                PLog.i("IFDialogue type updated to :: NON_CANCELABLE");
                break;
            case DIALOGUE_DEFAULT:
            default:
                if (!firstRun)
                    boxBackIcon.setVisibility(View.VISIBLE);
                boxCloseIcon.setVisibility(View.VISIBLE);
                PLog.i("IFDialogue type updated to :: DEFAULT");
        }
    }

    private void updateDialogueTitle() {
        int lastItem = itemsInStack - 1;
        if (lastItem < 0) return;
        boxTitle.setText(dialogueTitleRecordKeeper.get(lastItem));
        PLog.i("IFDialogue title updated to :: " + dialogueTitleRecordKeeper.get(lastItem));

    }

    private void updateDialogueContent() {
        int lastItem = itemsInStack - 1;
        if (lastItem < 0) return;
        // Clearing first detaches the previous page, which lets a page view be added again when
        // the user navigates back to it.
        boxContainer.removeAllViews();
        boxContainer.addView(dialogueContentRecordKeeper.get(lastItem));
        PLog.i("IFDialogue content updated to contentKeeper[" + lastItem + "]");
    }

    private Callback callback;

    /**
     * Wires the header icons; the back icon pops one page and the close icon dismisses the whole
     * stack.
     */
    private void setUpNavigation() {
        boxBackIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backClicked();
                PLog.e("IFDialogue :: onBackClicked");
            }
        });
        boxCloseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeClicked();
                PLog.e("IFDialogue :: onCloseClicked");
            }
        });
    }

    public void backClicked() {
        dialogueNavigateBack();
    }

    public void closeClicked() {
        dismiss();
    }

    /**
     * Handler for the Android 'Back' button. To navigate inside the dialogue, use backClicked.
     *
     * @return true if the back operation is handled internally, false otherwise
     */
    public boolean navigateBack() {
        if (itemsInStack <= 0) {
            return false;
        }
        if (itemsInStack == 1 && isVisible()) {
            if (dialogueTypeRecordKeeper.get(0) != DIALOGUE_NON_CANCELABLE) {
                dismiss();
                return true;
            }
            return false;
        } else {
            // Reached with more than one page, or with a single page while hidden; pops one page
            // and moves screen-reader focus back into the box.
            dialogueNavigateBack();
            requestAccessibilityFocus();
            return true;
        }
    }

    /**
     * Lowers itemsInStack by one and redraws icons, title and content from the new top page; the
     * lists are not shrunk, so newDialogue can overwrite the popped slots.
     */
    private void dialogueNavigateBack() {
        PLog.i("IFDialogue back called :: " + itemsInStack);
        if (itemsInStack <= 0) {
            PLog.i("INVALLID :: " + itemsInStack);
            return;
        }
        itemsInStack = itemsInStack > 0 ? --itemsInStack : 0;
        updateDialogueType();
        updateDialogueTitle();
        updateDialogueContent();
        PLog.i("IFDialogue back exiting :: " + itemsInStack);
    }

    /**
     * Order matters: the stack is emptied and the box hidden before onDismiss, so the callback
     * sees isVisible() false and no pages.
     */
    public void dismiss() {
        reset();
        hide();
        if (callback != null)
            callback.onDismiss();
    }

    /**
     * Clears pages and content but leaves the box's visibility unchanged; dismiss pairs it with
     * hide.
     */
    public void reset() {
        PLog.i("IFDialogue reset :: " + itemsInStack + " | " + dialogueTitleRecordKeeper.size() + " | " + dialogueTitleRecordKeeper.size() + " | " + firstRun + " | " + (boxContainer == null ? "null" : boxContainer.getChildCount()));
        if (boxContainer != null) {
            boxContainer.removeAllViews();
        }
        dialogueTitleRecordKeeper.clear();
        dialogueTypeRecordKeeper.clear();
        dialogueContentRecordKeeper.clear();
        itemsInStack = 0;
    }

    public void hide() {
        if (dialogueHolder != null) {
            dialogueHolder.setVisibility(View.GONE);
            // Gives every sibling of the holder back its automatic accessibility importance,
            // undoing show.
            int count = root.getChildCount();
            for (int i = 0; i < count; i++) {
                if (dialogueHolder != root.getChildAt(i)) {
                    root.getChildAt(i).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
                }
            }
        }
        isVisible = false;
    }

    public void show() {
        if (dialogueHolder != null) {
            dialogueHolder.setVisibility(View.VISIBLE);
            int count = root.getChildCount();
            // Marks every sibling of the holder NO_HIDE_DESCENDANTS so screen readers only reach
            // the dialogue while it is up.
            for (int i = 0; i < count; i++) {
                if (dialogueHolder != root.getChildAt(i)) {
                    root.getChildAt(i).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                }
            }
        }
        isVisible = true;
        requestAccessibilityFocus();
    }

    public boolean requestAccessibilityFocus() {
        // Short-circuits: when hidden it returns false without requesting focus; otherwise the
        // result of the focus action on the wrapper, with an empty argument Bundle.
        return isVisible() && dialogue.performAccessibilityAction(AccessibilityNodeInfoCompat.ACTION_ACCESSIBILITY_FOCUS, new Bundle());
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public Activity getCallingActivity() {
        return callingActivity;
    }

    /**
     * Called at the end of dismiss, including dismissals from the close icon, the default button
     * listeners and navigateBack.
     */
    public interface Callback {
        void onDismiss();
    }
}
