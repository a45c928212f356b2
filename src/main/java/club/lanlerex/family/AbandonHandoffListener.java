package club.lanlerex.family;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * Click handler that passes the captured views, string, runnable and text view, followed by the
 * clicked view, to AccountScreen.handleClick. The order must match that method's parameters.
 */
public final /* synthetic */ class AbandonHandoffListener implements View.OnClickListener {
    public final /* synthetic */ AccountScreen f$0;
    public final /* synthetic */ EditText f$1;
    public final /* synthetic */ RadioGroup f$2;
    public final /* synthetic */ RadioButton f$3;
    public final /* synthetic */ RadioButton f$4;
    public final /* synthetic */ String f$5;
    public final /* synthetic */ Runnable f$6;
    public final /* synthetic */ TextView f$7;

    public /* synthetic */ AbandonHandoffListener(AccountScreen accountScreen, EditText editText, RadioGroup radioGroup, RadioButton radioButton, RadioButton radioButton2, String str, Runnable runnable, TextView textView) {
        this.f$0 = accountScreen;
        this.f$1 = editText;
        this.f$2 = radioGroup;
        this.f$3 = radioButton;
        this.f$4 = radioButton2;
        this.f$5 = str;
        this.f$6 = runnable;
        this.f$7 = textView;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        AccountScreen.handleClick(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, view);
    }
}
