package club.lanlerex.family;

import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Holds the values given to the constructor and passes them, in that order, to
 * AccountScreen.handleApiResult together with the response and failure. Any change to that
 * method's parameters must be mirrored here.
 */
public final /* synthetic */ class BindEmailResult implements FamilyApi.Result {
    public final /* synthetic */ AccountScreen f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ int f$4;
    public final /* synthetic */ Runnable f$5;
    public final /* synthetic */ TextView f$6;
    public final /* synthetic */ Button f$7;

    public /* synthetic */ BindEmailResult(AccountScreen accountScreen, int i, String str, String str2, int i2, Runnable runnable, TextView textView, Button button) {
        this.f$0 = accountScreen;
        this.f$1 = i;
        this.f$2 = str;
        this.f$3 = str2;
        this.f$4 = i2;
        this.f$5 = runnable;
        this.f$6 = textView;
        this.f$7 = button;
    }

    @Override // club.lanlerex.family.FamilyApi.Result
    public final void done(JSONObject jSONObject, FamilyApi.Failure failure) {
        AccountScreen.handleApiResult(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, jSONObject, failure);
    }
}
