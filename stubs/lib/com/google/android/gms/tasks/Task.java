// Stand-in for Google Play services' com.google.android.gms.tasks.Task (its artifacts do not
// resolve here): the work is done when the task is made, so it is complete at once, with a result
// or with the exception that made it fail, and a listener added is called immediately.
package com.google.android.gms.tasks;

public class Task<TResult> {

	private TResult result;
	private Exception exception;

	public Task(TResult result, Exception exception) {
		this.result = result;
		this.exception = exception;
	}

	public boolean isSuccessful() {
		return exception == null;
	}

	public TResult getResult() {
		// A failed task throws IllegalStateException in this stub, unlike Play services, which
		// throws RuntimeExecutionException.
		if (exception != null)
			throw new IllegalStateException(exception);
		return result;
	}

	public Exception getException() {
		return exception;
	}

	public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
		listener.onComplete(this);
		return this;
	}
}
