package jp.co.gartevex.binb.app.lib;

/** ビューワから届くデータ */
public interface IBinBCallbackData {
}
