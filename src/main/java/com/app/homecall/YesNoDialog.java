/*
 * Shows a centred dialog that cannot be cancelled, with a title, a message and two buttons whose
 * texts all come from the constructor. Callers attach behaviour with setYesListener and
 * setNoListener. Because back presses and outside taps do not dismiss it, closing it is left to
 * code such as those listeners calling dismiss.
 */
package com.app.homecall;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class YesNoDialog extends Dialog {
    Button noButton;
    Button yesButton;

    public YesNoDialog(Context context, String title, String message, String positiveAction, String negativeAction) {
        super(context);
        this.setContentView(R.layout.dialog_yes_no);
        // The transparent window background leaves only the layout's own background visible.
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.getWindow().setGravity(Gravity.CENTER);

        TextView txtTitle = (TextView) this.findViewById(R.id.textTitleContent);
        TextView txtMessage = (TextView) this.findViewById(R.id.textMessageContent);
        yesButton = (Button) this.findViewById(R.id.buttonYes);
        noButton = (Button) this.findViewById(R.id.buttonNo);

        txtTitle.setText(title);
        txtMessage.setText(message);
        yesButton.setText(positiveAction);
        noButton.setText(negativeAction);

        // Back presses and touches outside the window no longer close the dialog.
        setCancelable(false);
    }

    /**
     * Replaces any earlier listener on the button; while none is set, a tap does nothing.
     */
    public void setNoListener(View.OnClickListener clickListener) {
        noButton.setOnClickListener(clickListener);
    }

    public void setYesListener(View.OnClickListener clickListener) {
        yesButton.setOnClickListener(clickListener);

    }
}
