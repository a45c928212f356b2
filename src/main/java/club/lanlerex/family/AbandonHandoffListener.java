/*
 * Ties an abandon-handoff click to the screen and form state fixed when the listener was built, so
 * the screen's static confirmation runs against that form.
 */
package club.lanlerex.family;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * Click handler that passes the captured views, string, runnable and text view, followed by the
 * clicked view, to AccountScreen.confirmAbandonHandoff. The order must match that method's
 * parameters.
 */
public final class AbandonHandoffListener implements View.OnClickListener {
    /**
     * The fields are final and set once, so every click reuses the same views, account id and
     * callback.
     */
    public final AccountScreen screen;
    public final EditText code;
    public final RadioGroup receiver;
    public final RadioButton current;
    public final RadioButton separate;
    public final String accountId;
    public final Runnable updateButton;
    public final TextView feedback;

    /**
     * No argument is checked for null here; each value reaches confirmAbandonHandoff unchanged on
     * every click.
     */
    public AbandonHandoffListener(AccountScreen screen, EditText code, RadioGroup receiver, RadioButton current, RadioButton separate, String accountId, Runnable updateButton, TextView feedback) {
        this.screen = screen;
        this.code = code;
        this.receiver = receiver;
        this.current = current;
        this.separate = separate;
        this.accountId = accountId;
        this.updateButton = updateButton;
        this.feedback = feedback;
    }

    @Override
    public final void onClick(View view) {
        // The method is static, so the screen is passed as an ordinary first argument.
        AccountScreen.confirmAbandonHandoff(this.screen, this.code, this.receiver, this.current, this.separate, this.accountId, this.updateButton, this.feedback, view);
    }
}
