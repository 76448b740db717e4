package sollerix.lib.activities;

/**
 * Implemented by activities whose shown data can be reloaded on request.
 */
public interface IActivityData {

	/**
	 * Update the activity data
	 */
	void refreshData();
}
