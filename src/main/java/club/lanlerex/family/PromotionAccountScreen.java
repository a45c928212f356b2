/*
 * Builds two account screens from code: a payout profile form and a change-password form, both
 * sending requests through api. Each screen takes a Screen snapshot of the host's screen version,
 * account version, account id and login scope when it is built. Every click handler and response
 * callback checks that snapshot with current() before touching views, so a reply never lands on a
 * page from another login. The payout page reads its profile from REPORT, renders it, and posts
 * edits to PAYMENT_PROFILE along with the revision it was rendered from, then re-renders from the
 * reply. The remaining helpers build cards, labelled inputs, feedback lines and buttons, and
 * assemble JSON bodies from key and value pairs.
 */
package club.lanlerex.family;

import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

final class PromotionAccountScreen {
    /**
     * PRIVATE_TEXT carries TYPE_TEXT_FLAG_NO_SUGGESTIONS, so the keyboard offers no suggestions.
     */
    private static final int ERROR = 0xffa43427,
            PASSWORD_INPUT = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
            PRIVATE_TEXT = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
    private static final String PAYMENT_PROFILE = "/api/promotion/payment-profile", CHANGE_PASSWORD = "/api/promotion/change-password",
            REPORT = "/api/promotion/report";
    /**
     * The lookaheads require at least one uppercase letter, one lowercase letter and one digit,
     * and the class allows only ASCII letters and digits, 8 to 128 long; matches() applies it to
     * the whole string. For example "Abcdefg1" passes, "abcdefg1" fails with no uppercase, and
     * "Abcdefg!" fails on the symbol.
     */
    private static final Pattern NEW_PASSWORD = Pattern.compile("(?=.*[A-Z])(?=.*[a-z])(?=.*[0-9])[A-Za-z0-9]{8,128}");
    private final FamilyActivity host;
    private final PilotUi ui;
    private final FamilyApi api;

    // Captures all account-scoped callback authority. A stale response must not be rendered into another account/session.
    private record Screen(int version, int accountVersion, String accountId, String loginScope) {
    }

    PromotionAccountScreen(FamilyActivity host, PilotUi ui, FamilyApi api) {
        this.host = host;
        this.ui = ui;
        this.api = api;
    }

    /**
     * For example {"revision":3} renders at once, while null, a missing revision or a negative one
     * leads to a reload.
     */
    void openPaymentProfile(JSONObject profile, Runnable back) {
        PayoutPage page = new PayoutPage(back);
        // Entry data is only valid when it carries its own revision. Otherwise read a fresh authoritative profile.
        if (profile != null && profile.optLong("revision", -1L) >= 0) page.render(profile, "");
        else page.reload();
    }

    /**
     * One payout page; its single Screen snapshot binds every later reload and save on this page
     * to the login that opened it.
     */
    private final class PayoutPage {
        private final Screen screen;
        private final Button refresh = ui.button("刷新", false);
        private final LinearLayout content;

        PayoutPage(Runnable back) {
            refresh.setTextSize(14);
            LinearLayout page = ui.page(host, "收款资料", back, refresh);
            screen = screen();
            ui.gap(page, 20);
            content = ui.column();
            page.addView(content, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            refresh.setOnClickListener(view -> reload());
        }

        void reload() {
            // Clears the old form or message so a reload starts from just a status line.
            content.removeAllViews();
            TextView message = feedback(content);
            if (!current(screen)) { show(message, "登录状态已更改，请重新登录。", true); return; }
            // Refresh stays disabled until a reply arrives for the current login; a stale reply
            // returns early and leaves it disabled.
            refresh.setEnabled(false);
            show(message, "正在读取收款资料…", false);
            api.request("GET", REPORT, null, screen.loginScope(), (body, error) -> {
                if (!current(screen)) return;
                refresh.setEnabled(true);
                // The reply is usable only when it has a payment_profile with a non-negative
                // revision; a missing body or profile, or a revision of -1, falls to the generic
                // message.
                JSONObject profile = body == null ? null : body.optJSONObject("payment_profile");
                if (error != null) show(message, error.message, true);
                else if (profile != null && profile.optLong("revision", -1L) >= 0) render(profile, "");
                else show(message, "暂时无法读取收款资料。", true);
            });
        }

        /**
         * Rebuilds the whole page from profile, so typed values give way to the profile's. The
         * notice appears in muted colour below the form, and an empty notice hides that line.
         * Called on first open and after a confirmed save.
         */
        void render(JSONObject profile, String notice) {
            content.removeAllViews();
            // Null when the method code is missing or unknown. It is later compared with the
            // selection to decide whether a blank account field keeps the saved account.
            Method savedMethod = Method.saved(profile);
            String savedAccount = profile.optString("account_masked");
            // Any other status, including a missing one, reads as not yet submitted.
            String status = switch (profile.optString("status")) {
                case "pending" -> "待审核";
                case "approved" -> "审核通过";
                case "rejected" -> "审核未通过";
                default -> "待提交";
            };
            LinearLayout statusCard = card(content);
            statusCard.addView(ui.text(status, 17, PilotUi.INK, true));
            ui.gap(statusCard, 5);
            statusCard.addView(ui.text("请填写本人实名收款资料，审核通过后按批次转账。", 14, PilotUi.MUTED, false));
            if (savedMethod != null && !savedAccount.isEmpty()) {
                ui.gap(statusCard, 5);
                statusCard.addView(ui.text(savedMethod.label + " · " + savedAccount, 14, PilotUi.MUTED, false));
            }
            String reviewNote = profile.optString("review_note");
            if (!reviewNote.trim().isEmpty()) {
                ui.gap(statusCard, 5);
                statusCard.addView(ui.text(reviewNote, 14, PilotUi.MUTED, false));
            }

            ui.gap(content, 14);
            LinearLayout form = card(content);
            EditText displayName = field(form, "推广员姓名", "选填，留空使用账号名称", InputType.TYPE_CLASS_TEXT, 60);
            displayName.setText(profile.optString("display_name"));
            ui.gap(form, 12);
            TextView methodLabel = ui.text("收款方式", 14, PilotUi.INK, true);
            form.addView(methodLabel);
            Spinner methodSpinner = new Spinner(host);
            methodSpinner.setId(View.generateViewId());
            methodSpinner.setMinimumHeight(ui.dp(48));
            methodLabel.setLabelFor(methodSpinner.getId());
            ArrayAdapter<String> methodAdapter = new ArrayAdapter<>(host,
                    android.R.layout.simple_spinner_item,
                    Arrays.stream(Method.values()).map(method -> method.label).toArray(String[]::new));
            methodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            methodSpinner.setAdapter(methodAdapter);
            // Bank card is the default when no saved method is known.
            methodSpinner.setSelection(savedMethod == null ? Method.BANK.ordinal() : savedMethod.ordinal());
            form.addView(methodSpinner, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            EditText accountName = field(form, "收款人姓名", "请输入收款人姓名", InputType.TYPE_CLASS_TEXT, 60);
            accountName.setText(profile.optString("account_name"));

            TextView accountLabel = ui.text("收款账号", 14, PilotUi.INK, true);
            ui.gap(form, 12);
            form.addView(accountLabel);
            // The account field is never pre-filled, since the profile only carries
            // account_masked; on submit a blank field means keep the saved account.
            EditText account = input(form, accountLabel, "", PRIVATE_TEXT, 120);
            account.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
            LinearLayout bankBox = ui.column();
            bankBox.setPadding(0, ui.dp(12), 0, 0);
            EditText bankName = field(bankBox, "开户行", "请输入开户银行", InputType.TYPE_CLASS_TEXT, 100);
            bankName.setText(profile.optString("bank_name"));
            form.addView(bankBox);

            final TextView message = feedback(form);
            show(message, notice, false);
            Button save = action(form, "提交收款资料");
            methodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // active records the last applied method, so only a real change clears the account
                // text. It starts null, so the first selection event leaves the field alone.
                private Method active;

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long identifier) {
                    Method selected = Method.values()[position];
                    // Never carry a WeChat/Alipay account into bank card, or a bank account into mobile money.
                    if (active != null && active != selected) account.setText("");
                    active = selected;
                    accountLabel.setText(selected.accountLabel);
                    // Bank card numbers take digits only, and other methods use PRIVATE_TEXT. The
                    // IME options are set again alongside the new input type.
                    account.setInputType(selected == Method.BANK ? InputType.TYPE_CLASS_NUMBER : PRIVATE_TEXT);
                    account.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING | EditorInfo.IME_ACTION_NEXT);
                    // The keep-current hint appears only when the selection equals the saved
                    // method and a masked account exists.
                    account.setHint(selected == savedMethod && !savedAccount.isEmpty()
                            ? "留空保留当前账号" : "请输入" + selected.accountLabel);
                    // The bank name is shown only for bank card, and bankValue below is sent empty
                    // for other methods.
                    bankBox.setVisibility(selected == Method.BANK ? View.VISIBLE : View.GONE);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
            save.setOnClickListener(view -> {
                // Checked again at click time, because the login may have changed since render.
                if (!current(screen)) { show(message, "登录状态已更改，请重新登录。", true); return; }
                int methodPosition = methodSpinner.getSelectedItemPosition();
                if (methodPosition == AdapterView.INVALID_POSITION) { show(message, "请选择收款方式。", true); return; }
                Method method = Method.values()[methodPosition];
                String accountValue = value(account).trim(), bankValue = method == Method.BANK ? value(bankName).trim() : "";
                // The payee name is always required, and the bank name is required for bank card.
                // An empty account is allowed only when the selected method equals the saved one
                // and a masked account exists. For example, with WeChat saved, switching to Alipay
                // and leaving the account blank is rejected.
                if (value(accountName).trim().isEmpty() || (method == Method.BANK && bankValue.isEmpty())
                        || (accountValue.isEmpty() && (method != savedMethod || savedAccount.isEmpty()))) {
                    show(message, "请填写收款人姓名和此收款方式所需的账号资料。", true);
                    return;
                }
                // render only runs with revision >= 0, so this is the revision the form was shown
                // from. It is sent back and used below to judge the reply.
                long expectedRevision = profile.optLong("revision");
                JSONObject body = object("revision", expectedRevision, "display_name", value(displayName).trim(),
                        "method", method.code, "account_name", value(accountName).trim(), "bank_name", bankValue);
                // A blank account is left out of the body instead of being sent empty.
                if (!accountValue.isEmpty()) put(body, "account", accountValue);
                // Inputs, refresh and save stay disabled while the request is pending, so values
                // cannot change and the button cannot fire twice.
                enable(false, refresh, displayName, methodSpinner, accountName, account, bankName, save);
                show(message, "正在提交收款资料…", false);
                api.request("POST", PAYMENT_PROFILE, body, screen.loginScope(), (result, error) -> {
                    // A stale reply returns without re-enabling, because the page no longer
                    // belongs to the current login.
                    if (!current(screen)) return;
                    enable(true, refresh, displayName, methodSpinner, accountName, account, bankName, save);
                    JSONObject saved = result == null ? null : result.optJSONObject("payment_profile");
                    if (error != null) show(message, error.message, true);
                    else if (saved != null && saved.optLong("revision", -1) >= expectedRevision) {
                        // Clears the typed account from the old field before render replaces the
                        // views.
                        account.setText("");
                        render(saved, saved.optLong("revision") == expectedRevision
                                ? "收款资料已保存。" : "收款资料已提交，请留意审核结果。");
                    }
                    else show(message, "暂时无法确认保存结果，请刷新资料。", true);
                });
            });
        }
    }

    /**
     * Unlike the payout page, this form fetches nothing and has no refresh button.
     */
    void openPassword(Runnable back) {
        LinearLayout page = ui.page(host, "修改密码", back, null);
        Screen screen = screen();
        ui.gap(page, 20);
        LinearLayout form = card(page);
        EditText currentPassword = field(form, "当前密码", "请输入当前密码", PASSWORD_INPUT, 128);
        EditText password = field(form, "新密码", "8–128 位英文字母和数字", PASSWORD_INPUT, 128);
        EditText confirm = field(form, "确认新密码", "请再次输入新密码", PASSWORD_INPUT, 128);
        currentPassword.setAutofillHints(View.AUTOFILL_HINT_PASSWORD);
        password.setAutofillHints("newPassword");
        confirm.setAutofillHints("newPassword");
        confirm.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING | EditorInfo.IME_ACTION_DONE);
        TextView message = feedback(form);
        Button save = action(form, "保存新密码");
        save.setOnClickListener(view -> {
            if (!current(screen)) { show(message, "登录状态已更改，请重新登录。", true); return; }
            // Only the current password is trimmed; the new and confirm values are compared
            // exactly as typed, so spaces make them fail the pattern.
            String oldValue = value(currentPassword).trim(), newValue = value(password), confirmValue = value(confirm);
            // Checks run in order: missing current password, then the pattern, then a mismatch or
            // reuse of the old password. If the new password equals the old, that message wins
            // even when the confirmation also differs.
            if (oldValue.isEmpty()) show(message, "请输入当前密码。", true);
            else if (!NEW_PASSWORD.matcher(newValue).matches())
                show(message, "新密码需包含大写字母、小写字母和数字，仅限 8–128 位英文字母和数字。", true);
            else if (!newValue.equals(confirmValue) || oldValue.equals(newValue))
                show(message, oldValue.equals(newValue) ? "新密码不能与当前密码相同。" : "两次输入的新密码不一致。", true);
            else {
                JSONObject body = object("old_password", oldValue, "new_password", newValue, "confirm_password", confirmValue);
                enable(false, currentPassword, password, confirm, save);
                show(message, "正在更新密码…", false);
                // The success branch runs without a current() check: it clears all three fields
                // and passes the snapshot values to the host. On error, the fields are re-enabled
                // and the message shown only if the snapshot is still current; otherwise they stay
                // disabled.
                api.request("POST", CHANGE_PASSWORD, body, screen.loginScope(), (ignored, error) -> {
                    if (error == null) {
                        currentPassword.setText("");
                        password.setText("");
                        confirm.setText("");
                        host.onPromotionPasswordChanged(screen.accountVersion(), screen.accountId(), screen.loginScope(), screen.version());
                    } else if (current(screen)) {
                        enable(true, currentPassword, password, confirm, save);
                        show(message, error.message, true);
                    }
                });
            }
        });
    }

    /**
     * code is the value sent as "method", label fills the spinner, and accountLabel names the
     * account field and its hint. Spinner positions equal ordinals because the adapter is built
     * from values() in declaration order.
     */
    private enum Method {
        BANK("bank_card", "银行卡", "银行卡号"), WECHAT("wechat", "微信", "微信号或绑定的手机号"),
        ALIPAY("alipay", "支付宝", "支付宝账号");
        final String code, label, accountLabel;

        Method(String code, String label, String accountLabel) {
            this.code = code;
            this.label = label;
            this.accountLabel = accountLabel;
        }

        /**
         * Exact, case-sensitive match on code; a missing or unrecognised code gives null.
         */
        static Method saved(JSONObject profile) {
            String code = profile.optString("method");
            for (Method method : values()) if (method.code.equals(code)) return method;
            return null;
        }
    }

    /**
     * Snapshot of the host's identity values at this moment, used later by current().
     */
    private Screen screen() { return new Screen(host.screenVersion(), host.accountVersion(), host.chatAccountId(), host.chatLoginScope()); }
    /**
     * All conditions must hold. A snapshot with an empty account id or login scope never counts as
     * current, even if the host values are also empty.
     */
    private boolean current(Screen screen) {
        return host.alive() && host.screenVersion() == screen.version()
                && host.accountVersion() == screen.accountVersion() && !screen.accountId().isEmpty()
                && screen.accountId().equals(host.chatAccountId())
                && !screen.loginScope().isEmpty() && screen.loginScope().equals(host.chatLoginScope());
    }
    private LinearLayout card(LinearLayout parent) {
        LinearLayout card = ui.column();
        card.setPadding(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(16));
        GradientDrawable surface = ui.surface(PilotUi.WHITE, 20);
        surface.setStroke(ui.dp(1), PilotUi.LINE);
        card.setBackground(surface);
        parent.addView(card, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return card;
    }

    /**
     * The 12dp gap is added only when the parent already has children, so the first field in a
     * card has no top gap.
     */
    private EditText field(LinearLayout parent, String name, String hint, int type, int maxLength) {
        if (parent.getChildCount() > 0) ui.gap(parent, 12);
        TextView label = ui.text(name, 14, PilotUi.INK, true);
        parent.addView(label);
        return input(parent, label, hint, type, maxLength);
    }

    private EditText input(LinearLayout parent, TextView label, String hint, int type, int maxLength) {
        ui.gap(parent, 5);
        EditText field = new EditText(host);
        field.setId(View.generateViewId());
        label.setLabelFor(field.getId());
        field.setSingleLine(true);
        // Turns off the framework's saving and restoring of view state, so typed passwords and
        // accounts are not brought back after a state restore.
        field.setSaveEnabled(false);
        field.setTextSize(16);
        field.setInputType(type);
        field.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING | EditorInfo.IME_ACTION_NEXT);
        field.setTextColor(PilotUi.INK);
        field.setHintTextColor(PilotUi.MUTED);
        field.setHint(hint);
        // Caps typed or pasted text at maxLength; for the password fields that is 128, the
        // pattern's upper bound.
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        field.setMinHeight(ui.dp(48));
        field.setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(8));
        GradientDrawable surface = ui.surface(PilotUi.PAPER, 12);
        surface.setStroke(ui.dp(1), PilotUi.LINE);
        field.setBackground(surface);
        parent.addView(field, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return field;
    }

    private TextView feedback(LinearLayout parent) {
        TextView message = ui.text("", 14, PilotUi.MUTED, false);
        message.setPadding(0, ui.dp(12), 0, 0);
        // A polite live region lets accessibility services announce changed feedback text.
        message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        parent.addView(message);
        return message;
    }

    private Button action(LinearLayout parent, String name) {
        ui.gap(parent, 12);
        Button button = ui.button(name, true);
        parent.addView(button, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return button;
    }

    /**
     * Empty text hides the line entirely; otherwise it is shown in ERROR or muted colour.
     */
    private static void show(TextView view, String text, boolean error) {
        view.setTextColor(error ? ERROR : PilotUi.MUTED);
        view.setText(text);
        view.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private static void enable(boolean value, View... views) { for (View view : views) view.setEnabled(value); }

    private static String value(EditText field) { return field.getText().toString(); }

    /**
     * Reads alternating key and value arguments, and each key must be a String. An odd count
     * throws when values[i + 1] is read.
     */
    private static JSONObject object(Object... values) {
        JSONObject result = new JSONObject();
        for (int i = 0; i < values.length; i += 2) put(result, (String) values[i], values[i + 1]);
        return result;
    }

    /**
     * The checked JSONException is rethrown unchecked, so the builders above can be used inside
     * lambdas without try blocks.
     */
    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException exception) {
            throw new IllegalArgumentException(exception);
        }
    }
}
