/*
 * A plain stand-in for the UnionPay payment SDK (UPPay plugin) so the app runs on this host. There is
 * no UnionPay service here, so the payment is never made: the screen answers "fail" at once.
 */
package com.unionpay.uppay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PayActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent data = new Intent();
		// Answers "fail" at once with no screen; the UnionPay plugin answers after the user pays
		// or cancels.
		data.putExtra("pay_result", "fail");
		setResult(RESULT_OK, data);
		finish();
	}
}
