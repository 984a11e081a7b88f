package jp.co.gartevex.binb.app.lib;

/** アーカイブ展開 */
public interface IArchiveExtractor {
}
