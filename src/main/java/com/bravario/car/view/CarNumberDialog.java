/*
 * Shows a bottom-anchored, full-width dialog with two wheels, one for a province entry from a
 * string-array resource and one for a letter A–Z, and reports the pair as one string. The
 * constructor builds the dialog and wheels once; show preselects both wheels from an earlier value
 * and opens the dialog. Confirming concatenates the items at the current wheel positions and
 * passes them to the listener before dismissing, while cancel only dismisses.
 */
package com.bravario.car.view;

import android.app.Activity;
import android.app.Dialog;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.bravario.car.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import wheel.ArrayWheelAdapter;
import wheel.WheelView;

public class CarNumberDialog implements View.OnClickListener {
    private Activity mActivity;
    private Dialog mDialog;
    private Button btnConfirm, btnCancel;
    private TextView txtTitle;
    private WheelView wheelProvince, wheelInitial;
    /**
     * Replaced in the constructor; list indexes line up with wheel positions, which show and
     * onClick both rely on.
     */
    private List<String> mProvinces = new ArrayList<String>();
    private List<String> mInitials = new ArrayList<String>();

    private OnCarNumberSelectedListener mListener;

    public CarNumberDialog(Activity activity, String title, OnCarNumberSelectedListener listener) {
        mActivity = activity;
        mListener = listener;

        mDialog = new Dialog(mActivity, R.style.caution_dialog);
        mDialog.setContentView(R.layout.carno_loc_picker);

        DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        Window dialogWindow = mDialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = width;
        dialogWindow.setAttributes(lp);
        dialogWindow.setWindowAnimations(R.style.timepopwindow_anim_style);

        btnConfirm = (Button) mDialog.findViewById(R.id.btnConfirm);
        btnCancel = (Button) mDialog.findViewById(R.id.btnCancel);
        btnConfirm.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        txtTitle = (TextView) mDialog.findViewById(R.id.txtTitle);
        txtTitle.setText(title);

        // Integer division runs first: a 1920-pixel-high screen gives 1920 / 100 = 19, then 19 * 3
        // = 57.
        int textSize = height / 100 * 3;

        wheelProvince = (WheelView) mDialog.findViewById(R.id.wheelProvince);
        wheelProvince.TEXT_SIZE = textSize;
        String[] provinceArr = mActivity.getResources().getStringArray(R.array.items_carno_province);
        mProvinces = Arrays.asList(Arrays.asList(provinceArr).toArray(new String[provinceArr.length]));
        wheelProvince.setAdapter(new ArrayWheelAdapter<String>(mProvinces, 8));

        wheelInitial = (WheelView) mDialog.findViewById(R.id.wheelInitial);
        wheelInitial.TEXT_SIZE = textSize;
        // Letters in alphabetical order, so wheel position 0 is A and position 25 is Z.
        String[] letters = new String[]{"A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z"};
        mInitials = Arrays.asList(Arrays.asList(letters).toArray(new String[letters.length]));
        wheelInitial.setAdapter(new ArrayWheelAdapter<String>(mInitials, 8));

    }

    /**
     * Expects exactly two characters, province then letter; anything else, including null, falls
     * back to the default pair below.
     */
    public void show(String carNumber) {
        String province, initial;
        if (carNumber == null || carNumber.length() != 2) {
            province = "粤";
            initial = "B";
        } else {
            province = carNumber.substring(0, 1);
            initial = carNumber.substring(1, 2);
        }

        // If a character is not found in its list, its wheel stays at index 0, the first province
        // or A.
        int indexProvince = 0, indexInitial = 0;
        for (int i = 0; i < mProvinces.size(); i++) {
            if (province.equals(mProvinces.get(i))) {
                indexProvince = i;
                break;
            }
        }
        for (int i = 0; i < mInitials.size(); i++) {
            // The letter match ignores case, so a lowercase second character still selects its
            // capital letter.
            if (initial.equalsIgnoreCase(mInitials.get(i))) {
                indexInitial = i;
                break;
            }
        }

        mDialog.show();
        wheelProvince.setCurrentItem(indexProvince);
        wheelInitial.setCurrentItem(indexInitial);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnConfirm:
                // Reads the current positions back through the same lists, giving the province
                // entry followed by the letter.
                String carNumber = mProvinces.get(wheelProvince.getCurrentItem()) + mInitials.get(wheelInitial.getCurrentItem());
                if (mListener != null) {
                    mListener.onCarNumberSelected(carNumber);
                }
                // Dismissed after the listener returns, so the listener runs while the dialog is
                // still showing.
                mDialog.dismiss();
                break;

            case R.id.btnCancel:
                mDialog.dismiss();
                break;

            default:
                break;
        }
    }

    public interface OnCarNumberSelectedListener {
        void onCarNumberSelected(String carNumber);
    }
}
