package com.meldebex;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
