/*
 * Viewer data carrying the table of contents; getToc returns the live list itself.
 */
package jp.co.gartevex.binb.app.lib;

import java.util.ArrayList;
import java.util.List;

/** 目次リスト */
public class TocCallbackData implements IBinBCallbackData {
	List<BinBTableOfContent> mTocs = new ArrayList<BinBTableOfContent>();

	public List<BinBTableOfContent> getToc() {
		return mTocs;
	}
}
