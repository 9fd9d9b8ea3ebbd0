package com.dralevia.fortumo.ben10Xenodrome;

public final class BuildConfig {
 public final static boolean DEBUG = true;
}
