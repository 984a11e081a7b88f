/*
 * Outcomes an async operation reports: success, failure, cancellation, still processing.
 */
package jp.co.gartevex.binb.app.lib;

/** 非同期処理の結果コード */
public enum BinBResultCode {
	Success,
	Failed,
	Cancel,
	Processing
}
