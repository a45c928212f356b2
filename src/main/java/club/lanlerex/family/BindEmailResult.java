package club.lanlerex.family;

import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Holds the values given to the constructor and passes them, in that order, to
 * AccountScreen.applyBindEmailResult together with the response and failure. Any change to that
 * method's parameters must be mirrored here.
 */
public final class BindEmailResult implements FamilyApi.Result {
    public final AccountScreen screen;
    public final int generation;
    public final String accountId;
    public final String scope;
    public final int version;
    public final Runnable destination;
    public final TextView feedback;
    public final Button bind;

    public BindEmailResult(AccountScreen screen, int generation, String accountId, String scope, int version, Runnable destination, TextView feedback, Button bind) {
        this.screen = screen;
        this.generation = generation;
        this.accountId = accountId;
        this.scope = scope;
        this.version = version;
        this.destination = destination;
        this.feedback = feedback;
        this.bind = bind;
    }

    @Override
    public final void done(JSONObject data, FamilyApi.Failure failure) {
        AccountScreen.applyBindEmailResult(this.screen, this.generation, this.accountId, this.scope, this.version, this.destination, this.feedback, this.bind, data, failure);
    }
}
