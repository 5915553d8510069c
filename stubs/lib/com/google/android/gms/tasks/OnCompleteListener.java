// Stand-in for Google Play services' com.google.android.gms.tasks.OnCompleteListener (its
// artifacts do not resolve here): told when a Task is complete.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {

	void onComplete(Task<TResult> task);
}
