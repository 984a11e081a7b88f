/*
 * Holds one name and value pair for log output, which toString renders as name=value.
 */
package com.renralia.util.log;

/**
 * ログ出力用の項目.
 */
public class LogDto {
	private final String name;
	private final String value;

	public LogDto(String name, String value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}
}
