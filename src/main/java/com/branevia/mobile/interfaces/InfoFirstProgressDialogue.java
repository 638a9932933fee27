/*
 * Progress dialog with a transparent window, a custom layout of three white circles and a message
 * line; the circles bounce in alternating directions while the dialog is shown. show starts a pair
 * of AnimatorSets that chain each other through their end listeners as long as isRunning stays
 * true. dismiss clears that flag and cancels both sets before closing. The message can be set
 * before or after the layout exists.
 */
package com.branevia.mobile.interfaces;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.transit.utils.BackgroundShape;

/**
 * Animates and builds up the processing dialogue
 */
public class InfoFirstProgressDialogue extends ProgressDialog {

    private View ball_1;
    private View ball_2;
    private View ball_3;

    /**
     * Bounce distance in pixels, recomputed from 12 through IFToolBox.getPX each time bouncing
     * starts.
     */
    private int deltaY;

    private boolean isRunning;

    private String message;
    private TextView messageHolder;

    private AnimatorSet animSetRise;
    private AnimatorSet animSetFall;

    public InfoFirstProgressDialogue(Context context, String message) {
        super(context);
        // Kept until onCreate, where the message view first exists.
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //clear the white background
        getWindow().setBackgroundDrawable(new ColorDrawable(0));

        setContentView(R.layout.info_first_progress_dialogue);

        initialise_balls();
        messageHolder = (TextView) findViewById(R.id.loaderMessage);
        // Applies the message given to the constructor, or to setMessage before the dialog was
        // created.
        setMessage(message);
    }

    /**
        sets up the three white balls
     */
    private void initialise_balls(){
        BackgroundShape smallCircle = new BackgroundShape(Color.WHITE, Color.WHITE);

        ball_1 = findViewById(R.id.ball1);
        IFToolBox.setBackground(ball_1, smallCircle);

        ball_2 = findViewById(R.id.ball2);
        IFToolBox.setBackground(ball_2, smallCircle);

        ball_3 = findViewById(R.id.ball3);
        IFToolBox.setBackground(ball_3, smallCircle);

    }

    /**
        These functions makes the three balls jump up and down
     */
    private void startBouncing() {

        deltaY = IFToolBox.getPX(getContext(), 12);
        animSetRise = new AnimatorSet();
        animSetFall = new AnimatorSet();

        // Balls 1 and 3 move down while ball 2 moves up, since positive translationY points down;
        // the fall set reverses each direction.
        animSetRise.playTogether(
                getBouncer(ball_1,1),
                getBouncer(ball_2,-1),
                getBouncer(ball_3,1)
        );

        animSetFall.playTogether(
                getBouncer(ball_1, -1),
                getBouncer(ball_2,1),
                getBouncer(ball_3,-1)
        );

        // AnimatorSet.setDuration gives each child 250 ms, and each child runs out and back once,
        // so one set lasts about 500 ms.
        animSetRise.setDuration(250);
        animSetFall.setDuration(250);

        animSetRise.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                isRunning = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if(isRunning){
                    animSetFall.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                isRunning = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        animSetFall.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                isRunning = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if(isRunning){
                    animSetRise.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                isRunning = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        animSetRise.start();
    }

    private ObjectAnimator getBouncer(View view, int direction){
        // Moves the view from 0 to plus or minus deltaY along the y axis; direction is 1 or -1.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", 0, direction * deltaY);
        // One repeat in REVERSE mode brings the view back to 0, so every set ends with the balls
        // at rest.
        animator.setRepeatCount(1);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        return animator;
    }

    /*
        sets the text and also saves the string in the message field
     */
    @Override
    public void setMessage(CharSequence message) {
        if(messageHolder != null) {
            messageHolder.setText(message);
        }
        this.message = message.toString();
    }

    @Override
    public void show() {
        // super.show creates the dialog on first show, so the balls exist before the animators
        // target them.
        super.show();
        startBouncing();
    }

    @Override
    public void dismiss() {
        // Cleared before cancelling, because cancel also fires the end callbacks, which would
        // otherwise start the other set.
        isRunning = false;

        // If show never ran, the sets are null; the resulting exception is caught and the dialog
        // still closes.
        try {
            animSetRise.cancel();
            animSetFall.cancel();
        }
        catch (Exception e){
            // ignored
        }
        super.dismiss();
    }
}
