package com.obvonia;

public final class R {

	private R() {}
}
