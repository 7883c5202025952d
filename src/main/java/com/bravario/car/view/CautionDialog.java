/*
 * Wraps an Android Dialog in one of three layouts chosen by constructor: a titled message with two
 * buttons, a titled message with one button, or a bottom-anchored, full-width list of items with a
 * cancel button. Each constructor builds and wires the dialog only when given a non-null context,
 * and show opens it later, doing nothing if no dialog was built. Every button or item click
 * dismisses the dialog before invoking the listener, which may be null; the list's cancel button
 * dismisses with no callback.
 */
package com.bravario.car.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bravario.car.R;
import com.bravario.car.adapter.MBaseAdapter;

import java.util.List;

public class CautionDialog {
    /**
     * Stays null when a constructor received a null context, which is why show checks it.
     */
    private Dialog mDialog;

    public CautionDialog(Context context, String title, String cautionContent, String negativeBtnStr, String positiveBtnStr, final DialogTwoButtonOnClickListener listener, boolean cancelable) {
        if (context != null) {
            mDialog = new Dialog(context, R.style.caution_dialog);
            mDialog.setContentView(R.layout.dialog_caution2);
            mDialog.setCancelable(cancelable);

            TextView dialogTitle = (TextView) mDialog.findViewById(R.id.txt_title);
            // A null or empty title hides the title view entirely instead of showing an empty one.
            if (TextUtils.isEmpty(title)) {
                dialogTitle.setVisibility(View.GONE);
            } else {
                dialogTitle.setText(title);
            }

            TextView dialogCaution = (TextView) mDialog.findViewById(R.id.txt_caution);
            dialogCaution.setText(cautionContent);

            Button dialogPositiveBtn = (Button) mDialog.findViewById(R.id.positive);
            // Empty or null button text keeps whatever label the layout defines for that button.
            if (!TextUtils.isEmpty(positiveBtnStr)) {
                dialogPositiveBtn.setText(positiveBtnStr);
            }
            dialogPositiveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed first, so it is already closing when onPositiveClick
                    // runs.
                    mDialog.dismiss();
                    if (listener != null) {
                        listener.onPositiveClick();
                    }
                }
            });

            Button dialogNegativeBtn = (Button) mDialog.findViewById(R.id.negative);
            if (!TextUtils.isEmpty(negativeBtnStr)) {
                dialogNegativeBtn.setText(negativeBtnStr);
            }
            // Same order for the negative button: dismiss, then onNegativeClick if a listener was
            // given.
            dialogNegativeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                    if (listener != null) {
                        listener.onNegativeClick();
                    }
                }
            });
        }
    }

    /**
     * Single-button variant with its own layout; title and button text follow the same
     * empty-string rules as the two-button constructor.
     */
    public CautionDialog(Context context, String title, String cautionContent, String btnStr, final DialogSingleButtonOnClickListener listener, boolean cancelable) {
        if (context != null) {
            mDialog = new Dialog(context, R.style.caution_dialog);
            mDialog.setContentView(R.layout.dialog_caution1);
            mDialog.setCancelable(cancelable);

            TextView dialogTitle = (TextView) mDialog.findViewById(R.id.txt_title);
            if (TextUtils.isEmpty(title)) {
                dialogTitle.setVisibility(View.GONE);
            } else {
                dialogTitle.setText(title);
            }

            TextView dialogCaution = (TextView) mDialog.findViewById(R.id.txt_caution);
            dialogCaution.setText(cautionContent);

            Button btnDialog = (Button) mDialog.findViewById(R.id.btn_dialog);
            if (!TextUtils.isEmpty(btnStr)) {
                btnDialog.setText(btnStr);
            }
            btnDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                    if (listener != null) {
                        listener.onDialogButtonClick();
                    }
                }
            });
        }
    }

    /**
     * List variant: each string in items becomes a row, and the listener receives the tapped row's
     * position as the ListView reports it.
     */
    public CautionDialog(Context context, List<String> items, final DialogMultiItemOnClickListener listener, boolean cancelable) {
        if (context != null) {
            mDialog = new Dialog(context, R.style.caution_dialog);
            mDialog.setContentView(R.layout.dialog_multi_item);
            mDialog.setCancelable(cancelable);

            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            int width = dm.widthPixels;
            int height = dm.heightPixels;

            // Anchored at the bottom and stretched to the full screen width in pixels, with the
            // same window animation style as the car number picker.
            Window dialogWindow = mDialog.getWindow();
            dialogWindow.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = width;
            dialogWindow.setAttributes(lp);
            dialogWindow.setWindowAnimations(R.style.timepopwindow_anim_style);

            ListView listItem = (ListView) mDialog.findViewById(R.id.list_item);
            AdapterItem itemAdapter = new AdapterItem(context);
            listItem.setAdapter(itemAdapter);
            itemAdapter.setItems(items);
            listItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    mDialog.dismiss();
                    if (listener != null) {
                        listener.onDialogItemSelect(position);
                    }
                }
            });

            // Cancel only dismisses and sends no callback; a back-press cancel when cancelable is
            // true also reaches no listener here.
            Button btnCancel = (Button) mDialog.findViewById(R.id.txt_cancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                }
            });
        }
    }

    /**
     * Row adapter for the list variant; each row shows one item string in a single TextView.
     */
    class AdapterItem extends MBaseAdapter<String> {

        public AdapterItem(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView txtItem = null;
            // A row is inflated only when no recycled view is offered; its TextView is kept as the
            // view's tag so reused rows skip findViewById.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with a null parent, so the inflater does not apply layout params from
                // the root of item_multi_dialog.
                convertView = inflater.inflate(R.layout.item_multi_dialog, null);

                txtItem = (TextView) convertView.findViewById(R.id.txt_item);
                convertView.setTag(txtItem);
            } else {
                txtItem = (TextView) convertView.getTag();
            }

            String str = getItem(position);
            txtItem.setText(str);
            return convertView;
        }
    }

    /**
     * Can be called again after a dismiss; each call shows the same dialog built in the
     * constructor.
     */
    public void show() {
        if (mDialog != null) {
            mDialog.show();
        }
    }

    /**
     * Two-button callbacks; each runs after the dialog has been dismissed.
     */
    public interface DialogTwoButtonOnClickListener {
        void onNegativeClick();
        void onPositiveClick();
    }

    public interface DialogSingleButtonOnClickListener {
        void onDialogButtonClick();
    }

    public interface DialogMultiItemOnClickListener {
        void onDialogItemSelect(int position);
    }
}
