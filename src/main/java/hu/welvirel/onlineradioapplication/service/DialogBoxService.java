/*
 * A single shared instance that keeps the dialog it last showed until closeDialogBox dismisses and
 * forgets it; its positive button reports the choice without closing the dialog.
 */
package hu.welvirel.onlineradioapplication.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import hu.welvirel.onlineradioapplication.util.Callback;

import java.util.Map;

public class DialogBoxService {

    private static final DialogBoxService instance = new DialogBoxService();
    private AlertDialog dialog;

    public static DialogBoxService getInstance() {
        return instance;
    }

    /** Shows each price on the view whose id is its key; the button calls back with the checked radio's id. */
    public void showNoAutoCloseDialog(Activity activity, String title, String description, String buttonText, int layout, Callback<Integer> callback, Map<String, String> prices) {
        View view = activity.getLayoutInflater().inflate(layout, null);
        for (Map.Entry<String, String> price : prices.entrySet()) {
            // A key that names no id resolves to 0 and is skipped; key one_month_subscription with
            // "1,99 €" turns "One month" into "One month - 1,99 €".
            TextView priceView = view.findViewById(activity.getResources().getIdentifier(price.getKey(), "id", activity.getPackageName()));
            if (priceView != null)
                priceView.append(" - " + price.getValue());
        }
        dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(description).setView(view)
                .setPositiveButton(buttonText, null).show();
        // Set after show(), because getButton needs the shown dialog, and it replaces the default
        // dismissing listener; the layout root must be a RadioGroup, and with nothing checked the
        // callback gets -1.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> callback.handle(((RadioGroup) view).getCheckedRadioButtonId()));
    }

    public void closeDialogBox() {
        if (dialog != null)
            dialog.dismiss();
        dialog = null;
    }
}
