package jp.co.gartevex.binb.app.lib;

/** 定数 */
public class BinBConstants {
	/** 読み書きのバッファサイズ */
	public static final int STREAMING_BUFFER_SIZE = 8192;
}
