/*
 * Receives data that arrives from the viewer, such as a table-of-contents list.
 */
package jp.co.gartevex.binb.app.lib;

/** ビューワからのデータ到着通知 */
public interface IBinBDataArrivalHandler {
	void onDataArrival(IBinBCallbackData callbackData);
}
