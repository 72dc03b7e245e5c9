package com.prilelor.lib;

public final class R {

	private R() {}
}
