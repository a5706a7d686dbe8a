/*
 * Callback for passing an activity result on to the object that started the request.
 */
package net.torverex.android.my;

import android.content.Intent;

public interface IOnActivityResult {
	public void onActivityResult(int requestCode, int resultCode, Intent data);
}
