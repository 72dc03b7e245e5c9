package com.brinedor;

public final class R {

	private R() {}
}
